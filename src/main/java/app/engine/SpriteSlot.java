package app.engine;

/** One touch point in design px; flags is the touch type (bit 0 down, bit 2 move). */
public final class SpriteSlot {
	public int id;
	public float x;
	public float y;
	public int flags;
}
