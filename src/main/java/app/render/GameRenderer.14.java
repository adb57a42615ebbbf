package app.render;

import android.opengl.GLSurfaceView;
import app.data.AnimatorListener;
import engine.Bitmap2;
import engine.Config;
import engine.FileStore;
import engine.Painter;
import engine.SoundPlayer;
import engine.TextRenderer;
import gfx.ShadeHelper;

public final class GameRenderer implements GLSurfaceView.Renderer {
    public static boolean paused = false;
    public static SoundPlayer sfxPlayer = new SoundPlayer();
    public static FileStore input = new FileStore();
    public static Painter canvas = new Painter();
    public static Config timer = new Config();
    public static ResourceLoader imageCache = new ResourceLoader();
    public static ShadeHelper cache = new ShadeHelper();
    public static FrameRenderer board2 = new FrameRenderer();
    public static EffectPlayer effectPlayer = new EffectPlayer();
    public static int[] chartValuesA = new int[5];
    public static int[] chartValuesB = new int[5];
    public int scrollY; // 訊息捲動的倒數
    public int tick; // 捲動頻率用的變數
    public int rowFrames; // boardOffsetY 的重設值
    public int boardOffsetY;
    public int boardOffsetX; // 清單一次顯示的項目數
    public int boardWidth; // 清單顯示的第一項
    public int boardHeight; // 清單的項目總數
    public int[] queuedIndices;
    public int lastKey;
    public int frameCount;
    public int selected = 0;
    public byte speed = 4;
    public boolean paused2 = false;
    public boolean soundOn = true;
    public boolean dirty2 = false;
    public int frameCounter = 0;
    public int count3 = 0;
    public int activeCardId = 0;
    public int coins = 0;
    public boolean dirty3 = true;
    public int blockCount = 0; // 区块的数量
    public SaveState[] sprites = new SaveState[32];
    public int playerCount = 4;
    public int activeIndex = 0;
    public Piece[] players = new Piece[4];
    public MahjongAi board = new MahjongAi();
    public Layout cursor = new Layout();
    public int[] handTiles;
    public int tileWidth;
    public int highlightRow;
    public int barWidth;
    public int lastValue;
    /** 結算與結束畫面的流程狀態 */
    public int kongCount;
    public String message2;
    public int messageTimer;
    public int fadeAlpha;
    public int scrollStep;
    public int cardIndex;
    public int discardCursor;
    public int[] queueValues;
    public int buttonState;
    public int[] blockBuffer;
    public int bufferCount;
    public int deckSize;
    public byte[][] cardKinds;
    public int[] cardFlags;
    public int[][] cardValues;
    public int[] lastScores;
    public int animX;
    public int markerX;
    public int centerX;
    public int animFrame2;

    /** 載入與儲存畫面 */
    public final void drawLoadingOverlay() {
        // A tileWidth from 11 to 99 draws the ranking board; 10 or less shows the loading bar and
        // 100 or more shows the saving bar (see the text choice below).
        if (tileWidth > 10 && tileWidth < 100) {
            // 繪制背景
            scrollBackground();
            // 兩側的圖片
            Bitmap2 img = imageCache.getImage(76);
            // Eight copies of image 76 are drawn down each side, 32 px apart, at y 16 through 240.
            // The right column is mirrored at width - 94.
            int tmp = 16;
            for (byte i = 0; i < 8; i++) {
                canvas.drawImage(img, 88, tmp);
                canvas.drawImage(img, Painter.width - 88 - 6, tmp);
                tmp += 32;
            }
            img = imageCache.getImage(60);
            if (img != null) {
                int y = 0;
                // Minus binds tighter than >>, so this is (width - imageWidth) / 2, which centres
                // the image horizontally.
                int x = Painter.width - img.getWidth() >> 1;
                canvas.drawImage(img, x, y + 12);
                Bitmap2 img2 = imageCache.getImage(65);
                if (img2 != null) {
                    // Image 65 is centred inside image 60 on both axes, using the same precedence
                    // as above.
                    canvas.drawImage(img2, x + (img.getWidth() - img2.getWidth() >> 1),
                            y + 12 + (img.getHeight() - img2.getHeight() >> 1));
                }
            }
            // 繪制清單背景
            int beginCol = Painter.width - 156;
            // This centres a 156 px panel. For example, a width of 320 gives x 82.
            beginCol >>= 1;
            // The panel grows as barWidth counts down to 0; nothing else is drawn until barWidth
            // is 0.
            board2.drawPanel(beginCol, 72, 13, 10 - barWidth, 1, 16);
            // 清單尚未展開完成
            if (barWidth > 0) return;
            // 標題列
            Bitmap2 hotKeyBar = imageCache.getImage(34);
            canvas.drawImage(hotKeyBar, beginCol + 6, 82);
            // There are five rows, 16 px high, at y 97, 113, 129, 145 and 161.
            for (int i = 0, y2 = 97; i < 5; i++, y2 += 16) {
                if (highlightRow == i)
                    canvas.fillRect(beginCol + 6, y2, 142, 16,
                            Painter.rgb(199, 0, 0));
                else if ((i & 1) == 0)
                    canvas.fillRect(beginCol + 6, y2, 142, 16,
                            Painter.rgb(199, 0, 0));
                // 名次
                draw24Number(beginCol + 13, y2 + 4, i + 1, 3, 0);
                // A row shows a score and image only when chartValuesB is positive. The image
                // index is that value plus 228.
                if (chartValuesB[i] > 0) {
                    draw24Number(beginCol + 40, y2 + 3, chartValuesA[i], 2, 0);
                    img = imageCache.getImage(chartValuesB[i] + 228);
                    canvas.drawImage(img, beginCol + 100, y2 + 3);
                }
            }
        } else {
            // 顯示處理中的字串
            int left = Painter.height - 20;
            // The status bar is the bottom 20 px of the screen.
            canvas.fillArea(0, left, Painter.width + 0 - 1, left + 20, Painter.rgb(255, 0, 0));
            canvas.drawBorder(0, left, Painter.width + 0 - 1, left + 20 - 1, Painter.rgb(255, 255, 0));
            String s = tileWidth <= 10 ? "資料讀取中..." : "資料儲存中...";
            int textX = (Painter.width - Painter.textWidth(s) >> 1) + 0;
            int color = Painter.rgb(255, 255, 0);
            int shadow = Painter.rgb(253, 120, 1);
            TextRenderer font = canvas.font;
            float fx = textX;
            float fy = left + 5;
            if (!Painter.shadowText) {
                font.prepare(s);
                font.drawText(color, s, fx, fy);
            } else {
                // 先畫陰影再畫文字
                font.prepare(s);
                // In shadow mode the text is drawn one pixel down and one pixel down-right in the
                // shadow colour, then in the main colour on top. font.offset is reset only on this
                // path.
                float sy = fy + 1.0F;
                font.drawText(shadow, s, fx, sy);
                font.drawText(shadow, s, 1.0F + fx, sy);
                font.drawText(color, s, fx, fy);
                font.offset = 0;
            }
        }
    }

    /**
     * This is a state machine on kongCount: 0 → 10 → 20 → 30 → 35 → 60 → 80. State 25 has its own
     * path into 30. It returns true only from 80 or 100, once the effect has finished and the
     * Config delay has expired.
     */
    public final boolean advancePhase() {
        switch (kongCount) {
            case 0:
                // 淡入效果
                effectPlayer.start(12);
                cardIndex = 0;
                // buttonState accumulates queueValues. After discardCursor steps it holds the sum
                // of entries 0 to discardCursor - 1, so queueValues needs at least that many
                // entries.
                buttonState = queueValues[0];
                Config.setDelay(1500);
                kongCount = 10;
                break;
            case 10:
                if (effectPlayer.isFinished()) {
                    if (!Config.isBusy()) {
                        cardIndex++;
                        boardWidth++;
                        boardOffsetX++;
                        // No more than four list rows are visible at a time.
                        if (boardOffsetX >= 4) boardOffsetX = 4;
                        // This keeps the visible window ending at discardCursor. For example, with
                        // discardCursor 6, boardWidth becomes 2.
                        if (boardWidth + boardOffsetX >= discardCursor) boardWidth = discardCursor - 4;
                        // 是否達到目標
                        if (cardIndex >= discardCursor) {
                            boardOffsetX = 4;
                            // The list total is set only once counting ends, which unlocks
                            // scrolling in state 20.
                            boardHeight = discardCursor;
                            kongCount = 20;
                        } else {
                            buttonState += queueValues[cardIndex];
                            // 設定等待
                            Config.setDelay(200);
                            sfxPlayer.playEffect(7);
                        }
                    }
                }
                break;
            case 20:
                if (effectPlayer.isFinished()) {
                    // 以下需要輸入動作
                    if (!Config.isBusy()) {
                        // 向上捲動
                        if (input.isKeyDown(19, 3)) {
                            // Scrolling moves by one page of boardOffsetX rows and is clamped at
                            // the top. The sound plays only if the list moved.
                            boardWidth -= boardOffsetX;
                            if (boardWidth <= 0)
                                boardWidth = 0;
                            else
                                sfxPlayer.playEffect(7);
                        }
                        // 向下捲動
                        if (input.isKeyDown(20, 3)) {
                            // A page that would start past the end is undone, so boardWidth stays
                            // below boardHeight.
                            boardWidth += boardOffsetX;
                            if (boardWidth >= boardHeight) boardWidth -= boardOffsetX;
                            else sfxPlayer.playEffect(7);
                        }
                        if (input.isKeyPressed(29)) {
                            clearSprites();
                            effectPlayer.start(12);
                            kongCount = 30;
                        }
                    }
                }
                break;
            case 25:
                if (effectPlayer.isFinished()) {
                    if (tileWidth == 20) {
                        // 任一按鍵被按下
                        boolean flag = false;
                        // This scans key codes 127 down to 0 and stops at the first held key. Any
                        // held key turns tileWidth from 20 into 80, which is in the ranking-board
                        // range.
                        int key_status2 = 127;
                        while (key_status2 >= 0) {
                            if (input.isKeyDown(key_status2, 5)) {
                                flag = true;
                                break;
                            }
                            key_status2--;
                        }
                        if (flag) tileWidth = 80;
                    }
                    if (updateState3()) {
                        clearSprites();
                        effectPlayer.start(13);
                        kongCount = 30;
                    }
                }
                break;
            case 30:
                if (effectPlayer.isFinished()) {
                    // 準備捲動的訊息
                    message2 = FrameRenderer.getText(2);
                    // fadeAlpha is the line count of the message and messageTimer is the index of
                    // its top visible line.
                    fadeAlpha = Painter.lineCount(Painter.height, message2);
                    messageTimer = 0;
                    // This is the number of visible lines. For example, a height of 240 gives 13.
                    scrollStep = (Painter.height / 20) + 1;
                    // After scrollY reaches 0, boardOffsetY counts down 11 frames before the text
                    // is advanced by one line.
                    rowFrames = boardOffsetY = 11;
                    scrollY = Painter.height - 24;
                    sfxPlayer.play(0, true, false);
                    effectPlayer.start(12);
                    input.resetKeys();
                    kongCount = 35;
                }
                break;
            case 35:
                // Plus binds tighter than &, so tick wraps from 1023 to 0. It drives the
                // background offset in drawFrame2.
                tick = tick + 1 & 0x3ff;
                if (effectPlayer.isFinished()) {
                    // 調整Y軸的移動
                    scrollY--;
                    if (scrollY <= 0) {
                        boardOffsetY--;
                        if (boardOffsetY <= 0) {
                            // Adding 20, one text row, while moving to the next line keeps the
                            // text position continuous.
                            scrollY += 20;
                            boardOffsetY = rowFrames;
                            messageTimer++;
                        }
                    }
                    // 如果已經捲完的話
                    if (messageTimer >= fadeAlpha) {
                        scrollY = 0;
                        // Jumping a full screen of lines past the end finishes the roll at once.
                        messageTimer += scrollStep;
                        if (messageTimer >= fadeAlpha) {
                            message2 = null;
                            effectPlayer.start(13);
                            kongCount = 60;
                        }
                    }
                }
                break;
            case 60:
                if (effectPlayer.isFinished()) {
                    // This delay must expire before state 80 can return true.
                    Config.setDelay(5000);
                    effectPlayer.start(12);
                    kongCount = 80;
                }
                break;
            case 80:
            case 100:
                // 結束畫面處理
                if (effectPlayer.isFinished()) {
                    if (!Config.isBusy()) {
                        message2 = null;
                        clearSprites();
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    public final void drawFrame2() {
        int i;
        Bitmap2 sprite;
        // States up to 20 draw the results board.
        if (kongCount <= 20) {
            Piece obj = players[0];
            int ix = 0;
            // 捲動背景
            scrollBackground();
            // 依分數找出等級
            int frameIndex = 0;
            // The rank is the number of thresholds at or below buttonState, clamped to the last
            // rank. For example, thresholds {100, 200, 300} and a score of 250 give rank 2.
            while (frameIndex < AnimatorListener.rankCount && buttonState >= AnimatorListener.rankThresholds[frameIndex])
                frameIndex++;
            if (frameIndex >= AnimatorListener.rankCount)
                frameIndex = AnimatorListener.rankCount - 1;
            sprite = imageCache.getImage(36);
            if (sprite != null) {
                // 繪製左右兩端與中段
                canvas.drawImageCell(sprite, ix++, 12, 24, 194, 24);
                int x = (ix * 12) + 182;
                for (byte a = 0; a < 11; a++) {
                    canvas.drawImageCell(sprite, ix, 12, 24, x, 24);
                    x += 12;
                }
                canvas.drawImageCell(sprite, 2, 12, 24, x, 24);
                imageCache.drawImageFrame(19, frameIndex, 182 + 33, 20, 0);
            }
            drawPortrait(obj.spriteRef, 194, 58, -1, 1);
            sprite = imageCache.getImage(57);
            canvas.drawImage(sprite, 228, 58);
            // 繪製數字
            draw24Number(298, 61, buttonState, 2, 2);
            // 繪製清單項目
            int y = 88, a = boardWidth;
            // This draws up to boardOffsetX rows starting at boardWidth, 48 px apart, and never
            // past boardHeight.
            for (a = boardWidth; a < boardWidth + boardOffsetX && a < boardHeight; a++) {
                drawCell(160, y, a, 4);
                y += 48;
            }
            // 上下捲動的指標
            if (boardWidth > 0) drawIcon(Painter.width - 120, 68, 0);
            // The down arrow shows only when rows remain below the window. With four rows its y is
            // 68 + 192 = 260.
            if (boardHeight > 0 && boardWidth + boardOffsetX < boardHeight)
                drawIcon(Painter.width - 120, 78 - 10 + (boardOffsetX * 48), 1);
        }
        int x, y;
        if (kongCount == 25) drawLoadingOverlay();
        else if (kongCount >= 30) {
            y = 0;
            x = 0;
            canvas.fillRect(x, y, Painter.width, Painter.height, 0);
            sprite = imageCache.getImage(111);
            // Three copies of image 111 are laid side by side, shifted by tick modulo the image
            // width.
            y = tick % sprite.getWidth() - Painter.width - x;
            for (byte a = 3; a > 0; a--) {
                canvas.drawImage(sprite, y, 0);
                y += sprite.getWidth();
            }
            // 判斷是否需要繪制訊息
            if (message2 != null)
                canvas.drawScrollText(message2, 22, Painter.width - 14,
                        messageTimer, scrollStep, 18, scrollY + (0 + 16));
            // 繪制天花板
            sprite = imageCache.getImage(84);
            // Eighteen 32 px tiles span 576 px. The ceiling uses the top 33 px of image 84 and the
            // floor uses the next 33 px.
            for (i = 0, x = 0; i < 18; i++, x += 32)
                canvas.drawImageRegion(sprite, 0, 0, 32, 33, x, 0 + 8);

            // 繪制地板
            y = 0 + Painter.height - 33 - 8;
            for (i = 0, x = 0; i < 18; i++, x += 32)
                canvas.drawImageRegion(sprite, 0, 33, 32, 33, x, y);

            // 繪製最上
            canvas.fillRect(0, 0, Painter.width, 0 + 16, 0);

            // 繪制最下
            canvas.fillRect(0, 0 + Painter.height - 16, Painter.width, 0 + 16, 0);
        }

        // 繪制結束畫面
        if (kongCount >= 80) {
            // 繪製中央白色訊息
            canvas.fillRect(x = 0, 0, Painter.width, Painter.height, 0);
            canvas.drawString("終了...", (x + (Painter.width - Painter.textWidth("終了..."))) >> 1,
                    (y = 0) + (Painter.height - 20 >> 1), 0, 0xFFFFFF);
        }
    }

    /**
     * 載入關卡資料並設定玩家
     */
    public final void loadStage(int[] f, int initState, boolean isFullInit) {
        // 清除快取
        ResourceLoader.clear();
        // The resource cache is cleared both before and after the reset.
        paused = false;
        // 重置數值
        if (isFullInit) {
            count3 = 0;
            activeCardId = 0;
            coins = 0;
            activeIndex = 0;
            // 清除玩家資料
            for (int i = 0; i < players.length; i++) {
                Piece player = players[i];
                player.status = 0;
                player.spriteRef = null;
                player.shapeRef = null;
                player.modelRef = null;
                player.progress = 0;
                player.level = 0;
                player.type = 0;
            }
            // 清除保存資料
            deckSize = 0;
            // This assumes cardKinds holds at least 32 × 5 entries and cardFlags at least 32.
            for (int i = 0; i < 32; i++)
                for (int j = 0; j < 5; j++)
                    cardKinds[i][j] = 0;
            for (int i = 0; i < 32; i++)
                cardFlags[i] = 0;
        }
        // count3 is set after the full reset, so initState is what remains.
        count3 = initState;
        ResourceLoader.clear();

        if (isFullInit) {
            // 刪除資源
            for (int i = 31; i >= 0; --i) {
                SaveState sprite = sprites[i];
                if (sprite != null) sprite.blockState = null;
            }
            blockCount = 0;
            byte[] shapeBuffer = new byte[20];
            byte[] p = AnimatorListener.data;
            int divX = AnimatorListener.blockOffset;
            // The count byte is read as unsigned, 0 to 255; for example, byte -1 gives 255.
            int n = p[divX + 2] + 256 & 0xff;
            divX += 3; // 區塊從3開始
            // Each block record is a 2-byte value followed by 7 bytes, a 9-byte stride. The value
            // 32767 ends the list early.
            for (int c = 0; c < n; c++, divX += 2) {
                short value = FileStore.readShort(divX, p);
                if (value == (short) 32767) break;
                System.arraycopy(p, divX + 2, shapeBuffer, 0, 7);
                // 區塊數不超過32
                if (blockCount < 32) {
                    SaveState sprite;
                    // 移除舊圖
                    sprite = sprites[blockCount];
                    if (sprite != null)
                        sprite.blockState = null;
                    // 產生新圖
                    sprites[blockCount] = new SaveState();
                    sprite = sprites[blockCount];
                    sprite.blockState = new Button();
                    sprite.fieldA = shapeBuffer[0];
                    sprite.fieldB = shapeBuffer[1];
                    sprite.blockState.size = shapeBuffer[4];
                    sprite.blockState.frame = 0;
                    ShadeHelper.apply(sprite.blockState);
                    sprite.fieldJ = 180;
                    // 載入值
                    sprite.fieldC = FileStore
                            .toFlags(FileStore.readShort(5, shapeBuffer)) | 0x10000;
                    if (sprite.fieldB != 0) {
                        // 形狀訊息
                        byte[] p2 = AnimatorListener.data;
                        int shapeX = AnimatorListener.shapeOffset;
                        int pShapeCount = p2[shapeX + 2] + 256 & 0xff;
                        shapeX += 3;

                        // 搜尋附加形狀
                        if (sprite.fieldB <= pShapeCount) {
                            // Shape records are 10 bytes long. For example, fieldB 1 starts at
                            // shapeOffset + 15, and the four coordinate pairs follow at record
                            // bytes 2 to 9.
                            shapeX += sprite.fieldB * 10 + 2;
                            sprite.fieldF = 0;
                            sprite.fieldG = 0;
                            byte firstByte = p2[shapeX + 0];
                            byte secondByte = p2[shapeX + 1];
                            for (int k = 0; k < 4; k++) {
                                sprite.table[k][0] = p2[shapeX + k * 2 + 2];
                                sprite.table[k][1] = p2[shapeX + k * 2 + 3];
                            }
                        }
                    }
                    blockCount++;
                }
                divX += 7; // 下一個區塊
            }
        }
        // 產生牌局
        MahjongAi.clearTables();
        MahjongAi.stageStart = AnimatorListener.stageTable[initState][1];
        MahjongAi.stageEnd = AnimatorListener.stageTable[initState][2];
        // activeCardId is a 1-based sprite slot, and 0 means none. That sprite gets flag 2 cleared
        // and flag 1 set.
        if (activeCardId > 0) {
            sprites[activeCardId - 1].fieldC &= ~2;
            sprites[activeCardId - 1].fieldC |= 1;
        }
        // 設定玩家資料
        int idx;
        int value;

        Piece sprite;
        for (int i = 0; i < playerCount; i++) {
            sprite = players[i];
            sprite.status = 0;
            sprite.modelRef = MahjongAi.strategies[i];
            sprite.shapeRef = MahjongAi.aiLevels[i];
            // 設定圖像
            if (f != null) {
                // f holds 1-based sprite slots. Without f, a player keeps its previous sprite or
                // falls back to slot i.
                sprite.spriteRef = sprites[f[i] - 1];
                // Player 0's sprite loses flag 2, so its shape is never marked open below.
                if (i == 0) sprite.spriteRef.fieldC = sprite.spriteRef.fieldC & ~2 | 1;
            } else if (sprite.spriteRef == null) {
                sprite.spriteRef = sprites[i];
            }
            // Every seated sprite gets flag 0x4000000.
            sprite.spriteRef.fieldC |= 0x4000000;
            // These types are the same on every pass: player 2 is 3 and the others are 1.
            players[0].type = 1;
            players[1].type = 1;
            players[2].type = 3;
            players[3].type = 1;
            idx = AnimatorListener.startIndex[i];
            value = AnimatorListener.startValue[i];
            sprite.spriteRef.blockState.frame = 1;
            sprite.imageX = AnimatorListener.imageX[i];
            sprite.imageY = AnimatorListener.imageY[i];
            sprite.actualTileW = AnimatorListener.actualTileW[i];
            sprite.actualTileH = AnimatorListener.actualTileH[i];
            sprite.imageNo = AnimatorListener.imageNo[i];
            sprite.actualTileTH = AnimatorListener.actualTileTH[i];
            idx = AnimatorListener.imageIdx[i];
            value = AnimatorListener.backupIdx[i];
            idx = AnimatorListener.backupIdx2[i];
            sprite = players[i];
            idx = AnimatorListener.animFrame[i];
            sprite = players[i];
            sprite.animDelay = AnimatorListener.animDelay[i];
            sprite.limit = AnimatorListener.limit[i];
            sprite.increase = AnimatorListener.increase[i];
            sprite.count = AnimatorListener.count[i];
            // 依旗標設定是否公開
            PieceShape shape3 = sprite.shapeRef;
            shape3.hasOpen = false;
            // hasOpen mirrors flag 2 of the sprite's flags.
            if ((sprite.spriteRef.fieldC & 2) != 0) shape3.hasOpen = true;
            sprite.spriteRef.animStep = 0;
            sprite.spriteRef.animTimer = 0;
            // 重置顯示圖片
            sprite.spriteRef.blockState.frame = 0;
            // 設定圖形
            loadPieceShape(sprite, AnimatorListener.stageTable[count3][4]);
        }

        // 重置所有圖像的狀態
        for (int i = 0; i < sprites.length; i++) {
            // All sprites are reset here, including ones with no seat.
            if (sprites[i] != null) {
                SaveState s = sprites[i];
                s.animStep = 0;
                s.animTimer = 0;
                s.blockState.frame = 0;
            }
        }
        // 重置狀態
        board.reset(0);
        loadSprites();
        clearSprites();
    }

    /** 結束畫面 */
    public final void drawEndMessage() {
        // 繪制背景圖
        scrollBackground();
        // 取得置中的位置
        int unit = Painter.width / 12;
        // The panel is 12 units wide and the leftover pixels are split evenly. For example, a
        // width of 320 gives unit 26 and beginX 4.
        int beginX = (Painter.width - (unit * 12)) >> 1;
        int rows = frameCount, beginY = (Painter.width - (rows * 12)) >> 1;
        board2.drawPanel(beginX, beginY, unit, rows, 1, 16);
        String s;
        if (frameCounter == 0) {
            // The message is drawn only when the panel is at least 6 rows tall. frameCounter 0
            // selects the loss text; any other value selects the free-mode text.
            if (rows >= 6) {
                s = "玩家慘敗!!";
                canvas.drawString(s, beginX + ((Painter.width - Painter.textWidth(s)) >> 1), beginY + ((
                        (rows * 12) - 20) >> 1), 0xFFFFFF, Painter.rgb(20, 0, 200));
            }
        } else {
            if (rows >= 6) {
                s = "自由模式結束";
                canvas.drawString(s, beginX + ((Painter.width - Painter.textWidth(s)) >> 1), beginY + ((
                        (rows * 12) - 20) >> 1), 0xFFFFFF, Painter.rgb(20, 0, 200));
            }
        }
    }
}
