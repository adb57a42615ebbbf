package app.render;

import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import config.GameConfig;
import engine.Bitmap2;
import engine.FileStore;
import engine.MenuItem;
import engine.Painter;
import engine.SoundPlayer;
import java.util.Random;
import rules.RuleSet;

public final class GameRenderer implements GLSurfaceView.Renderer {
   /**
    * Menu and option entry i reads button id buttonIds[i]. Id 43 is skipped, so index 14 onward
    * maps to 44 onward.
    */
   public static final int[] buttonIds = new int[]{29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54};
   public static boolean paused = false;
   public static boolean introPlayed = false;
   public static SoundPlayer sfxPlayer = new SoundPlayer();
   public static FileStore input = new FileStore();
   public static Painter canvas = new Painter();
   public static ResourceLoader imageCache = new ResourceLoader();
   public static MessageWindow board2 = new MessageWindow();
   public static Effect effectPlayer = new Effect();
   public static int scrollX = 0;
   public static int minScrollX = 0;
   public int tickCount;
   public int messageTimer;
   public int spriteCount;
   public ProgressDialog progressDialog;
   public int tileColumns;
   public int tileRows;
   public int[] offsetX;
   public int[] offsetY;
   public int[] stepX;
   public int[] stepY;
   public int animFrames;
   public int drawMode = 1;
   public int frameCounter = 0;
   public boolean needsRedraw = false;
   public byte volume = 4;
   public byte[] bufferA = new byte[1];
   public byte[] bufferB = new byte[1];
   public Random random = new Random();
   public int mode = 0;
   public boolean paused2 = false;
   public boolean ready = false;
   public boolean soundOn = true;
   public boolean firstRun = true;
   public boolean menuOpen = false;
   public boolean dirty2 = false;
   public int selected = 0;
   public int count3 = 0;
   public int coins = 0;
   public Icon[] iconImages = new Icon[32];
   public int activeIndex = 0;
   public Piece[] players = new Piece[4];
   public MahjongAi board = new MahjongAi();
   public Layout cursor = new Layout();
   public Layer[] commands;
   public Button[] backgrounds;
   public int tileTotal;
   public Bitmap2 activeTile;
   public int animState;
   public int waitState;
   public int roundCounter;
   public boolean onTitle;
   public int menuState;
   public int boxWidth;
   public int boxHeight;
   public int boxTargetWidth;
   public int boxTargetHeight;
   public int menuItemCount;
   public int menuCursor;
   public String messageText;
   public int confirmTimer;
   public int pendingCount;
   public int[] blockBuffer;
   public int blockX;
   public int blockY;
   public int blockIndex;
   public Bitmap2[] tileImages;
   public int chiState;
   public int chiCount;
   public int chiX;
   public int chiY;
   public Piece chiPlayer;
   public int[][] chiOptions;
   public int kongState;
   public int kongCount;
   public int kongX;
   public int kongY;
   public Piece kongPlayer;
   public int[][] kongOptions;
   public int helpState;
   public int helpReturnMode;
   public boolean helpClosed;
   public int helpPage;
   public int helpScroll;
   public int aboutState;
   public int settingsState;
   public boolean savedSoundOn;
   public int savedLevel;
   public int savedVolume;
   public int sliderOffset;
   public int volumeStep;
   public int settingsX;
   public int settingsY;
   public int messageState;
   public SangoMj16v2 activity;
   public AdController adController;

   public final void update() {
      boolean firstRun = this.firstRun;
      int done = 0;
      // Scrolls the view with the left and right keys
      if (!firstRun) {
         if (input.isHeld(8, 1)) {
            // Each update scrolls 2 units. Left is clamped at minScrollX and right is clamped at
            // 0.
            int scrolled = scrollX -= 2;
            int limit = minScrollX;
            if (scrolled <= limit) {
               scrollX = limit;
            }
         } else if (input.isHeld(10, 1) && (scrollX += 2) >= 0) {
            scrollX = 0;
         }
      }

      board2.update();
      boolean menuOpen = this.menuOpen;
      MenuItem volumeKnob = null;
      if (menuOpen) {
         int state = menuState;
         // States 50, 60 and 70 are the message, settings and about screens, which read their own
         // buttons below. The menu list is not scanned while one of them is open.
         if (state != 50 && state != 60 && state != 70) {
            int chosen;
            // Confirming sets confirmTimer to 80, so the next update takes the else branch, resets
            // the timer and runs the entry once. On the title screen, selection goes on and
            // nothing runs while bit 0 of backgrounds[0].flags is clear.
            if (confirmTimer < 80 || (backgrounds[0].flags & 1) == 0 && onTitle) {
               boolean confirmed = false;
               // Entry i listens to buttonIds[i], and only the first pressed button counts.
               for (int index = 0; index < menuItemCount; index++) {
                  if (input.isPressed(buttonIds[index])) {
                     // A second press on the highlighted entry confirms it
                     if (menuCursor == index) {
                        confirmed = true;
                     } else {
                        sfxPlayer.playEffect(21);
                        menuCursor = index;
                     }
                     break;
                  }
               }

               if (confirmed) {
                  sfxPlayer.playEffect(22);
                  confirmTimer = 80;
               }

               chosen = 0;
            } else {
               confirmTimer = 0;
               chosen = 1;
            }

            if (chosen == 1) {
               if (onTitle) {
                  int entry = menuCursor;
                  // Entries 0 and 1 differ only in the value stored in selected. Both then go
                  // through the transition in states 80, 81 and 85.
                  if (entry == 0) {
                     setMenuMode(1);
                     selected = 0;
                     count3 = 0;
                     startRound(null, 0, true);
                     roundCounter = 0;
                     menuState = 80;
                  } else if (entry == 1) {
                     setMenuMode(1);
                     selected = 1;
                     count3 = 0;
                     startRound(null, 0, true);
                     roundCounter = 0;
                     menuState = 80;
                  } else if (entry == 2) {
                     setMenuMode(1);
                     int previousMode = mode;
                     MenuItem button = new MenuItem();
                     input.prepare();
                     // The one MenuItem is reset before each fill, so no field of the first button
                     // carries into the second.
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.id = 29;
                     button.x = 0;
                     // The hit box starts 10 above the anchor. With a view 480 high, the anchor is
                     // at 415 and the box covers 405..474.
                     int top = Painter.viewHeight - 65;
                     button.y = top - 10;
                     button.width = 150;
                     button.height = 70;
                     button.scale = 100;
                     button.imageId = 78;
                     button.anchorX = 10;
                     button.anchorY = top;
                     input.addItem(button);
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.id = 30;
                     button.x = 332;
                     int secondTop = Painter.viewHeight - 65;
                     button.y = secondTop - 10;
                     button.width = 150;
                     button.height = 70;
                     button.scale = 100;
                     button.imageId = 80;
                     button.anchorX = 342;
                     button.anchorY = secondTop;
                     input.addItem(button);
                     // Keeps the mode from before the help screen, since mode becomes 300 below.
                     helpReturnMode = previousMode;
                     helpClosed = false;
                     this.helpScroll = 0;
                     helpPage = 0;
                     helpState = 0;
                     startGame(8, false);
                     mode = 300;
                  } else if (entry == 3) {
                     setMenuMode(1);
                     openSettings();
                     menuState = 60;
                  } else if (entry == 4) {
                     setMenuMode(1);
                     MenuItem button = new MenuItem();
                     input.prepare();
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.id = 30;
                     int left = Painter.offsetX + 330;
                     button.x = left - 20;
                     int top = Painter.offsetY + Painter.viewHeight - 75;
                     button.y = top - 10;
                     button.width = 180;
                     button.height = 90;
                     button.scale = 100;
                     button.imageId = 36;
                     button.anchorX = left;
                     button.anchorY = top;
                     input.addItem(button);
                     this.aboutState = 0;
                     menuState = 70;
                  }
               } else {
                  int entry = menuCursor;
                  if (entry == 0) {
                     // An ad thread starts only when the controller is enabled. Entry 3 closes the
                     // ad and leaves the menu for mode 0.
                     AdController controller = adController;
                     if (controller.enabled) {
                        new AdShowThread(controller).start();
                     }

                     input.reset();
                     startGame(8, false);
                  } else if (entry == 1) {
                     AdController controller = adController;
                     if (controller.enabled) {
                        new AdShowThread(controller).start();
                     }

                     // The text is kept in messageText and laid out 420 wide. The box starts at 0
                     // and targets a twelfth of the view: 800 wide gives 66.
                     String text = messageText = MessageWindow.getText(6);
                     messageTimer = 20;
                     Painter.layoutText(420, text);
                     boxWidth = 0;
                     boxHeight = 0;
                     boxTargetWidth = Painter.viewWidth / 12;
                     boxTargetHeight = Painter.viewHeight / 12;
                     MenuItem button = new MenuItem();
                     input.prepare();
                     button.reset();
                     button.flags = Integer.MIN_VALUE;
                     button.id = 29;
                     int left = Painter.offsetX + 348;
                     button.x = left - 10;
                     int top = Painter.offsetY + Painter.viewHeight - 75;
                     button.y = top - 20;
                     button.width = 150;
                     button.height = 70;
                     button.scale = 100;
                     button.imageId = 82;
                     button.anchorX = left;
                     button.anchorY = top;
                     input.addItem(button);
                     this.messageState = 0;
                     menuState = 50;
                  } else if (entry == 2) {
                     AdController controller = adController;
                     if (controller.enabled) {
                        new AdShowThread(controller).start();
                     }

                     openSettings();
                     menuState = 60;
                  } else if (entry == 3) {
                     AdController controller = adController;
                     if (controller.enabled) {
                        new AdCloseThread(controller).start();
                     }

                     setMenuMode(0);
                     startGame(8, false);
                     mode = 0;
                  }
               }
            }
         }

         switch (menuState) {
            case 10: {
               // Splits the image into 8x8 pieces for the scatter animation
               Bitmap2 image = imageCache.getImage(4);
               activeTile = image;
               // Cells are 8 pixels and partial cells count as whole ones. A 100-pixel width gives
               // 12 full cells plus a remainder, so 13 columns.
               tileColumns = image.getWidth() / 8;
               if (image.getWidth() % 8 != 0) {
                  tileColumns++;
               }

               tileRows = image.getHeight() / 8;
               if (image.getHeight() % 8 != 0) {
                  tileRows++;
               }

               this.spriteCount = tileColumns * tileRows;
               this.animState = 0;
               menuState = 11;
               break;
            }
            case 11: {
               updateScene();
               int animState = this.animState;
               if (animState == 0) {
                  // With no image the animation stays in state 0 until one is set.
                  if (activeTile != null) {
                     int spriteCount = this.spriteCount;
                     offsetX = new int[spriteCount];
                     offsetY = new int[spriteCount];
                     stepX = new int[spriteCount];
                     stepY = new int[spriteCount];
                     this.animFrames = 8;
                     int index = 0;
                     for (int row = 0; row < tileRows; row++) {
                        for (int column = 0; column < tileColumns; column++) {
                           // nextInt() % 16 yields -15..15, so pieces fly in from either side.
                           // Each start is the cell's corner minus eight steps, so after eight
                           // frames of adding the step it lands on its cell: column 3 with step 5
                           // starts at 24 - 40 = -16 and ends at 24.
                           stepX[index] = random.nextInt() % 16;
                           stepY[index] = random.nextInt() % 16;
                           int animFrames = this.animFrames;
                           offsetX[index] = column * 8 - stepX[index] * animFrames;
                           offsetY[index] = row * 8 - stepY[index] * animFrames;
                           index++;
                        }
                     }

                     this.animState = 10;
                  }
               } else if (animState == 10) {
                  this.animFrames--;
                  for (int index = 0; index < this.spriteCount; index++) {
                     offsetX[index] += stepX[index];
                     offsetY[index] += stepY[index];
                  }

                  if (this.animFrames <= 0) {
                     // Snaps every piece to its grid cell by index, so the final layout does not
                     // depend on the accumulated steps. With 13 columns, index 27 goes to (8, 16).
                     for (int index = 0; index < this.spriteCount; index++) {
                        int columns = tileColumns;
                        offsetX[index] = index % columns * 8;
                        offsetY[index] = index / columns * 8;
                     }

                     this.animState = 100;
                  }
               } else if (animState == 100) {
                  this.animFrames = 0;
                  // The per-piece arrays are dropped once the pieces are placed, and done moves
                  // the menu to state 15.
                  offsetX = null;
                  offsetY = null;
                  stepX = null;
                  stepY = null;
                  done = 1;
               }

               if (done == 1) {
                  menuState = 15;
               }
               break;
            }
            case 15:
               updateScene();
               if (isSceneDone()) {
                  menuState = 20;
               }
               break;
            case 18:
               if (!onTitle) {
                  int targetWidth = boxTargetWidth;
                  int targetHeight = boxTargetHeight;
                  // Each update grows the box by 4 in each dimension, capped at its target.
                  if ((boxWidth += 4) >= targetWidth) {
                     boxWidth = targetWidth;
                  } else {
                     done = 1;
                  }

                  if ((boxHeight += 4) >= targetHeight) {
                     boxHeight = targetHeight;
                  } else {
                     done = 1;
                  }

                  if (done == 1) {
                     AdController controller = adController;
                     if (controller.enabled) {
                        new AdHideThread(controller).start();
                     }

                     returnToMenu();
                  }
               }
               break;
            case 50: {
               int messageState = this.messageState;
               // Every step of this sequence takes one update. After button 29 is pressed it
               // passes through 80 and 100 before the game restarts.
               if (messageState == 0) {
                  this.messageState = 20;
               } else if (messageState == 20) {
                  if (input.isPressed(29)) {
                     sfxPlayer.playEffect(22);
                     this.messageState = 80;
                  }
               } else if (messageState == 80) {
                  this.messageState = 100;
               } else if (messageState == 100) {
                  done = 1;
               }

               if (done == 1) {
                  input.reset();
                  startGame(8, false);
               }
               break;
            }
            case 60: {
               int settingsState = this.settingsState;
               if (settingsState == 0) {
                  this.settingsState = 20;
               } else if (settingsState == 20) {
                  // Button 29 applies the settings and button 30 cancels. Either way the screen
                  // closes through 90 or 95 and then 100.
                  if (input.isPressed(29)) {
                     sfxPlayer.playEffect(22);
                     applySettings();
                     this.settingsState = 90;
                  } else if (input.isPressed(30)) {
                     sfxPlayer.playEffect(21);
                     this.settingsState = 80;
                  } else {
                     if (input.isPressed(31)) {
                        sfxPlayer.playEffect(21);
                        soundOn = true;
                        sfxPlayer.musicEnabled = true;
                        // Track 0 plays on the title screen and track 1 plays in the game.
                        if (onTitle) {
                           sfxPlayer.playMusic(0, true, false);
                        } else {
                           sfxPlayer.playMusic(1, true, false);
                        }
                     } else if (input.isPressed(32)) {
                        sfxPlayer.playEffect(21);
                        soundOn = false;
                        sfxPlayer.stopMusic();
                        sfxPlayer.musicEnabled = false;
                     }

                     // Dragging on the volume slider
                     FileStore keys = input;
                     // The slider hit area is 240 by 60, starting 70 right of settingsX with its
                     // top at settingsY + 143. The level is the touch offset divided by
                     // volumeStep: an offset of 100 with a step of 16 gives 6. Stream 3 is
                     // AudioManager.STREAM_MUSIC.
                     if (keys.keyStates[33] != 0) {
                        int sliderLeft = this.settingsX;
                        int left = sliderLeft + 70;
                        int top = settingsY + 173 - 30;
                        int touchX = keys.touchX;
                        int touchY = keys.touchY;
                        if (touchX >= left && touchY >= top && touchX < left + 240 && touchY < top + 60) {
                           int offset = touchX - left;
                           sliderOffset = offset;
                           if (4 < keys.itemCount) {
                              volumeKnob = keys.items[4];
                           }

                           sliderLeft += 65;
                           // The knob is anchored at settingsX + 65 plus the offset, and its box
                           // starts 30 to the left of that.
                           int knobX = sliderLeft + offset;
                           volumeKnob.x = knobX - 30;
                           volumeKnob.anchorX = knobX;
                           byte level = this.volume = (byte) (offset / volumeStep);
                           SangoMj16v2.audioManager.setStreamVolume(3, level, 0);
                        }
                     }
                  }
               } else if (settingsState == 80) {
                  // Cancel: restores the values saved when the settings were opened
                  soundOn = this.savedSoundOn;
                  if (!soundOn) {
                     sfxPlayer.stopMusic();
                     sfxPlayer.musicEnabled = false;
                  } else {
                     sfxPlayer.musicEnabled = true;
                     if (onTitle) {
                        sfxPlayer.playMusic(0, true, false);
                     } else {
                        sfxPlayer.playMusic(1, true, false);
                     }
                  }

                  // Level and volume return to the values saved when the settings screen was
                  // opened.
                  GameConfig.level = savedLevel;
                  this.volume = (byte) savedVolume;
                  this.settingsState = 95;
               } else if (settingsState == 90) {
                  this.settingsState = 100;
               } else if (settingsState == 95) {
                  this.settingsState = 100;
               } else if (settingsState == 100) {
                  done = 1;
               }

               if (done == 1) {
                  // The ad is hidden on close only in the in-game menu.
                  if (!onTitle) {
                     AdController controller = adController;
                     if (controller.enabled) {
                        new AdHideThread(controller).start();
                     }
                  }

                  returnToMenu();
                  menuState = 20;
               }
               break;
            }
            case 70: {
               int aboutState = this.aboutState;
               if (aboutState == 0) {
                  this.aboutState = 20;
               } else if (aboutState == 20) {
                  if (input.isPressed(30)) {
                     sfxPlayer.playEffect(21);
                     this.aboutState = 80;
                  }
               } else if (aboutState == 80) {
                  this.aboutState = 100;
               } else if (aboutState == 100) {
                  done = 1;
               }

               if (done == 1) {
                  returnToMenu();
                  menuState = 20;
               }
               break;
            }
            case 85:
               prepareRound();
               startRound(null, 0, true);
               if (paused2) {
                  startGame(8, false);
               }
               break;
            case 80:
               // Effect 13 plays first, and state 81 waits for it to finish before afterTransition
               // and round preparation.
               effectPlayer.start(13);
               menuState = 81;
               break;
            case 81:
               if (effectPlayer.isFinished()) {
                  afterTransition();
                  menuState = 85;
               }
               break;
            case 9999:
               // Takes one extra update before the pause is cleared and the menu closes.
               menuState = 10000;
               break;
            case 10000:
               paused = false;
               this.menuOpen = false;
               break;
            default:
               break;
         }

         // While the menu is open, none of the game logic below runs.
         return;
      }

      if (paused) {
         return;
      }

      // Mode 0 has no game update.
      if (mode == 0) {
         return;
      }

      board2.update();
      int currentMode = mode;
      if (currentMode == 50) {
         // Button 54 leaves through startGame(1), both here and in state 10.
         if (input.isPressed(54)) {
            input.flush();
            startGame(1, false);
            return;
         }

         Piece player = players[activeIndex];
         Hand hand = player.hand;
         Layout layout = cursor;
         // Shortcut keys that end the round for the current player
         if (RuleSet.cheatsEnabled || introPlayed) {
            if (input.isPressed(16)) {
               int playerState = player.state;
               // These keys act only while the player's state is in 30..99. Each one sets the
               // payout from column 3 of the current mode row, declares with 5, sets state 200 and
               // returns, so the rest of this update is skipped.
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = RuleSet.modeTable[count3][3];
                  setPromptState(0);
                  declare(activeIndex, 5);
                  dirty2 = true;
                  player.state = 200;
                  return;
               }
            }

            if (input.isPressed(8)) {
               int playerState = player.state;
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = RuleSet.modeTable[count3][3];
                  setPromptState(0);
                  declare(activeIndex, 5);
                  // Keys 8, 9 and 10 also zero stats.value of players 1, 2 and 3 respectively. Key
                  // 16 sets dirty2 instead.
                  players[1].stats.value = 0;
                  player.state = 200;
                  return;
               }
            }

            if (input.isPressed(9)) {
               int playerState = player.state;
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = RuleSet.modeTable[count3][3];
                  setPromptState(0);
                  declare(activeIndex, 5);
                  players[2].stats.value = 0;
                  player.state = 200;
                  return;
               }
            }

            if (input.isPressed(10)) {
               int playerState = player.state;
               if (playerState >= 30 && playerState < 100) {
                  MahjongAi.payout = RuleSet.modeTable[count3][3];
                  setPromptState(0);
                  declare(activeIndex, 5);
                  players[3].stats.value = 0;
                  player.state = 200;
                  return;
               }
            }
         }

         int playerState = player.state;
         if (playerState != 10) {
            if (playerState != 40) {
               switch (playerState) {
                  case 44: {
                     int choice = player.choice;
                     // With a single chi option it is applied at once. Otherwise a button row is
                     // shown and state 46 waits for a choice.
                     if (choice == 0) {
                        if (hand.chiOptionCount == 1) {
                           player.selection = 0;
                           board.act(cursor, 6, hand.chiOptions[0][2]);
                           player.state = 30;
                           break;
                        }

                        player.selection = 0;
                        int found = 0;
                        for (int bit = 0; bit < 16 && ((layout.mask & 1 << bit) == 0 || ++found < 2); bit++) {}

                        chiPlayer = player;
                        player.selection = 0;
                        int count = chiCount = hand.chiOptionCount;
                        // Centres one 115-wide button per option. With a view 800 wide and 3
                        // options, the row starts at (800 - 345) / 2 = 227.
                        chiX = (Painter.viewWidth - count * 115) / 2;
                        chiY = 200;
                        for (int index = 0; index < chiCount; index++) {
                           int[] option = chiOptions[index];
                           // Each chi option is a run starting at element 2 of the hand's option:
                           // a start of 5 gives 5, 6, 7.
                           byte first = hand.chiOptions[index][2];
                           option[0] = first;
                           option[1] = first + 1;
                           option[2] = first + 2;
                        }

                        addButtonRow(chiCount, chiX, chiY);
                        chiState = 0;
                        player.state = 46;
                        break;
                     }

                     if (choice == 1) {
                        Layout target = cursor;
                        board.act(target, 5, target.mask);
                     } else {
                        if (choice == 2) {
                           // With a single kong option it is applied at once. Otherwise state 47
                           // waits for a choice from the button row.
                           if (hand.kongOptionCount == 1) {
                              player.selection = 0;
                              board.act(cursor, 4, hand.kongOptions[0]);
                              player.state = 30;
                              break;
                           }

                           player.selection = 0;
                           MahjongAi.remove(hand.kongOptions[0], hand.tiles, hand.tileCount);
                           MahjongAi.remove(hand.kongOptions[player.selection], hand.tiles, hand.tileCount);
                           MahjongAi.remove(hand.kongOptions[player.selection], hand.tiles, hand.tileCount);
                           MahjongAi.remove(hand.kongOptions[player.selection], hand.tiles, hand.tileCount);
                           this.kongPlayer = player;
                           player.selection = 0;
                           int count = kongCount = hand.kongOptionCount;
                           // Uses the same centring as the chi row, with one button per kong
                           // option.
                           kongX = (Painter.viewWidth - count * 115) / 2;
                           this.kongY = 200;
                           for (int index = 0; index < kongCount; index++) {
                              int[] option = this.kongOptions[index];
                              // A kong shows four copies of the same tile.
                              byte tile = hand.kongOptions[index];
                              option[0] = tile;
                              option[1] = tile;
                              option[2] = tile;
                              option[3] = tile;
                           }

                           addButtonRow(kongCount, kongX, this.kongY);
                           kongState = 0;
                           player.state = 47;
                           break;
                        }

                        if (choice == 3) {
                           // Bits 8, 0x10 and 0x20 are cleared before refresh. If refresh leaves
                           // 0x200000 set, the player declares with 4 before moving to state 100.
                           hand.flags = hand.flags & ~0x20 & ~0x10 & ~8;
                           board.refresh(hand);
                           if ((hand.flags & 0x200000) != 0) {
                              declare(activeIndex, 4);
                           }

                           player.state = 100;
                           break;
                        }

                        if (choice == 4) {
                           board.act(cursor, 1, layout.mask);
                        } else {
                           board.act(cursor, 0, -1);
                           // The default choice passes with act(0, -1). Bits 8, 0x10 and 0x20 are
                           // cleared first. If 0x80000 is still set, the player goes to discard
                           // selection (state 40) instead of state 30.
                           if (((hand.flags = hand.flags & ~8 & ~0x10 & ~0x20) & 0x80000) != 0) {
                              layout.flags &= ~4;
                              startDiscardChoice();
                              player.state = 40;
                              break;
                           }
                        }
                     }

                     player.state = 30;
                     break;
                  }
                  case 45:
                     player.choice = 5;
                     // Keys 7..12 map to choices 0..5. The choice is reset to 5 every update, and
                     // the state stays 45 until one of these keys is pressed.
                     for (int key = 0; key < 6; key++) {
                        if (input.isPressed(key + 7)) {
                           sfxPlayer.playEffect(21);
                           player.choice = key;
                           player.state = 44;
                           break;
                        }
                     }
                     break;
                  case 46: {
                     int chiState = this.chiState;
                     // The sequence is 0, then 20 waiting for an option button, then 80, then 100.
                     // At 100 the chosen chi is applied and the player returns to state 30.
                     if (chiState != 0) {
                        if (chiState == 20) {
                           for (int index = 0; index < chiCount; index++) {
                              if (input.isPressed(buttonIds[index])) {
                                 sfxPlayer.playEffect(21);
                                 chiPlayer.selection = index;
                                 this.chiState = 80;
                                 break;
                              }
                           }
                        } else if (chiState != 80) {
                           if (chiState == 100) {
                              done = 1;
                           }
                        } else {
                           this.chiState = 100;
                        }
                     } else {
                        this.chiState = 20;
                     }

                     if (done != 0) {
                        board.act(cursor, 6, hand.chiOptions[player.selection][2]);
                        player.state = 30;
                     }
                     break;
                  }
                  case 47: {
                     int kongState = this.kongState;
                     // Same sequence as the chi choice, ending with the chosen kong applied.
                     if (kongState != 0) {
                        if (kongState == 20) {
                           for (int index = 0; index < kongCount; index++) {
                              if (input.isPressed(buttonIds[index])) {
                                 sfxPlayer.playEffect(21);
                                 this.kongPlayer.selection = index;
                                 this.kongState = 80;
                                 break;
                              }
                           }
                        } else if (kongState != 80) {
                           if (kongState == 100) {
                              done = 1;
                           }
                        } else {
                           this.kongState = 100;
                        }
                     } else {
                        this.kongState = 20;
                     }

                     if (done != 0) {
                        board.act(cursor, 4, hand.kongOptions[player.selection]);
                        player.state = 30;
                     }
                     break;
                  }
                  default:
                     break;
               }
            } else {
               // Picks the tile to discard from the touch position on the hand
               FileStore keys = input;
               if (keys.keyStates[36] != 0) {
                  int previous = hand.cursor;
                  MenuItem handArea;
                  if (1 >= keys.itemCount) {
                     handArea = null;
                  } else {
                     handArea = keys.items[1];
                  }

                  // The touch offset inside the hand area divided by the tile width picks the
                  // tile, clamped to 0..tileCount-1. A touch 130 pixels in with tiles 40 wide
                  // selects index 3.
                  if ((hand.cursor = (int) ((handArea.touchX - handArea.x) / player.tileWidth)) < 0) {
                     hand.cursor = 0;
                  }

                  int picked = hand.cursor;
                  int tileCount = hand.tileCount;
                  if (picked >= tileCount) {
                     hand.cursor = tileCount - 1;
                  }

                  // Sound 25 plays only when the touch moves the cursor to another tile.
                  if (hand.cursor != previous) {
                     sfxPlayer.playEffect(25);
                  }
               }

               // Bit 0x4000 of button 36's state discards the tile under the cursor and moves the
               // player to state 50.
               if ((input.keyStates[36] & 0x4000) != 0) {
                  discardTile(player, hand.tiles[hand.cursor], true);
                  player.state = 50;
               }
            }
         } else if (input.isPressed(54)) {
            input.flush();
            startGame(1, false);
         }
      } else if (currentMode == 25) {
         updateResultScreen();
      } else if (currentMode == 3000 && waitState == 20) {
         // Waits for any key to be held
         FileStore keys = input;
         // Any key held per isHeld(key, 5) ends the wait. Only mode 3000 with waitState 20 reaches
         // this.
         for (int key = 127; key >= 0; key--) {
            if (keys.isHeld(key, 5)) {
               done = 1;
               break;
            }
         }

         if (done != 0) {
            waitState = 80;
         }

         return;
      }
   }
}
