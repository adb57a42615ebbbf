package app.data;

/**
 * Static game tables. The first block is filled by the renderer's constructor from /misc.dat:
 * a header of 7 shorts gives the offset of each section, and each section has its count byte 2
 * bytes past its offset and its records from 3 bytes past it. The rest is fixed here. Seats are
 * 0 bottom (the player), 1 right, 2 top, 3 left, in 480x320 design pixels.
 */
public final class AnimatorListener {
	public static byte[] data;
	public static boolean headerFlag;
	public static int recordCount;
	public static int[][] records;
	// stage list: short id (32767 ends), stage number, player's character, three opponents
	public static int stageListOffset;
	// characters: short id, id, weight set, 2 unused, portrait sprite, short flags
	public static int characterOffset;
	// weight sets: short tag, 2 unused, 4 pairs of weight and AI style
	public static int weightSetOffset;
	// AI styles: short tag, 14 bytes (loadPieceShape)
	public static int styleOffset;
	// rank thresholds of the results board, ascending
	public static int rankCount;
	public static int[] rankThresholds;
	public static String[] messageParts;

	// per stage: [1], [2] MahjongAi.basePoint/multiplier, [3] payout of a cheat win, [4] AI bonus
	public static int[][] stageTable = {
		{0, 0, 0, 0, 0}, {0, 0, 0, 0, 5}, {0, 0, 0, 0, 10}, {0, 0, 0, 0, 15},
		{0, 0, 0, 0, 20}, {0, 0, 0, 0, 25}, {0, 0, 0, 0, 30}, {0, 0, 0, 0, 35}
	};
	// per stage: starting points, base point, multiplier
	public static int[][] pointPresets = {
		{10000, 100, 20}, {10000, 100, 20}, {10000, 100, 20}, {10000, 100, 20},
		{10000, 100, 20}, {10000, 100, 20}, {10000, 100, 20}, {10000, 100, 20}
	};

	// portrait of each seat, and where it slides in from
	public static int[] seatX = {240, 420, 240, 60};
	// Per-seat values that the seat set-up reads and no drawing uses.
	public static int[] seatCount = new int[4], seatSpeed = new int[4], seatLimit = new int[4], seatDelay = new int[4];
	public static int[] startIndex = new int[4], startValue = new int[4], imageIdx = new int[4], backupIdx = new int[4];
	public static int[] backupIdx2 = new int[4], animFrame = new int[4];
	public static int[] seatY = {280, 190, 110, 190};
	public static int[] startX = {240, 540, 240, -60};
	public static int[] startY = {380, 190, -40, 190};

	// hand origin, ready marker, flowers, step per tile and half gap between melds
	public static int[] tilesX = {20, 470, 90, 10};
	public static int[] tilesY = {276, 40, 4, 40};
	public static int[] markerX = {4, 440, 60, 40};
	public static int[] markerY = {250, 10, 8, 10};
	public static int[] bonusX = {20, 440, 90, 40};
	public static int[] bonusY = {238, 300, 42, 40};
	public static int[] stepX = {24, 0, 17, 0};
	public static int[] stepY = {0, 14, 0, 14};
	public static int[] gapX = {2, 0, 2, 0};
	public static int[] gapY = {0, 2, 0, 2};
}
