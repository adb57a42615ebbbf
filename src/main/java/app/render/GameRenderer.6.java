package app.render;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import java.util.Random;

public final class GameRenderer implements GLSurfaceView.Renderer{
    public static byte[] configBytes = {1, -1, 4, 0, 0, 0, 0, 0};
    public static platform.SoundPlayer sfxPlayer = new platform.SoundPlayer();
    public static platform.FileStore input = new platform.FileStore();
    public static platform.Painter canvas = new platform.Painter();
    public static platform.Config timer = new platform.Config();
    public static ResourceLoader imageCache = new ResourceLoader();
    public static MessageWindow board2 = new MessageWindow();
    public static Effect effectPlayer = new Effect();

    public int cellX;
    public int cellY;
    public int cellSize;
    public int baseX;
    public int barWidth;
    public int lastKey;
    public int drawMode = 1;
    public boolean needsRedraw = false;
    public byte speed = (byte) 4;
    public Random random = new Random();
    public int mode = 0;
    public boolean soundOn = true;
    public boolean dirty = false;
    public int selected = 0;
    public int count3 = 0;
    public int activeCardId = 0;
    public int coins = 0;
    public int blockCount = 0;
    public SaveState[] sprites = new SaveState[32];
    public int playerCount = 4;
    public Piece[] players = new Piece[4];
    public Board board;
    public int columns;
    public int rows;
    public int[] handTiles;
    public int animX;
    public int animFrame;
    public int level;
    public int centerIndex;
    public int cityCount;
    public int[] blockBuffer;
    public int cardCount;
    public int coinCount;
    public int alertCode;
    public int dialogMode;
    public int lives;
    public boolean canContinue;
    public int saveDataState;
    public TextView statusView;

    /**
     * Masking off the sign bit keeps the result in 0..bound-1 even for negative draws; bound must
     * be positive, since zero throws ArithmeticException.
     */
    public final int randomBelow(int bound) {
        return (random.nextInt() & Integer.MAX_VALUE) % bound;
    }

    /**
     * Edits the shared static configBytes in place: byte 0 is the sound flag (1 on, 0 off) and
     * byte 4 the speed. The other bytes keep their current values and are written out too.
     */
    public final void saveConfig() {
        byte[] buffer = GameRenderer.configBytes;
        platform.FileStore.open("cfg");
        if (soundOn) {
            buffer[0] = 1;
        } else {
            buffer[0] = 0;
        }
        buffer[4] = speed;
        Log.d("save v:", "vol:" + buffer[4]);
        platform.FileStore.write(8, buffer);
    }

    /**
     * Layout: eight ints at 0..28, then per sprite 16 bytes plus 4 per value, then playerCount,
     * then 28 bytes per player. With 2 sprites of 3 values and 4 players: 32 + 2*28 = 88, count at
     * 88, players to 204.
     */
    public final void saveGame(int slot) {
        try {
            byte[] buffer = new byte[8192];
            platform.FileStore.open("save_49-" + slot);
            // Placeholder; replaced by the final length once every record is in.
            platform.FileStore.putInt(0, buffer, 0);
            platform.FileStore.putInt(count3, buffer, 4);
            platform.FileStore.putInt(activeCardId, buffer, 8);
            platform.FileStore.putInt(coins, buffer, 12);
            platform.FileStore.putInt(MahjongAi.basePoint, buffer, 16);
            platform.FileStore.putInt(MahjongAi.multiplier, buffer, 20);
            platform.FileStore.putInt(MahjongAi.turnCount, buffer, 24);
            platform.FileStore.putInt(blockCount, buffer, 28);
            int offset = 32;
            for (int i = 0; i < blockCount; ++i) {
                SaveState sprite = sprites[i];
                platform.FileStore.putInt(sprite.flags, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(sprite.money, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(sprite.stage, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(sprite.values.length, buffer, offset);
                offset += 4;
                for (int j = 0; j < sprite.values.length; ++j) {
                    platform.FileStore.putInt(sprite.values[j], buffer, offset);
                    offset += 4;
                }
            }
            platform.FileStore.putInt(playerCount, buffer, offset);
            offset += 4;
            for (int i = 0; i < playerCount; ++i) {
                Piece player = players[i];
                platform.FileStore.putInt(player.profile.id, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(player.profile.money, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(player.profile.stage, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(player.profile.wins, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(player.profile.losses, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(player.shape.chips, buffer, offset);
                offset += 4;
                platform.FileStore.putInt(player.shape.score, buffer, offset);
                offset += 4;
            }
            // The file is written only when the data stays below the 8192-byte buffer.
            if(offset < buffer.length){
                // 開頭 4 byte 記錄資料長度
                platform.FileStore.putInt(offset, buffer, 0);
                platform.FileStore.write(offset, buffer);
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * lives selects the screen: 50..59 shows the saving panel; otherwise 20..79 with save data
     * (and lives not 60) shows the summary; 20..79 without data, or lives 60, shows the no-save
     * panel; outside 20..79 the loading panel shows only while canContinue is false.
     */
    public final void drawLoadScreen() {
        scrollBackground();
        int number;
        if (lives >= 20 && lives < 80) {
            if (lives >= 50 && lives < 60) {
                // Subtraction binds before the shift, so this centres the 192x48 panel: width 240
                // gives x = 24.
                number = (platform.Painter.screenWidth - 192 >> 1);
                int v = (platform.Painter.screenHeight - 48 >> 1);
                board2.draw(number, v, 0x10, 4, 1, 0x10);
                int v2 = (platform.Painter.screenWidth - platform.Painter.stringWidth("資料儲存中...") >> 1);
                canvas.drawString("資料儲存中...", v2, v + 14, 0xffffff, 0);
            } else if (lives != 60 && saveDataState != 0) {
                if (lives < 20) {
                    return;
                }
                scrollBackground();
                // Seats are drawn 2, 3, 1, 0 so seat 0 is painted last; every seat but 0 sits 30
                // px lower. playerCount must not exceed the 4 entries here.
                int[] rankOrder = {2, 3, 1, 0};
                for (int i = 0; i < playerCount; ++i) {
                    Piece player = players[rankOrder[i]];
                    int x = data.GameData.playerX[rankOrder[i]];
                    int y = data.GameData.playerY[rankOrder[i]];
                    if (rankOrder[i] > 0) {
                        y += 30;
                    }
                    drawCell(player.profile, x, y, -1, 3);
                }
                platform.Bitmap2 digitStrip = imageCache.getImage(0x38);
                canvas.drawImage(digitStrip, 130, 0x10);
                digitStrip = imageCache.getImage(0x43);
                canvas.drawFrame(digitStrip, 0, 15, 18, 140, 21);
                canvas.drawFrame(digitStrip, 1, 15, 18, 170, 21);
                // turnCount is zero-based. One digit is centred at y 21; from 10 on, the digits
                // sit at y 10 and 28.
                int turnNumber = MahjongAi.turnCount + 1;
                if (turnNumber >= 10) {
                    drawNumber(155, 10, 0, 4, 0);
                    drawNumber(155, 28, (MahjongAi.turnCount + 1) % 10, 4, 0);
                } else {
                    drawNumber(155, 21, turnNumber, 4, 0);
                }
                drawButton(8, 2, count3, 0);
            } else {
                number = (platform.Painter.screenWidth - 192 >> 1);
                int v = (platform.Painter.screenHeight - 48 >> 1);
                board2.draw(number, v, 0x10, 4, 1, 0x10);
                int v2 = (platform.Painter.screenWidth - platform.Painter.stringWidth("沒有存檔資料...") >> 1);
                canvas.drawString("沒有存檔資料...", v2, v + 14, 0xffffff, 0);
            }
        } else if (!canContinue) {
            number = (platform.Painter.screenWidth - 192 >> 1);
            int v = (platform.Painter.screenHeight - 48 >> 1);
            board2.draw(number, v, 0x10, 4, 1, 0x10);
            int v2 = (platform.Painter.screenWidth - platform.Painter.stringWidth("資料讀取中...") >> 1);
            canvas.drawString("資料讀取中...", v2, v + 14, 0xffffff, 0);
        }
    }

    /**
     * blockBuffer holds picks as centerIndex + 1, so 0 marks an empty slot. Keys 21/22 set the
     * scroll direction for level 25; key 29 confirms.
     */
    public final void handleInput() {
        int runnableCount;
        if (level == 20) {
            if (input.isKeyHeld(21, 2)) {
                sfxPlayer.playSound(21);
                cardCount = -1;
                level = 25;
            } else if (input.isKeyHeld(22, 2)) {
                sfxPlayer.playSound(21);
                cardCount = 1;
                level = 25;
            } else if (input.isKeyPressed(29)) {
                sfxPlayer.playSound(22);
                // Multi-pick: confirming an entry already picked removes it and shifts later picks
                // left, except the first slot, which stays. The fourth pick moves on to level 30.
                if (selected != 0) {
                    runnableCount = 0;
                    while (true) {
                        if (runnableCount < cityCount) {
                            if (blockBuffer[runnableCount] == centerIndex + 1) {
                                if (runnableCount == 0) {
                                    break;
                                }
                                blockBuffer[runnableCount] = 0;
                                for (int j = runnableCount; j < cityCount - 1; ++j) {
                                    blockBuffer[j] = blockBuffer[j + 1];
                                }
                                --cityCount;
                                if (cityCount < 0) {
                                    cityCount = 1;
                                }
                                blockBuffer[cityCount] = 0;
                                break;
                            } else {
                                ++runnableCount;
                            }
                        } else {
                            blockBuffer[cityCount] = centerIndex + 1;

                            ++cityCount;
                            if (cityCount >= 4) {
                                addSmallButtons();
                                level = 30;
                            }
                            break;
                        }
                    }
                } else {
                    // Single-pick mode moves on after the first pick.
                    blockBuffer[cityCount] = centerIndex + 1;
                    ++cityCount;
                    if (cityCount >= 1) {
                        addSmallButtons();
                        level = 30;
                    }
                }
            }
        } else if (level == 30) {
            // Key 30 drops every pick and returns to the list.
            if (input.isKeyPressed(30)) {
                sfxPlayer.playSound(22);
                for (int i = 0; i < blockBuffer.length; ++i) {
                    blockBuffer[i] = 0;
                }
                cityCount = 0;
                addMenuSprites();
                level = 20;
            } else if (input.isKeyPressed(29)) {
                // activeCardId is 1-based; level 30 is only reached after at least one pick, so
                // blockBuffer[0] is nonzero here.
                if (selected == 0) {
                    activeCardId = blockBuffer[0];
                    for (int i = 0; i < blockCount; ++i) {
                        SaveState sprite = sprites[i];
                        // Clearing bit 0 and setting bit 1 on every sprite, then bit 0 on the
                        // chosen one, leaves exactly one sprite with bit 0.
                        sprite.flags = sprite.flags & -2;
                        sprite = sprites[i];
                        sprite.flags = sprite.flags | 2;
                    }
                    sprites[activeCardId - 1].flags |= 1;
                    // Only single-pick mode binds the chosen sprite to player 0.
                    players[0].profile = sprites[activeCardId - 1];
                    loadStage(null, 0, false);
                    level = 100;
                } else {
                    count3 = 0;
                    activeCardId = blockBuffer[0];
                    for (int i = 0; i < blockCount; ++i) {
                        SaveState sprite = sprites[i];
                        sprite.flags = sprite.flags & -2;
                        sprite = sprites[i];
                        sprite.flags = sprite.flags | 2;
                    }
                    sprites[activeCardId - 1].flags |= 1;
                    loadStage(blockBuffer, 0, false);
                    level = 100;
                }
            }
        }
    }

    /**
     * Steps: 0 sets up and starts the effect, 10 waits for it, 20 takes input, 25 animates a step,
     * 80 waits for Config, and 100 prepares the level. Returns true only on that last step, which
     * also resets level to 0.
     */
    public final boolean updateSelection() {
        if (level == 0) {
            ResourceLoader.clearImageCache();
            centerIndex = 0;
            for (int i = 0; i < blockBuffer.length; ++i) {
                blockBuffer[i] = 0;
            }
            sfxPlayer.play(2, true, false);
            effectPlayer.setMode(12);
            level = 10;
        } else if (level != 10) {
            if (level == 25) {
                // Five frames of 10 make up one step of centerIndex.
                coinCount += 10;
                if (coinCount >= 50) {
                    coinCount = 0;
                    centerIndex += cardCount;
                    // Wraps a step below 0: with blockCount 10, (8 - 1) % 8 = 7. blockCount must
                    // exceed 2, or this divides by zero.
                    centerIndex = (blockCount - 2 + centerIndex) % (blockCount - 2);
                    level = 20;
                }
            } else if (level == 80) {
                if (!platform.Config.isBusy()) {
                    level = 100;
                }
            } else if (level == 100) {
                prepareLevel();
                mode = 20;
                level = 0;
                ResourceLoader.clearImageCache();
                ResourceLoader.clearCharCache();
                return true;
            }
        } else if (effectPlayer.update()) {
            level = 20;
        }

        return false;
    }

    /**
     * State 3 only logs. Entering 2 from another state resumes play, restarting the current track
     * when coming from 0. It clears keys so presses made while paused do not fire. State 0 pauses
     * sound.
     */
    public final void setRunState(int state) {
        int prevMode = drawMode;
        drawMode = state;
        if(state == 3){
            System.out.println("stop");
        } else if((prevMode != 2) & (state == 2)){
            System.out.println("running all");
            if(prevMode == 0 && sfxPlayer.loaded){
                sfxPlayer.paused = false;
                try{
                    sfxPlayer.play(sfxPlayer.currentTrack,sfxPlayer.looping,true);
                } catch (Exception e) {}
            }
            statusView.setVisibility(View.INVISIBLE);
            input.clearKeys();
        } else if (state == 0 && sfxPlayer.loaded) {
            sfxPlayer.paused = true;
            sfxPlayer.pause();
        }
    }


    /**
     * Weighted pick over at most 4 entries. Cumulative totals start at 1, so weights {3, 5} give
     * {4, 9} and a roll of 0..8. Rolls 0..3 pick the first entry and 4..8 the second. The first
     * entry gets one extra chance.
     */
    public final void loadPieceShape(Piece piece, int extra) {
        int[] shapeParams = new int[16];

        int[] weights = new int[4];
        int totalWeight = 1;
        for (int i = 0; i < piece.profile.shapeWeights.length; i++) {
            weights[i] = piece.profile.shapeWeights[i][0];
            totalWeight += weights[i];
            weights[i] = totalWeight;
        }
        int totalWeight2 = randomBelow(totalWeight);
        // With no entries, or no total above the roll, shape 0 is used.
        byte shapeIndex = 0;
        for (int i = 0; i < piece.profile.shapeWeights.length; i++) {
            if (totalWeight2 < weights[i]) {
                shapeIndex = piece.profile.shapeWeights[i][1];
                break;
            }
        }

        byte[] shapeData = data.GameData.shapeData;
        boolean found = false;
        int base = data.GameData.shapeOffset;
        // (b + 256) & 0xFF reads a byte as 0..255. The count sits at base+2 and 16-byte records
        // start at base+3. The loop runs at most once, and the shape is left untouched when count
        // is 0 or the index exceeds it.
        int count = (shapeData[base + 2] + 256) & 0xFF;
        for (int i = 0; count > 0 && shapeIndex <= count; i++) {
            int shapeBase = base + 3 + shapeIndex * 16 + 2;
            // 每筆紀錄 16 byte，第 6~11 筆為有號值
            shapeParams[0] = (shapeData[shapeBase + 0] + 256) & 0xFF;
            shapeParams[1] = (shapeData[shapeBase + 1] + 256) & 0xFF;
            shapeParams[2] = (shapeData[shapeBase + 2] + 256) & 0xFF;
            shapeParams[3] = (shapeData[shapeBase + 3] + 256) & 0xFF;
            shapeParams[4] = (shapeData[shapeBase + 4] + 256) & 0xFF;
            shapeParams[5] = (shapeData[shapeBase + 5] + 256) & 0xFF;
            shapeParams[6] = shapeData[shapeBase + 6];
            shapeParams[7] = shapeData[shapeBase + 7];
            shapeParams[8] = shapeData[shapeBase + 8];
            shapeParams[9] = shapeData[shapeBase + 9];
            shapeParams[10] = shapeData[shapeBase + 10];
            shapeParams[11] = shapeData[shapeBase + 11];
            shapeParams[12] = (shapeData[shapeBase + 12] + 256) & 0xFF;
            shapeParams[13] = (shapeData[shapeBase + 13] + 256) & 0xFF;
            found = true;
            break;
        }
        if (!found) return;
        PieceShape shape = piece.shape;
        shape.style = shapeParams[1];
        shape.tileBias = shapeParams[2];
        shape.suitBias = shapeParams[3];
        shape.honorBias = shapeParams[4];
        shape.riskBias = shapeParams[5];
        // extra raises the five stats and lowers mistakeRate, which is clamped at 0.
        shape.attack = shapeParams[6] + extra;
        shape.defense = shapeParams[7] + extra;
        shape.speed = shapeParams[8] + extra;
        shape.luck = shapeParams[9] + extra;
        shape.reading = shapeParams[10] + extra;
        shape.mistakeRate = shapeParams[11];
        shape.mistakeRate -= extra;
        if (shape.mistakeRate <= 0)
            shape.mistakeRate = 0;
    }
}
