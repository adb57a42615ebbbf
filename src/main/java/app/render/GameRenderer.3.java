package app.render;

import android.opengl.GLSurfaceView;
import app.data.AnimatorListener;
import app.engine.Bitmap2;
import app.engine.Config;
import app.engine.FileStore;
import app.engine.MenuItem;
import app.engine.Painter;
import app.graphics.ShadeHelper;
import app.util.ColorUtil;

// OpenGL renderer for the game: menu layout, sprite drawing, save loading and the start-up flow
public final class GameRenderer implements GLSurfaceView.Renderer
{
    // Sprite ids of the buttons laid out by addButtonRow
    public static final int[] buttonIds = { 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 44, 45, 46, 47, 48, 49, 50,
            51, 52, 53, 54 };
    // Settings bytes; [0] holds the sound choice (1 = on)
    public static byte[] configBytes = new byte[] { 1, -1, 4, 0, 0, 0, 0, 0 };
    public static FileStore input = new FileStore ();
    public static Painter canvas = new Painter ();
    public static Config config = new Config ();
    public static ResourceLoader imageCache = new ResourceLoader ();
    public static ShadeHelper cache = new ShadeHelper ();
    public static MessageWindow board2 = new MessageWindow ();
    public static EffectPlayer effectPlayer = new EffectPlayer ();
    public static byte[] eventData = new byte[32];
    public static int[] chartValuesA = new int[] { 0, 0, 0, 0, 0 };
    public static int[] chartValuesB = new int[] { 0, 0, 0, 0, 0 };
    public int bonusCount;
    public int columns2;
    public int[] offsetY;
    public int[] queuedIndices;
    public int frameCounter = 0;
    public byte speed = 4;
    public boolean paused2 = false;
    public boolean ready = false;
    public boolean soundOn = true;
    public int activeIndex2 = 0;
    public int count3 = 0;
    public int activeCardId = 0;
    public int coins = 0;
    public int blockCount = 0;
    public SaveState[] sprites = new SaveState[32];
    public int playerCount = 4;
    public int activeIndex = 0;
    public Piece[] players = new Piece[4];
    public int count;
    public Layer[] commands;
    public int pendingCount;
    public int gameMode;
    public int phase;
    public Board ball;
    public int connectState;
    public int animState;
    public int[] blockBuffer;
    public Bitmap2 activeTile;
    public int barWidth;
    public int cityCount;
    public int bufferCount;
    public int[] valueBuffer;
    public int animX;
    public int fuelRemaining;
    public int gameTick;

    // Copies every 5-byte record whose second byte equals kind into rows; returns how many were copied
    public static int collectRecords(int kind, byte[][] rows)
    {
        byte[] data = AnimatorListener.data;
        int base = AnimatorListener.dataOffset;
        // The count byte is read as unsigned, so a stored -1 means 255 records, not a negative
        // count.
        int total = (data[base + 2] + 256) & 0xff;
        int pos = base + 3;
        int found = 0;
        // Each record is a 2-byte id and then 5 data bytes. An id of 32767 ends the list early,
        // even before total records are read.
        for (int n = 0; n < total; n++)
        {
            short id = FileStore.readShort (pos, data);
            pos += 2;
            if (id == 32767)
            {
                break;
            }
            // The kind is the second of the 5 data bytes, so pos+1 is checked. pos still points at
            // the data, not at the id.
            if (data[pos + 1] == kind)
            {
                // rows needs a row of at least 5 bytes for every match. Otherwise arraycopy
                // throws.
                System.arraycopy (data, pos, rows[found], 0, 5);
                found++;
            }
            pos += 5;
        }
        return found;
    }

    public static void saveChart()
    {
        byte[] buf = new byte[2048];
        FileStore.openRecord ("chart_49");
        int idx = 0, pos = 0, offset = 0;
        while (idx < chartValuesA.length)
        {
            FileStore.writeInt (chartValuesA[idx], buf, offset);
            offset += 4;
            idx++;
        }
        while (pos < chartValuesB.length)
        {
            FileStore.writeInt (chartValuesB[pos], buf, offset);
            offset += 4;
            pos++;
        }
        // Both arrays together take 10 ints, which is 40 bytes. So the check always passes, and
        // only the bytes actually used are written.
        if (offset < 2048)
        {
            FileStore.writeRecord (offset, buf);
        }
    }

    public static void addHeaderSprite()
    {
        MenuItem item = new MenuItem ();
        // clearItems runs first, so this menu holds only the header item.
        input.clearItems ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 29;
        item.x = 0;
        // The box top sits 10 pixels above the label row. For example, screen height 320 gives a
        // box at y 245 and a label at y 255.
        int rowY = Painter.screenHeight - 65;
        item.y = rowY - 10;
        item.width = 150;
        item.height = 70;
        item.labelWidth = 100;
        item.labelSprite = 70;
        item.labelX = 10;
        item.labelY = rowY;
        input.addItem (item);
    }

    public static void addTwoButtons()
    {
        MenuItem item = new MenuItem ();
        input.clearItems ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 29;
        item.x = 0;
        int leftY = Painter.screenHeight - 65;
        item.y = leftY - 10;
        item.width = 150;
        item.height = 70;
        item.labelWidth = 100;
        item.labelSprite = 70;
        item.labelX = 10;
        item.labelY = leftY;
        input.addItem (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 30;
        // The right button's label is 10 pixels in from its box, as on the left (332 and 342).
        item.x = 332;
        int rightY = Painter.screenHeight - 65;
        item.y = rightY - 10;
        item.width = 150;
        item.height = 70;
        item.labelWidth = 100;
        item.labelSprite = 72;
        item.labelX = 342;
        item.labelY = rightY;
        input.addItem (item);
    }

    public static void addFooterSprite()
    {
        // Unlike the other layouts, this one does not clear items, so it appends to the current
        // menu.
        MenuItem item = new MenuItem ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 54;
        int right = Painter.viewLeft + Painter.viewWidth;
        item.x = right - 80;
        int top = Painter.viewTop;
        item.y = top + 0;
        item.width = 80;
        item.height = 60;
        item.labelWidth = 100;
        item.labelSprite = 50;
        item.labelX = right - 70;
        item.labelY = top + 5;
        input.addItem (item);
    }

    public static void addButtonRow(int count, int xOffset, int yOffset)
    {
        MenuItem item = new MenuItem ();
        input.clearItems ();
        // count must not exceed buttonIds.length, which is 25. Buttons are 95 wide on a 115 step,
        // leaving a 20-pixel gap. For example, k=2 gives x = viewLeft + xOffset + 230.
        for (int k = 0; k < count; k++)
        {
            item.reset ();
            item.flags = Integer.MIN_VALUE;
            item.spriteId = buttonIds[k];
            item.x = k * 115 + (Painter.viewLeft + xOffset);
            item.y = Painter.viewTop + yOffset;
            item.width = 95;
            item.height = 64;
            input.addItem (item);
        }
    }

    public static void addMenuSprites()
    {
        MenuItem item = new MenuItem ();
        input.clearItems ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 29;
        item.x = 176;
        item.y = 138;
        item.width = 130;
        item.height = 180;
        input.addItem (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 21;
        item.x = 5;
        item.y = 197;
        item.width = 70;
        item.height = 70;
        item.labelWidth = 100;
        item.labelSprite = 46;
        item.labelX = 40;
        item.labelY = 232;
        input.addItem (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 22;
        int width = Painter.screenWidth;
        // With screen width 480, the box is at x 405 and its label at x 440.
        item.x = width - 40 - 35;
        item.y = 197;
        item.width = 70;
        item.height = 70;
        item.labelWidth = 100;
        item.labelSprite = 48;
        item.labelX = width - 40;
        item.labelY = 232;
        input.addItem (item);
    }

    public static void addSmallButtons()
    {
        MenuItem item = new MenuItem ();
        input.clearItems ();
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 29;
        item.x = 0;
        int leftY = Painter.screenHeight - 65;
        item.y = leftY - 10;
        item.width = 150;
        item.height = 70;
        item.labelWidth = 100;
        item.labelSprite = 78;
        item.labelX = 10;
        item.labelY = leftY;
        input.addItem (item);
        item.reset ();
        item.flags = Integer.MIN_VALUE;
        item.spriteId = 30;
        item.x = 332;
        int rightY = Painter.screenHeight - 65;
        item.y = rightY - 10;
        item.width = 150;
        item.height = 70;
        item.labelWidth = 100;
        item.labelSprite = 80;
        item.labelX = 342;
        item.labelY = rightY;
        input.addItem (item);
    }

    // Draws the parent chain first, then this object; shape ids above 1000 are drawn as shapes
    public static void drawObject(Button obj, int x, int y)
    {
        if (obj == null)
        {
            return;
        }
        Button parent = obj.parent;
        if (parent != null)
        {
            drawObject (parent, parent.offsetX + x, parent.offsetY + y);
        }
        short shapeId = obj.shapeId;
        // The shape path returns before any scaling, so flag 0x1000 has no effect on shapes.
        if (shapeId > 1000)
        {
            imageCache.drawShape (shapeId - 1000, obj.frame, x + obj.x, y + obj.y, obj.flags);
            return;
        }
        if ((obj.flags & 0x1000) != 0)
        {
            canvas.setScale (obj.scaleX, obj.scaleY);
        }
        ResourceLoader loader = imageCache;
        short shape = obj.shapeId;
        short srcX = obj.srcX;
        short srcY = obj.srcY;
        short srcWidth = obj.srcWidth;
        short srcHeight = obj.srcHeight;
        int drawX = x + obj.x;
        int drawY = y + obj.y;
        int flags = obj.flags;
        // getImage is called before images[shape] is read. Keep this order.
        loader.getImage (shape);
        loader.screen.drawRegion (ResourceLoader.images[shape], srcX, srcY, srcWidth, srcHeight, drawX, drawY, flags);
        // The scale is put back to 1.0 so later draws are not scaled.
        if ((obj.flags & 0x1000) != 0)
        {
            canvas.setScale (1.0F, 1.0F);
        }
    }

    // Draws arrow frame dir, nudged in its direction by the frame counter
    public static void drawIcon(int x, int y, int dir)
    {
        Bitmap2 icon = imageCache.getImage (21);
        if (icon == null)
        {
            return;
        }
        // frame >> 2 is 0 for four ticks and 1 for the next four. This gives the arrow a 1-pixel
        // nudge every 4 frames.
        int frame = Config.frameCount & 7;
        // dir 3 moves along +x, 2 along -x and 1 along +y. Any other value moves along -y.
        if (dir == 3)
        {
            canvas.drawFrame (icon, dir, 13, 13, x + (frame >> 2), y);
        }
        else if (dir == 2)
        {
            canvas.drawFrame (icon, dir, 13, 13, x - (frame >> 2), y);
        }
        else if (dir == 1)
        {
            canvas.drawFrame (icon, dir, 13, 13, x, y + (frame >> 2));
        }
        else
        {
            canvas.drawFrame (icon, dir, 13, 13, x, y - (frame >> 2));
        }
    }

    // flags: bit 1 draws glyph 10 before positive values, bit 2 right-aligns at x, bit 4 uses the second digit set
    public static void drawNumber(int x, int y, int value, int digitType, int flags)
    {
        int[] digits = new int[10];
        // digitType indexes these tables and selects glyph image digitType + 11, so it must be 0
        // to 4.
        int[] widths = new int[] { 8, 8, 8, 7, 18 };
        int[] heights = new int[] { 9, 9, 10, 8, 18 };
        int digitPos = 0;
        int sign;
        if (value < 0)
        {
            sign = -1;
            value = -value;
        }
        else
        {
            sign = 0;
        }
        int count = 0;
        for (int p = 0; p < 10; p++)
        {
            int digit = value % 10;
            digits[count] = digit;
            // With flag 4, digit frames become 10 to 19 instead of 0 to 9.
            if ((flags & 4) != 0)
            {
                digit += 10;
                digits[count] = digit;
            }
            value /= 10;
            count++;
            if (value == 0)
            {
                break;
            }
        }
        Bitmap2 glyphs = imageCache.getImage (digitType + 11);
        int w = widths[digitType];
        int h = heights[digitType];
        // Right-aligned numbers are drawn from the last digit leftwards, so the final glyph ends
        // at x. For example, -305 with w=8 puts 5, 0 and 3 at x-8, x-16 and x-24, and the minus
        // sign at x-32.
        if ((flags & 2) != 0)
        {
            int px = x - w;
            while (digitPos < count)
            {
                canvas.drawFrame (glyphs, digits[digitPos], w, h, px, y);
                digitPos++;
                px -= w;
            }
            if (sign < 0)
            {
                canvas.drawFrame (glyphs, 11, w, h, px, y);
            }
            else if ((flags & 1) != 0)
            {
                canvas.drawFrame (glyphs, 10, w, h, px, y);
            }
        }
        else
        {
            if (sign < 0)
            {
                canvas.drawFrame (glyphs, 11, w, h, x, y);
                x += w;
            }
            else if ((flags & 1) != 0)
            {
                canvas.drawFrame (glyphs, 10, w, h, x, y);
                x += w;
            }
            int p2 = count - 1;
            while (p2 >= 0)
            {
                // Left-aligned numbers place the sign first and shift x by one glyph width. Digits
                // then follow from the most significant.
                canvas.drawFrame (glyphs, digits[p2], w, h, digitPos * w + x, y);
                p2--;
                digitPos++;
            }
        }
    }

    public static void drawCell(SaveState cell, int x, int y, int badge, int flags)
    {
        if (cell == null)
        {
            return;
        }
        ShadeHelper.prepare (cell.blockState);
        drawObject (cell.blockState, x, y);
        int textY = y - 2;
        Bitmap2 bmp;
        // Flags 1 and 2 can both apply. Each draws the background image 55 on its own.
        if ((flags & 1) != 0)
        {
            bmp = imageCache.getImage (55);
            int left;
            if (bmp != null)
            {
                left = x - (bmp.getWidth () >> 1);
                canvas.drawImage (bmp, left, textY);
            }
            else
            {
                left = x;
            }
            // A negative badge draws no badge frame.
            if (badge >= 0)
            {
                Bitmap2 badgeIcon = imageCache.getImage (130);
                canvas.drawFrame (badgeIcon, badge, 13, 13, left + 6, textY + 4);
            }
            if ((flags & 4) != 0)
            {
                Bitmap2 markIcon = imageCache.getImage (135);
                canvas.drawImage (markIcon, left, textY - 26);
            }
            Bitmap2 tag = imageCache.getImage (cell.kind + 228);
            if (tag != null)
            {
                canvas.drawImage (tag, x - (tag.getWidth () >> 1) + 5, textY + 5);
            }
        }
        if ((flags & 2) != 0)
        {
            bmp = imageCache.getImage (55);
            if (bmp != null)
            {
                // This changes x for the rest of the method. The number is then right-aligned at
                // the new x + 64.
                x -= bmp.getWidth () >> 1;
                canvas.drawImage (bmp, x, textY);
            }
            if (badge >= 0)
            {
                Bitmap2 badgeIcon = imageCache.getImage (130);
                canvas.drawFrame (badgeIcon, badge, 13, 13, x + 6, textY + 4);
            }
            if ((flags & 4) != 0)
            {
                Bitmap2 markIcon = imageCache.getImage (135);
                canvas.drawImage (markIcon, x, textY - 26);
            }
            // Badge 4 shows primaryValue. Every other badge, including negative ones, shows
            // secondaryValue.
            if (badge == 4)
            {
                x += 64;
                textY += 5;
                drawNumber (x, textY, cell.primaryValue, 2, 2);
            }
            else
            {
                x += 64;
                textY += 5;
                drawNumber (x, textY, cell.secondaryValue, 2, 2);
            }
        }
    }

    public final void drawConnecting()
    {
        String[] dots = new String[] { ".", "..", "...", "..." };
        // Once drawn, connectState is 100. After that the window is drawn only while
        // Config.isBusy() is true.
        if (connectState == 100)
        {
            if (!Config.isBusy ())
            {
                return;
            }
        }
        int w = Painter.viewWidth;
        // span is the view width rounded down to a multiple of 12, and x centers it. For example,
        // width 500 gives unit 41, span 492 and x 4.
        int unit = w / 12;
        int span = unit * 12;
        int x = (w - span) >> 1;
        int y = (Painter.screenHeight - 72) >> 1;
        board2.drawWindow (x, y, unit, 6, 1, 16);
        int textY = y + 16;
        // (frameCount & 7) >> 1 gives 0 to 3, which matches the four entries of dots.
        String text = ColorUtil.newBuilder ("\u661f\u8fb0\u5a1b\u6a02 \u9023\u7dda\u4e2d").append (dots[(Config.frameCount & 7) >> 1]).toString ();
        // 16777215 is 0xFFFFFF.
        canvas.drawString (text, x + ((span - Painter.stringWidth ("\u661f\u8fb0\u5a1b\u6a02 \u9023\u7dda\u4e2d")) >> 1), textY, 16777215, Painter.rgb (20, 0, 200));
        canvas.drawString ("http://games.example/", x + ((span - Painter.stringWidth ("http://games.example/")) >> 1), textY + 22, 16777215, Painter.rgb (255, 0, 0));
        connectState = 100;
    }

    public final boolean allFinished()
    {
        // A layer is pending while its timer is positive and bit 0 of its flags is clear. With
        // count 0 this returns true.
        for (int i = count - 1; i >= 0; i--)
        {
            Layer layer = commands[i];
            if (layer.timer > 0 && (layer.flags & 1) == 0)
            {
                return false;
            }
        }
        return true;
    }

    // Restores a save slot; returns the stored header value, or 0 when nothing was loaded
    public final int loadGame(int slot)
    {
        int result = 0;
        try
        {
            byte[] buf = new byte[8192];
            if (!FileStore.openRecord ("save_49-" + slot))
            {
                return 0;
            }
            FileStore.readRecord (8192, buf);
            // The stage is loaded once with the default setup so players[0] has a state to test.
            // It is loaded again below with the saved count3.
            loadStage (null, 0, true);
            Piece first = players[0];
            if (first == null || first.state == null)
            {
                return 0;
            }
            // From here on, result stays positive even if a later read throws. The catch then
            // returns it after a partial load.
            result = FileStore.readInt (0, buf);
            if (result <= 0)
            {
                return 0;
            }
            count3 = FileStore.readInt (4, buf);
            activeCardId = FileStore.readInt (8, buf);
            if (activeCardId > 0)
            {
                // Card ids start at 1, and 0 means no card. So id n maps to sprites[n - 1].
                players[0].state = sprites[activeCardId - 1];
            }
            loadStage (null, count3, false);
            coins = FileStore.readInt (12, buf);
            MahjongAi.basePoint = FileStore.readInt (16, buf);
            MahjongAi.multiplier = FileStore.readInt (20, buf);
            MahjongAi.turnCount = FileStore.readInt (24, buf);
            blockCount = FileStore.readInt (28, buf);
            // The header holds 8 ints at offsets 0 to 28, so cell records start at 32. Each cell
            // takes 16 bytes plus 4 per value. For example, 2 cells with 3 values each end at 32 +
            // 2*28 = 88.
            int offset = 32;
            // blockCount comes from the file and must not exceed the filled sprites slots or any
            // cell's values length. A slot that is null or too small throws into the catch.
            for (int s = 0; s < blockCount; s++)
            {
                SaveState cell = sprites[s];
                cell.flags = FileStore.readInt (offset, buf);
                offset += 4;
                cell.primaryValue = FileStore.readInt (offset, buf);
                offset += 4;
                cell.secondaryValue = FileStore.readInt (offset, buf);
                offset += 4;
                int valueCount = FileStore.readInt (offset, buf);
                offset += 4;
                for (int v = 0; v < valueCount; v++)
                {
                    cell.values[v] = FileStore.readInt (offset, buf);
                    offset += 4;
                }
            }
            // one 4-byte slot is skipped before the player records
            int pos = offset + 4;
            // Each player record is 7 ints, which is 28 bytes. Its first int is a 1-based sprites
            // index.
            for (int p = 0; p < playerCount; p++)
            {
                Piece piece = players[p];
                int value = FileStore.readInt (pos, buf);
                pos += 4;
                piece.state = sprites[value - 1];
                piece.state.primaryValue = FileStore.readInt (pos, buf);
                pos += 4;
                piece.state.secondaryValue = FileStore.readInt (pos, buf);
                pos += 4;
                piece.state.startValue = FileStore.readInt (pos, buf);
                pos += 4;
                piece.state.endValue = FileStore.readInt (pos, buf);
                pos += 4;
                piece.location.tileIndex = FileStore.readInt (pos, buf);
                pos += 4;
                piece.location.stepCount = FileStore.readInt (pos, buf);
                pos += 4;
            }
            activeIndex2 = 0;
            SaveState cell = players[0].state;
            // Clears bit 1 (value 2) and sets bit 0 on the first player's cell.
            cell.flags = cell.flags & -3 | 1;
        }
        catch (Exception e)
        {
        }
        return result;
    }

    // Start-up flow: sound prompt (0 -> 10 -> 20 -> 80 -> 100), then loading of charts and events in phase 3
    public final void update()
    {
        // While paused2 is set, every call clears the caches and returns. Nothing else runs until
        // it is cleared.
        if (paused2)
        {
            ResourceLoader.clearImageCache ();
            ResourceLoader.clearCharCache ();
            clearSprites ();
            board2.reset ();
            return;
        }
        int dst = 0;
        if (!ready)
        {
            int state = pendingCount;
            int done;
            if (state != 0)
            {
                if (state != 10)
                {
                    if (state != 20)
                    {
                        if (state != 80)
                        {
                            if (state == 100)
                            {
                                if (!Config.isBusy ())
                                {
                                    ResourceLoader.clearImageCache ();
                                    ResourceLoader.clearCharCache ();
                                    ready = true;
                                    done = 1;
                                }
                                else
                                {
                                    done = 0;
                                }
                            }
                            else
                            {
                                done = 0;
                            }
                        }
                        else
                        {
                            if (effectPlayer.update ())
                            {
                                pendingCount = 100;
                            }
                            done = 0;
                        }
                    }
                    else
                    {
                        if (effectPlayer.update ())
                        {
                            if (input.isKeyDown (21, 1) || input.isKeyDown (11, 1))
                            {
                                gameMode = 0;
                            }
                            if (input.isKeyDown (22, 1) || input.isKeyDown (13, 1))
                            {
                                // At step 20 the chosen gameMode is not read on confirm.
                                gameMode = 1;
                            }
                            if (input.isKeyPressed (1) || input.isKeyPressed (23) || input.isKeyPressed (12))
                            {
                                effectPlayer.setMode (12);
                                pendingCount = 80;
                            }
                        }
                        done = 0;
                    }
                }
                else
                {
                    if (effectPlayer.update ())
                    {
                        // Keys 21 and 11 select option 0, and keys 22 and 13 select option 1. Both
                        // checks run, so if both keys are down, option 1 wins.
                        if (input.isKeyDown (21, 1) || input.isKeyDown (11, 1))
                        {
                            gameMode = 0;
                        }
                        if (input.isKeyDown (22, 1) || input.isKeyDown (13, 1))
                        {
                            gameMode = 1;
                        }
                        if (input.isKeyPressed (1) || input.isKeyPressed (23) || input.isKeyPressed (12))
                        {
                            // Option 0 stores 1 in configBytes[0] and turns sound on.
                            if (gameMode == 0)
                            {
                                configBytes[0] = 1;
                            }
                            else
                            {
                                configBytes[0] = 0;
                            }
                            if (configBytes[0] == 1)
                            {
                                soundOn = true;
                            }
                            else
                            {
                                soundOn = false;
                            }
                            effectPlayer.setMode (12);
                            // gameMode is reset so the next prompt starts at option 0.
                            gameMode = 0;
                            pendingCount = 20;
                        }
                    }
                    done = 0;
                }
            }
            else
            {
                effectPlayer.setMode (12);
                gameMode = 0;
                pendingCount = 10;
                done = 0;
            }
            // The call that sets ready returns here. Phase 3 handling starts on the next call.
            if (done == 1)
            {
                return;
            }
        }
        if (phase == 3)
        {
            ResourceLoader.clearImageCache ();
            clearSprites ();
            board2.reset ();
            Piece[] pieces = players;
            for (int p = 0; p < pieces.length; p++)
            {
                pieces[p] = new Piece ();
            }
            // All 32 slots are emptied, so blockCount must return to 0 with them.
            for (int s = 31; s >= 0; s--)
            {
                sprites[s] = null;
            }
            blockCount = 0;
            byte[] buf = new byte[2048];
            if (FileStore.openRecord ("chart_49"))
            {
                FileStore.readRecord (2048, buf);
                // Stored values load only when the first int is positive. Otherwise both arrays
                // keep what they already hold.
                if (FileStore.readInt (0, buf) > 0)
                {
                    int c = 0, pos = 0;
                    while (c < chartValuesA.length)
                    {
                        chartValuesA[c] = FileStore.readInt (pos, buf);
                        pos += 4;
                        c++;
                    }
                    c = 0;
                    while (c < chartValuesB.length)
                    {
                        chartValuesB[c] = FileStore.readInt (pos, buf);
                        pos += 4;
                        c++;
                    }
                }
            }
            try
            {
                byte[] ev = new byte[64];
                if (FileStore.openRecord ("event_49-0"))
                {
                    FileStore.readRecord (64, ev);
                    int c = 0;
                    // dst starts at 0 from the top of update. At most eventData.length bytes are
                    // copied, which is 32 of the 64 read.
                    while (dst < eventData.length && c < 64)
                    {
                        eventData[dst] = ev[c];
                        c++;
                        dst++;
                    }
                }
            }
            catch (Exception e)
            {
            }
            ball = null;
            // Setting paused2 sends every later call into the clearing branch at the top.
            paused2 = true;
            return;
        }
    }
}
