package app.render;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;

import app.data.GameController;
import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import effects.ShadeHelper;
import engine.Bitmap2;
import engine.Config;
import engine.MenuItem;
import engine.Painter;
import engine.SoundPlayer;
import engine.TouchMap;
import java.util.Random;

public final class GameRenderer
implements GLSurfaceView.Renderer
{
    /**
     * Indexed by menu row in drawTeamList, so menuItemCount must not exceed these 25 entries. 43
     * is not in the list.
     */
    public static final int[] buttonIds =
    {
        29, 30, 31, 32, 33, 34, 35, 36, 37, 38,
        39, 40, 41, 42, 44, 45, 46, 47, 48, 49,
        50, 51, 52, 53, 54
    };
    public static boolean introSoundPlayed = false;
    public static SoundPlayer sfxPlayer = new SoundPlayer();
    public static TouchMap touchRegions = new TouchMap();
    public static Painter painter = new Painter();
    public static ResourceLoader imageCache = new ResourceLoader();
    public static ShadeHelper spriteHelper = new ShadeHelper();
    public static MessageWindow messageWindow = new MessageWindow();
    /**
     * Five places in descending order, parallel to highScoreIds.
     */
    public static int[] highScores = {0, 0, 0, 0, 0};
    public static int[] highScoreIds = {0, 0, 0, 0, 0};
    public static long networkCheckTime = 0L;
    public int menuPhase;
    public ProgressDialog progressDialog;
    public int[] indexTable;
    public int[] valueTable;
    public int[] flagTable;
    public int tableSize;
    public int frameCount = 0;
    public boolean paused = false;
    public byte speed = 4;
    public byte[] inputBuffer = new byte[1];
    public byte[] outputBuffer = new byte[1];
    public Random random = new Random();
    public boolean loaded = false;
    public boolean active = false;
    public boolean spritesVisible = true;
    public int menuScreen = 0;
    public int level = 0;
    public int playerCount = 4;
    public Player[] players = new Player[4];
    public int spriteCount;
    public Layer[] sprites;
    public Sprite[] objects;
    public Board board;
    public int scrollX;
    public int scrollY;
    public Bitmap2 backgroundImage;
    public int resultTimer;
    public int newHighScoreRank;
    public int resultState;
    public int menuTimer;
    public int[] slotValues;
    public boolean sideMenu;
    public int gameState;
    public int cursorX;
    public int cursorY;
    public int textColumns;
    public int textRows;
    public int menuItemCount;
    public int stateTimer;
    public int animFrame;
    public int auxValue;
    public int auxIndex;
    public Bitmap2[] images;
    public int networkRetry;
    public int networkStatus;
    public int networkSetting;
    public boolean bannerVisible;
    public boolean bannerRequested;
    public int bannerTimer;
    public SangoMj16v2 activity;
    public AdController adController;
    public Paint paint;

    public final void addSprite(Layer layer) {
        if (spriteCount >= 64) {
            return;
        }
        int index = 63;
        // Bit 0x1000 puts the layer at index 0. This skips the one-per-owner check. Slot 63 is
        // free because spriteCount is below 64 here.
        if ((layer.flags & 0x1000) != 0) {
            // insert at the front, shifting the others back
            while (index >= 1) {
                sprites[index] = sprites[index - 1];
                index--;
            }
            sprites[0] = layer;
            spriteCount++;
            return;
        }
        // only one sprite per owner
        while (index >= 0) {
            Layer existing = sprites[index];
            if (existing != null) {
                Avatar owner = existing.owner;
                if (owner == layer.owner && owner != null) {
                    return;
                }
            }
            --index;
        }
        sprites[spriteCount] = layer;
        ++spriteCount;
    }

    public final void addPlayerHighlight(int seat, int amount) {
        Layer label = new Layer();
        Layer value = new Layer();
        Sprite labelSprite = new Sprite();
        Sprite valueSprite = new Sprite();
        int[] seatX = GameController.seatX;
        int x = seatX[seat] + 20;
        int[] seatY = GameController.seatY;
        int y = seatY[seat] - 50;
        short avatarId = players[seat].avatar.id;
        // These avatar ids use sound amount + 35; all others use amount + 30.
        if (avatarId != 1 && avatarId != 6 && avatarId != 7 && avatarId != 8 && avatarId != 14) {
            sfxPlayer.play(amount + 30);
        } else {
            sfxPlayer.play(amount + 35);
        }
        Avatar own = players[seat].avatar;
        if ((1 & own.flags) != 0) {
            Layer line = new Layer();
            line.flags = 6;
            line.sprite = new Sprite();
            line.owner = own;
            own.sprite.arg = 5;
            line.ticks = 2;
            line.delay = 8;
            int startX = line.x = GameController.startX[seat];
            int startY = line.y = GameController.startY[seat];
            int targetX = line.targetX = seatX[seat];
            int targetY = line.targetY = seatY[seat];
            // Moves in 2 ticks using 10-bit fixed point. Example: start 100, target 200 gives
            // 51200, which is 50 px per tick. Flags 6 snap the line to its target on the final
            // tick.
            line.velX = (targetX - startX << 10) / 2;
            line.velY = (targetY - startY << 10) / 2;
            addSprite(line);
        }
        labelSprite.kind = 2;
        labelSprite.arg = 0;
        label.ticks = 6;
        label.x = x;
        label.y = y;
        label.velY = -8;
        label.sprite = labelSprite;
        // 4096 is 0x1000, so label and value skip the owner check. The value is added second and
        // ends up at index 0, in front of the label.
        label.flags = 4096;
        addSprite(label);
        valueSprite.kind = 2;
        valueSprite.arg = amount;
        value.ticks = 6;
        value.x = x;
        value.y = y;
        value.velY = -8;
        value.sprite = valueSprite;
        value.flags = 4096;
        addSprite(value);
    }

    public final void drawPlayerRows() {
        Player player = players[0];
        if (player == null)
            return;
        MeldList melds = player.melds;
        if (melds == null)
            return;
        int x = player.x;
        int y = player.y;
        int stepX = player.stepX;
        int stepY = player.stepY;
        // The gap between melds is doubled. One more gap follows the last meld before the touch
        // region starts.
        int gapX = player.gapX << 1;
        int gapY = player.gapY << 1;
        // Types 0 and 1 draw a fourth copy 10 px above the middle tile. Type 3 draws three
        // consecutive tile codes.
        for (int meld = 0; meld < melds.count; meld++) {
            switch (melds.types[meld]) {
                case 0:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.tiles[meld], x, y, 0, 2);
                        if (tile == 1)
                            drawTile(melds.tiles[meld], x, y - 10, 0,
                                    0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
                case 1:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.tiles[meld], x, y, 0, 0);
                        if (tile == 1)
                            drawTile(melds.tiles[meld], x, y - 10, 0,
                                    0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
                case 2:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.tiles[meld], x, y, 0, 0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
                case 3:
                    for (int tile = 0; tile < 3; tile++) {
                        drawTile(melds.tiles[meld] + tile, x, y,
                                0, 0);
                        x += stepX;
                        y += stepY;
                    }
                    x += gapX;
                    y += gapY;
                    break;
            }
        }
        if (melds.count > 0) {
            x += gapX;
            y += gapY;
        }
        // the area right of the melds becomes a touch region
        MenuItem region = new MenuItem();
        touchRegions.begin();
        addFooterSprite();
        region.reset();
        region.flags = Integer.MIN_VALUE;
        region.id = 36;
        region.x = Painter.clipLeft + x;
        // The region covers everything right of and below the melds, extended 20 px upward.
        region.y = Painter.clipTop + y - 20;
        region.width = Painter.clipWidth - x;
        region.height = Painter.clipHeight - y + 20;
        touchRegions.add(region);
    }

    public final void showBubble(int seat, int messageIndex) {
        // Seat 0 never gets a bubble, so bubbleFlags[0] is not used here.
        if (seat == 0)
            return;
        Player player = players[seat];
        if (player == null)
            return;
        // Each avatar owns 20 consecutive message ids starting at 512. Example: avatar id 3 with
        // index 4 gives 2 * 20 + 512 + 4 = 556.
        int messageId = (player.avatar.id - 1) * 20 + 512 + messageIndex;
        String text = MessageWindow.loadMessage(messageId);
        if (text == null)
            return;
        int[] seatX = GameController.seatX;
        int[] seatY = GameController.seatY;
        int[] bubbleFlags = { 64, 32, 64, 16 };
        int x = seatX[seat];
        int y = seatY[seat] - 100;
        // Width is rounded up to whole 12-px columns. Example: measured 100 plus the 36 px margin
        // is 136, which becomes 12 columns, or 144 px.
        int textWidth = Painter.measure(text) + 36;
        if (seat == 1)
            x -= 12;
        if (seat == 2) {
            if (textWidth >= Painter.clipWidth)
                textWidth = Painter.clipWidth / 12 * 12;
        } else if (seatX[3] + textWidth >= Painter.clipWidth)
            textWidth -= seatX[3];
        int columns = textWidth / 12;
        if (textWidth % 12 != 0)
            columns++;
        // For seat 1 the bubble grows to the left of the seat position.
        if (seat == 1)
            x -= (columns - 1) * 12;
        MessageWindow window = messageWindow;
        int pixelWidth = columns * 12;
        int flags = bubbleFlags[seat];
        window.title = null;
        window.text = text;
        window.flags = flags;

        if ((flags & 256) != 0)
            window.style = 3;
        else if ((flags & 512) != 0)
            window.style = 6;
        else
            window.style = 1;
        window.offsetX = 21;
        window.columns = pixelWidth / 12;
        if (pixelWidth % 12 != 0)
            window.columns = window.columns + 1;
        window.rows = 4;
        int windowColumns = window.columns;
        window.width = (short) (windowColumns * 12);
        window.height = (short) 48;
        window.visibleColumns = windowColumns;
        // columns is cleared only after width and visibleColumns were taken from it, so those keep
        // the full size.
        if ((flags & 112) != 0)
            window.columns = 0;
        window.waitTime = 1500L;
        window.startTime = Config.defaultValue;
        window.nowTime = Config.defaultValue;
        window.posX = x;
        window.posY = y;
        // Defaults apply only when both values are zero, so colors or sizes set elsewhere are
        // kept.
        if (window.textColor == 0 && window.backColor == 0) {
            window.textColor = MessageWindow.colorsPrimary[0];
            window.backColor = MessageWindow.colorsSecondary[0];
        }
        if (window.charWidth == 0 && window.charHeight == 0) {
            window.charWidth = 10;
            window.charHeight = 12;
        }
        window.mode = 0;
        window.kind = 0;
        window.currentColor = window.textColor;
        // reset every avatar's expression and drop their pending bubbles
        for (int other = 0; other < playerCount; other++) {
            players[other].avatar.sprite.arg = nextRandom(2) + 1;
            Avatar avatar = players[other].avatar;
            avatar.flags &= ~131072;
            int index = spriteCount;
            while (--index >= 0) {
                Layer layer = sprites[index];
                if (layer.owner == avatar) {
                    layer.flags = 0;
                    layer.ticks = 0;
                }
            }
        }
        Avatar speaker = player.avatar;
        Sprite face = speaker.sprite;
        face.arg = 5;
        speaker.flags |= 131072;
        Layer bubble = new Layer();
        // 263 is 256|4|2|1. Bit 256 ends the bubble once the speaker loses flag 131072. Bit 1
        // keeps it from removal until then. Bits 2 and 4 select fixed-point movement that snaps to
        // the target on the last tick.
        bubble.flags = 263;
        bubble.sprite = new Sprite();
        bubble.index = (byte) seat;
        bubble.variant = (byte) players[seat].data.value;
        bubble.owner = speaker;
        face.arg = 5;
        bubble.ticks = 4;
        int startX = bubble.x = GameController.startX[seat];
        int startY = bubble.y = GameController.startY[seat];
        int targetX = bubble.targetX = GameController.seatX[seat];
        int targetY = bubble.targetY = GameController.seatY[seat] - 5;
        // Velocities are fixed point with 10 fractional bits, and dividing by 4 makes the bubble
        // cover the distance in its 4 ticks. Example: start 100, target 300 gives (200 << 10) / 4
        // = 51200, so it moves 50 px per tick.
        bubble.velX = (targetX - startX << 10) / 4;
        bubble.velY = (targetY - startY << 10) / 4;
        addSprite(bubble);
    }

    /**
     * References are detached before each slot is nulled, so no stale owner survives in a cleared
     * layer.
     */
    public final void clearSprites() {
        for (int index = 63; index >= 0; index--) {
            if (sprites[index] != null) {
                sprites[index].sprite = null;
                sprites[index].owner = null;
            }
            sprites[index] = null;
        }
        spriteCount = 0;
    }

    public final void updateSprites() {
        if (spriteCount <= 0)
            return;
        Layer[] list = sprites;
        for (int index = spriteCount - 1; index >= 0; index--) {
            Layer layer = list[index];
            layer.ticks--;
            if (layer.ticks >= 0) {
                // Bit 2 moves by velocity >> 10. Otherwise the step is velocity >> 3, so a velY of
                // -8 rises 1 px per tick.
                if ((layer.flags & 2) != 0) {
                    layer.velX += 0;
                    layer.velY += 0;
                    layer.x += layer.velX >> 10;
                    layer.y += layer.velY >> 10;
                    if (layer.ticks == 0 && (layer.flags & 4) != 0) {
                        layer.x = layer.targetX;
                        layer.y = layer.targetY;
                    }
                } else {
                    layer.velX += 0;
                    layer.velY += 0;
                    layer.x += layer.velX >> 3;
                    layer.y += layer.velY >> 3;
                }
            } else if (layer.delay >= 0) {
                layer.delay--;
            }
            // A layer with bit 256 is ended as soon as its owner's 131072 flag is cleared.
            // Clearing bit 1 here lets the removal pass below drop it.
            if ((layer.flags & 256) != 0) {
                Avatar owner = layer.owner;
                if (owner != null && (owner.flags & 131072) == 0) {
                    layer.delay = -1;
                    layer.ticks = -1;
                    layer.flags &= ~1;
                }
            }
        }
        // remove finished sprites, repeating until none is left to remove
        if (spriteCount > 0) {
            int removed = 1;
            while (removed != 0) {
                removed = 0;
                for (int index = spriteCount - 1; index >= 0; index--) {
                    Layer layer = list[index];
                    if (layer.ticks >= 0 || layer.delay > 0)
                        continue;
                    if ((layer.flags & 1) != 0)
                        continue;
                    layer.sprite = null;
                    layer.owner = null;
                    list[index] = null;
                    for (int next = index; next < spriteCount - 1; next++) {
                        list[next] = list[next + 1];
                        list[next + 1] = null;
                    }
                    spriteCount--;
                    index = 0;
                    removed = 1;
                }
            }
        }
    }

    public final void drawTeamList() {
        MenuItem item = new MenuItem();
        touchRegions.begin();
        for (int row = 0; row < menuItemCount; row++) {
            item.reset();
            item.flags = Integer.MIN_VALUE;
            item.id = buttonIds[row];
            if (sideMenu) {
                // The side menu is a right-hand column of 50-px rows. Otherwise rows are centered
                // on the textRows * 12 text block.
                item.x = 320;
                item.y = row * 50 + 24;
                item.width = 160;
                item.height = 50;
            } else {
                item.x = 0;
                item.y = row * 60 + ((Painter.clipHeight
                        - textRows * 12) / 2 + 24) - 5;
                item.width = 200;
                item.height = 42;
            }
            touchRegions.add(item);
        }
    }

    public final void drawMenu() {
        // loadTeamSlots sets menuTimer to 0, which hides this menu.
        if (menuTimer <= 0)
            return;
        scrollBackground();
        if (menuScreen == 0) {
            // Shift binds looser than minus, so this is (clipWidth - 135) / 2, which centers a
            // 135-px button.
            drawButton(Painter.clipWidth - 135 >> 1, 20, level, 0);
            Bitmap2 frame = imageCache.getImage(31);
            Bitmap2 digits = imageCache.getImage(33);
            int left = Painter.clipWidth - frame.width() >> 1;
            for (int top = 90, row = 0; row < 3; row++, top += 55) {
                painter.draw(frame, left, top);
                painter.drawPart(digits, row, 25, 12, left + 10, top + 6);
                drawNumber(left + 116, top + 6, slotValues[row], 2, 2);
            }
        } else {
            Bitmap2 title = imageCache.getImage(60);
            if (title != null) {
                int left = Painter.clipWidth - title.width() >> 1;
                painter.draw(title, left, 12);
                Bitmap2 caption = imageCache.getImage(64);
                if (caption != null)
                    painter.draw(caption, left
                            + (title.width() - caption.width() >> 1),
                            (title.height() - caption.height() >> 1) + 12);
            }
            int[] markerX = new int[] { 0, 0, 0, 0 };
            int[] markerY = new int[] { 0, 0, 0, 0 };
            Bitmap2 frame = imageCache.getImage(31);
            Bitmap2 digits = imageCache.getImage(33);
            Bitmap2 arrows = imageCache.getImage(32);
            int left = Painter.clipWidth - frame.width() >> 1;
            for (int top = 70, row = 0; row < 3; row++, top += 60) {
                markerX[row] = left - 4;
                markerY[row] = top + 2;
                painter.draw(frame, left, top);
                painter.drawPart(digits, row, 25, 12, left + 10, top + 6);
                drawNumber(left + 116, top + 6, slotValues[row], 2,
                        2);
                painter.drawPart(arrows, 0, 8, 11, left + 48, top + 6);
                painter.drawPart(arrows, 1, 8, 11, left + 118, top + 6);
            }
        }
    }

    public final void checkNetwork(int enable) {
        AdController controller = adController;
        networkSetting = controller.networkMode;
        bannerVisible = false;
        bannerRequested = false;
        bannerTimer = 0;
        // Any call resets the banner state. Only a connected and available network shows the
        // banner; otherwise it is hidden and the status drops to 0.
        if (enable != 0) {
            // "connectivity" is the Android connectivity service name.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) controller.activity.getSystemService("connectivity"))
                    .getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
                networkStatus = 1;
                networkCheckTime = System.currentTimeMillis();
                painter.setNetworkState(networkSetting);
                adController.showBannerAsync();
                return;
            }
        }
        painter.setNetworkState(0);
        adController.hideBannerAsync();
        networkStatus = 0;
    }

    public final void drawSprites() {
        if (!spritesVisible)
            return;
        Layer[] list = sprites;
        // Drawing runs from the last index down to 0, so layers inserted at the front are drawn
        // last and appear on top.
        for (int index = spriteCount; --index >= 0;) {
            Layer layer = list[index];
            if (layer != null) {
                int x = layer.x + 0;
                int y = layer.y + 0;
                if (layer.owner != null) {
                    if ((layer.flags & 8) != 0) {
                        // Flag 8 picks draw mode 0. Otherwise the active seat gets mode 5 and the
                        // rest get mode 1.
                        drawCell(layer.owner,
                                x, y, layer.variant,
                                0);
                    } else if (layer.index == TurnInfo.activeSeat) {
                        drawCell(layer.owner,
                                x, y, layer.variant,
                                5);
                    } else {
                        drawCell(layer.owner,
                                x, y, layer.variant,
                                1);
                    }
                } else if (layer.code > 0) {
                    drawTile(layer.code, x, y, layer.index,
                            layer.variant2);
                } else {
                    ShadeHelper.release(layer.sprite);
                    drawObject(layer.sprite, x, y);
                }
            }
        }
    }

    public final void loadTeamSlots() {
        int[] values = slotValues;
        int[] preset = GameController.slotPresets[level];
        values[0] = preset[0];
        values[1] = preset[1];
        values[2] = preset[2];
        menuTimer = 0;
    }

    public final void updateHighScores() {
        int rank = -1;
        newHighScoreRank = -1;
        for (int place = 0; place < 5; place++) {
            // Rank is the first place the score strictly beats, so a tie never displaces an
            // existing entry. Rank stays -1 when no place is beaten.
            if (players[0].avatar.score > highScores[place]) {
                rank = place;
                break;
            }
        }
        if (rank >= 0) {
            // Shifting down from place 3 drops the old fifth entry. Scores and ids move together
            // to keep the two arrays parallel.
            for (int place = 3; place >= rank; place--) {
                highScores[place + 1] = highScores[place];
                highScoreIds[place + 1] = highScoreIds[place];
            }
            Avatar avatar = players[0].avatar;
            highScores[rank] = avatar.score;
            highScoreIds[rank] = avatar.id;
        }
        newHighScoreRank = rank;
        // The sound and the result state change happen whether or not a rank was reached.
        sfxPlayer.play(3);
        resultState = 8;
        resultTimer = 0;
    }

    public final void scrollBackground() {
        Bitmap2 tile = imageCache.getImage(20);
        // Both offsets advance 2 px per call and wrap within 0..63, the tile period.
        scrollX = scrollX + 2 & 63;
        scrollY = scrollY + 2 & 63;
        int rowOffset = scrollY + 0;
        int row = 9;
        while (row >= 0) {
            // Offsets never exceed 63 + 9 * 64 = 639, so rows span -64..575 and the left and top
            // edges are always covered.
            int top = (rowOffset & 0x3ff) - 64;

            int columnOffset = 0;
            int column = 9;
            while (column >= 0) {
                int left = (scrollX + columnOffset & 0x3ff) - 64;

                painter.draw(tile, left, top);
                column--;
                columnOffset += 64;
            }
            row--;
            rowOffset += 64;
        }
    }

    public final void startGame(int mode, boolean showMenu) {
        stateTimer = 0;
        int centerX = Painter.clipWidth / 2;
        ShadeHelper.retain(objects[0]);
        animFrame = 0;
        messageWindow.reset();
        // Mode 8 only clears sprites and sets state 9999, skipping the rest of the setup.
        if (mode == 8) {
            clearSprites();
            gameState = 9999;
            return;
        }
        menuPhase = 7;
        Painter.showMessage(150, null);
        sideMenu = showMenu;
        active = true;
        // Only the side-menu path hides the banner and builds touch regions right away.
        if (showMenu) {
            checkNetwork(0);
            sfxPlayer.start(0, true, false);
            gameState = 10;
            menuItemCount = 5;
            drawTeamList();
        } else {
            sfxPlayer.play(24);
            introSoundPlayed = true;
            gameState = 18;
            menuItemCount = 4;
        }
        stateTimer = 0;
        cursorX = 0;
        cursorY = 0;
        // Two spare columns past the screen width. Example: clipWidth 480 gives 42.
        textColumns = Painter.clipWidth / 12 + 2;
        textRows = 23;
    }
}
