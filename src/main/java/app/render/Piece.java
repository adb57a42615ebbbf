package app.render;

/**
 * One seat at the table. The hand and shape are MahjongAi.seats[i] and MahjongAi.strategies[i];
 * the layout fields come from the per-seat tables in AnimatorListener (drawn at tilesX/tilesY
 * plus one step per tile, gaps stored at half size).
 */
public final class Piece {
	public SaveState profile;
	public CipherState hand;
	public PieceShape shape;
	// hand state of the turn driver: 0 at the start of a hand, up to 200
	public int state;
	public int moveTimer;
	public int moveCount;
	// decor passed to drawTile for the hand: seat 2 is 3, the others 1
	public int tileStyle;
	// action picked in the claim menu (0..5) and the option picked in a chow/kong row
	public int choice;
	public int selection;

	public int tilesX;
	public int tilesY;
	public int markerX;
	public int markerY;
	public int bonusX;
	public int bonusY;
	public int stepX;
	public int stepY;
	public int gapX;
	public int gapY;
}
