package app.render;

/**
 * A drawable sprite. The caller sets spriteId and frame; ShadeHelper.apply fills the rest from
 * /ACT.bin (spriteId 0 keeps what the caller set). shapeId is an image id, or 1000 + a .chr id
 * drawn in pose; flags is the draw transform (1 mirrors, 0x1000 scales by scaleX/scaleY).
 */
public final class Button {
	public int spriteId;
	public int frame;
	// bit 0 set once apply has found the sprite
	public int status;

	public short shapeId;
	public byte pose;
	public short srcX;
	public short srcY;
	public short srcWidth;
	public short srcHeight;
	public int x;
	public int y;
	public int flags;
	public float scaleX;
	public float scaleY;

	// drawn first, at its offset from this button's position
	public Button parent;
	public int offsetX;
	public int offsetY;
}
