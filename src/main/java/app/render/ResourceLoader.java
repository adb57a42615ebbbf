/*
 * Loads images and .chr character sprites and caches them in static arrays. getImage sends ids
 * below 384 to 128-image block files /imageN.bin, falling back to single PNG files, and ids from
 * 384 up to /pak/imgN.bin blocks. Block bytes are read once and kept, and decoded images are
 * cached by id. drawChar parses a .chr file on first use and caches it. It then draws each frame
 * of one group, from the sprite's own sheet or from pak images through getImage. The clear methods
 * drop the caches.
 */
package app.render;

import app.engine.Bitmap2;
import app.engine.FileStore;
import app.engine.Painter;

public final class ResourceLoader {

	/**
	 * Indexed directly by image id.
	 */
	public static Bitmap2[] imageCache = new Bitmap2[2048];
	public static byte[][] imageBlocks = new byte[8][];//0-127 / 128-255 ...
	public static byte[][] pakImageBlocks = new byte[8][];
	/**
	 * Indexed by char id, so ids run from 1 to 255.
	 */
	public static CharData[] charCache = new CharData[256];
	public static StringBuffer pathBuilder = new StringBuffer(16);
	public FileStore resources;
	public Painter screen;


	/**
	 * Nulls each entry's arrays before dropping it, then asks for garbage collection.
	 */
	public static void clearCharCache() {
		for (short i = 0; i < 256; i++) {
			CharData charFile = charCache[i];
			if (charFile != null) {
				charFile.count = 0;
				charFile.entryData = null;
				charFile.groupCount = 0;
				charFile.frameIds = null;
				charFile.offsetX = null;
				charFile.offsetY = null;
				charFile.image = null;
				charCache[i] = null;
			}
		}
		try {
			System.gc();
			Thread.yield();
		} catch (Exception e) {
		}
	}

	public static void clearImageCache() {
		for (short i = 2048 - 1; i >= 0; i--) {
			imageCache[i] = null;
		}
		try {
			System.gc();
			Thread.yield();
		} catch (Exception exception) {
		}
	}


	public final Bitmap2 getImage(int id) {
		// Ids of zero or less mean no image and leave the cache untouched.
		if (id <= 0) {
			return null;
		}
		Bitmap2 image = imageCache[id];
		if (image != null) {
			return image;
		}
		try {
			if (id >= 384) {//pak img
				// e.g. id 700 gives index 316, block 2 (/pak/img2.bin) and slot 60 within it.
				int index = id - 384;
				int block = index >> 7;
				byte[] blockData = pakImageBlocks[block];
				if (blockData == null) {
					blockData = pakImageBlocks[block] = resources.readFile("/pak/img" + block + ".bin");
				}
				index &= 127;
				// The block begins with an int count and an int offset table at byte 4. Image data
				// starts after count*4+4 bytes, and an image's length is the next offset minus its
				// own.
				int imageCount = FileStore.readInt(0, blockData);
				int headerOffset = FileStore.readInt(0, blockData) * 4 + 4;
				int offset = headerOffset + FileStore.readInt(4 + index * 4, blockData);
				int length = FileStore.readInt(4 + (index + 1) * 4, blockData) - FileStore.readInt(4 + index * 4, blockData);
				imageCache[id] = null;
				// A zero length or an index past the count leaves the slot null, so the next call
				// parses it again.
				if (length != 0 && index < imageCount) {
					byte[] imageData = new byte[length];
					System.arraycopy(blockData, offset, imageData, 0, imageData.length);
					imageCache[id] = new Bitmap2(imageData, 0, imageData.length);
				}
				return imageCache[id];
			} else {
				// e.g. id 200 gives block 2 (/image2.bin) and index 72; ids 1 to 127 use
				// /image1.bin.
				int block = (id >> 7) + 1;
				byte[] blockData = imageBlocks[block];
				if (blockData == null) {
					blockData = imageBlocks[block] = resources.readFile("/image" + block + ".bin");
				}
				int index = (id - (block - 1) * 128) & 127;
				int imageCount = FileStore.readInt(0, blockData);
				int headerOffset = FileStore.readInt(0, blockData) * 4 + 4;
				int offset = headerOffset + FileStore.readInt(4 + index * 4, blockData);
				int length = FileStore.readInt(4 + (index + 1) * 4, blockData) - FileStore.readInt(4 + index * 4, blockData);
				if (length == 0 || index >= imageCount) {
					// not packed: fall back to a single png file
					blockData = resources.readFile("/image/" + id + ".png");
					if (blockData != null) {
						imageCache[id] = new Bitmap2(blockData, 0, blockData.length);
					}
				} else {
					// Decodes straight from the shared block at an offset, unlike the pak path,
					// which copies the bytes first.
					imageCache[id] = new Bitmap2(blockData, offset, length);
				}
				return imageCache[id];
			}
		} catch (Exception e) {
			// Any failure, such as a block file that could not be read, yields null.
			imageCache[id] = null;
		}
		return null;
	}

	public final void drawChar(int charId, int index, int x, int y, int anchor) {

		CharData charFile = null;
		if (charId > 0) {
			charFile = charCache[charId];
			if (charFile == null) {
				pathBuilder.delete(0, 16);
				// The shared pathBuilder is cleared and reused for each path.
				byte[] data = resources.readFile(pathBuilder.append("/pak/").append(charId).append(".chr").toString());
				if (data != null) {
					charFile = new CharData();
					// Layout: byte 10 holds the region count, followed by four shorts per region
					// (x, y, width, height). Then come a group count byte and, per group, a frame
					// count byte and triples of (id, dx, dy). A short image length and the sheet
					// bytes end the file.
					int offset = 10;
					charFile.count = data[offset++];
					charFile.entryData = new short[charFile.count * 4];
					for (int i = 0; i < charFile.count; i++) {
						charFile.entryData[i * 4] = FileStore.readShort(offset + i * 8, data);
						charFile.entryData[i * 4 + 1] = FileStore.readShort(offset + i * 8 + 2, data);
						charFile.entryData[i * 4 + 2] = FileStore.readShort(offset + i * 8 + 2 + 2, data);
						charFile.entryData[i * 4 + 3] = FileStore.readShort(offset + i * 8 + 2 + 2 + 2, data);
					}
					offset += charFile.count * 8 - 2;
					offset += 2;

					if (data[offset] <= 0) {
						data[offset] = data[offset];
					}
					// Reads the byte as unsigned, e.g. -56 becomes 200.
					charFile.groupCount = data[offset] + 256 & 255;
					offset++;
					charFile.frameIds = new short[charFile.groupCount][];
					charFile.offsetX = new short[charFile.groupCount][];
					charFile.offsetY = new short[charFile.groupCount][];
					for (int i = 0; i < charFile.groupCount; i++) {
						int frameCount = data[offset++];
						charFile.frameIds[i] = new short[frameCount];
						charFile.offsetX[i] = new short[frameCount];
						charFile.offsetY[i] = new short[frameCount];
						for (int k = 0; k < frameCount; k++) {
							charFile.frameIds[i][k] = FileStore.readShort(offset, data);
							offset += 2;
							charFile.offsetX[i][k] = FileStore.readShort(offset, data);
							offset += 2;
							charFile.offsetY[i][k] = FileStore.readShort(offset, data);
							offset += 2;
						}
					}
					int imageLength = FileStore.readShort(offset, data);
					offset += 2;
					byte[] imageData = new byte[imageLength];
					System.arraycopy(data, offset, imageData, 0, imageData.length);
					charFile.image = new Bitmap2(imageData, 0, imageData.length);
					charFile.image.getWidth();
					charFile.image.getHeight();
					// Cached once parsed whole, so a file that fails is not drawn half-built.
					charCache[charId] = charFile;
				}
			}
		}
		if (charFile == null) {
			return;
		}
		short[] dataEntry = charFile.entryData;
		// index must name an existing group of the cached sprite.
		short[] frameData = charFile.frameIds[index];
		short[] xOffset = charFile.offsetX[index];
		short[] yOffset = charFile.offsetY[index];
		for (int i = 0; i < frameData.length; i++) {
			int frameId = FileStore.toUnsigned(frameData[i]);
			// Frame id 128 maps to image 512, which is slot 0 of pak block 1.
			if (frameId >= 128) {
				// ids from 128 refer to separate pak images
				short dx = xOffset[i];
				short dy = yOffset[i];
				Bitmap2 img = getImage(frameId - 128 + 512);
				// Anchor 1 places the part left of x by its width plus dx; other non-zero anchors
				// go to drawRegion, and 0 draws with drawImage.
				if (anchor == 1) {
					screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x - (img.getWidth() + dx), y + dy, anchor);
				} else if (anchor != 0) {
					screen.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), x + dx, y + dy, anchor);
				} else {
					screen.drawImage(img, x + dx, y + dy);
				}
			} else {
				int entryIndex = FileStore.toUnsigned(frameData[i]);
				int dataIndex = entryIndex * 4;
				// Region entry 0 is never drawn, since its dataIndex is 0.
				if (dataIndex <= 0) {
					continue;
				}
				short sx = dataEntry[dataIndex];
				short sy = dataEntry[dataIndex + 1];
				int sw = FileStore.toUnsigned(dataEntry[dataIndex + 2]);
				int sh = FileStore.toUnsigned(dataEntry[dataIndex + 3]);
				int dx = xOffset[i];
				int dy = yOffset[i];
				if (anchor == 1) {
					// Mirrors the offset the same way, e.g. dx 4 and width 20 give -24.
					dx = -(dx + sw);
				}
				screen.drawRegion(charFile.image, sx, sy, sw, sh, x + dx, y + dy, anchor);
			}
		}
	}
}
