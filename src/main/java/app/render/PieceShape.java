package app.render;

/**
 * AI profile of one seat. active is false for the human seat. The chances are percents; MahjongAi
 * clamps the counts and chances when it deals. loadPieceShape fills the eleven values from
 * /misc.dat; dealerStreak and seatOrder are kept in a saved game.
 */
public final class PieceShape {
	public boolean active;
	public int stackSuit;
	public int tileCount;
	public int tripletCount;
	public int sequenceCount;
	public int swapLimit;
	public int stealChance;
	public int kongChance;
	public int pungChance;
	public int chowChance;
	public int callChance;
	public int dropChance;
	public int dealerStreak;
	// wind order, 0 for the first dealer; also the frame of the wind marker
	public int seatOrder;
}
