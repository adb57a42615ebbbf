package app.render;

import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import app.data.GameController;
import app.engine.Config;
import app.engine.DrawContext;
import app.engine.FileStore;
import app.engine.MenuItem;
import app.engine.Painter;
import app.engine.SoundPlayer;
import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer {
	public static boolean paused = false;
	public static SoundPlayer sfxPlayer = new SoundPlayer();
	public static FileStore input = new FileStore();
	public static Config timer = new Config();
	public static ResourceLoader imageCache = new ResourceLoader();
	public static MessageWindow board2 = new MessageWindow();
	public static Effect effectPlayer = new Effect();
	public static int[] chartValuesA = {0, 0, 0, 0, 0};
	public int touchX;
	public int touchY;
	public int dragDistance;
	public int tickCount;
	public int frameTimer;
	public int resultTimer;
	public int selectedIndex;
	public int baseY;
	public int frameCounter = 0;
	public boolean loaded = false;
	public byte[] lock = new byte[1];
	public Random random = new Random();
	public int mode = 0;
	public boolean paused2 = false;
	public boolean soundEnabled = true;
	public boolean dirty = false;
	public boolean touched = false;
	public int selected = 0;
	public int count3 = 0;
	public int scrollY = 0;
	public Actor[] actors = new Actor[32];
	public int playerCount = 4;
	public int activeIndex = 0;
	public Player[] players = new Player[4];
	public Board board = new Board();
	public int[] workBuffer = new int[110];
	public int[] dice;
	public int roundCount;
	public int turnCount;
	public Table table;
	public int menuIndex;
	public int[] layoutX;
	public int[] layoutY;
	public DrawContext drawContext;
	public int comboCount;
	public int animFrame2;
	public int[] barOffsets;
	public int animFrame3;
	public int resultPhase;
	public boolean firstRun;
	public int alertCode;
	public int frameCount;
	public int animFrame;
	public int currentPlayer;
	public int bufferCount;
	public int deckSize;
	public byte[][] cardKinds;
	public int[] cardFlags;
	public int dialogPhase;
	public boolean busy;
	public boolean saveDone;
	public int lives;
	public int bonusPoints;
	public boolean canContinue;
	public int choice;
	public int animX;
	public SangoMj16v2 game;
	public AdController activity2;
	public Paint paint;

	/**
	 * Advances the current screen by one frame. Each screen keeps a phase counter: 0 sets the
	 * screen up and starts a fade, 10 waits for the fade, 20 takes input, and 80 or 100 fades out
	 * and raises z so the screen can be left.
	 */
	public final void updateState2() {
		// This runs before the pause check, so a pending ad step still finishes while paused.
		// Phase 10 shows the ad, and on the next frame phase 20 restores the run state, posts
		// message 1 and clears the counter.
		int i = this.frameCounter;
		boolean z = false;
		if (i != 0) {
			if (i != 10) {
				if (i == 20) {
					setRunState(0);
					this.handler.sendEmptyMessage(1);
					this.frameCounter = 0;
				}
			} else {
				this.activity2.showAd();
				this.frameCounter = 20;
			}
		}
		// While paused, no screen logic runs after the ad step.
		if (paused) {
			return;
		}
		update();
		// Each screen keeps its own phase counter and moves to the next screen when it is done
		switch (this.mode) {
			case 0:
				updateTitle();
				if (this.paused2) {
					startGame(1, true);
					this.mode = 10;
				}
				break;
			case 10:
				// While dirty is set, this screen waits and does nothing else.
				if (this.dirty) {
					break;
				}
				if (this.selected == 0) {
					sfxPlayer.playMusic(0, true, false);
					MenuItem e = new MenuItem();
					input.clearButtons();
					e.clear();
					e.flags = Integer.MIN_VALUE;
					e.id = 29;
					// The touch rectangle is the image position shifted 10 px up and left. An
					// image at x = offsetX+342 gives left = offsetX+332, and the 150x70 box pads
					// it on every side.
					e.left = (Painter.offsetX + 342) - 10;
					e.top = ((Painter.offsetY + Painter.height) - 65) - 10;
					e.width = 150;
					e.height = 70;
					e.scale = 100;
					e.image = 82;
					e.x = Painter.offsetX + 342;
					e.y = (Painter.offsetY + Painter.height) - 65;
					input.addButton(e);
					this.comboCount = 0;
					this.mode = 15;
					break;
				}
				resetState2();
				this.mode = 25;
				break;
			case 15: {
				int ii = this.comboCount;
				if (ii != 0) {
					if (ii != 20) {
						if ((ii == 80 || ii == 100) && effectPlayer.update()) {
							board2.reset();
							this.comboCount = 0;
							z = true;
						}
					} else {
						// Adds 2 each frame and wraps into 0..1023 through the mask.
						this.frameTimer = (this.frameTimer + 2) & 1023;
						if (effectPlayer.update()) {
							MessageWindow messageWindow = board2;
							// Bit 24 of the window flags, or a press of button 29, ends the
							// message.
							if (((messageWindow.flags & 16777216) != 0) || input.isPressed(29)) {
								clearSprites();
								effectPlayer.setMode(13);
								this.comboCount = 80;
							}
						}
					}
				} else {
					MessageWindow messageWindow2 = board2;
					int i5 = Painter.width - 60;
					int i6 = Painter.height - 20;
					messageWindow2.title = null;
					messageWindow2.text = null;
					messageWindow2.text = MessageWindow.loadMessage(1);
					if (messageWindow2.text != null) {
						int i7 = 0 | 2;
						messageWindow2.flags = i7 | 512 | 1024;
						messageWindow2.baseY = 6;
						messageWindow2.offsetX = 21;
						messageWindow2.scrollX = (short) i5;
						messageWindow2.scrollY = (short) i6;
						// The window size is counted in 12 px cells, rounded up. A width of 420
						// gives 35 cells and 425 gives 36.
						int i8 = i5 / 12;
						messageWindow2.width = i8;
						if (i5 % 12 != 0) {
							messageWindow2.width = i8 + 1;
						}
						int i9 = i6 / 12;
						messageWindow2.height = i9;
						if (i6 % 12 != 0) {
							messageWindow2.height = i9 + 1;
						}
						messageWindow2.cursorX = messageWindow2.width;
						messageWindow2.waitTime = 15000L;
						messageWindow2.startTime = Config.now;
						messageWindow2.nowTime = Config.now;
						messageWindow2.cursorY = 30;
						messageWindow2.lineCount = 10;
						// The default colours are filled in only when both fields are still zero,
						// so values set earlier are kept.
						if (messageWindow2.lineHeight == 0) {
							if (messageWindow2.baseX == 0) {
								messageWindow2.lineHeight = MessageWindow.colorsPrimary[0];
								messageWindow2.baseX = MessageWindow.colorsSecondary[0];
							}
						}
						// The default alignment of 20,10 applies only when neither axis is set
						// yet.
						if (messageWindow2.alignX == 0 && messageWindow2.alignY == 0) {
							messageWindow2.alignX = 20;
							messageWindow2.alignY = 10;
						}
						messageWindow2.mode = 0;
						messageWindow2.kind = 0;
					}
					effectPlayer.setMode(12);
					this.frameTimer = 0;
					this.comboCount = 20;
				}
				if (z) {
					this.mode = 18;
				}
				break;
			}
			case 18: {
				int ii2 = this.animFrame3;
				if (ii2 != 0) {
					if (ii2 != 10) {
						if (ii2 != 30) {
							if ((ii2 == 80 || ii2 == 100) && effectPlayer.update()) {
								this.animFrame3 = 0;
								z = true;
							}
						} else {
							handleInput();
							if (update2()) {
								this.animFrame3 = 100;
							}
						}
					} else {
						if (effectPlayer.update()) {
							// When selected is 0, this screen resets and waits at phase 30 until
							// update2 reports done. Otherwise it fades straight out.
							if (this.selected == 0) {
								resetState2();
								this.animFrame3 = 30;
							} else {
								this.animFrame3 = 100;
							}
						}
					}
				} else {
					effectPlayer.setMode(12);
					this.animFrame3 = 10;
				}
				if (z) {
					sfxPlayer.playMusic(2, true, false);
					this.mode = 20;
				}
				break;
			}
			case 20: {
				int ii3 = this.alertCode;
				if (ii3 != 0) {
					if (ii3 != 10) {
						if (ii3 != 20) {
							if (ii3 != 25) {
								if (ii3 != 50) {
									if (ii3 == 100) {
										this.alertCode = 0;
										ResourceLoader.clearImageCache();
										z = true;
									}
								} else {
									if (!Config.isWaiting()) {
										this.alertCode = 20;
									}
								}
							} else {
								// Moves the cursor by bufferCount (-1 or +1) with wrap-around.
								// Adding deckSize first keeps the value non-negative: with 0, -1
								// and deckSize 5 the result is 4. This needs deckSize > 0.
								this.currentPlayer = (this.currentPlayer + this.bufferCount + this.deckSize) % this.deckSize;
								this.alertCode = 20;
							}
						} else {
							this.frameCount = (this.frameCount + 1) & 1023;
							this.animFrame = (this.animFrame + 1) & 1023;
							// Buttons 19 and 20 step the list up and down. The step itself happens
							// in phase 25 on the next frame, which then comes back to phase 20.
							if (input.isHeld(19, 3)) {
								sfxPlayer.playSound(21);
								this.bufferCount = -1;
								this.alertCode = 25;
							} else if (input.isHeld(20, 3)) {
								sfxPlayer.playSound(21);
								this.bufferCount = 1;
								this.alertCode = 25;
							} else if (input.isPressed(29)) {
								sfxPlayer.playSound(22);
								// An entry whose flag is 0 cannot be chosen. Phase 50 holds for
								// 1.5 s and then returns to input.
								if (this.cardFlags[this.currentPlayer] == 0) {
									Config.startWait(1500);
									this.alertCode = 50;
								} else {
									// In each cardKinds row, element 0 is the stage number counted
									// from 1, and elements 1..4 are the values passed to
									// loadStage.
									int[] iArr = new int[4];
									for (int i10 = 0; i10 < 4; i10++) {
										iArr[i10] = this.cardKinds[this.currentPlayer][i10 + 1];
									}
									this.count3 = this.cardKinds[this.currentPlayer][0] - 1;
									loadStage(iArr, this.count3, false);
									this.alertCode = 100;
								}
							}
						}
					} else {
						if (effectPlayer.update()) {
							MenuItem e2 = new MenuItem();
							input.clearButtons();
							e2.clear();
							e2.flags = Integer.MIN_VALUE;
							e2.id = 29;
							e2.left = 0;
							e2.top = (Painter.height - 65) - 10;
							e2.width = 150;
							e2.height = 70;
							e2.scale = 100;
							e2.image = 78;
							e2.x = 10;
							e2.y = Painter.height - 65;
							input.addButton(e2);
							e2.clear();
							e2.flags = Integer.MIN_VALUE;
							e2.id = 19;
							e2.left = 385;
							e2.top = 33;
							e2.width = 70;
							e2.height = 70;
							e2.scale = 100;
							e2.image = 42;
							e2.x = 420;
							e2.y = 68;
							input.addButton(e2);
							e2.clear();
							e2.flags = Integer.MIN_VALUE;
							e2.id = 20;
							e2.left = 385;
							e2.top = 205;
							e2.width = 70;
							e2.height = 70;
							e2.scale = 100;
							e2.image = 44;
							e2.x = 420;
							e2.y = 240;
							input.addButton(e2);
							this.alertCode = 20;
						}
					}
				} else {
					effectPlayer.setMode(12);
					this.alertCode = 10;
				}
				if (z) {
					setupMatch();
					this.mode = 30;
				}
				break;
			}
			case 25:
				if (update2()) {
					setupMatch();
					this.mode = 30;
				}
				break;
			case 30: {
				int ii4 = this.animFrame2;
				if (ii4 != 0) {
					if (ii4 != 10) {
						if (ii4 != 20) {
							if (ii4 != 80) {
								if (ii4 == 100) {
									clearSprites();
									this.animFrame2 = 0;
									z = true;
								}
							} else {
								if (effectPlayer.update()) {
									this.animFrame2 = 100;
								}
							}
						} else {
							// The three settings can be adjusted only when selected is non-zero.
							// The buttons come in pairs: 7/8, 9/10 and 11/12 raise and lower
							// barOffsets[0], [1] and [2].
							if (this.selected != 0) {
								int[] iArr2 = GameController.stageSettings[this.count3];
								if (input.isHeld(7, 3)) {
									sfxPlayer.playSound(21);
									int[] iArr3 = this.barOffsets;
									iArr3[0] = iArr3[0] + 10;
									// Each setting moves in steps of 10 and is kept within
									// 10..10,000,000.
									if (this.barOffsets[0] >= 10000000) {
										this.barOffsets[0] = 10000000;
									}
								}
								if (input.isHeld(8, 2)) {
									sfxPlayer.playSound(21);
									int[] iArr4 = this.barOffsets;
									iArr4[0] = iArr4[0] - 10;
									if (this.barOffsets[0] <= 10) {
										this.barOffsets[0] = 10;
									}
								}
								if (input.isHeld(9, 3)) {
									sfxPlayer.playSound(21);
									int[] iArr5 = this.barOffsets;
									iArr5[1] = iArr5[1] + 10;
									if (this.barOffsets[1] >= 10000000) {
										this.barOffsets[1] = 10000000;
									}
								}
								if (input.isHeld(10, 2)) {
									sfxPlayer.playSound(21);
									int[] iArr6 = this.barOffsets;
									iArr6[1] = iArr6[1] - 10;
									if (this.barOffsets[1] <= 10) {
										this.barOffsets[1] = 10;
									}
								}
								if (input.isHeld(11, 3)) {
									sfxPlayer.playSound(21);
									int[] iArr7 = this.barOffsets;
									iArr7[2] = iArr7[2] + 10;
									if (this.barOffsets[2] >= 10000000) {
										this.barOffsets[2] = 10000000;
									}
								}
								if (input.isHeld(12, 2)) {
									sfxPlayer.playSound(21);
									int[] iArr8 = this.barOffsets;
									iArr8[2] = iArr8[2] - 10;
									if (this.barOffsets[2] <= 10) {
										this.barOffsets[2] = 10;
									}
								}
							}
							if (input.isPressed(29)) {
								sfxPlayer.playSound(22);
								// On confirm, setting 0 becomes every player's starting points.
								// Settings 1 and 2 go to the shared Board base point and
								// multiplier before the board is reset.
								loadStage(null, this.count3, false);
								for (int i11 = 0; i11 < this.playerCount; i11++) {
									this.players[i11].status.points = this.barOffsets[0];
								}
								Board.basePoint = this.barOffsets[1];
								Board.multiplier = this.barOffsets[2];
								this.board.reset(0);
								clearSprites();
								effectPlayer.setMode(13);
								this.animFrame2 = 80;
							}
						}
					} else {
						if (effectPlayer.update()) {
							if (this.selected == 0) {
								MenuItem e3 = new MenuItem();
								input.clearButtons();
								e3.clear();
								e3.flags = Integer.MIN_VALUE;
								e3.id = 29;
								e3.left = 332;
								e3.top = (Painter.height - 65) - 10;
								e3.width = 150;
								e3.height = 70;
								e3.scale = 100;
								e3.image = 78;
								e3.x = 342;
								e3.y = Painter.height - 65;
								input.addButton(e3);
							} else {
								MenuItem e4 = new MenuItem();
								input.clearButtons();
								e4.clear();
								e4.flags = Integer.MIN_VALUE;
								e4.id = 29;
								e4.left = 332;
								e4.top = (Painter.height - 65) - 10;
								e4.width = 150;
								e4.height = 70;
								e4.scale = 100;
								e4.image = 78;
								e4.x = 342;
								e4.y = Painter.height - 65;
								input.addButton(e4);
								// Centres a 134 px wide bar. The rows start at y = 85 and are 60
								// px apart, with a 60x60 button 40 px outside each end of the bar.
								int i12 = (Painter.width - 134) >> 1;
								int i13 = 85;
								// One pair of up/down buttons per setting row
								for (int i14 = 0; i14 < 3; i14++) {
									e4.clear();
									e4.flags = Integer.MIN_VALUE;
									// The ids run 7,8 / 9,10 / 11,12, which matches the pairs
									// checked in phase 20.
									int id = (i14 * 2) + 7;
									e4.id = id;
									e4.left = (i12 - 40) - 30;
									e4.top = i13 - 30;
									e4.width = 60;
									e4.height = 60;
									e4.scale = 100;
									e4.image = 46;
									e4.x = i12 - 40;
									e4.y = i13;
									input.addButton(e4);
									e4.clear();
									e4.flags = Integer.MIN_VALUE;
									e4.id = id + 1;
									e4.left = ((i12 + 134) + 40) - 30;
									e4.top = i13 - 30;
									e4.width = 60;
									e4.height = 60;
									e4.scale = 100;
									e4.image = 48;
									e4.x = i12 + 134 + 40;
									e4.y = i13;
									input.addButton(e4);
									i13 += 60;
								}
							}
							this.animFrame2 = 20;
						}
					}
				} else {
					sfxPlayer.playMusic(2, true, false);
					effectPlayer.setMode(12);
					this.animFrame2 = 10;
				}
				if (z) {
					startLevel(0, true);
					this.mode = 40;
				}
				break;
			}
			case 40:
				switch (this.dialogPhase) {
					case 0:
						this.selectedIndex = 0;
						// Sets every hand to state 1 before the intro fade.
						for (int i15 = 0; i15 < 4; i15++) {
							this.players[i15].status.hand.state = 1;
						}
						effectPlayer.setMode(12);
						this.dialogPhase = 1;
						break;
					case 1:
						if (effectPlayer.update()) {
							if (this.busy) {
								for (int i16 = 0; i16 < 4; i16++) {
									Layer layer = new Layer();
									layer.button = new Button();
									layer.button.texture = 0;
									layer.button.flags = 0;
									layer.button.srcX = 130;
									layer.button.srcY = 0;
									layer.button.srcWidth = 13;
									layer.button.srcHeight = 13;
									layer.frames = 4;
									// Four 13x13 markers drop from above the screen to x = 210,
									// 226, 242 and 258 at y = 135.
									layer.startX = (Painter.width - 16) >> 1;
									layer.startY = -16;
									layer.endX = (i16 * 16) + 210;
									layer.endY = 135;
									// The steps are in 1/1024 units and cover the whole move in 4
									// frames. For y: (135 - (-16)) << 10 / 4 = 151 * 256 = 38656.
									layer.stepX = ((layer.endX - layer.startX) << 10) / 4;
									layer.stepY = 38656;
									layer.type = 6;
									addSprite(layer);
								}
							}
							this.dialogPhase = 10;
						}
						break;
					case 10:
						if (allFinished()) {
							int i17 = Painter.width / 2;
							this.baseY = 155;
							if (this.busy) {
								sfxPlayer.playMusic(13, false, false);
								this.board.reset(0);
								Config.startWait(1500);
								this.dialogPhase = 20;
							} else {
								this.board.reset(-1);
								if (this.selected == 0) {
									addTwoButtons();
									this.dialogPhase = 30;
								} else {
									addHeaderSprite();
									this.dialogPhase = 26;
								}
							}
						}
						break;
					case 20:
						// The dice are re-rolled every frame while the wait runs, so they keep
						// changing on screen. Only the values from the frame when the wait ends
						// are dealt. Each die is 1..6.
						this.dice[0] = randomBelow(6) + 1;
						this.dice[1] = randomBelow(6) + 1;
						this.dice[2] = randomBelow(6) + 1;
						if (!Config.isWaiting()) {
							for (int i18 = 0; i18 < this.playerCount; i18++) {
								loadPieceShape(this.players[i18], GameController.stageSettings[this.count3][4]);
							}
							this.board.deal(this.dice[0], this.dice[1], this.dice[2]);
							this.activeIndex = Board.currentSeat;
							// Move one marker from each player's seat to the table
							for (int i19 = 0; i19 < 4; i19++) {
								Player player = this.players[i19];
								Layer layer2 = new Layer();
								layer2.button = new Button();
								layer2.button.texture = 0;
								layer2.button.flags = 0;
								layer2.button.srcX = 130;
								layer2.button.srcY = 0;
								layer2.button.srcWidth = 13;
								layer2.button.srcHeight = 13;
								layer2.frames = 4;
								// Each marker starts from the slot that matches its player's seat
								// index and moves next to that player's seat position in 4 frames.
								layer2.startX = (player.seat.index * 16) + 210;
								layer2.startY = 135;
								layer2.endX = GameController.seatX[i19] - 31;
								layer2.endY = GameController.seatY[i19] + 2;
								layer2.stepX = ((layer2.endX - layer2.startX) << 10) / 4;
								layer2.stepY = ((layer2.endY - 135) << 10) / 4;
								layer2.type = 6;
								addSprite(layer2);
							}
							// When selected is non-zero, a further 2.5 s wait is started.
							if (this.selected != 0) {
								Config.startWait(2500);
							}
							this.dialogPhase = 25;
						}
						break;
					case 25:
						if (allFinished()) {
							if (this.selected == 0) {
								addTwoButtons();
								this.dialogPhase = 30;
							} else {
								addHeaderSprite();
								this.dialogPhase = 26;
							}
						}
						break;
					case 26:
						if (input.isPressed(29)) {
							this.activity2.showAd();
							try {
								// Pauses this thread for 200 ms after the ad call. An interruption
								// is ignored.
								Thread.sleep(200L);
							} catch (Exception e5) {
							}
							setLayout(10);
							this.dialogPhase = 40;
						}
						break;
					case 30:
						boolean z2 = false;
						if (input.isPressed(29)) {
							this.selectedIndex = 0;
							z2 = true;
						} else if (input.isPressed(30)) {
							this.selectedIndex = 1;
							z2 = true;
						}
						if (z2) {
							sfxPlayer.playSound(22);
							// The first press of button 30 swaps in two new buttons and saves
							// once. Any later press, or button 29, goes on to the roll.
							if (this.selectedIndex != 0) {
								if (!this.saveDone) {
									MenuItem e6 = new MenuItem();
									input.clearButtons();
									e6.clear();
									e6.flags = Integer.MIN_VALUE;
									e6.id = 29;
									e6.left = 0;
									e6.top = (Painter.height - 65) - 10;
									e6.width = 150;
									e6.height = 70;
									e6.scale = 100;
									e6.image = 70;
									e6.x = 10;
									e6.y = Painter.height - 65;
									input.addButton(e6);
									e6.clear();
									e6.flags = Integer.MIN_VALUE;
									e6.id = 30;
									e6.left = 332;
									e6.top = (Painter.height - 65) - 10;
									e6.width = 150;
									e6.height = 70;
									e6.scale = 100;
									e6.image = 74;
									e6.x = 342;
									e6.y = Painter.height - 65;
									input.addButton(e6);
									saveGame(0);
									this.saveDone = true;
								} else {
									this.activity2.showAd();
									setLayout(10);
									this.dialogPhase = 40;
								}
							} else {
								this.activity2.showAd();
								setLayout(10);
								this.dialogPhase = 40;
							}
						}
						break;
					case 40:
						if (isRollReady()) {
							sfxPlayer.playSound(13);
							Config.startWait(1500);
							this.dialogPhase = 45;
						}
						break;
					case 45:
						// The same per-frame re-roll as phase 20. The deal happens here only when
						// busy is false, because busy games already dealt in phase 20.
						this.dice[0] = randomBelow(6) + 1;
						this.dice[1] = randomBelow(6) + 1;
						this.dice[2] = randomBelow(6) + 1;
						if (!Config.isWaiting()) {
							if (!this.busy) {
								for (int i18 = 0; i18 < this.playerCount; i18++) {
									loadPieceShape(this.players[i18], GameController.stageSettings[this.count3][4]);
								}
								this.board.deal(this.dice[0], this.dice[1], this.dice[2]);
								this.activeIndex = Board.currentSeat;
							}
							Config.startWait(1000);
							this.dialogPhase = 100;
						}
						break;
					case 100:
						if (!Config.isWaiting()) {
							setLayout(20);
							z = true;
						}
						break;
				}
				if (z) {
					input.clearButtons();
					updateState3();
					this.mode = 50;
				}
				break;
			case 50:
				step();
				break;
			case 100:
				if (updateState()) {
					startLevel(0, false);
					this.mode = 40;
				}
				break;
			case 300:
				// The lives field is reused here as the phase counter of this screen. animX holds
				// the result of loadGame(0).
				if (this.players == null) {
					break;
				}
				switch (this.lives) {
					case 0:
						effectPlayer.setMode(12);
						this.lives = 10;
						break;
					case 10:
						if (effectPlayer.update()) {
							this.lives = 11;
						}
						break;
					case 11:
						// When loadGame returns 0 and continuing is not allowed, a 1.5 s message
						// is shown and the choice is skipped.
						if ((this.animX = loadGame(0)) == 0 && !this.canContinue) {
							Config.startWait(1500);
							this.lives = 60;
						} else {
							this.lives = 20;
						}
						break;
					case 20:
						if (input.isPressed(29)) {
							this.choice = 0;
							z = true;
						}
						if (input.isPressed(30)) {
							this.choice = 1;
							z = true;
						}
						if (z) {
							if (this.choice != 0) {
								this.lives = 80;
							} else if (this.canContinue) {
								this.lives = 30;
							} else {
								this.lives = 50;
							}
						}
						break;
					case 50:
						if (this.animX != 0 || this.canContinue) {
							if (this.canContinue) {
								this.lives = 51;
							} else {
								this.lives = 80;
							}
						} else {
							Config.startWait(1500);
							this.lives = 60;
						}
						break;
					case 51:
						saveGame(0);
						this.lives = 80;
						break;
					case 60:
						if (!Config.isWaiting()) {
							this.lives = 80;
						}
						break;
					case 80:
						this.lives = 100;
						break;
					case 100:
						if (this.canContinue) {
							if (this.choice == 0) {
								sfxPlayer.playSound(10);
							} else {
								sfxPlayer.playSound(11);
							}
							// Returns to the screen stored in bonusPoints.
							this.mode = this.bonusPoints;
						} else if (this.choice != 0 || this.animX == 0) {
							if (this.firstRun) {
								startGame(1, true);
								this.mode = 10;
							} else {
								sfxPlayer.playMusic(1, true, false);
								this.mode = this.bonusPoints;
							}
						} else {
							// Loads save slot 0 again and resumes the level through startLevel(1,
							// false).
							loadGame(0);
							startLevel(1, false);
							this.mode = 40;
						}
						// The load result is cleared on every exit, so a later visit starts fresh.
						this.animX = 0;
						break;
				}
				break;
			case 1000: {
				int ii5 = this.resultPhase;
				if (ii5 != 0) {
					if (ii5 != 20) {
						if (ii5 != 80) {
							if (ii5 == 100) {
								clearSprites();
								z = true;
							}
						} else {
							if (effectPlayer.update()) {
								this.resultPhase = 100;
							}
						}
					} else {
						// The timer counts frames and stops at 6. Leaving needs the 5 s wait to be
						// over, at least 6 frames to have passed, and the fade to be done.
						int ii6 = this.resultTimer + 1;
						this.resultTimer = ii6;
						if (ii6 >= 6) {
							this.resultTimer = 6;
						}
						if (effectPlayer.update()) {
							if (!Config.isWaiting() && this.resultTimer >= 6) {
								this.resultPhase = 80;
							}
						}
					}
				} else {
					Config.startWait(5000);
					effectPlayer.setMode(12);
					this.resultPhase = 20;
				}
				if (z) {
					// When selected is 1, the game always returns to the title. A high score entry
					// is offered only when selected is 0.
					if (this.selected == 1) {
						this.mode = 0;
						break;
					} else {
						// Does the first player's score beat any high score entry?
						boolean z3 = false;
						int i19 = 0;
						while (true) {
							// The table has five entries. The score must be strictly greater than
							// one of them, so a tie does not qualify.
							if (i19 >= 5) {
								break;
							} else if (this.players[0].status.score > chartValuesA[i19]) {
								z3 = true;
								break;
							} else {
								i19++;
							}
						}
						if (z3 && this.selected == 0) {
							updateHighScores();
							this.mode = 3000;
						} else {
							this.mode = 0;
						}
					}
				}
				break;
			}
			case 3000:
				if (advancePhase()) {
					this.mode = 0;
				}
				break;
			case 7777:
				// This screen has no work of its own and goes straight to the title.
				this.mode = 0;
				break;
			case 9999:
				if (updateLoading()) {
					this.mode = 0;
				}
				break;
			default:
				break;
		}
	}
}
