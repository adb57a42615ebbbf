package app.render;

import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import data.SeatTable;
import engine.Bitmap2;
import engine.Config;
import engine.Input;
import engine.Painter;
import engine.SoundPlayer;

/**
 * This class draws the table and steps the tile animations. The static helpers are shared by every
 * instance.
 */
public final class GameRenderer implements GLSurfaceView.Renderer {
    public static SoundPlayer sfxPlayer = new SoundPlayer();
    public static Input input = new Input();
    public static Painter canvas = new Painter();
    public static ImageCache imageCache = new ImageCache();
    public static MessageWindow board2 = new MessageWindow();
    public int cellX;
    public int cellY;
    public int hintY;
    public int cellSize;
    public int cursorY;
    public int spriteCount;
    public int columns2;
    public int[] offsetX;
    public int[] offsetY;
    public int[] offsetSteps;
    public int lastKey;
    public Piece currentTarget;
    public int baseY;
    public byte speed = 4;
    public byte[] bufferA = new byte[1];
    public byte[] bufferB = new byte[1];
    public boolean paused2 = false;
    public boolean ready = false;
    public boolean soundOn = true;
    public int selected = 0;
    public int count3 = 0;
    public boolean dirty3 = true;
    public SaveState[] sprites = new SaveState[32];
    public int playerCount = 4;
    public int activeIndex = 0;
    public Piece[] players = new Piece[4];
    public MahjongAi board = new MahjongAi();
    public Layout cursor = new Layout();
    public int[] history = new int[110];
    public int cellCount = 0;
    public int[] dice;
    public int count;
    public Layer[] commands;
    public Button[] backgrounds;
    public int columns;
    public int[] handTiles;
    public int[] cursorX;
    public Bitmap2 activeTile;
    public int animState;
    public int meldCount;
    public int meldIndex;
    public int handCount;
    public int coinCount;
    public int[] cardCounts;
    public boolean autoStart;
    public int gameState;
    public int boardWidth2;
    public int boardHeight2;
    public int itemCount;
    public int dealerIndex;
    public String message;
    public int animFrame;
    public int animFrame2;
    public int animFrame3;
    public int barWidth;
    public int cardCount;
    public Bitmap2[][] cardImages;
    public Bitmap2[] iconImages;
    public int[][] cardValues;
    public int[] levels;
    public int[] meldTypes;
    public int[] meldOwners;
    public int[] lastScores;
    public int gameMode2;
    public int animFrame4;
    public int dialogPhase;
    public boolean bonusReady;
    public int bonusCap;
    public int centerX;
    public int centerY;
    public SangoMj16v2 mainActivity;
    public Paint paint;

    public final void drawScreen() {
        int state = this.gameState;
        // State 10000 draws nothing. State 50 draws only while a message is set.
        if (state == 10000) {
            return;
        }
        if (state == 50) {
            if (this.message != null) {
                scrollBackground();
                canvas.drawTextBox(this.message, 21, 420, 0, this.hintY, 32, 12);
            }
            return;
        }
        if (state == 60) {
            if (this.autoStart) {
                Bitmap2 bmp = imageCache.getImage(3);
                canvas.drawBitmap(bmp, 0, 0);
                Bitmap2 fontBmp = imageCache.getImage(4);
                canvas.drawBitmap(fontBmp, 8, 200);
                drawItems();
            } else {
                drawScreen2();
            }
            Bitmap2 panelBmp = imageCache.getImage(120);
            int x = this.centerX;
            int y = this.centerY;
            canvas.drawBitmap(panelBmp, x, y);
            Bitmap2 soundBmp = imageCache.getImage(121);
            if (this.soundOn) {
                x += 131;
                y += 102;
                // The sound marker sits 131 px (on) or 269 px (off) right of the panel and 102 px
                // down, drawn 6 px up and left of that point.
                canvas.drawBitmap(soundBmp, x - 6, y - 6);
            } else {
                x += 269;
                y += 102;
                canvas.drawBitmap(soundBmp, x - 6, y - 6);
            }
            return;
        }
        if (state == 70) {
            Bitmap2 bmp = imageCache.getImage(110);
            canvas.drawBitmap(bmp, 0, 0);
            return;
        }
        // Only states 10 through 20 reach this branch; the first clause holds for all of them.
        if ((state < 80 || state >= 90) && state >= 10 && state <= 20) {
            if (this.autoStart) {
                Bitmap2 bmp = imageCache.getImage(3);
                if (bmp != null) {
                    int x = (Painter.screenWidth - bmp.getWidth()) >> 1;
                    int y = (Painter.screenHeight - bmp.getHeight()) >> 1;
                    canvas.drawBitmap(bmp, x, y);
                }
                if (!this.dirty3) {
                    Bitmap2 menuBmp = imageCache.getImage(116);
                    canvas.drawBitmap(menuBmp, 5, 5);
                }
                int chow = this.gameState;
                if (chow >= 11 && chow <= 15) {
                    imageCache.getImage(4);
                    if (this.activeTile != null && this.animState > 0) {
                        if (this.lastKey <= 0) {
                            canvas.drawBitmap(this.activeTile, 8, 200);
                        } else {
                            for (int i = 0; i < this.spriteCount; i++) {
                                // activeTile is cut into 8x8 cells, columns2 per row. With 4
                                // columns, cell 5 comes from (8, 8). offsetX and offsetY need at
                                // least spriteCount entries.
                                canvas.drawRegion(this.activeTile, 8 * (i % this.columns2), 8 * (i / this.columns2), 8, 8, 8 + this.offsetX[i], 200 + this.offsetY[i]);
                            }
                        }
                    }
                } else if (chow >= 20) {
                    Bitmap2 fontBmp = imageCache.getImage(4);
                    canvas.drawBitmap(fontBmp, 8, 200);
                    drawItems();
                }
                Bitmap2 muBmp = imageCache.getImage(5);
                canvas.drawBitmap(muBmp, 315, 292);
                drawSprites();
            } else {
                canvas.setAlpha(200);
                canvas.fillRect(0, 0, Painter.viewWidth, Painter.viewHeight, 0xc8000000);
                canvas.setAlpha(255);
                Bitmap2 bmp = imageCache.getImage(9);
                // The window is boardHeight2 rows of 12 px, centred vertically. With screenHeight
                // 320 and 18 rows, dialogY is (320 - 216) >> 1 = 52.
                int dialogY = (Painter.screenHeight - (this.boardHeight2 * 12)) >> 1;
                bmp.getWidth();
                int cardY = dialogY + 24;
                board2.drawWindow(-12, dialogY, this.boardWidth2, this.boardHeight2, 1, 16);
                // Entries are drawn only when the window is at least 22 by 18. Each is a 97x31
                // strip at row i * 31 of the image, placed 60 px below the previous one.
                if (this.boardWidth2 >= 22 && this.boardHeight2 >= 18) {
                    for (int i = 0; i < this.itemCount; i++) {
                        if (i == this.dealerIndex) {
                            // The selected entry is drawn enlarged, with a blinking marker beside it
                            canvas.flags = 4096;
                            canvas.scale(1.1f, 1.1f);
                            canvas.drawRegion(bmp, 0, (i * 31), 97, 31, 30, cardY);
                            // Cleared so the following entries are drawn without the flag.
                            canvas.flags = 0;
                            int iconY = cardY + 4;
                            Bitmap2 icon = imageCache.getImage(24);
                            if (icon != null) {
                                // The compound assignment writes the masked value back into
                                // Config.tick, so the shared counter stays in 0..7; tick >> 2 is 0
                                // for 0–3 and 1 for 4–7, so the marker alternates between x 12 and
                                // 13.
                                int tick = Config.tick &= 7;
                                canvas.drawBitmap(icon, 12 + (tick >> 2), iconY);
                            }
                        } else {
                            canvas.drawRegion(bmp, 0, (i * 31), 97, 31, 30, cardY);
                        }
                        cardY += 60;
                    }
                }
            }
        }
    }

    public final void drawStatus() {
        if (this.dialogPhase <= 0) {
            return;
        }
        if (this.dialogPhase >= 40) {
            drawScreen2();
            drawQueues();
            if (this.dialogPhase >= 45) {
                Bitmap2 bmp = imageCache.getImage(129);
                // Three 15 px dice at a 17 px pitch are centred as a 48 px row. The frame drawn is
                // the die value minus one.
                int w = (Painter.screenWidth - 48) >> 1;
                int h = 152;
                canvas.drawFrame(bmp, this.dice[0] - 1, 15, 15, w, h);
                canvas.drawFrame(bmp, this.dice[1] - 1, 15, 15, w + 17, h);
                canvas.drawFrame(bmp, this.dice[2] - 1, 15, 15, w + 34, h);
            }
            return;
        }
        scrollBackground();
        // Seat 0 is drawn last, on top. Only the first playerCount entries of this order are used,
        // so playerCount must not exceed 4; with three players seat 0 is the one omitted.
        int[] drawOrder = {2, 3, 1, 0};
        for (int i = 0; i < this.playerCount; i++) {
            Piece player = this.players[drawOrder[i]];
            int x = SeatTable.seatX[drawOrder[i]];
            int y = SeatTable.seatY[drawOrder[i]];
            // From phase 30 while bonusReady is false, every seat but 0 moves 30 px down. The icon
            // and marker code below applies the same shift and must stay in step.
            if (this.dialogPhase >= 30 && !this.bonusReady && drawOrder[i] > 0) {
                y += 30;
            }
            drawCell(player.state, x, y, -1, 3);
        }
        if (this.dialogPhase >= 30 && !this.bonusReady) {
            Bitmap2 bmp = imageCache.getImage(56);
            canvas.drawBitmap(bmp, 130, 16);
            Bitmap2 numBmp = imageCache.getImage(67);
            canvas.drawFrame(numBmp, 0, 15, 18, 130 + 10, 16 + 5);
            canvas.drawFrame(numBmp, 1, 15, 18, 130 + 40, 16 + 5);
            // The turn shown is one-based. From 10 up it uses two positions, the second holding
            // the ones digit, so turn 12 shows 2 there.
            if (MahjongAi.turnCount + 1 >= 10) {
                drawNumber(155, 10, 0, 4, 0);
                drawNumber(155, 28, (MahjongAi.turnCount + 1) % 10, 4, 0);
            } else {
                drawNumber(155, 21, MahjongAi.turnCount + 1, 4, 0);
            }

            drawButton(8, 2, this.count3, 0);
        }
        if (this.dialogPhase >= 20) {
            if (this.dialogPhase < 25 && this.bonusReady) {
                Bitmap2 bmp = imageCache.getImage(130);
                for (int i = 0; i < 4; i++) {
                    int x = 210 + (i * 16);
                    canvas.drawFrame(bmp, i, 13, 13, x, 135);
                }
            }
            Bitmap2 bmp = imageCache.getImage(129);
            int w = (Painter.screenWidth - 48) >> 1;
            int h = this.baseY + 2;
            canvas.drawFrame(bmp, this.dice[0] - 1, 15, 15, w, h);
            canvas.drawFrame(bmp, this.dice[1] - 1, 15, 15, w + 17, h);
            canvas.drawFrame(bmp, this.dice[2] - 1, 15, 15, w + 34, h);
        }
        // Seat icons appear from phase 25, or at any phase while bonusReady is false, and only
        // once allFinished() is true.
        if (this.dialogPhase >= 25 || !this.bonusReady) {
            if (allFinished()) {
                Bitmap2 bmp = imageCache.getImage(130);
                for (int i = 0; i < 4; i++) {
                    int x = SeatTable.seatX[i] - 31;
                    int y = SeatTable.seatY[i] + 2;
                    if (this.dialogPhase >= 30 && !this.bonusReady && i > 0) {
                        y += 30;
                    }
                    canvas.drawFrame(bmp, this.players[i].strategy.iconIndex, 13, 13, x, y);
                }
                if (this.dialogPhase >= 25) {
                    Bitmap2 bmp2 = imageCache.getImage(135);
                    int x = SeatTable.seatX[MahjongAi.activeSeat] - 35;
                    // The marker sits directly above the active seat, raised by its own height.
                    int y = SeatTable.seatY[MahjongAi.activeSeat] - bmp2.getHeight();
                    if (this.dialogPhase >= 30 && !this.bonusReady && MahjongAi.activeSeat > 0) {
                        y += 30;
                    }
                    canvas.drawBitmap(bmp2, x, y);
                }
            }
        }
    }

    /**
     * All target arrays must already be allocated: at least 10 rows of 5 images, 10 icons, 10 rows
     * of 10 values, and 10 levels and types.
     */
    public final void loadSprites() {
        int i;
        for (i = 0; i < 5; i++) {
            this.cardImages[0][i] = imageCache.getImage(i + 149);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[1][i] = imageCache.getImage(i + 154);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[2][i] = imageCache.getImage(i + 159);
        }
        for (i = 0; i < 5; i++) {
            // Rows 3, 5, 7 and 9 reuse one image for all five slots.
            this.cardImages[3][i] = imageCache.getImage(164);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[4][i] = imageCache.getImage(i + 169);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[5][i] = imageCache.getImage(174);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[6][i] = imageCache.getImage(i + 179);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[7][i] = imageCache.getImage(184);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[8][i] = imageCache.getImage(i + 189);
        }
        for (i = 0; i < 5; i++) {
            this.cardImages[9][i] = imageCache.getImage(174);
        }
        this.iconImages[0] = imageCache.getImage(209);
        this.iconImages[1] = imageCache.getImage(174);
        this.iconImages[2] = imageCache.getImage(210);
        this.iconImages[3] = imageCache.getImage(164);
        this.iconImages[4] = imageCache.getImage(211);
        this.iconImages[5] = imageCache.getImage(174);
        this.iconImages[6] = imageCache.getImage(212);
        this.iconImages[7] = imageCache.getImage(184);
        this.iconImages[8] = imageCache.getImage(211);
        this.iconImages[9] = imageCache.getImage(174);
        // Each row's step in cardValues matches its levels value (24 or 17). Rows 3 and 7, with
        // level 12, keep every offset at 0. For example, cardValues[0][3] is 72 and
        // cardValues[4][3] is 51.
        for (i = 0; i < 10; i++) {
            this.cardValues[0][i] = i * 24;
            this.cardValues[1][i] = i * 24;
            this.cardValues[2][i] = i * 24;
            this.cardValues[3][i] = 0;
        }
        this.levels[0] = 24;
        this.meldTypes[0] = 40;
        this.levels[1] = 24;
        this.meldTypes[1] = 40;
        this.levels[2] = 24;
        this.meldTypes[2] = 24;
        this.levels[3] = 12;
        this.meldTypes[3] = 33;
        for (i = 0; i < 10; i++) {
            this.cardValues[4][i] = i * 17;
            this.cardValues[5][i] = i * 17;
            this.cardValues[6][i] = i * 24;
            this.cardValues[7][i] = 0;
            this.cardValues[8][i] = i * 17;
            this.cardValues[9][i] = i * 17;
        }
        this.levels[4] = 17;
        this.meldTypes[4] = 35;
        this.levels[5] = 17;
        this.meldTypes[5] = 35;
        this.levels[6] = 24;
        this.meldTypes[6] = 24;
        this.levels[7] = 12;
        this.meldTypes[7] = 33;
        this.levels[8] = 17;
        this.meldTypes[8] = 35;
        this.levels[9] = 17;
        this.meldTypes[9] = 35;
        // These are negated levels: -24 and -12.
        this.meldOwners[2] = -this.levels[2];
        this.lastScores[2] = 0;
        this.meldOwners[3] = -this.levels[3];
        this.lastScores[3] = 0;
    }

    public final boolean updateFiring() {
        boolean done = false;
        switch (this.columns) {
            // Each call moves one step: cellX falls by 1 and cursorY rises by 1, with a sound per
            // step. At cellX 0 the ranges are fixed and state 100 reports done on every later
            // call.
            case 10:
                input.reset();
                this.cursorY++;
                this.cellX--;
                sfxPlayer.play(25);
                if (this.cellX <= 0) {
                    this.cellX = 0;
                    this.cursorY = 14;
                    this.columns = 100;
                    break;
                }
                break;
            case 20:
                int x;
                Piece pl = this.players[this.activeIndex];
                CipherState cipher = pl.cipher;
                if (MahjongAi.activeSeat == 1) {
                    // Seat 1 takes from cursorX until cellSize reaches 14, then pins cellSize at
                    // 14 and takes from handTiles, advancing cellX by 2 per call.
                    if (this.cellSize >= 14) {
                        x = this.handTiles[this.cellX];
                        this.cellSize = 14;
                        this.cellX += 2;
                    } else {
                        x = this.cursorX[this.cellSize];
                        this.cellSize += 2;
                    }
                } else if (this.cellY <= 0) {
                    this.cursorY -= 2;
                    x = this.cursorX[this.cellSize];
                } else {
                    this.cellY -= 2;
                    x = this.handTiles[this.cellX];
                }
                // The four sprites form a 2x2 block: j & 1 picks a column 17 px apart, j >> 1 a
                // row 7 px apart. They fly to consecutive hand slots starting at indexC.
                for (int j = 0; j < 4; j++) {
                    Layer mc = new Layer();
                    mc.kind = 2;
                    mc.owner = (byte) this.activeIndex;
                    mc.group = 2;
                    mc.variant = 1;
                    mc.spriteX = x + ((j & 1) * 17);
                    if (MahjongAi.activeSeat == 1) {
                        // The base row is 172 when exactly one of "seat 1 active" and
                        // "pendingBonus >= 6" holds, else 108. These are the two rows drawQueues
                        // draws, each with a second layer 7 px lower.
                        if (MahjongAi.pendingBonus >= 6) {
                            mc.spriteY = (j >> 1) * 7;
                            mc.spriteY += 172;
                        } else {
                            mc.spriteY = (j >> 1) * 7;
                            mc.spriteY += 108;
                        }
                    } else if (MahjongAi.pendingBonus >= 6) {
                        mc.spriteY = (j >> 1) * 7;
                        mc.spriteY += 108;
                    } else {
                        mc.spriteY = (j >> 1) * 7;
                        mc.spriteY += 172;
                    }
                    mc.depth = 5;
                    mc.targetX = pl.homeX + ((cipher.indexC + j) * pl.stepX);
                    mc.targetY = pl.homeY + ((cipher.indexC + j) * pl.stepY);
                    mc.velX = ((mc.targetX - mc.spriteX) << 10) / 5;
                    mc.velY = ((mc.targetY - mc.spriteY) << 10) / 5;
                    addSprite(mc);
                }
                sfxPlayer.play(26);
                // State 25 makes the next call report completion and rearm state 20, so each group
                // of four takes two calls.
                this.columns = 25;
                break;
            case 25:
                this.columns = 20;
                done = true;
                break;
            case 100:
                done = true;
                break;
        }
        return done;
    }

    public final void drawQueues() {
        if (this.columns <= 0) {
            return;
        }
        // Each index in [cellSize, cursorY) and [cellX, cellY) draws a two-tile stack. Indices
        // outside the array are skipped, and columns <= 0 draws nothing.
        for (int a = this.cellSize; a < this.cursorY; a++) {
            if (a >= 0 && a < this.cursorX.length) {
                int tileX = this.cursorX[a];
                drawTile(1, tileX, 115, 2, 2);
                drawTile(1, tileX, 108, 2, 2);
            }
        }
        for (int a = this.cellX; a < this.cellY; a++) {
            if (a >= 0 && a < this.handTiles.length) {
                int tileX = this.handTiles[a];
                drawTile(1, tileX, 179, 2, 2);
                drawTile(1, tileX, 172, 2, 2);
            }
        }
    }

    public final void startMove(Piece pl, int a, int mode) {
        this.gameMode2 = mode;
        this.animFrame4 = a;
        this.currentTarget = pl;
        int last = this.cellCount;
        // Only a non-empty history is checked; with cellCount 0 the given mode stands. Otherwise a
        // must equal the most recent entry, or the move ends at once as mode 100 with the history
        // untouched.
        if (last >= 0 && last <= this.history.length && --last >= 0) {
            if (a != this.history[last]) {
                this.gameMode2 = 100;
                return;
            }
            // A match pops the entry by lowering the count only. Case 50 of updateMove then
            // animates out of this same slot.
            this.cellCount = last;
        }
    }

    public final boolean updateMove() {
        boolean done = false;
        Layer cmd;
        CipherState cipher;
        switch (this.gameMode2) {
            case 10:
                // Values above 37 are not animated and end the move.
                if (this.animFrame4 > 37) {
                    this.gameMode2 = 100;
                } else {
                    cmd = new Layer();
                    Piece pl = this.currentTarget;
                    cipher = pl.cipher;
                    cmd.kind = 6;
                    cmd.owner = (byte) this.activeIndex;
                    cmd.group = 0;
                    cmd.variant = (byte) this.animFrame4;
                    cmd.depth = 4;
                    cmd.spriteX = (pl.homeX + (pl.stepX * 3 * cipher.indexJ)) + (pl.stepX * cipher.indexD);
                    cmd.spriteY = (pl.homeY + (pl.stepY * 3 * cipher.indexJ)) + (pl.stepY * cipher.indexD);
                    // Seat 1's tile starts at its home row whatever its hand position.
                    if (this.activeIndex == 1) {
                        cmd.spriteY = pl.homeY;
                    }
                    // Slots are 17 px wide in rows of 16, so the 272 px grid is centred
                    // horizontally; rows start at y 98, 35 px apart. For cellCount 18 that is
                    // column 2, row 1: left margin plus 34, y 133.
                    cmd.targetX = (((Painter.screenWidth - 272) / 2) + 0) + ((this.cellCount % 16) * 17);
                    cmd.targetY = 98 + ((this.cellCount / 16) * 35);
                    // Velocity is the distance in 1/1024-pixel units divided by the step count; 85
                    // px over 4 steps gives (85 << 10) / 4 = 21760.
                    cmd.velX = ((cmd.targetX - cmd.spriteX) << 10) / 4;
                    cmd.velY = ((cmd.targetY - cmd.spriteY) << 10) / 4;
                    addSprite(cmd);
                    this.gameMode2 = 20;
                }
                return false;
            case 20:
                if (allFinished()) {
                    // history holds 110 entries, so cellCount must be below 110 when a tile is
                    // recorded here.
                    this.history[this.cellCount] = this.animFrame4;
                    this.cellCount++;
                    this.gameMode2 = 100;
                }
                return false;
            // This is the reverse of case 10. The tile flies from slot cellCount, the entry
            // startMove just popped, back to hand slot indexC in 3 steps.
            case 50:
                cmd = new Layer();
                cipher = this.currentTarget.cipher;
                cmd.kind = 2;
                cmd.owner = (byte) this.activeIndex;
                cmd.group = 0;
                cmd.variant = (byte) this.animFrame4;
                cmd.depth = 3;
                cmd.spriteX = (((Painter.screenWidth - 272) / 2) + 0) + ((this.cellCount % 16) * 17);
                cmd.spriteY = 98 + ((this.cellCount / 16) * 35);
                cmd.targetX = (this.currentTarget.homeX + (this.currentTarget.stepX * 3 * cipher.indexJ)) + (this.currentTarget.stepX * cipher.indexC);
                cmd.targetY = (this.currentTarget.homeY + (this.currentTarget.stepY * 3 * cipher.indexJ)) + (this.currentTarget.stepY * cipher.indexC);
                cmd.velX = ((cmd.targetX - cmd.spriteX) << 10) / 3;
                cmd.velY = ((cmd.targetY - cmd.spriteY) << 10) / 3;
                addSprite(cmd);
                this.gameMode2 = 55;
                return false;
            case 55:
                if (allFinished()) {
                    this.gameMode2 = 100;
                }
                return false;
            case 0:
            case 100:
                done = true;
                break;
            // Unknown modes report not done and leave the hand indices untouched.
            default:
                return false;
        }
        if (this.currentTarget != null) {
            Piece pl = this.currentTarget;
            SaveState st = pl.state;
            int frame = st.frame;
            CipherState hand = pl.cipher;
            // Runs for modes 0 and 100 whenever a target is set, leaving indexD one below indexC.
            hand.indexD = hand.indexC - 1;
        }
        return done;
    }

    public final void beginSelect(Piece pl, int s, boolean check) {
        this.gameMode2 = 10;
        this.animFrame4 = s;
        this.currentTarget = pl;
        // A failed playTile marks the move finished at once, and no tile is animated.
        if (check && !this.board.playTile(s)) {
            this.gameMode2 = 100;
            return;
        }
    }

    public final void resetState() {
        this.gameMode2 = 0;
        this.animFrame4 = 0;
        this.dice[0] = 0;
        this.dice[1] = 0;
        this.dice[2] = 0;
        // copySeats runs first. Each player then holds the same seat and strategy objects as
        // MahjongAi.
        MahjongAi.copySeats();
        for (int i = 0; i < this.playerCount; i++) {
            this.players[i].cipher = MahjongAi.seats[i];
            this.players[i].strategy = MahjongAi.strategies[i];
            this.players[i].moveState = 0;
            this.players[i].moveTimer = 0;
            this.players[i].moveCount = 0;
            // These run on every pass, so all four players must exist even when playerCount is
            // smaller. Seat 2 moves at speed 3, the others at 1.
            this.players[0].moveSpeed = 1;
            this.players[1].moveSpeed = 1;
            this.players[2].moveSpeed = 3;
            this.players[3].moveSpeed = 1;
            Piece pl = this.players[i];
            SaveState st = pl.state;
            int seatCount = SeatTable.seatCount[i];
            pl = this.players[i];
            st = pl.state;
            int seatSpd = SeatTable.seatSpeed[i];
            pl = this.players[i];
            SaveState st2 = pl.state;
            st2.blockState.flag = 1;
            pl.homeX = SeatTable.homeX[i];
            pl.homeY = SeatTable.homeY[i];
            pl.targetX = SeatTable.targetX[i];
            pl.targetY = SeatTable.targetY[i];
            pl.pitchX = SeatTable.pitchX[i];
            pl.pitchY = SeatTable.pitchY[i];
            int limit = SeatTable.seatLimit[i];
            int pra = SeatTable.seatDelay[i];
            pl = this.players[i];
            pl.stepX = SeatTable.stepX[i];
            pl.stepY = SeatTable.stepY[i];
            pl.rangeX = SeatTable.rangeX[i];
            pl.rangeY = SeatTable.rangeY[i];
        }
        // The history is emptied, so startMove has nothing to match after a reset.
        this.cellCount = 0;
        for (int i2 = 0; i2 < this.history.length; i2++) {
            this.history[i2] = 0;
        }
    }
}
