package app.render;

/**
 * State of the start-up logo: stage 0, 10 fade out, 20 hold, 30 fade in, 35 hold, 100 done.
 * Flag 1 is set once the logo is back in full, flag 2 after eight steps of tapSequence.
 */
public final class Board {
	public static int timer;
	public static int stage;
	public static int flags;
	public static int alpha;
	// no entry is 0, so flag 2 (the cheat unlock) is never set
	public static int[] tapSequence = {1, 1, 1, 1, 1, 1, 1, 1};
	public static int tapIndex;
	public static int holdTimer;
}
