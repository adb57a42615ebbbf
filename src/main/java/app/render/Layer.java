package app.render;

/**
 * One moving item of the renderer's layer list: a portrait (owner), a tile (tile > 0) or a
 * sprite. Flags: 1 kept until the owner lets go, 2 velocities in 1/1024 px (else 1/8 px),
 * 4 lands on the target on the last tick, 8 owner drawn plain, 0x100 ends when the owner loses
 * 0x20000, 0x1000 goes to the front of the list.
 */
public final class Layer {
	public int flags;
	public int ticks;
	public int delay;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int velX;
	public int velY;
	public SaveState owner;
	public Button sprite;
	// seat of the item
	public byte seat;
	// wind badge of a portrait
	public byte badge;
	// tile number and its decor
	public int tile;
	public int decor;
}
