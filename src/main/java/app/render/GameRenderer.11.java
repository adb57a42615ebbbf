package app.render;
import android.opengl.GLSurfaceView;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import effects.ShadeHelper;
import engine.Bitmap2;
import engine.FileStore;
import engine.Painter;
import engine.SoundPlayer;

/**
 * Draws the table, every seat's tiles and the overlays for the active seat's state. Sizes, layout
 * tables and image caches come from public fields that must be filled before the first draw.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {

  public static SoundPlayer sfxPlayer = new SoundPlayer();

  public static FileStore input = new FileStore();

  public static Painter canvas = new Painter();

  public static ResourceLoader imageCache = new ResourceLoader();

  public static ShadeHelper cache = new ShadeHelper();

  /**
   * One mask per action button, tested against cursor.actionMask. The last value matches any of
   * the low 16 bits.
   */
  public static final int[] KEY_MASKS = {32, 16, 8, 4, 1, 65535};

  public int mode = 0;

  public Bitmap2[] iconImages;

  public Bitmap2[][] cardImages;

  public static int backgroundImageId = 138;

  public int[] levels;
  public int[] tileWidths;
  public int[] tileHeights;
  public int[] tileOffsetX;
  public int[] tileOffsetY;
  public int[][] cardValues;

  public int columns;
  public int cellSize;

  public int[] cursorX;
  public int[] handTiles;

  public int[] meldOwners;

  public int optionCount;

  public Piece[] players = new Piece[4];

  public int activeIndex = 0;

  public boolean busy;

  /**
   * Tiles for the centre area. cellCount must stay at or below 110.
   */
  public int[] history = new int[110];
  public int cellCount = 0;
  public int cellSpan;

  public int cellX;
  public int cellY;

  public int animFrame;

  public int cardCount;

  public int optionX;
  public int optionY;

  public int bufferCount = 0;

  public int dialogPhase;

  public int barWidth;

  public int selectedPrice;

  public int animX;

  public int auxA;

  public int auxB;

  public int bonusCount;

  public boolean bonusReady;

  public int[][] grid;

  public byte[] bufferA = new byte[1];

  public int[][] altGrid;

  public Piece focusSlot;

  public Piece altFocusSlot;

  public Cursor cursor = new Cursor();

  public boolean paused = false;
  public boolean ready = false;
  public SangoMj16v2 game;

  public int altOptionCount;
  public int altSelectedPrice;
  public int menuCols;
  public int menuSelection;
  public int menuRows;

  public int playerCount = 4;

  public Button[] backgrounds;
  public byte[] bufferB = new byte[1];

  public final void drawTable() {
    Bitmap2 image = imageCache.getImage(backgroundImageId);
    canvas.drawImage(image, 0, 0);

    int width1 = 42;
    int xPos = (Painter.width - width1) >> 1, yPos = 81;

    {
      Bitmap2 img = imageCache.getImage(134);
      canvas.drawImage(img, xPos, yPos);
      img = imageCache.getImage(133);
      // turnCount & 3 picks one of four 9x10 cells, so the indicator wraps every four turns.
      canvas.drawCell(img, MahjongAi.turnCount & 3, 9, 10, xPos + 12, yPos + 2);

      if (players[activeIndex].state >= 25) {
        Bitmap2 leftover = imageCache.getImage(136);
        canvas.drawImage(leftover, xPos + 40, yPos + 3);

        // The wall count is drawn with 3 digits, and only once the active seat's state reaches 25.
        drawNumber(xPos + 40 + 14, yPos + 6, MahjongAi.wallSize, 3, 0);
      }

      // Index 8 is seat 4 with an even decor. Steps are one pixel narrower and ten pixels shorter
      // than a tile, so neighbours overlap.
      int stepX = tileWidths[8] - 1;
      int stepY = tileHeights[8] - 10;
      // Centres 16 columns. For example, width 480 with stepX 20 gives left 80.
      int left = (Painter.width - stepX * 16) / 2;
      // 16 tiles per row
      for (int i = 0; i < cellCount; i++) {
        drawTile(history[i], i % 16 * stepX + left, i / 16 * stepY + 98, 4, 0);
      }
    }

    for (int j = 1; j < playerCount + 1; j++) {
      // Parsed as (j + 4) & 3. With four players the order is 1, 2, 3, 0, so seat 0 is drawn last
      // and ends up on top.
      int i = j + 4 & 3;
      Piece player = players[i];
      CipherState hero = player.hand;

      int baseX = 0 + player.tilesX;
      int baseY = 0 + player.tilesY;

      int xBak = 0 + player.markerX;
      int yBak = 0 + player.markerY;
      int xBak2 = 0 + player.bonusX;
      int yBak2 = 0 + player.bonusY;

      int dx = player.stepX;
      int dy = player.stepY;

      // Gaps are stored at half size and doubled here.
      int gapX = player.gapX << 1;
      int gapY = player.gapY << 1;
      if (player.state <= 0) {
        continue;
      }

      if ((hero.flags & 0x200000) != 0) {
        Bitmap2 dragon = imageCache.getImage((i & 1) + 131);
        canvas.drawImage(dragon, xBak, yBak);
      }

      if (i == 0) {
        for (int k = 0; k < hero.bonusCount; k++) {
          drawTile(hero.bonusTiles[k], xBak2, yBak2, 2, 0);

          xBak2 += 17;
        }
      } else if (i == 1) {
        if (hero.bonusCount > 0) {
          // Seat 1 draws its bonus tiles in reverse, starting bonusCount steps back, so the stack
          // ends at bonusY.
          yBak2 -= hero.bonusCount * dy;
          for (int k = hero.bonusCount - 1; k >= 0; k--) {
            drawTile(hero.bonusTiles[k], xBak2, yBak2, i, 0);

            xBak2 += dx;

            yBak2 += dy;
          }
        }
      } else {
        for (int k = 0; k < hero.bonusCount; k++) {
          drawTile(hero.bonusTiles[k], xBak2, yBak2, i, 0);

          xBak2 += dx;

          yBak2 += dy;
        }
      }

      int baseY2;
      if (i == 1 && hero.meldCount > 0) {
        // Seat 1 puts its melds after its hand, past tileCount + 1 steps plus 6 px. Its hand still
        // starts at tilesY, because baseY is not taken from baseY1 for seat 1.
        baseY2 = (hero.tileCount + 1) * dy + 6 + baseY;
      } else {
        baseY2 = baseY;
      }
      int baseY1 = baseY2;

      for (int k = 0; hero.meldCount > k; k++) {
        // Seat 1 walks its melds in reverse to match the reversed bonus tiles.
        int m = i == 1 ? hero.meldCount - k - 1 : k;
        int kind = hero.meldKinds[m];

        if (kind == 0) {
          for (int t = 0; t < 3; t++) {
            // Kind 0 draws three icon images (decor 2) and a fourth tile raised over the middle
            // one. Only seat 0 shows the face of the raised tile.
            drawTile(hero.meldTiles[m], baseX, baseY1, i, 2);

            if (t == 1) {
              int d = i == 0 ? 10 : 7;
              if (i == 0) {
                drawTile(hero.meldTiles[m], baseX, baseY1 - d, i, 0);
              } else {
                drawTile(hero.meldTiles[m], baseX, baseY1 - d, i, 2);
              }
            }

            baseX += dx;

            baseY1 += dy;
          }

          baseX += gapX;
          baseY1 += gapY;
        } else if (kind == 1) {
          for (int t = 0; t < 3; t++) {
            drawTile(hero.meldTiles[m], baseX, baseY1, i, 0);

            if (t == 1) {
              int d = i == 0 ? 11 : 7;
              drawTile(hero.meldTiles[m], baseX, baseY1 - d, i, 0);
            }
            baseX += dx;
            baseY1 += dy;
          }
          baseX += gapX;
          baseY1 += gapY;
        } else if (kind == 2) {
          for (int t = 0; t < 3; t++) {
            drawTile(hero.meldTiles[m], baseX, baseY1, i, 0);

            baseX += dx;

            baseY1 += dy;
          }
          baseX += gapX;
          baseY1 += gapY;
        } else if (kind == 3) {
          for (int t = 0; t < 3; t++) {
            // Kind 3 is a run: meldTiles 23 draws 23, 24 and 25.
            drawTile(hero.meldTiles[m] + t, baseX, baseY1, i, 0);

            baseX += dx;

            baseY1 += dy;
          }
          baseX += gapX;
          baseY1 += gapY;
        }
      }

      // An extra gap separates the last meld from the hand.
      if (hero.meldCount > 0) {
        baseX += gapX;
        baseY1 += gapY;
      }

      if (i != 1) {
        baseY = baseY1;
      }

      if ((hero.flags & 0x28) != 0) {
        for (int cardIndex = hero.tileCount;
            cardIndex > 0;
            cardIndex--) {
          // Seat 1 goes from index tileCount - 1 down to 0. Other seats go from 0 up.
          int m = i == 1 ? cardIndex - 1 : hero.tileCount - cardIndex;

          // tiles marked in the lift mask are drawn raised
          if (player.state >= 44
              && (hero.readyOptions > 0 || hero.discardOptions > 1)
              && (cursor.liftMask & 1 << m) != 0) {
            drawTile(hero.tiles[m], baseX, baseY - 8, i, player.tileStyle);
          } else {
            drawTile(hero.tiles[m], baseX, baseY, i, player.tileStyle);
          }

          baseX += dx;

          baseY += dy;
        }

      } else {
        for (int cardIndex = hero.tileCount; cardIndex > 0; cardIndex--) {
          int m = i == 1 ? cardIndex - 1 : hero.tileCount - cardIndex;

          // With flag 0x40000 set, a double gap goes before the tile at index tileCount - 1.
          if (m >= hero.tileCount - 1 && (hero.flags & 0x40000) != 0) {
            baseX += gapX << 1;

            baseY += gapY << 1;
          }

          if (player.state == 40 && hero.selectedIndex == m) {
            drawTile(hero.tiles[m], baseX, baseY - 8, i, player.tileStyle);

            boolean active;
            // While key 36 is held, the selected tile also gets a 100x40 backdrop and an enlarged
            // preview above it.
            if (input.keys[36] != 0) {
              active = true;
            } else {
              active = false;
            }
            if (active) {
            	Button button;
            	(button = backgrounds[0]).width = 100;
            	button.height = 40;
            	ShadeHelper.prepare(button);
            	
          	  	drawObject(backgrounds[0], baseX + 20, baseY - 8);
            	
            	
              	canvas.drawFlags = 4096;
              	canvas.setScale(1.2F, 1.1F);
              	drawTile(hero.tiles[m], baseX - 24 + 20, baseY - 11 - 49, i, player.tileStyle);
              	// drawFlags is cleared so later draws are not scaled.
              	canvas.drawFlags = 0;
              }
            
          } else {
            drawTile(hero.tiles[m], baseX, baseY, i, player.tileStyle);
          }
          baseX += dx;

          baseY += dy;
        }
      }
    }

    int srcY = 0;
    int state = players[activeIndex].state;
    if (state == 0) {
      drawQueues();
    } else {
      switch (state) {
        // States with no overlay return here. States 0, 10 and 20 show the queues.
        default:
          return;
        case 10:
        case 20:
          drawQueues();
          break;
        case 45:
          {
            int f = 0;
            int f2 = 0;
            int xPos2 = Painter.width;
            int YPos2 = 0;
            int cursorx = xPos2 + f - 70;
            int cursory = YPos2 + f2;
            int shown = 0;
            Cursor cursorState = cursor;
            int[] maskButtons = KEY_MASKS;

            // slide the action buttons in from the right edge
            bonusCount -= 20;
            // Once bonusCount hits 0 the buttons stay at width - 70.
            if (bonusCount <= 0) {
              bonusCount = 0;
            }
            cursorx += bonusCount;

            for (int n = 0; n < 6; n++) {
              if ((cursorState.actionMask & maskButtons[n]) != 0) {
                shown++;
              }
            }
            Bitmap2 cursor = imageCache.getImage(41);

            int xp = cursorx;
            int yp = cursory + 370 - 120;
            // Buttons stack upward from y 250, 40 px apart. Each sprite row is 43 px tall, so rows
            // overlap by 3 px.
            yp -= shown * 40;

            for (int n = 0; n < 6; n++) {
              if ((cursorState.actionMask & maskButtons[n]) != 0) {
                srcY = n * 43;

                boolean up;
                // Key n + 7 belongs to button n. A held key draws that button at 1.2x.
                if (input.keys[n + 7] != 0) {
                  up = true;
                } else {
                  up = false;
                }
                if (up) {
                  canvas.drawFlags = 4096;
                  canvas.setScale(1.2F, 1.2F);
                  canvas.drawRegion(cursor, 0, srcY, 70, 43, xp, yp);
                  canvas.drawFlags = 0;
                } else {
                  canvas.drawRegion(cursor, 0, srcY, 70, 43, xp, yp);
                }

                yp += 40;
              }
            }

            break;
          }
        case 46:
          {
            Bitmap2 cursor = imageCache.getImage(42);
            int f = 0;
            int f2 = 0;
            int xpStart = f + optionX;
            int ypStart = f2 + optionY;
            int xp = xpStart;
            int yp = ypStart;
            for (int bun = 0; bun < optionCount; bun++) {
              boolean flag;
              // An option counts as focused only once selectedPrice reaches 80.
              if (selectedPrice >= 80 && focusSlot.choice == bun) {
                flag = true;
              } else {
                flag = false;
              }
              if (flag) {
                // focused option is drawn enlarged
                canvas.drawFlags = 4096;
                canvas.setScale(1.2F, 1.2F);
                canvas.drawImage(cursor, xp, yp);

                for (int n = 0; n < 3; n++) {
                  // Offsets are scaled by 1.2 to match the enlarged box. For example, n = 2 gives
                  // 60 * 1.2 = 72, and 16.8 is 14 * 1.2.
                  xp = (int) (xpStart + (n * 24 + 12) * 1.2F);
                  yp = (int) (ypStart + 16.800001F);
                  drawTile(grid[bun][n], xp, yp, 0, 0);
                }
                canvas.drawFlags = 0;
              } else {
                canvas.drawImage(cursor, xp, yp);
                for (int n = 0; n < 3; n++) {
                  xp = xpStart + n * 24 + 12;
                  yp = ypStart + 14;
                  drawTile(grid[bun][n], xp, yp, 0, 0);
                }
              }
              // Options sit 115 px apart horizontally.
              xpStart += 115;
              xp = xpStart;
              yp = ypStart;
            }
            break;
          }
        case 47:
          {
            Bitmap2 cursor = imageCache.getImage(29);
            int xpStart = auxA;
            int ypStart = auxB;
            int xp = xpStart;
            int yp = ypStart;

            for (int bun = 0; bun < altOptionCount; bun++) {
              boolean flag;
              if (altSelectedPrice >= 80 && altFocusSlot.choice == bun) {
                flag = true;
              } else {
                flag = false;
              }
              if (flag) {
                // focused option is drawn enlarged
                canvas.drawFlags = 4096;
                canvas.setScale(1.2F, 1.2F);
                canvas.drawImage(cursor, xp, yp);

                for (int n = 0; n < 3; n++) {
                  int znum = altGrid[bun][n];
                  xp = (int) (xpStart + (n * 24 + 12) * 1.2F);

                  yp = (int) (ypStart + 16.800001F);
                  drawTile(znum, xp, yp, 0, 2);
                  // The middle tile is drawn again face up, 10 px higher (12 px, or 4.8 from the
                  // top, when enlarged).
                  if (n == 1) {
                    xp = (int) (xpStart + (n * 24 + 12) * 1.2F);
                    yp = (int) (ypStart + 4.8F);
                    drawTile(altGrid[bun][n], xp, yp, 0, 0);
                  }
                }
                canvas.drawFlags = 0;
              } else {
                canvas.drawImage(cursor, xp, yp);
                for (int n = 0; n < 3; n++) {
                  int znum = altGrid[bun][n];
                  xp = xpStart + n * 24 + 12;
                  yp = ypStart + 14;
                  drawTile(znum, xp, yp, 0, 2);
                  if (n == 1) {
                    xp = xpStart + n * 24 + 12;
                    yp = ypStart - 10 + 14;
                    drawTile(altGrid[bun][n], xp, yp, 0, 0);
                  }
                }
              }
              xpStart += 115;
              xp = xpStart;
              yp = ypStart;
            }
            break;
          }
      }
    }
  }

  public final void startLevel(final int mode, final boolean ready) {
    // Fields are assigned after resetState(), so the values passed in are the ones left in place.
    resetState();
    bonusReady = ready;
    busy = false;

    addHeaderSprite();
    sfxPlayer.reset();
    // The mode parameter shadows the field. It goes to dialogPhase, and the mode field is left
    // unchanged.
    dialogPhase = mode;
  }

  public final void drawTile(int number, int x, int y, int seat, int decor) {
    // Only tile numbers 1 to 48 are drawn; others draw nothing.
    if (number <= 0 || number > 48) {
      return;
    }

    // The row is picked by seat and decor parity. For example, seat 1 with decor 3 gives index 3.
    int index = (seat << 1) + (decor & 1);

    int[] tileMap = cardValues[index];

    // The tens digit picks the image and the ones digit the column. For example, 23 gives image 2
    // and column index 2.
    int xIndex = number % 10 - 1;
    int yIndex = number / 10;
    int w = tileWidths[index];
    int h = tileHeights[index];
    int dx = tileOffsetX[index], dy = tileOffsetY[index];

    y = y + dy;
    x = x + dx;
    // Decor 2 and 3 draw the whole icon image, whatever the tile number.
    if (decor == 3) {
      Bitmap2 item6 = iconImages[index];
      canvas.drawImage(item6, x, y);
      return;
    }
    if (decor == 2) {
      Bitmap2 item6 = iconImages[index];
      canvas.drawImage(item6, x, y);
      return;
    }
    Bitmap2 item = cardImages[index][yIndex];

    int xpPic = tileMap[xIndex];
    int ypPic = 0;
    canvas.drawRegion(item, xpPic, ypPic, w, h, x, y);
  }

  public final void setLayout(int flag) {
    columns = flag;
    if (flag == 10) {
      cellX = 0;
      cellY = 0;
      cellSize = 14;
      cellSpan = 14;
    } else {
      cellX = 0;
      cellY = 14;
      cellSize = 0;
      cellSpan = 14;
    }

    // cursorX and handTiles need at least 16 entries. Both are centred on a 238 px row with a 17
    // px step. For example, width 480 gives cursorX[0] = 113 and handTiles[0] = 129.
    for (int i = 0; i < 16; i++) {
      cursorX[i] =
          (((Painter.width - 238) >> 1) - 8) + i * 17;
      handTiles[i] =
          (((Painter.width - 238) >> 1) + 8) + i * 17;
    }
    activeIndex = MahjongAi.currentSeat;
  }
}
