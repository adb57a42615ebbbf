package app.util;

import app.engine.FileStore;
import app.render.Button;

/**
 * Fills a Button's draw fields from /ACT.bin. Layout, shorts as FileStore.readShort reads them:
 * count, then count records of 11 shorts: sprite, frame, image (an image id, or 1000 + a .chr
 * id), pose (.chr pose), srcX, srcY, srcW, srcH (region of the image), dx, dy (offset of the
 * region from the drawing point), flags (1 mirrors). The record of (spriteId, frame) is used,
 * else the sprite's first record; with none, nothing is drawn. Sprite ids used: 2 call labels,
 * 36-82 button labels (frame 1 pressed), 100 title entries and preview box, 101-127 portraits.
 */
public final class ShadeHelper {
	public static byte[] actionData;
	public FileStore store;
	public int mode;

	public static void apply(Button b) {
		int sprite = b.spriteId;
		// sprite 0: the caller set the draw fields itself
		if (sprite == 0) {
			return;
		}
		byte[] d = actionData;
		int count = FileStore.readShort(0, d);
		int found = -1;
		for (int i = 0, pos = 2; i < count; i++, pos += 22) {
			if (FileStore.readShort(pos, d) == sprite) {
				if (FileStore.readShort(pos + 2, d) == b.frame) {
					found = pos;
					break;
				}
				if (found < 0) {
					found = pos;
				}
			}
		}
		if (found < 0) {
			b.shapeId = 0;
			b.srcWidth = 0;
			b.srcHeight = 0;
			b.status &= ~1;
			return;
		}
		b.shapeId = FileStore.readShort(found + 4, d);
		b.pose = (byte) FileStore.readShort(found + 6, d);
		b.srcX = FileStore.readShort(found + 8, d);
		b.srcY = FileStore.readShort(found + 10, d);
		b.srcWidth = FileStore.readShort(found + 12, d);
		b.srcHeight = FileStore.readShort(found + 14, d);
		b.x = FileStore.readShort(found + 16, d);
		b.y = FileStore.readShort(found + 18, d);
		b.flags = FileStore.readShort(found + 20, d);
		b.status |= 1;
	}
}
