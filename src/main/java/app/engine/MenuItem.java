package app.engine;

/**
 * One touch button. flags bit 31 = active, 0x1000000 = direction pad; a hit on x, y, width,
 * height presses keyCode. The image fields are only for drawing.
 */
public final class MenuItem implements Cloneable {
	public int flags;
	public int keyCode;
	public int x;
	public int y;
	public int width;
	public int height;
	public int imageId;
	public int imageX;
	public int imageY;
	public int imageScale;
	public int frameIndex;
	public int frameOffset;
	public int direction;
	public float touchX;

	public void reset() {
		flags = keyCode = x = y = width = height = 0;
		imageId = imageX = imageY = imageScale = frameIndex = frameOffset = direction = 0;
		touchX = 0;
	}

	// FileStore.addButton keeps a copy, so callers can reuse one item
	protected Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
