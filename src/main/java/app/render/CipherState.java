/*
 * Holds one mutable record of counts, tile byte arrays and text labels, with no behavior of its
 * own. Callers read and write its public fields directly, and each array keeps the size allocated
 * here.
 */
package app.render;

/**
 * Every array is allocated per instance at a fixed size: chowOptions is 4x4, concealedTiles and
 * hashBuffer are 20 bytes, flowerTiles, meldTiles, meldClaimedTiles and kongOptions are 8 bytes,
 * waitingTiles is 12 bytes, and unseenCounts holds 52 ints.
 */
public final class CipherState {
    public int dealerItemCount;
    public int chosenTile;
    public int seatWind;
    public int concealedKongCount;
    public int exposedKongCount;
    public int pungCount;
    public int chowRunCount;
    public int earlyWaitLevel;
    public int countQ;
    public int concealedCount;
    public int cursorIndex;
    public int flowerCount;
    public int meldCount;
    public int seatFlags;
    public int waitCount;
    public int unseenWaitCount;
    public int kongOptionCount;
    public int indexR;
    /**
     * This is the only object field besides the arrays; nothing here sets it, so it starts null.
     */
    public PieceShape strategy;
    public int chowOptionCount;
    public int claimedTile;
    public int payer;
    public int winKind;
    public int handPoints;
    public int fanItemCount;
    public int claimChoice;
    public int chowChoice;
    public byte[] concealedTiles = new byte[20];
    public byte[][] chowOptions = new byte[4][4];
    public byte[] fanItemValues = new byte[32];
    /**
     * Labels start null and values start at zero. Both fan arrays have 32 entries and both dealer
     * arrays have 2, so one index serves each pair.
     */
    public String[] fanItemLabels = new String[32];
    public byte[] dealerItemValues = new byte[2];
    public String[] dealerItemLabels = new String[2];
    public byte[] flowerTiles = new byte[8];
    public byte[] meldTiles = new byte[8];
    public byte[] meldClaimedTiles = new byte[8];

    /**
     * These five byte arrays hold 10 entries each, and meldKinds holds 5 ints.
     */
    public byte[] concealedKongs = new byte[10];
    public byte[] exposedKongs = new byte[10];
    public byte[] pungTiles = new byte[10];
    public byte[] chowRuns = new byte[10];
    public byte[] chowClaimed = new byte[10];
    public int[] meldKinds = new int[5];
    public byte[] waitingTiles = new byte[12];
    public byte[] hashBuffer = new byte[20];
    public int[] unseenCounts = new int[52];
    public byte[] kongOptions = new byte[8];
}
