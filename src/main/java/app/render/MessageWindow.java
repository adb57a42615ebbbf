/*
 * Loads message strings from numbered asset files and runs a message window: input and elapsed
 * time set flag bits, and drawWindow draws the frame from 12-pixel tiles in an image bank. The
 * static timer, imageBank, inputState and painter are shared by every window and must be set
 * before updateFlags or drawWindow runs. loadMessage needs GameRenderer.activity.
 */
package app.render;

import android.content.res.AssetManager;

import app.engine.Bitmap2;
import app.engine.Config;
import app.engine.FileStore;
import app.engine.Painter;

import java.io.InputStream;

public final class MessageWindow {
    public static StringBuffer buffer = new StringBuffer();
    public short paddingX;
    public short paddingY;
    public int shadowColor;
    public int outline;
    public int flags;
    public static Config timer;
    public static ResourceLoader imageBank;
    public static FileStore inputState;
    public int windowY;
    public int textColor;
    public int maxColumns;
    public int windowX;
    /**
     * Only reset writes these here; callers must keep nowTime current for the timeout in
     * updateFlags to fire.
     */
    public long nowTime;
    public static Painter painter;
    public short pixelWidth;
    public short pixelHeight;
    public long startTime;
    public String text;
    public String title;
    public long waitTime;
    public int lineHeight;

    public int width;
    public int height;
    public int waitCounter;

    public int revealEnd;
    public String caption;
    public int waitFrames;
    public static int[] colorsPrimary = {0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xffffff, 0xffffff, 0xffffff, 0x000000};
    public static int[] colorsSecondary = {0xffffff, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0xff0000, 0x00ff00, 0x0000ff, 0x000000};
    public int pageStart;
    public int titleColor;
    public int titleColumns;

    // Each msgN.bin holds 512 messages: a count, a table of offsets, then the message bytes.
    public static String loadMessage(int messageId) {
        int dataOffset;
        int entryIndex;
        InputStream stream = null;

        try {
            AssetManager assets = GameRenderer.activity.getAssets();
            // The high bits pick the file and the low 9 bits pick the entry. For example,
            // messageId 1000 gives 1000 >> 9 = 1, so msg2.bin is opened, and 1000 & 0x1FF = 488 is
            // the entry.
            int fileIndex = (messageId >> 9) + 1;
            stream = assets.open("msg" + fileIndex + ".bin");
            byte[] offsetsBuffer = new byte[4];

            int bytesRead = 0;
            // One read may return fewer bytes than asked, so reading repeats until all 4 bytes
            // arrive or the stream ends.
            while (true) {
                int bytesRemaining = 4 - bytesRead;
                try {
                    int read = stream.read(offsetsBuffer, bytesRead, bytesRemaining);
                    bytesRead += read;
                    if (read == -1 || bytesRead >= 4) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }

            // count sets both the size of the offset table and where message bytes begin. For
            // example, with count 512 the table fills bytes 4 to 2051.
            int count = FileStore.readInt(0, offsetsBuffer);
            int[] offsets = new int[count];
            byte[] rawOffsets = new byte[count * 4];

            bytesRead = 0;
            while (true) {
                int bytesRemaining = (count * 4) - bytesRead;
                try {
                    int read = stream.read(rawOffsets, bytesRead, bytesRemaining);
                    bytesRead += read;
                    if (read == -1 || bytesRead >= count * 4) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }

            for (int i = 0; i < count; i++) {
                offsets[i] = FileStore.readInt(i * 4, rawOffsets);
            }

            stream.close();

            // A fresh stream starts at byte 0, so the skip below covers the count and the offset
            // table as well as the entry's offset.
            stream = GameRenderer.activity.getAssets().open("msg" + fileIndex + ".bin");
            dataOffset = (short) (count * 4 + 4);
            entryIndex = messageId & 0x1FF;
            long skipRemaining = dataOffset + offsets[entryIndex];
            try {
                do {
                    // skip may move fewer bytes than asked, so the loop subtracts what was skipped
                    // and tries again.
                    long skipped = stream.skip(skipRemaining);
                    if (skipped >= skipRemaining) {
                        break;
                    }
                    skipRemaining -= skipped;
                } while (skipRemaining > 0);
            } catch (Exception e) {
            }

            // An entry's length is the gap to the next offset, so each entry needs a following
            // offset. A gap of zero or less yields null.
            int length = offsets[entryIndex + 1] - offsets[entryIndex];
            if (length <= 0) {
                stream.close();
                return null;
            }

            byte[] messageData = new byte[length];
            bytesRead = 0;
            while (true) {
                int bytesRemaining = length - bytesRead;
                try {
                    int read = stream.read(messageData, bytesRead, bytesRemaining);
                    bytesRead += read;
                    if (read == -1 || bytesRead >= length) {
                        break;
                    }
                } catch (Exception e) {
                    break;
                }
            }

            stream.close();
            return FileStore.decodeText(messageData);
        } catch (Exception e) {
            // The stream open when the failure came is closed too.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception closeFailed) {
            }
            // Any failure, including a missing asset, returns null.
            return null;
        }
    }

    /**
     * Turns this frame's input and elapsed time into flag bits. 0x20000 means the window should
     * advance, and 0x8000000 means a confirm under 0x4000000, or under 0x10000000 with 0x800
     * clear. Bits are only added here.
     */
    public final void updateFlags() {
        boolean confirmed;
        boolean advance;

        confirmed = false;
        advance = false;

        // Bit 0x1000000, which reset leaves set, makes the method do nothing.
        if ((flags & 0x1000000) != 0x0) {
            return;
        }

        if (inputState.isKeyDown(19) || inputState.isKeyDown(9)) {
            advance = true;
        }
        if (inputState.isKeyDown(20) || inputState.isKeyDown(15)) {
            advance = true;
        }
        if (inputState.isKeyDown(21) || inputState.isKeyDown(11)) {
            advance = true;
        }
        if (inputState.isKeyDown(22) || inputState.isKeyDown(13)) {
            advance = true;
        }

        if (inputState.isKeyPressed(12) || inputState.isKeyPressed(1) || inputState.isKeyPressed(23)) {
            advance = true;
            confirmed = true;
        }

        // The wait time has run out.
        if (waitTime > 0 && (nowTime - startTime >= waitTime) && (flags & 0x800) == 0) {
            // With waitTime 3000, startTime 1000 and nowTime 4000, the gap of 3000 is enough.
            // waitTime 0 turns the timeout off, and bit 0x800 blocks it.
            advance = true;
            confirmed = true;
        }

        if (advance) {
            flags |= 0x20000;
        }

        if ((flags & 0x4000000) != 0) {
            if (confirmed) {
                flags |= 0x8000000;
            }
        }

        // Bit 0x800 blocks this case as well as the timeout.
        if ((flags & 0x10000000) != 0 && (flags & 0x800) == 0) {
            if (confirmed) {
                flags |= 0x8000000;
            }
        }
    }

    /**
     * Leaves only bit 0x1000000 set, so updateFlags ignores the window until something clears that
     * bit.
     */
    public final void reset() {
        flags = 0x1000000;
        waitFrames = 3;
        waitCounter = 3;
        text = null;
        title = null;
        nowTime = 0;
        startTime = 0;
        waitTime = 0;
    }

    // Draws a frame of 12-pixel tiles, cols by rows; the flags choose the fill, the pointer tile and the cursor.
    public final void drawWindow(int x, int y, int cols, int rows, int type, int flags) {
        int px;
        int py;
        int px2;
        int py2;
        Bitmap2 cursorIcon;

        px = 0;
        py = 0;
        px2 = 0;
        py2 = 0;
        cursorIcon = null;

        // Fill colors are indexed by type, so only types 0 to 4 can use the plain fill; the frame
        // image is image type + 16.
        int[] WINDOW_COLORS = new int[]{16448250, 10158080, 10158080, 10158080, 10158080};
        // These are the origins of the last tile column and row. For example, cols 5 puts xEnd at
        // x + 48, so the frame spans 60 pixels.
        int xEnd = x + (12 * (cols - 1));
        int yEnd = y + (12 * (rows - 1));

        // The field this.flags is the window's state and the parameter flags holds the drawing
        // options; field bit 0x400 skips the whole frame but not the cursor.
        if ((this.flags & 0x400) == 0) {
            Bitmap2 window = imageBank.getImage(type + 16);
            if (window == null) {
                return;
            }

            // The frame image is a 3 by 3 grid of 12-pixel tiles: corners come from its corners
            // and edges from the middle of each side.
            painter.drawRegion(window, 0, 0, 12, 12, x, y, 0);
            painter.drawRegion(window, 24, 0, 12, 12, xEnd, y, 0);
            painter.drawRegion(window, 0, 24, 12, 12, x, yEnd, 0);
            painter.drawRegion(window, 24, 24, 12, 12, xEnd, yEnd, 0);

            px = x + 12;
            py = y + 12;
            px2 = xEnd;
            py2 = yEnd;

            int tempX;
            for (tempX = x + 12; tempX < xEnd; tempX += 12) {
                painter.drawRegion(window, 12, 0, 12, 12, tempX, y, 0);
                painter.drawRegion(window, 12, 24, 12, 12, tempX, yEnd, 0);
            }

            int tempY = y + 12;
            while (tempY < yEnd) {
                painter.drawRegion(window, 0, 12, 12, 12, x, tempY, 0);
                painter.drawRegion(window, 24, 12, 12, 12, xEnd, tempY, 0);
                tempY += 12;
            }

            // 0x10 tiles the inner area with the grid's center tile. Otherwise 0x20 leaves it
            // unfilled, and with neither bit a solid color fills it.
            if ((flags & 0x10) != 0) {
                while (py < yEnd) {
                    for (tempX = px; tempX < px2; tempX += 12) {
                        painter.drawRegion(window, 12, 12, 12, 12, tempX, py, 0);
                    }
                    py += 12;
                }
            } else if ((flags & 0x20) == 0) {
                int fillColor = WINDOW_COLORS[type];
                painter.fillRect(px, py, px2 - px, py2 - py, fillColor);
            }

            // Pointer tiles come from a fourth row at y 36 and are drawn over the bottom edge.
            // Only one is drawn, checked in the order left, right, middle; with cols 5 the middle
            // one lands at x + 24.
            if ((flags & 0x2) != 0) {
                painter.drawRegion(window, 0, 36, 12, 12, x, yEnd);
            } else if ((flags & 0x8) != 0) {
                painter.drawRegion(window, 24, 36, 12, 12, xEnd, yEnd);
            } else if ((flags & 0x4) != 0) {
                painter.drawRegion(window, 12, 36, 12, 12, x + (12 * (cols / 2)), yEnd);
            }
        }

        if ((flags & 0x1) != 0) {
            cursorIcon = imageBank.getImage(23);
            // (Config.ticks & 3) >> 1 gives 0, 0, 1, 1 over four ticks, so the cursor bobs by one
            // pixel every two ticks.
            painter.drawImage(cursorIcon, xEnd - 8, yEnd - ((Config.ticks & 3) >> 1) - 10);
        }
    }
}
