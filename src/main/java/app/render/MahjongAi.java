/*
 * Runs a mahjong round for up to four seats. It builds and shuffles a 144-tile wall and deals
 * 16-tile hands shaped by per-seat strategy settings. It takes discards, offers and applies chow,
 * pung and kong claims, finds winning hands and waits, picks AI moves and scores wins. Most state
 * is static and shared, so methods pass results through globals such as seats, currentSeat, the
 * discard stack and the decompose and canWin buffers; each call overwrites what the last one left.
 * The usual order is newRound, then deal, then repeated playTile calls. Each discard re-tests the
 * other seats and runs chooseAction for every seat. computeMove then turns seatFlags into the next
 * Layout step, tryChow, tryPung or tryKong applies a claim, and scoreRound pays the winners.
 */
package app.render;

import java.util.Random;
import app.util.ColorUtil;

/**
 * Mahjong table logic and AI. All instances share the static game state. Tiles are bytes: 1-9,
 * 11-19 and 21-29 for the three suits (tile / 10 is the suit, tile % 10 the rank), 31-37 for
 * honors and 41-48 for flowers. 100 marks a removed slot; it sorts to the end, so a hand shrinks
 * by sorting and lowering its count. Per-seat bits in CipherState.seatFlags: 1 win possible, 8
 * kong, 0x10 pung, 0x20 chow, 4 together with 0x100000 waiting, 0x80000 holding the extra tile that
 * must be discarded, 0x200000 locked hand (set by lockHand), 0x800000 dealerSeat, 0x1000000 winner
 * for scoreRound. Bits 0x8000000 to 0x80000000 are the answers pass, win, kong, pung and chow.
 */
public final class MahjongAi {
    /**
     * Number of discards on pushedTiles. tryChow, tryPung and tryKong pop the top by decrementing
     * it, playTile pushes, and newRound resets it to 0.
     */
    public static int stackSize;
    /**
     * Tiles left in the wall for the round. newRound sets 80 for two seats and 144 otherwise, and
     * deal resets it to 80 or 128. Under rule 8 each kong lowers it by one. playTile ends the
     * round when it is 0 or less after a discard.
     */
    public static int wallSize;
    /**
     * Set to 1 when a round ends in a way that keeps dealerSeat. newRound reads it together with
     * streakRises to decide whether the dealer stays and whether its streak grows.
     */
    public static int dealerStays;
    public static int streakRises;
    /**
     * Round counter. newRound picks the dealer as (turnCount % 4 + first seat) % playerCount.
     * evaluateHand gives bonuses[4] to the honor at 31 + turnCount / 4.
     */
    public static int turnCount;
    /**
     * Seat passed to the last newRound, or -1 when a series continues. deal moves dealerSeat to
     * the dice seat only when this is not -1.
     */
    public static int newGameSeat;
    /**
     * basePoint and multiplier fix the payment: scoreRound charges fan * multiplier + basePoint to
     * each paying seat, and dealer items cost their value times multiplier.
     */
    public static int basePoint;
    public static int multiplier;
    /**
     * dealPos, breakPos and endPos are wall positions set in deal from the dice. endPos lies two
     * slots before dealPos, wrapped into 0..143. shuffleTail offsets positions by dealPos when
     * testing wallTaken.
     */
    public static int dealPos;
    public static int breakPos;
    public static int endPos;
    public static int dealtGroups;
    /**
     * Kind of the last non-discard move: 0 flower, 1 concealed kong, 2 kong added to a pung, 3
     * kong of a discard. tryKong reads 2 to run the robbing checks and 3 to name the payer.
     */
    public static int lastMoveType;
    /**
     * Number of distinct kinds found by the last countDistinct call in canWin or decompose.
     */
    public static int distinctCount;
    /**
     * Number of melds in groupTiles and groupKinds after the last decompose, honor triplets
     * included.
     */
    public static int groupCount;
    /**
     * Sum of the first residualCount scores after the last evaluateHand; chooseAction compares it
     * between claim trials.
     */
    public static int totalScore;
    /**
     * Tiles decompose could not place in melds; sortedTiles[0..residualCount) holds them. canWin
     * treats 0 as a complete hand once the pair is removed.
     */
    public static int residualCount;
    /**
     * Number of waits the last refreshWaits scan stored in candidates.
     */
    public static int candidateCount;
    /**
     * Number of pair kinds in pairTiles that completed the hand in the last canWin call.
     */
    public static int pairCount;
    /**
     * Seat carrying 0x800000. newRound sets it, deal may move it to the dice seat, and scoreRound
     * pays the dealer items through it.
     */
    public static int dealerSeat;
    /**
     * Seat whose turn it is. playTile moves it to the next seat after a non-flower discard, and
     * the claim methods move it to the claimer.
     */
    public static int currentSeat;
    /**
     * Wall position that shuffleTail treats as the next tile: it tries that tile in the hand and
     * may swap a later tile into it. newRound resets it to 0.
     */
    public static int wallIndex;
    // Win amount that the debug keys set from the stage table.
    public static int payout;
    /**
     * Seven honor labels indexed by tile - 31. scoreRound passes one as the label of item 8 for
     * each scoring honor triplet.
     */
    public static final String[] honorNames = {"\u6771\u98a8", "\u5357\u98a8", "\u897f\u98a8", "\u5317\u98a8",
            "\u7d05\u4e2d", "\u9752\u767c", "\u767d\u677f"};
    /**
     * Four slots even at a two-seat table. Loops over playerCount use only the first seats, while
     * clearFlags, resetSeats, newRound and some table-wide meld and kong counts walk all four, so
     * every slot must be non-null.
     */
    public static CipherState[] seats = new CipherState[4];
    /**
     * Per-seat AI settings. The first newRound links them into seats[k].strategy, and deal clamps
     * their chances and counts before shaping hands.
     */
    public static PieceShape[] strategies = new PieceShape[4];
    /**
     * Cleared by the first newRound, which alone links strategies and builds the ordered wall.
     */
    public static boolean firstCall = true;
    /**
     * Wall in draw order. newRound fills it once in ascending order: four copies of each suited
     * and honor tile, then one of each flower. deal shuffles and rearranges it every round.
     */
    public static byte[] wall = new byte[144];
    /**
     * Discard stack. pushedTiles holds the tile and pushedSeats the seat that discarded it, with
     * the top at stackSize - 1. Popping only lowers stackSize, so a popped slot can still be read.
     */
    public static byte[] pushedTiles = new byte[110];
    public static byte[] pushedSeats = new byte[110];
    /**
     * Copies of each tile value not yet exposed, indexed by tile value. newRound sets every entry
     * to 4. Discards, flower plays and hand tiles that go into melds are taken off. updateUnseen
     * starts each seat's unseenCounts from it.
     */
    public static int[] tileCounts = new int[52];
    /**
     * Per-slot wall marks. Bit 2 means the slot is taken, and shuffleTail never swaps with such a
     * slot. newRound clears all 144 entries.
     */
    public static byte[] wallTaken = new byte[144];
    /**
     * Work copy of the hand inside decompose, so the caller's array is never reordered or marked.
     */
    public static byte[] tileBuf = new byte[20];
    /**
     * distinctTiles and distinctCounts hold the kinds and counts written by countDistinct calls in
     * canWin and decompose.
     */
    public static byte[] distinctTiles = new byte[20];
    public static int[] distinctCounts = new int[20];
    /**
     * Up to five melds of three tiles each. groupKinds[g] is 0 for a triplet and 1 for a run, for
     * g below groupCount.
     */
    public static byte[][] groupTiles = new byte[5][4];
    public static int[] groupKinds = new int[5];
    /**
     * Leftover tiles after decompose: suited leftovers in ascending order, then unmatched honors.
     * evaluateHand scores them and chooseAction picks discards from them.
     */
    public static byte[] sortedTiles = new byte[20];
    /**
     * One score per leftover tile from evaluateHand, at the same index as the tile in sortedTiles.
     */
    public static int[] scores = new int[17];
    /**
     * Winning draw tiles found by refreshWaits before they are copied to the seat's waitingTiles.
     */
    public static byte[] candidates = new byte[12];
    /**
     * Pair kinds that completed a hand in canWin. scoreRound reruns decompose once per entry for
     * its pattern checks.
     */
    public static byte[] pairTiles = new byte[8];
    /**
     * Explicit stack for sortBytes. Ranges are pushed as (high, low) pairs from index 31 downward,
     * so at most 16 ranges can be pending.
     */
    public static int[] sortStack = new int[32];
    /**
     * First index of each kind in tileBuf, from countDistinctIndexed. With tileBuf sorted, a
     * kind's copies sit at start, start + 1 and so on.
     */
    public static int[] groupStarts = new int[20];
    /**
     * The A and B buffers hold the two trial splits inside decompose. A takes triplets first and B
     * takes runs first. Kinds, counts and start indices are copied so both begin from the same
     * sorted suited tiles.
     */
    public static int[] splitStartsA = new int[20];
    public static int[] splitStartsB = new int[20];
    public static byte[] splitTilesA = new byte[20];
    public static byte[] splitTilesB = new byte[20];
    public static byte[] splitKindsA = new byte[20];
    public static byte[] splitKindsB = new byte[20];
    public static int[] splitCountsA = new int[20];
    public static int[] splitCountsB = new int[20];
    public static byte[][] splitMeldsA = new byte[5][4];
    public static byte[][] splitMeldsB = new byte[5][4];
    /**
     * Tiles left after the chosen split, copied out before the saved honors are appended.
     */
    public static byte[] remainderA = new byte[20];
    public static byte[] remainderB = new byte[20];
    /**
     * Unmatched honors saved by decompose so they can follow the suited leftovers in sortedTiles.
     */
    public static byte[] tailTiles = new byte[20];
    /**
     * tileBuf after honor triplets are marked 100. decompose sorts it again so the removed slots
     * go to the end.
     */
    public static byte[] sortedHand = new byte[20];
    /**
     * evaluateHand bonus for a nearby loose tile of the same suit, indexed by the gap between
     * ranks. The closer the neighbour, the larger the value, so the tile scores higher and is kept
     * longer.
     */
    public static final int[] discountTable = {150, 100, 70, 50, 30, 10, 10, 10, 10};
    /**
     * Kinds and counts of the loose tiles in evaluateHand; a count of 2 marks a loose pair, which
     * gets two score entries.
     */
    public static byte[] looseKinds = new byte[20];
    public static int[] looseKindCounts = new int[20];
    /**
     * Kinds held at least twice, gathered by canWin as pair candidates.
     */
    public static byte[] pairCandidates = new byte[8];
    /**
     * scanHand is refreshWaits' sorted copy of the hand, with the slot after the last tile used
     * for the trial tile. scanFlags marks which tile values are worth trying.
     */
    public static byte[] scanHand = new byte[20];
    public static int[] scanFlags = new int[40];
    /**
     * Forty zeros copied over scanFlags to clear it before each scan.
     */
    public static final int[] zeroFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * checkWin's copy of a hand with the tested tile appended, so the seat's own hand is
     * untouched.
     */
    public static byte[] probeBuf = new byte[20];
    /**
     * Kinds, counts and first indices of one seat's hand, filled by playTile before checkWin,
     * refreshKongs and the pung and chow tests.
     */
    public static byte[] seatKinds = new byte[20];
    public static int[] seatKindCounts = new int[20];
    public static int[] seatKindStarts = new int[20];
    /**
     * Up to four trial hands in chooseAction, each being the concealed hand with a pung's or
     * chow's two hand tiles removed. probeIndex tells which claim each row tests.
     */
    public static byte[][] probeGroups = new byte[4][20];
    /**
     * Discards tied for the lowest score in chooseAction.
     */
    public static byte[] probeTiles = new byte[20];
    /**
     * Kinds and counts used by chooseAction to look for four of a kind in hand.
     */
    public static byte[] quadKinds = new byte[20];
    public static int[] probeIndex = new int[4];
    public static int[] quadCounts = new int[20];
    /**
     * Kinds, counts and first indices of the claimer's hand, rebuilt after tryChow, tryPung and
     * tryKong.
     */
    public static byte[] handKinds = new byte[20];
    public static int[] handKindCounts = new int[20];
    public static int[] handKindStarts = new int[20];
    /**
     * scoreRound's quick-win category: 0 normal, 1 no discard made yet, 2 a discard win before
     * four discards, 3 a self-drawn win before four discards. Categories 1 to 3 apply only with no
     * melds anywhere on the table.
     */
    public int resultKind;
    /**
     * Number of distinct kinds in fullHand; scanLength is the length of fullHand, and kindTiles
     * and kindCounts hold the kinds.
     */
    public int tileKinds;
    public int scanLength;
    /**
     * Pattern bits built in scoreRound: 1 self-drawn fully concealed hand; 2 and 4 the two flower
     * sets; 8 and 0x10 wind sets; 0x20 and 0x40 dragon sets; 0x80 no runs; 0x100 no middle ranks;
     * 0x200 no middle ranks and no honors; 0x1000 a repeated run; 0x2000 runs from ranks 1, 4 and
     * 7 of one suit; 0x4000 one run in all three suits; 0x8000 one triplet rank in all three
     * suits.
     */
    public int handFlags;
    /**
     * Most triplets found in the concealed part over all pair choices, plus concealed kongs.
     */
    public int concealedPungs;
    /**
     * Bit (tile / 10) for every kind in the winner's tiles: 1, 2 and 4 for the three suits and 8
     * for honors.
     */
    public int suitMask;
    /**
     * Bit tile - 41 for each flower the winner holds; 0x0f and 0xf0 are the two sets of four.
     */
    public int flowerMask;
    /**
     * Bit tile - 31 for each honor held exactly three times (tripletMask) or exactly twice
     * (pairMask) in fullHand.
     */
    public int tripletMask;
    public int pairMask;
    public Random random = new Random();
    /**
     * Rule switches by index; the shown code reads rules 0, 1, 2 and 4 to 10.
     */
    public Flag[] rules = new Flag[12];
    /**
     * Scoring items by label number 0 to 41. Each has a fan value, an enabled switch and a label;
     * addLabel reads them, and evaluateHand uses items 3, 4 and 8.
     */
    public ChoiceState[] bonuses = new ChoiceState[42];
    /**
     * The code tests for 2 and otherwise treats the table as four seats, wrapping seat numbers
     * with & 3.
     */
    public int playerCount = 2;
    /**
     * Scratch for scoreRound: fullHand holds the winner's concealed tiles plus three tiles per
     * meld, and tileTally counts runs by their low tile.
     */
    public byte[] kindTiles = new byte[50];
    public byte[] fullHand = new byte[50];
    public byte[] tileTally = new byte[50];
    public int[] kindCounts = new int[50];

    /**
     * Splits a hand into melds. When a pair tile is given, two copies of it are taken out first.
     * Two splits are tried (triplets first, runs first) and the one with more melds is kept.
     */
    public static void decompose(byte[] hand, int len, int pairTile, boolean preferChows) {
        // Works on a copy so hand keeps its order. Pair copies are marked 100, sorted to the end,
        // and then cut off by lowering len.
        System.arraycopy(hand, 0, tileBuf, 0, len);
        // When only one copy of the pair tile is present, only that one is removed, so the result
        // is only a pair test when the kind is held twice; canWin offers only such kinds.
        if (pairTile > 0) {
            int idx = findTile(pairTile, tileBuf, len);
            int removed;
            if (idx >= 0) {
                tileBuf[idx] = 100;
                removed = 1;
            } else {
                removed = 0;
            }
            int idx2 = findTile(pairTile, tileBuf, len);
            if (idx2 >= 0) {
                tileBuf[idx2] = 100;
                removed++;
            }
            sortBytes(len, tileBuf);
            len -= removed;
        } else {
            sortBytes(len, tileBuf);
        }
        // After sorting, flowers (41-48) and removed slots (100) sit at the end. They are cut from
        // the count, so neither can enter a meld or the leftovers.
        for (int k = len - 1; k >= 0 && tileBuf[k] > 37; k--) {
            len--;
        }
        // Needs at least one tile, since the kind list always starts with tileBuf[0].
        distinctCount = countDistinctIndexed(tileBuf, len, distinctTiles, distinctCounts, groupStarts);
        System.arraycopy(tileBuf, 0, sortedHand, 0, len);
        groupCount = 0;
        int left = len;
        // Honor triplets are taken first because honors never form runs. A fourth copy stays
        // behind as a loose tile, since only start to start + 2 are marked.
        for (int k = distinctCount - 1; k >= 0; k--) {
            if (distinctCounts[k] >= 3) {
                byte tile = distinctTiles[k];
                if (tile >= 31 && tile <= 37) {
                    int start = groupStarts[k];
                    int g = groupCount;
                    byte[] group = groupTiles[g];
                    group[2] = tile;
                    group[1] = tile;
                    group[0] = tile;
                    groupKinds[g] = 0;
                    groupCount = g + 1;
                    sortedHand[start + 2] = 100;
                    sortedHand[start + 1] = 100;
                    sortedHand[start] = 100;
                    left -= 3;
                }
            }
        }
        // Re-sorting is needed only when something was removed, so marked slots move past the kept
        // tiles.
        if (left != len) {
            sortBytes(len, sortedHand);
        }
        // Honors (31 and up) end the sorted hand, so suited is the count of tiles before them and
        // the rest are unmatched honors.
        int suited = left;
        for (int k = left - 1; k >= 0 && sortedHand[k] >= 31; k--) {
            suited--;
        }
        int honorCount = residualCount = left - suited;
        if (suited != left) {
            System.arraycopy(sortedHand, suited, sortedTiles, 0, honorCount);
        }
        System.arraycopy(sortedTiles, 0, tailTiles, 0, residualCount);
        System.arraycopy(sortedHand, 0, splitTilesA, 0, suited);
        System.arraycopy(sortedHand, 0, splitTilesB, 0, suited);
        // There are two working copies: splitTilesA for split A (triplets first) and splitTilesB
        // for split B (runs first). With two or fewer suited tiles neither split runs, and
        // residualCount keeps only the honors.
        if (suited > 2) {
            // Kinds, counts and first positions of the suited tiles. B starts from identical
            // copies so the two splits never affect each other.
            int kinds = countDistinctIndexed(splitTilesA, suited, splitKindsA, splitCountsA, splitStartsA);
            System.arraycopy(splitKindsA, 0, splitKindsB, 0, kinds);
            System.arraycopy(splitCountsA, 0, splitCountsB, 0, kinds);
            System.arraycopy(splitStartsA, 0, splitStartsB, 0, kinds);
            // Split A, step 1: every kind with three or more copies becomes a triplet, scanning
            // from the highest kind down.
            int last = kinds - 1;
            int leftA = suited;
            int meldCountA = 0;
            for (int k = last; k >= 0; k--) {
                int cnt = splitCountsA[k];
                if (cnt >= 3) {
                    byte tile = splitKindsA[k];
                    cnt -= 3;
                    splitCountsA[k] = cnt;
                    byte[] group = splitMeldsA[meldCountA];
                    group[2] = tile;
                    group[1] = tile;
                    group[0] = tile;
                    meldCountA++;
                    int start = splitStartsA[k];
                    splitTilesA[start + 2] = 100;
                    splitTilesA[start + 1] = 100;
                    splitTilesA[start] = 100;
                    leftA -= 3;
                }
            }
            // Step 2 looks for runs among consecutive distinct kinds. Suits are ten apart (9 and
            // 11 are not neighbours), so tile + 1 and tile + 2 matching the next two kinds can
            // only happen inside one suit.
            if (leftA >= 3 && kinds >= 3) {
                int k = 0;
                while (k < kinds - 2) {
                    int cnt = splitCountsA[k];
                    if (cnt > 0) {
                        byte tile = splitKindsA[k];
                        int k1 = k + 1;
                        int k2 = k + 2;
                        int second = tile + 1;
                        if (second == splitKindsA[k1]) {
                            int third = tile + 2;
                            if (third == splitKindsA[k2] && splitCountsA[k1] > 0 && splitCountsA[k2] > 0) {
                                splitTilesA[splitStartsA[k]] = 100;
                                splitTilesA[splitStartsA[k1]] = 100;
                                splitTilesA[splitStartsA[k2]] = 100;
                                byte[] group = splitMeldsA[meldCountA];
                                group[0] = tile;
                                group[1] = (byte) second;
                                group[2] = (byte) third;
                                cnt--;
                                splitCountsA[k] = cnt;
                                splitCountsA[k1]--;
                                splitCountsA[k2]--;
                                meldCountA++;
                                leftA -= 3;
                                if (splitCountsB[k] > 0) {
                                    continue;
                                }
                            }
                        }
                    }
                    k++;
                }
            }
            int leftB;
            int meldCountB;
            // Split B starts with the same run search and retries a kind while it still has
            // copies. For example, 1,1,2,2,3,3 yields two 1-2-3 runs and no leftovers.
            if (kinds >= 3) {
                leftB = suited;
                int k = 0;
                meldCountB = 0;
                while (k < kinds - 2) {
                    int cnt = splitCountsB[k];
                    if (cnt > 0) {
                        byte tile = splitKindsB[k];
                        int k1 = k + 1;
                        int k2 = k + 2;
                        int second = tile + 1;
                        if (second == splitKindsB[k1]) {
                            int third = tile + 2;
                            if (third == splitKindsB[k2] && splitCountsB[k1] > 0 && splitCountsB[k2] > 0) {
                                splitTilesB[splitStartsB[k]] = 100;
                                splitTilesB[splitStartsB[k1]] = 100;
                                splitTilesB[splitStartsB[k2]] = 100;
                                byte[] group = splitMeldsB[meldCountB];
                                group[0] = tile;
                                group[1] = (byte) second;
                                group[2] = (byte) third;
                                cnt--;
                                splitCountsB[k] = cnt;
                                splitCountsB[k1]--;
                                splitCountsB[k2]--;
                                meldCountB++;
                                leftB -= 3;
                                if (splitCountsB[k] > 0) {
                                    continue;
                                }
                            }
                        }
                    }
                    k++;
                }
            } else {
                leftB = suited;
                meldCountB = 0;
            }
            // Step 2 of split B: when three or more tiles are still unused, kinds with three
            // copies left become triplets, again from the top kind down.
            if (leftB >= 3) {
                for (; last >= 0; last--) {
                    if (splitCountsB[last] >= 3) {
                        byte tile = splitKindsB[last];
                        byte[] group = splitMeldsB[meldCountB];
                        group[2] = tile;
                        group[1] = tile;
                        group[0] = tile;
                        meldCountB++;
                        int start = splitStartsB[last];
                        splitTilesB[start + 2] = 100;
                        splitTilesB[start + 1] = 100;
                        splitTilesB[start] = 100;
                        leftB -= 3;
                    }
                }
            }
            // Split A wins on more melds, or on a tie unless preferChows is set. Example:
            // 1,1,1,2,3 gives one meld either way. A keeps 1-1-1 with 2,3 left over, while with
            // preferChows B keeps 1-2-3 with 1,1 left over.
            if (meldCountA > meldCountB || (meldCountA == meldCountB && !preferChows)) {
                // Chosen melds are appended after any honor triplets. A meld whose first two tiles
                // match is a triplet (kind 0), otherwise a run (kind 1).
                while (--meldCountA >= 0) {
                    byte[] source = splitMeldsA[meldCountA];
                    byte first = source[0];
                    byte second = source[1];
                    int g = groupCount;
                    groupKinds[g] = first == second ? 0 : 1;
                    byte[] target = groupTiles[g];
                    target[0] = first;
                    target[1] = second;
                    target[2] = source[2];
                    groupCount = g + 1;
                }
                // The working copy is re-sorted so its unused tiles come first. Leftovers are then
                // laid out as the suited remainder followed by the honors from tailTiles.
                if (leftA > 0) {
                    if (leftA != suited) {
                        sortBytes(suited, splitTilesA);
                    }
                    System.arraycopy(splitTilesA, 0, remainderA, 0, leftA);
                }
                if (leftA > 0) {
                    System.arraycopy(remainderA, 0, sortedTiles, 0, leftA);
                    System.arraycopy(tailTiles, 0, sortedTiles, leftA, residualCount);
                }
                residualCount += leftA;
            } else {
                meldCountB--;
                for (; meldCountB >= 0; meldCountB--) {
                    byte[] source = splitMeldsB[meldCountB];
                    byte first = source[0];
                    byte second = source[1];
                    int g = groupCount;
                    groupKinds[g] = first == second ? 0 : 1;
                    byte[] target = groupTiles[g];
                    target[0] = first;
                    target[1] = second;
                    target[2] = source[2];
                    groupCount = g + 1;
                }
                if (leftB > 0) {
                    if (leftB != suited) {
                        sortBytes(suited, splitTilesB);
                    }
                    System.arraycopy(splitTilesB, 0, remainderB, 0, leftB);
                }
                if (leftB > 0) {
                    System.arraycopy(remainderB, 0, sortedTiles, 0, leftB);
                    System.arraycopy(tailTiles, 0, sortedTiles, leftB, residualCount);
                }
                residualCount += leftB;
            }
        }
    }

    /**
     * Replaces every seat with a fresh CipherState that keeps only its strategy link, so every
     * other field of the seat starts from its default. All four seats must be non-null.
     */
    public static void resetSeats() {
        for (int i = 0; i < 4; i++) {
            CipherState copy = new CipherState();
            copy.strategy = seats[i].strategy;
            seats[i] = null;
            seats[i] = copy;
        }
    }

    /**
     * Binary search over the first size entries of an ascending array. Returns an index holding
     * key, which may be any of several equal copies, or -1. Callers must pass sorted data such as
     * a sorted hand or the kinds of a sorted hand.
     */
    public static int indexOf(int key, byte[] arr, int size) {
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = low + high >> 1;
            byte current = arr[mid];
            if (key < current) {
                high = mid - 1;
                continue;
            }
            if (key <= current) {
                return mid;
            }
            low = mid + 1;
        }
        return -1;
    }

    /**
     * Linear search from index 0 that returns the first slot holding tile, or -1. It works on
     * unsorted hands, and after a slot is marked 100 the next call finds the next copy.
     */
    public static int findTile(int tile, byte[] hand, int count) {
        for (int i = count; i > 0; i--) {
            int idx = count - i;
            if (hand[idx] == tile) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * True when some tile held at least twice can serve as the pair while everything else forms
     * melds. The winning pair tiles go to pairTiles[0..pairCount); with findAll false the search
     * stops at the first. len must be at least 1. decompose runs once per candidate and leaves its
     * globals from the last try.
     */
    public static boolean canWin(byte[] hand, int len, boolean findAll) {
        // Counts come straight from the hand, so kinds are listed in first-appearance order and
        // the hand need not be sorted.
        distinctCount = countDistinct(hand, len, distinctTiles, distinctCounts);
        int pairs = 0;
        for (int k = distinctCount - 1; k >= 0; k--) {
            if (distinctCounts[k] >= 2) {
                pairCandidates[pairs] = distinctTiles[k];
                pairs++;
            }
        }
        pairCount = 0;
        if (pairs != 0) {
            // Candidates are tried in the order their kinds first appear in the hand, each with
            // preferChows false.
            for (int k = pairs - 1; k >= 0; k--) {
                decompose(hand, len, pairCandidates[k], false);
                // A complete hand leaves no tile outside the pair and melds. Example: 1,1,1,2,3
                // with pair 1 leaves 1,2,3, one run, so it wins.
                if (residualCount == 0) {
                    pairTiles[pairCount] = pairCandidates[k];
                    pairCount++;
                    if (!findAll) {
                        break;
                    }
                }
            }
        }
        return pairCount > 0;
    }

    /**
     * Sets bit 1 when the seat can win, recording how in winKind and who pays in payer (4 means
     * every other seat). A seat holding its extra tile (0x80000) is tested as it stands; any other
     * seat is tested with tile added. fromSeat is a seat number plus one, or 0 when tile is the
     * top discard. A locked seat that can win also gets 0x2000, which computeMove treats as an
     * automatic win.
     */
    public static void checkWin(int seat, int tile, int fromSeat) {
        CipherState player = seats[seat];
        // Bit 1 is cleared first, so a seat that can no longer win keeps no stale offer.
        if (((player.seatFlags &= ~1) & 0x80000) != 0) {
            if (canWin(player.concealedTiles, player.concealedCount, false)) {
                // The extra tile was already taken into the hand, so every other seat pays (payer
                // 4). winKind is 2 when fromSeat is non-zero and 0 otherwise; scoreRound gives
                // label 6 for 2.
                player.winKind = fromSeat != 0 ? 2 : 0;
                player.payer = 4;
                player.claimedTile = 0;
                int flags = player.seatFlags;
                if ((flags & 0x200000) != 0) {
                    player.seatFlags = flags | 0x2000;
                }
                player.seatFlags |= 1;
            }
        } else {
            // The hand is copied so the seat's own concealedTiles never gains the tested tile.
            System.arraycopy(player.concealedTiles, 0, probeBuf, 0, player.concealedCount);
            int count = player.concealedCount;
            probeBuf[count] = (byte) tile;
            if (canWin(probeBuf, count + 1, false)) {
                // A non-zero fromSeat marks a win on another seat's kong tile (winKind 1, label
                // 7). Otherwise the tile is the top discard and the seat that pushed it pays.
                if (fromSeat != 0) {
                    player.winKind = 1;
                    player.payer = fromSeat - 1;
                    player.claimedTile = tile;
                } else {
                    player.winKind = 0;
                    player.payer = pushedSeats[stackSize - 1];
                    player.claimedTile = tile;
                }
                int flags = player.seatFlags;
                if ((flags & 0x200000) != 0) {
                    player.seatFlags = flags | 0x2000;
                }
                player.seatFlags |= 1;
            }
        }
    }

    /**
     * Rebuilds bit 8 and the kong tiles in kongOptions[0..kongOptionCount). kinds and counts must
     * be the seat's distinct tiles in ascending order, because indexOf searches them. On the seat's
     * own turn this lists pungs it can add to (pungTiles entries found in hand) and any four equal
     * hand tiles. Otherwise it lists only tile, when the hand holds three of it. A locked hand may
     * only add its last hand tile to a pung, and only while 0x40000 is set.
     */
    public static void refreshKongs(int seat, int tile, byte[] kinds, int[] counts, int kindCount) {
        CipherState player = seats[seat];
        // Bit 8 and the option list are rebuilt from scratch on every call.
        int flags = player.seatFlags & ~8;
        player.seatFlags = flags;
        int k = 0;
        player.kongOptionCount = 0;
        if ((0x80000 & flags) != 0) {
            if ((flags & 0x200000) != 0) {
                if ((0x40000 & flags) != 0) {
                    // In the locked case, only the tile at the end of concealedTiles is compared
                    // with the pungs.
                    byte lastTile = player.concealedTiles[player.concealedCount - 1];
                    for (; k < player.pungCount; k++) {
                        if (player.pungTiles[k] == lastTile) {
                            player.seatFlags |= 8;
                            player.kongOptions[player.kongOptionCount++] = lastTile;
                        }
                    }
                }
            } else {
                for (; k < player.pungCount; k++) {
                    // A pung can be extended when its tile is among the hand kinds; kinds must be
                    // ascending for indexOf.
                    if (indexOf(player.pungTiles[k], kinds, kindCount) >= 0) {
                        player.seatFlags |= 8;
                        player.kongOptions[player.kongOptionCount++] = player.pungTiles[k];
                    }
                }
                // Four equal hand tiles can be declared as a concealed kong; several can be
                // listed.
                for (int m = kindCount - 1; m >= 0; m--) {
                    if (counts[m] == 4) {
                        player.seatFlags |= 8;
                        player.kongOptions[player.kongOptionCount++] = kinds[m];
                    }
                }
            }
        } else {
            // A locked hand never claims a kong from a discard.
            if ((flags & 0x200000) != 0) {
                return;
            }
            int pos = indexOf(tile, kinds, kindCount);
            // Three in hand plus the discard make four, so kongOptions then holds just that tile.
            if (pos >= 0 && counts[pos] == 3) {
                player.seatFlags |= 8;
                player.kongOptions[0] = (byte) tile;
                player.kongOptionCount = 1;
            }
        }
    }

    /** Collects the tiles that would complete the seat's hand. */
    public static void refreshWaits(int seat) {
        CipherState player = seats[seat];
        // Bits 4 and 0x100000 are rebuilt here. A seat holding its extra tile is not tested and
        // ends with both cleared.
        int flags = player.seatFlags & ~0x100004;
        player.seatFlags = flags;
        if ((0x80000 & flags) != 0) {
            return;
        }
        if ((0x200000 & flags) == 0) {
            player.waitCount = 0;
            byte[] hand = player.concealedTiles;
            int count = player.concealedCount;
            candidateCount = 0;
            System.arraycopy(hand, 0, scanHand, 0, count);
            sortBytes(count, scanHand);
            int last = count - 1;
            // A hand holding a flower is never scanned, so it is never marked waiting.
            boolean hasFlower = false;
            for (int k = last; k >= 0; k--) {
                if (scanHand[k] >= 41) {
                    hasFlower = true;
                    break;
                }
            }
            boolean waiting = false;
            if (!hasFlower) {
                // Only tiles already held, or one rank away in the same suit, can complete a hand,
                // so only those are tried. Example: hand 1,1,2,3 marks 1 to 4. 1 and 4 complete it
                // (pair 1 with 1-2-3 or 2-3-4), while 2 and 3 do not.
                System.arraycopy(zeroFlags, 0, scanFlags, 0, 40);
                for (int k = last; k >= 0; k--) {
                    int tile = scanHand[k];
                    scanFlags[tile] = 1;
                    if (tile <= 29) {
                        int rank = tile % 10;
                        if (rank > 1) {
                            scanFlags[tile - 1] = 1;
                        }
                        if (rank < 9) {
                            scanFlags[tile + 1] = 1;
                        }
                    }
                }
                for (int tile = 1; tile < 38; tile++) {
                    if (scanFlags[tile] == 1) {
                        // The trial tile goes in the spare slot after the sorted hand. canWin with
                        // findAll rebuilds pairTiles on every try.
                        byte drawn = scanHand[count] = (byte) tile;
                        if (canWin(scanHand, count + 1, true)) {
                            candidates[candidateCount] = drawn;
                            candidateCount++;
                        }
                    }
                }
                waiting = candidateCount > 0;
            }
            if (waiting) {
                player.seatFlags |= 0x100004;
                System.arraycopy(candidates, 0, player.waitingTiles, 0, player.waitCount = candidateCount);
                player.unseenWaitCount = 0;
                for (int k = 0; k < candidateCount; k++) {
                    // unseenWaitCount is how many copies of the waits this seat has not seen, taken
                    // from the unseenCounts built by updateUnseen.
                    player.unseenWaitCount += player.unseenCounts[candidates[k]];
                }
            }
            return;
        }
        // Locked hand: waits are not rescanned, so waitingTiles and waitCount stay as they were
        // and only 0x100000 is set again.
        player.seatFlags = flags | 0x100000;
    }

    /**
     * Sets bit i when tiles has an entry found at index i of hand; hand must be ascending for
     * indexOf. Equal tiles map to the same index, so requesting a kind twice sets one bit. With
     * count 0 the mask is 0.
     */
    public static int maskOf(byte[] hand, int len, byte[] tiles, int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            int idx = indexOf(tiles[i], hand, len);
            if (idx >= 0) {
                result |= 1 << idx;
            }
        }
        return result;
    }

    /**
     * Keeps only bits 0x100000 to 0x2000000 (waiting, locked, 0x400000, dealerSeat, winner,
     * 0x2000000). Every per-turn offer and answer is dropped, 0x80000 included. Stops at the first
     * null seat.
     */
    public static void clearFlags() {
        for (int i = 0; i < 4; i++) {
            CipherState player = seats[i];
            if (player == null) {
                break;
            }
            player.seatFlags &= 0x3f00000;
        }
    }

    /** Iterative quicksort over the first count entries, using sortStack for pending ranges. */
    public static void sortBytes(int count, byte[] data) {
        // Nothing to do for zero or one entry.
        if (count < 2) {
            return;
        }
        int end = data.length - 1;
        // The first range [0, count - 1] is pushed with low at index 31 and high at 30. Each pass
        // pops high and then low, and the loop stops when sp is back at 32, the empty stack.
        sortStack[31] = 0;
        int sp = 30;
        sortStack[30] = count - 1;
        while (sp != 32) {
            int next = sp + 1;
            int high = sortStack[sp];
            sp = next + 1;
            int low = sortStack[next];
            // A one-entry range is already in place and is dropped.
            if (low != high) {
                int right = high + 1;
                // The first entry of the range is the pivot. left scans up for an entry not below
                // it, right scans down for one not above it, and out-of-place pairs are swapped.
                byte pivot = data[low];
                int left = low;
                while (true) {
                    if (left < end) {
                        left++;
                        if (data[left] < pivot) {
                            continue;
                        }
                    }
                    while (right > 0) {
                        right--;
                        if (data[right] <= pivot) {
                            break;
                        }
                    }
                    // When the scans cross, the pivot moves to right. A pivot at either end pushes
                    // only the other side; otherwise both sides are pushed, and the upper side is
                    // popped first.
                    if (left >= right) {
                        data[low] = data[right];
                        data[right] = pivot;
                        if (right == low) {
                            sp--;
                            right++;
                            sortStack[sp] = right;
                            sp--;
                            sortStack[sp] = high;
                            break;
                        }
                        if (right == high) {
                            sp--;
                            sortStack[sp] = low;
                            sp--;
                            right--;
                            sortStack[sp] = right;
                            break;
                        }
                        sp--;
                        sortStack[sp] = low;
                        int second = sp - 1;
                        sortStack[second] = right - 1;
                        int third = second - 1;
                        right++;
                        sortStack[third] = right;
                        sp = third - 1;
                        sortStack[sp] = high;
                        break;
                    }
                    byte swap = data[left];
                    data[left] = data[right];
                    data[right] = swap;
                }
            }
        }
    }

    /**
     * Keeps kinds in first-appearance order with their counts. Each tile is compared with every
     * kind so far, so the input need not be sorted. hand[0] is read as the first kind even when
     * len is 0, so the result is at least 1.
     */
    public static int countDistinct(byte[] hand, int len, byte[] distinct, int[] counts) {
        distinct[0] = hand[0];
        counts[0] = 1;
        int n = 1;
        for (int i = 1; i < len; i++) {
            byte tile = hand[i];
            int j;
            for (j = n - 1; j >= 0; j--) {
                if (tile == distinct[j]) {
                    counts[j]++;
                    break;
                }
            }
            if (j < 0) {
                distinct[n] = tile;
                counts[n] = 1;
                n++;
            }
        }
        return n;
    }

    /**
     * Works like countDistinct but also records where each kind first appears. On sorted input
     * that is the start of the kind's copies, which decompose relies on to mark copies at start,
     * start + 1 and start + 2.
     */
    public static int countDistinctIndexed(byte[] hand, int len, byte[] distinct, int[] counts, int[] indices) {
        distinct[0] = hand[0];
        counts[0] = 1;
        indices[0] = 0;
        int n = 1;
        for (int i = 1; i < len; i++) {
            byte tile = hand[i];
            int j;
            for (j = n - 1; j >= 0; j--) {
                if (tile == distinct[j]) {
                    counts[j]++;
                    break;
                }
            }
            if (j < 0) {
                indices[n] = i;
                distinct[n] = tile;
                counts[n] = 1;
                n++;
            }
        }
        return n;
    }

    /** Scores every loose tile of the hand; lower scores mark better discards. */
    public final void evaluateHand(int seat, byte[] hand, int len) {
        // A trial hand is split as given, but same, seatWind and the unseen counts still come from
        // this seat's own concealedTiles and unseenCounts.
        CipherState player = seats[seat];
        if (hand != null) {
            // decompose fills groupTiles and sortedTiles. The loose tiles scored below are
            // sortedTiles[0..residualCount).
            decompose(hand, len, 0, false);
        } else {
            decompose(player.concealedTiles, player.concealedCount, 0, false);
        }
        // Loose kinds come out with suited tiles ascending and then honors, since sortedTiles is
        // laid out that way.
        int kinds = countDistinct(sortedTiles, residualCount, looseKinds, looseKindCounts);
        int out = 0;
        // scores gets one entry per loose tile, and two for a kind held twice. scores[k] therefore
        // lines up with sortedTiles[k], which chooseAction relies on.
        for (int k = 0; k < kinds; k++) {
            int tile = looseKinds[k];
            int suit = tile / 10;
            int same = 0;
            for (int m = player.concealedCount - 1; m >= 0; m--) {
                if (player.concealedTiles[m] / 10 == suit) {
                    same++;
                }
            }
            // Each tile starts at 10 per concealed tile of its suit, so tiles of a suit the seat
            // holds many of score higher and are kept.
            int score = same * 10;
            // An honor scores higher the more copies remain unseen and the more bonus values
            // apply. Tiles 35-37 get bonuses[8]. Tiles 31-34 get one point under rule 6, plus
            // bonuses[3] when the tile is 31 + seatWind. The honor at 31 + turnCount / 4 also gets
            // bonuses[4].
            if (tile >= 31) {
                int unseen = player.unseenCounts[tile];
                int bonus;
                if (tile >= 35) {
                    bonus = bonuses[8].fan;
                } else {
                    bonus = this.rules[6].enabled ? 1 : 0;
                    if (tile - 31 == player.seatWind) {
                        bonus += bonuses[3].fan;
                    }
                }
                tile -= 31;
                if (tile == turnCount >> 2) {
                    bonus += bonuses[4].fan;
                }
                // A loose honor pair adds 200 plus the unseen terms and gets two score entries.
                // Example: a single 35 with one tile of its suit in hand, 3 unseen and
                // bonuses[8].fan 2 scores 10 + 60 + 25 * 2 = 120, when bonuses[4] does not apply.
                if (looseKindCounts[k] == 2) {
                    score += 200;
                    if (unseen != 0) {
                        score = unseen * 30 + ((unseen * 5 + 10) * bonus + score);
                    }
                    scores[out] = score;
                    out++;
                } else if (unseen >= 2) {
                    score = unseen * 20 + ((unseen * 5 + 10) * bonus + score);
                } else {
                    // A single honor with at most one copy unseen adds only 10 per unseen copy, so
                    // it scores low and tends to be discarded.
                    score += unseen * 10;
                }
                scores[out] = score;
            } else {
                // Suited tiles get 50 plus 5 per rank from the nearer end: rank 1 or 9 adds 5, and
                // rank 5 adds 25.
                score += 50;
                int rank = tile % 10;
                int value = (rank > 5 ? 10 - rank : rank) * 5 + score;
                int near;
                int neighbours;
                // The previous and next loose kinds of the same suit add discountTable values by
                // gap. Example: loose 3 and 4 of one suit give 3 the index 4 - 3 - 1 = 0, worth
                // 150. At rank 9 the index is not reduced, so 8 then 9 give index 1, worth 100.
                if (k > 0) {
                    byte prev = looseKinds[k - 1];
                    if (suit == prev / 10) {
                        near = discountTable[tile - prev - (rank == 9 ? 0 : 1)];
                        neighbours = 1;
                    } else {
                        neighbours = 0;
                        near = 0;
                    }
                } else {
                    neighbours = 0;
                    near = 0;
                }
                int lastKind = kinds - 1;
                if (k < lastKind) {
                    byte next = looseKinds[k + 1];
                    if (suit == next / 10) {
                        near += discountTable[next - tile - (rank == 1 ? 0 : 1)];
                        neighbours++;
                    }
                }
                // With exactly one neighbour, value is replaced by ColorUtil.combine(near, 4, 5,
                // value); with two it keeps the plain sum.
                if (neighbours != 0) {
                    value += near;
                    if (neighbours == 1) {
                        value = ColorUtil.combine(near, 4, 5, value);
                    }
                }
                // Loose tiles near a run meld of their suit score more. One rank below the run
                // start, the start itself, or two or three above it adds 50. The middle tile, two
                // below, or four above adds 25.
                for (int g = groupCount - 1; g >= 0; g--) {
                    if (groupKinds[g] == 1) {
                        int start = groupTiles[g][0];
                        if (start / 10 == suit) {
                            if (tile != start - 1 && tile != start && tile != start + 2 && tile != start + 3) {
                                if (tile != start + 1 && tile != start - 2) {
                                    start += 4;
                                    if (tile != start) {
                                        continue;
                                    }
                                }
                                value += 25;
                            } else {
                                value += 50;
                            }
                        }
                    }
                }
                // A loose suited pair adds 170, both of its entries carry that value, and the
                // triplet checks are skipped.
                if (looseKindCounts[k] == 2) {
                    value += 170;
                } else {
                    // For a single loose tile, matching a triplet meld adds 500 only when another
                    // loose tile of the suit lies within two ranks. Being one or two ranks from
                    // the triplet adds 70.
                    for (int g = groupCount - 1; g >= 0; g--) {
                        if (groupKinds[g] == 0) {
                            int start = groupTiles[g][0];
                            if (start / 10 == suit) {
                                if (tile == start) {
                                    for (int m = lastKind; m >= 0; m--) {
                                        if (m != k) {
                                            byte other = looseKinds[m];
                                            if (other / 10 == suit && Math.abs(other - tile) <= 2) {
                                                value += 500;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    if (tile != start - 1 && tile != start - 2 && tile != start + 1) {
                                        start += 2;
                                        if (tile != start) {
                                            continue;
                                        }
                                    }
                                    value += 70;
                                }
                            }
                        }
                    }
                }
                scores[out] = value;
                out++;
                // A pair gets its second entry here; a single moves straight to the next kind.
                if (looseKindCounts[k] != 2) {
                    continue;
                }
                scores[out] = value;
            }
            out++;
        }
        // totalScore sums the per-tile entries; higher totals mean more tiles worth keeping.
        totalScore = 0;
        for (int k = 0; k < residualCount; k++) {
            totalScore += scores[k];
        }
    }

    /**
     * Claims the top discard as a run starting at low for currentSeat, which must be unlocked and
     * offered a chow (0x20). The two matching hand tiles leave the hand and the meld is logged as
     * kind 3. Waits, kongs and the AI choice are then rebuilt. Returns false, changing nothing,
     * when the seat does not qualify.
     */
    public final boolean tryChow(int low) {
        CipherState player = seats[currentSeat];
        int flags = player.seatFlags;
        if ((0x200000 & flags) == 0 && (flags & 0x20) != 0) {
            // Every seat's offers and answers are dropped before the claim is applied.
            clearFlags();
            byte discard = pushedTiles[--stackSize];
            int meld = player.chowRunCount;
            byte first = player.chowRuns[meld] = (byte) low;
            player.chowRunCount = meld + 1;
            player.chowClaimed[meld] = discard;
            int log = player.meldCount;
            player.meldTiles[log] = first;
            player.meldClaimedTiles[log] = discard;
            player.meldCount = log + 1;
            player.meldKinds[log] = 3;
            player.claimedTile = discard;
            // the two tiles that come out of the hand are the run minus the claimed discard
            int removeA = low;
            int altA;
            int altB;
            if (discard == removeA) {
                altA = low + 1;
                altB = low + 2;
            } else {
                altA = 0;
                altB = 0;
            }
            int removeB = low + 1;
            if (discard == removeB) {
                altB = low + 2;
                altA = removeA;
            }
            // Traced for low 4: a discard of 4 removes 5 and 6, a discard of 5 removes 4 and 6,
            // and a discard of 6 removes 4 and 5.
            if (discard != low + 2) {
                removeA = altA;
                removeB = altB;
            }
            player.concealedTiles[findTile(removeA, player.concealedTiles, player.concealedCount)] = 100;
            player.concealedTiles[findTile(removeB, player.concealedTiles, player.concealedCount)] = 100;
            // The discard was taken off tileCounts when it was played; only the two hand tiles
            // become visible now.
            tileCounts[removeA]--;
            tileCounts[removeB]--;
            sortBytes(player.concealedCount, player.concealedTiles);
            player.concealedCount -= 2;
            // 0x80000 obliges the claimer to discard next, so refreshWaits skips it and
            // chooseAction picks a discard.
            player.seatFlags |= 0x88000;
            updateUnseen();
            CipherState current = seats[currentSeat];
            int kinds = countDistinctIndexed(current.concealedTiles, current.concealedCount, handKinds, handKindCounts, handKindStarts);
            refreshWaits(currentSeat);
            refreshKongs(currentSeat, 0, handKinds, handKindCounts, kinds);
            chooseAction(currentSeat);
            return true;
        }
        return false;
    }

    /**
     * Adds a scoring item only when bonuses[bonusIdx] has a non-zero value and enabled is set. A
     * score of 0 takes that value, a null label takes the bonus's own label, and scores are stored
     * as bytes. Items 0 and 16 go to dealerItemValues and dealerItemLabels, which scoreRound pays
     * separately from the fan total in fanItemValues.
     */
    public final void addLabel(int seat, int bonusIdx, int score, String label) {
        ChoiceState bonus = this.bonuses[bonusIdx];
        int value = bonus.fan;
        if (value != 0 && bonus.enabled) {
            CipherState player = seats[seat];
            if (score == 0) {
                score = value;
            }
            if (label == null) {
                label = bonus.label;
            }
            if (bonusIdx != 0 && bonusIdx != 16) {
                int n = player.fanItemCount;
                player.fanItemValues[n] = (byte) score;
                player.fanItemLabels[n] = label;
                player.fanItemCount = n + 1;
            } else {
                int n = player.dealerItemCount;
                player.dealerItemValues[n] = (byte) score;
                player.dealerItemLabels[n] = label;
                player.dealerItemCount = n + 1;
            }
        }
    }

    /**
     * Returns a value from 0 to bound - 1 by clearing the sign bit of the next random int and
     * taking the remainder; bound must be positive.
     */
    public final int nextRandom(int bound) {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * AI decision for one seat, left as seatFlags bits for computeMove, with the tile in
     * chosenTile: 0x40 take the win, 0x100 take the bit-4 action, 0x200 kong, 0x400 pung, 0x800
     * chow, 0x1000 discard. Seats whose strategy is not active get only the win decision.
     */
    public final void chooseAction(int seat) {
        CipherState player = seats[seat];
        PieceShape strategy = strategies[seat];
        int flags = player.seatFlags;
        // A win may be passed only when it comes from a discard (winKind 0, payer not 4) and is
        // not forced. dropChance is the percent chance of passing, and 0 means never pass. When
        // another seat can also win, the win is always taken.
        if ((flags & 1) != 0) {
            // A roll of 0 to 99 above dropChance takes the win. With dropChance 30, rolls 0 to 30
            // pass, 31 chances in 100. At dropChance 100 a discard win is passed unless another
            // seat can win too.
            if ((flags & 0x2000) != 0 || player.winKind != 0 || player.payer == 4 || strategy.dropChance == 0
                    || nextRandom(100) > strategy.dropChance) {
                player.seatFlags = flags | 0x40;
                return;
            }
            for (int other = 0; other < this.playerCount; other++) {
                if (other != seat && (seats[other].seatFlags & 1) != 0) {
                    player.seatFlags = flags | 0x40;
                    return;
                }
            }
        }
        if (!strategy.active) {
            return;
        }
        // Own turn while holding the extra tile: decide on a bit-4 action, a kong, or which tile
        // to discard.
        if ((0x80000 & flags) != 0) {
            // With 0x4000 the tile in chosenTile is the discard, unless it completes a pung; in
            // that case the kong is chosen instead.
            if ((flags & 0x4000) != 0) {
                if ((flags & 8) != 0) {
                    int chosen = player.chosenTile;
                    for (int k = 0; k < player.pungCount; k++) {
                        if (chosen == player.pungTiles[k]) {
                            player.seatFlags = (flags | 0x200) & ~0x100;
                            return;
                        }
                    }
                }
                flags |= 0x1000;
            } else {
                // A waiting hand asks for the bit-4 action (0x100) under rule 9 with at most nine
                // discards out, or on a callChance roll of 0 to 99 not above callChance.
                if ((flags & 4) != 0) {
                    if (this.rules[9].enabled && stackSize <= 9) {
                        flags |= 0x100;
                    }
                    if (strategy.callChance > 0 && nextRandom(100) <= strategy.callChance) {
                        flags |= 0x100;
                    }
                }
                // A hand quad is declared only when it is an honor, or when no tile one or two
                // ranks away in its suit is in hand, so a quad that could feed a run is kept.
                int kongable = flags & 8;
                if (kongable != 0) {
                    int kinds = countDistinct(player.concealedTiles, player.concealedCount, quadKinds, quadCounts);
                    int k = 0;
                    byte quad;
                    while (true) {
                        if (k >= kinds) {
                            quad = 0;
                            break;
                        }
                        if (quadCounts[k] == 4) {
                            quad = quadKinds[k];
                            if (quad >= 31) {
                                break;
                            }
                            int rank = quad % 10;
                            if ((rank < 3 || findTile(quad - 2, player.concealedTiles, player.concealedCount) < 0)
                                    && (rank < 2 || findTile(quad - 1, player.concealedTiles, player.concealedCount) < 0)
                                    && (rank > 8 || findTile(quad + 1, player.concealedTiles, player.concealedCount) < 0)
                                    && (rank > 7 || findTile(quad + 2, player.concealedTiles, player.concealedCount) < 0)) {
                                break;
                            }
                        }
                        k++;
                    }
                    if (quad != 0) {
                        player.chosenTile = quad;
                        player.seatFlags = (flags | 0x200) & ~0x100;
                        return;
                    }
                }
                // Otherwise the discard goes by score: the lowest-scoring loose tile is thrown,
                // skipping claimChoice.
                evaluateHand(seat, null, 0);
                int lowest = Integer.MAX_VALUE;
                for (int k = 0; k < residualCount; k++) {
                    int score = scores[k];
                    // claimChoice is never chosen, so a tile just claimed is not thrown straight
                    // back.
                    if (score < lowest && player.claimChoice != sortedTiles[k]) {
                        lowest = score;
                    }
                }
                int picks = 0;
                for (int k = 0; k < residualCount; k++) {
                    if (scores[k] == lowest) {
                        int previous = player.claimChoice;
                        byte tile = sortedTiles[k];
                        if (previous != tile) {
                            probeTiles[picks] = tile;
                            picks++;
                        }
                    }
                }
                // If a tied best discard matches a pung and a kong is possible, that tile is added
                // to the pung instead of being discarded.
                if (player.pungCount != 0 && kongable != 0) {
                    for (int k = 0; k < picks; k++) {
                        for (int m = 0; m < player.pungCount; m++) {
                            byte tile = probeTiles[k];
                            if (tile == player.pungTiles[m]) {
                                player.chosenTile = tile;
                                player.seatFlags = flags | 0x200;
                                return;
                            }
                        }
                    }
                }
                flags |= 0x1000;
                // Among several ties, a tile already on the discard stack is preferred, newest
                // first. Each match is taken on a roll of 4 to 9 out of 0 to 9, six in ten;
                // failing that, a tie is picked at random.
                if (picks == 1) {
                    player.chosenTile = probeTiles[0];
                } else {
                    for (int k = stackSize - 1; k >= 0; k--) {
                        for (int m = 0; m < picks; m++) {
                            if (pushedTiles[k] == probeTiles[m] && nextRandom(10) > 3) {
                                player.chosenTile = probeTiles[m];
                                player.seatFlags = flags;
                                return;
                            }
                        }
                    }
                    if (picks <= 0) {
                        player.chosenTile = probeTiles[0];
                    } else {
                        player.chosenTile = probeTiles[nextRandom(picks)];
                    }
                }
            }
        } else {
            // Another seat's discard: weigh the pung and chow offers, then a kong of the discard.
            int count = stackSize;
            if (count > 0) {
                byte discard = pushedTiles[count - 1];
                if ((flags & 0x30) != 0) {
                    int ready = 0x100000 & flags;
                    // A waiting hand with no melds of its own and with waits still unseen declines
                    // every claim and keeps its flags.
                    if (ready != 0 && player.exposedKongCount + player.pungCount + player.chowRunCount == 0 && player.unseenWaitCount != 0) {
                        player.seatFlags = flags;
                        return;
                    }
                    int len = player.concealedCount;
                    int options;
                    // pungChance 0 always tries the pung. Otherwise only a roll of 0 to 99 below
                    // pungChance does, so -1 never tries. chowChance works the same way.
                    if ((flags & 0x10) != 0 && (strategy.pungChance == 0 || nextRandom(100) < strategy.pungChance)) {
                        System.arraycopy(player.concealedTiles, 0, probeGroups[0], 0, len);
                        // The two copies are taken at findTile's index and the slot after it, so
                        // they must be adjacent, as in a sorted hand.
                        int pos = findTile(discard, probeGroups[0], len);
                        byte[] trial = probeGroups[0];
                        trial[pos] = 100;
                        trial[pos + 1] = 100;
                        sortBytes(len, trial);
                        // 3 marks the pung trial, and chow trials store their chowOptions row, 0 to
                        // 2. The four rows of probeGroups hold one pung and at most three chows.
                        probeIndex[0] = 3;
                        options = 1;
                    } else {
                        options = 0;
                    }
                    if ((flags & 0x20) != 0 && (strategy.chowChance == 0 || nextRandom(100) < strategy.chowChance)) {
                        int k = 0;
                        while (k < player.chowOptionCount) {
                            System.arraycopy(player.concealedTiles, 0, probeGroups[options], 0, len);
                            byte[] trial = probeGroups[options];
                            trial[findTile(player.chowOptions[k][0], trial, len)] = 100;
                            trial[findTile(player.chowOptions[k][1], trial, len)] = 100;
                            sortBytes(len, probeGroups[options]);
                            probeIndex[options] = k;
                            k++;
                            options++;
                        }
                    }
                    if (options == 0) {
                        player.seatFlags = flags;
                        return;
                    }
                    // Every trial hand is two tiles shorter than the concealed hand.
                    len -= 2;
                    int best;
                    // The baseline is the meld count of the hand as it stands. A trial needs at
                    // least that many melds and a totalScore above the best so far (starting at
                    // 0); after a pick, the bar rises to that trial's meld count plus one. A
                    // waiting hand makes no pung or chow.
                    if (ready == 0) {
                        decompose(player.concealedTiles, player.concealedCount, 0, false);
                        int bestGroups = groupCount;
                        int bestScore = 0;
                        best = -1;
                        for (int k = 0; k < options; k++) {
                            evaluateHand(seat, probeGroups[k], len);
                            int groups = groupCount;
                            if (groups >= bestGroups) {
                                int total = totalScore;
                                if (total > bestScore) {
                                    groups++;
                                    best = probeIndex[k];
                                    bestScore = total;
                                    bestGroups = groups;
                                }
                            }
                        }
                    } else {
                        best = -1;
                    }
                    if (best != -1) {
                        // option 3 is the pung, lower numbers are chow options
                        if (best == 3) {
                            flags |= 0x400;
                            player.chosenTile = discard;
                        } else {
                            // chowOptions[best][2] is the lowest tile of the run, the value tryChow
                            // takes.
                            player.chosenTile = player.chowOptions[best][2];
                            flags |= 0x800;
                        }
                        player.claimChoice = player.chosenTile;
                    }
                }
                // A kong of the discard needs bit 8 with no pung, chow or lock bits, at least one
                // shown meld, and a kongChance roll like pungChance's. Honors are always taken. A
                // suited tile with a hand tile one or two ranks away is kept for runs, and the
                // flags so far are stored unchanged.
                if ((0x200c08 & flags) == 8 && player.exposedKongCount + player.pungCount + player.chowRunCount != 0
                        && (strategy.kongChance == 0 || nextRandom(100) < strategy.kongChance)) {
                    boolean take;
                    if (discard >= 31) {
                        take = true;
                    } else {
                        int rank = discard % 10;
                        if (rank >= 3 && indexOf(discard - 2, player.concealedTiles, player.concealedCount) >= 0
                                || rank >= 2 && indexOf(discard - 1, player.concealedTiles, player.concealedCount) >= 0
                                || rank <= 8 && indexOf(discard + 1, player.concealedTiles, player.concealedCount) >= 0
                                || rank <= 7 && indexOf(discard + 2, player.concealedTiles, player.concealedCount) >= 0) {
                            player.seatFlags = flags;
                            return;
                        }
                        take = false;
                    }
                    if (take) {
                        flags |= 0x200;
                        player.chosenTile = discard;
                    }
                }
            }
        }
        player.seatFlags = flags;
    }

    /** Recomputes, per seat, how many copies of each tile are still unseen. */
    public final void updateUnseen() {
        // Example: with one 5 discarded, tileCounts[5] is 3, so a seat holding two 5s ends with
        // unseenCounts[5] at 1.
        for (int seat = playerCount - 1; seat >= 0; seat--) {
            CipherState player = seats[seat];
            System.arraycopy(tileCounts, 0, player.unseenCounts, 0, 52);
            for (int k = player.concealedCount - 1; k >= 0; k--) {
                // The seat's own hand tiles, and below four per concealedKongs entry, are taken off
                // the table-wide counts.
                player.unseenCounts[player.concealedTiles[k]]--;
            }
            for (int k = player.concealedKongCount - 1; k >= 0; k--) {
                player.unseenCounts[player.concealedKongs[k]] -= 4;
            }
        }
    }

    /**
     * Turns seatFlags plus the caller's answer in action and tile into the next step in move.
     * Action 0 discards value, 1 or 2 goes on with no claim, and 3 is a win by the seats in the
     * value mask. 5 is the bit-4 action, 6 a kong, 7 a pung and 8 a chow. 10 to 12 ask for a tile
     * from the value mask, and 13 prompts with option bits. On entry, move.seat and move.options
     * name the seat last prompted and what it was asked.
     */
    public final void computeMove(Layout move, int action, int tile) {
        int[] winners = new int[4];
        byte[] chowTiles = new byte[20];
        int lastSeat = move.seat;
        int lastOptions = move.options;
        int seat = currentSeat;
        move.seat = seat;
        move.action = 0;
        move.value = 0;
        move.source = 0;
        move.options = 0;
        CipherState player = seats[seat];
        PieceShape strategy = strategies[seat];
        int flags = player.seatFlags;
        // Own turn (0x80000). Other seats able to win, which after tryKong means on the added kong
        // tile, come first; then this seat's win, bit-4 action, kong and discard.
        if ((0x80000 & flags) != 0) {
            if ((flags & 0x4000) != 0) {
                int chosen = player.chosenTile;
                // A flower chosen under 0x4000 is played at once, before any win checks.
                if (chosen >= 41 && chosen <= 48) {
                    move.action = 0;
                    move.value = chosen;
                    return;
                }
            }
            // Other seats are checked in turn order after currentSeat. A forced win, an active
            // seat's win choice, or a caller answer of 1 ends the move as a win by that seat.
            for (int step = 1; step < this.playerCount; step++) {
                int other = (currentSeat + step) % this.playerCount;
                CipherState otherPlayer = seats[other];
                int otherFlags = otherPlayer.seatFlags;
                if ((otherFlags & 1) != 0) {
                    if ((otherFlags & 0x2000) != 0 || otherPlayer.strategy.active && (otherFlags & 0x40) != 0) {
                        action = 1;
                    }
                    if (action == 1) {
                        move.action = 3;
                        move.seat = other;
                        move.value = 1 << other;
                        return;
                    }
                    // A seat whose strategy is inactive is prompted with options 1 until it
                    // passes. An answer of 0 from the seat last asked with options 1 records its
                    // pass bit, 0x8000000.
                    if (!otherPlayer.strategy.active) {
                        if (action == 0 && lastSeat == other && lastOptions == 1) {
                            otherPlayer.seatFlags = otherFlags | 0x8000000;
                        }
                        if ((otherPlayer.seatFlags & 0x8000000) == 0) {
                            move.action = 13;
                            move.seat = other;
                            move.options = 1;
                            return;
                        }
                    }
                }
            }
            // Claim bits do not apply on the seat's own turn. Bit 4 survives only under rule 9 or
            // 10 and while unlocked. Bit 2 is then set from bit 4 or the lock and kept only under
            // rule 10 without 0x400000.
            int state = flags & ~0x30;
            if (!this.rules[9].enabled && !this.rules[10].enabled || (0x200000 & state) != 0) {
                state &= ~4;
            }
            if ((0x200004 & state) != 0) {
                state |= 2;
            }
            if (!this.rules[10].enabled || (0x400000 & state) != 0) {
                state &= ~2;
            }
            int prompt;
            // prompt collects the choices offered to an inactive seat: 1 win, 4 bit-4 action, 8
            // kong; 0x40 for the discard is added at the end.
            if ((state & 1) != 0) {
                if ((state & 0x2000) != 0 || strategy.active && (state & 0x40) != 0) {
                    action = 1;
                }
                if (action == 1) {
                    move.action = 3;
                    move.value = 1 << currentSeat;
                    return;
                }
                prompt = !strategy.active ? 1 : 0;
            } else {
                prompt = 0;
            }
            if ((state & 4) != 0) {
                boolean auto = strategy.active;
                if (auto && (state & 0x100) != 0) {
                    tile = player.chosenTile;
                    action = 3;
                }
                // An answer of 3 with a positive tile sends action 5; otherwise action 10 with
                // options 4 asks the seat to choose.
                if (action == 3) {
                    if (tile > 0) {
                        move.action = 5;
                        move.value = tile;
                        return;
                    }
                    move.action = 10;
                    move.options = 4;
                    move.value = maskOf(player.concealedTiles, player.concealedCount, player.hashBuffer, 0);
                    return;
                }
                if (!auto) {
                    prompt |= 4;
                }
            }
            if ((state & 8) != 0) {
                boolean auto = strategy.active;
                if (auto && (state & 0x200) != 0) {
                    tile = player.chosenTile;
                    action = 4;
                }
                // For an answer of 4, tile -1 with a single kong option uses that option. A
                // positive tile sends action 6; otherwise action 11 asks the seat to choose, with
                // the mask of the kong options' positions in the hand.
                if (action == 4) {
                    if (tile == -1 && player.kongOptionCount == 1) {
                        tile = player.kongOptions[0];
                    }
                    if (tile > 0) {
                        move.action = 6;
                        move.value = tile;
                        return;
                    }
                    move.action = 11;
                    move.options = 8;
                    move.value = maskOf(player.concealedTiles, player.concealedCount, player.kongOptions, player.kongOptionCount);
                    return;
                }
                if (!auto) {
                    prompt |= 8;
                }
            }
            // An active seat discards its own choice, and 0x4000 forces chosenTile for any seat.
            // Otherwise the seat is prompted with the collected bits plus 0x40.
            if (strategy.active && (state & 0x1000) != 0 || (state & 0x4000) != 0) {
                tile = player.chosenTile;
                action = 7;
            }
            // A discard with tile 0 is not sent; the seat is prompted instead with value -1.
            if (action == 7 && tile != 0) {
                move.action = 0;
                move.value = tile;
                return;
            }
            move.action = 13;
            move.options = prompt | 0x40;
            move.value = -1;
            return;
        }
        // Claim phase after a discard, with currentSeat already the seat after the discarder. Any
        // forced win ends the move at once.
        int state = flags & ~6;
        int other = 0;
        for (int step = 0; step < this.playerCount; step++) {
            other = (currentSeat + step) % this.playerCount;
            int otherFlags = seats[other].seatFlags;
            if ((otherFlags & 1) != 0 && (otherFlags & 0x2000) != 0) {
                move.action = 3;
                move.seat = other;
                move.value = 1 << other;
                return;
            }
        }
        // Active seats have their AI decision turned into answer bits: win 0x10000000, kong
        // 0x20000000, pung 0x40000000, chow 0x80000000 with chowChoice, and otherwise pass
        // 0x8000000.
        for (int k = 0; k < this.playerCount; k++) {
            CipherState p = seats[k];
            if (p.strategy.active) {
                int f = p.seatFlags;
                if ((f & 0x40) != 0) {
                    p.seatFlags = f | 0x10000000;
                } else if ((f & 0x200) != 0) {
                    p.seatFlags = 0x20000000 | f;
                } else if ((f & 0x400) != 0) {
                    p.seatFlags = f | 0x40000000;
                } else if ((f & 0x800) != 0) {
                    p.seatFlags = f | 0x80000000;
                    p.chowChoice = p.chosenTile;
                } else {
                    p.seatFlags = f | 0x8000000;
                }
            }
        }
        // The caller's answer is recorded for lastSeat in the same way: 0 pass, 1 win, 4 kong, 5
        // pung, and 6 chow with tile as the run's low tile.
        if (action == 0) {
            seats[lastSeat].seatFlags |= 0x8000000;
        } else if (action == 1) {
            seats[lastSeat].seatFlags |= 0x10000000;
        } else if (action == 4) {
            seats[lastSeat].seatFlags |= 0x20000000;
        } else if (action == 5) {
            seats[lastSeat].seatFlags |= 0x40000000;
        } else if (action == 6) {
            CipherState p = seats[lastSeat];
            p.seatFlags |= 0x80000000;
            p.chowChoice = tile;
        }
        // Allowed winners per discard: 1, or 2 under rule 4, or 3 under rule 5, which overrides
        // rule 4.
        int maxWinners;
        if (this.rules[4].enabled) {
            maxWinners = 2;
        } else {
            maxWinners = 1;
        }
        if (this.rules[5].enabled) {
            maxWinners = 3;
        }
        // winning counts every seat able to win. When more than one can and maxWinners is at least
        // 2, the first maxWinners of them in turn order win without being asked.
        int winning = 0;
        for (int k = 0; k < this.playerCount; k++) {
            if ((seats[(currentSeat + k) % this.playerCount].seatFlags & 1) != 0) {
                winning++;
            }
        }
        int found = 0;
        for (int k = 0; k < this.playerCount; k++) {
            other = (currentSeat + k) % this.playerCount;
            int f = seats[other].seatFlags;
            if ((f & 1) != 0) {
                if (found == maxWinners) {
                    break;
                }
                if (maxWinners >= 2 && winning >= 2) {
                    winners[found] = other;
                    found++;
                } else if ((f & 0x10000000) == 0) {
                    // With one winner allowed, a seat that answered win joins. A seat with no
                    // answer yet is prompted with options 1, plus 8, 0x10 or 0x20 for its other
                    // offers. A seat that answered otherwise is passed over.
                    if ((f & 0xf8000000) == 0) {
                        move.action = 13;
                        move.seat = other;
                        move.options = 1;
                        if ((f & 8) != 0) {
                            move.options = 9;
                        }
                        if ((f & 0x10) != 0) {
                            move.options |= 0x10;
                        }
                        if ((f & 0x20) != 0) {
                            move.options |= 0x20;
                        }
                        return;
                    }
                } else {
                    winners[found] = other;
                    found++;
                }
            }
        }
        // value is the mask of winning seats; for example, seats 1 and 3 give 2 + 8 = 10.
        // move.seat is the last seat the loop reached.
        if (found != 0) {
            int mask = 0;
            for (int k = 0; k < found; k++) {
                mask |= 1 << winners[k];
            }
            move.action = 3;
            move.seat = other;
            move.value = mask;
            return;
        }
        // Kongs come next, then pungs, each in turn order from currentSeat. An accepted claim is
        // sent, an unanswered offer is prompted, and a declined one is passed over.
        for (int k = 0; k < this.playerCount; k++) {
            int s = (currentSeat + k) % this.playerCount;
            CipherState p = seats[s];
            int f = p.seatFlags;
            if ((f & 8) != 0) {
                if ((f & 0x20000000) != 0) {
                    move.action = 6;
                    move.seat = s;
                    move.value = p.kongOptions[0];
                    return;
                }
                if ((f & 0xf8000000) == 0) {
                    move.action = 13;
                    move.seat = s;
                    move.options = 8;
                    if ((f & 0x10) != 0) {
                        move.options = 24;
                    }
                    if ((f & 0x20) != 0) {
                        move.options |= 0x20;
                    }
                    return;
                }
            }
        }
        for (int k = 0; k < this.playerCount; k++) {
            int s = (currentSeat + k) % this.playerCount;
            int f = seats[s].seatFlags;
            if ((f & 0x10) != 0) {
                if ((f & 0x40000000) != 0) {
                    move.action = 7;
                    move.seat = s;
                    // Action 7 carries the top discard and the seat that discarded it.
                    int top = stackSize;
                    move.value = pushedTiles[top - 1];
                    move.source = pushedSeats[top - 1];
                    return;
                }
                if ((f & 0xf8000000) == 0) {
                    move.action = 13;
                    move.seat = s;
                    move.options = 16;
                    if ((f & 0x20) != 0) {
                        move.options = 48;
                    }
                    return;
                }
            }
        }
        int current = currentSeat;
        CipherState p = seats[current];
        int f = p.seatFlags;
        if ((f & 0x20) != 0) {
            int pending;
            if ((f & 0x80000000) != 0) {
                int chow;
                // With one option the run is known; otherwise the low tile the seat named
                // (chowChoice) is used. If that is 0 the seat still has to choose, so its chow
                // answer bit is cleared and it is asked with the hand tiles of every option.
                if (p.chowOptionCount == 1) {
                    chow = p.chowOptions[0][2];
                } else {
                    chow = p.chowChoice;
                }
                if (chow > 0) {
                    move.action = 8;
                    move.seat = current;
                    move.value = chow;
                    move.source = pushedSeats[stackSize - 1];
                    return;
                }
                move.action = 12;
                pending = 2;
            } else if ((f & 0xf8000000) == 0) {
                move.action = 13;
                pending = 1;
            } else {
                pending = 0;
            }
            // maskOf looks the option tiles up in the sorted hand, so a tile shared by two options
            // sets a single bit.
            if (pending > 0) {
                int n = 0;
                for (int k = 0; k < p.chowOptionCount; k++) {
                    byte[] option = p.chowOptions[k];
                    chowTiles[n++] = option[0];
                    chowTiles[n++] = option[1];
                }
                p.seatFlags &= 0x7fffffff;
                move.seat = current;
                move.options = 32;
                move.value = maskOf(p.concealedTiles, p.concealedCount, chowTiles, n);
                return;
            }
        }
        // Nothing was claimed: action 2 when the flags carry 0x20000, otherwise 1.
        move.action = (0x20000 & state) != 0 ? 2 : 1;
    }

    /**
     * Applies a kong of tile for the first seat with bit 8 among currentSeat and the next two,
     * which becomes currentSeat. On its own turn the kong extends a pung or uses four hand tiles;
     * otherwise it takes the top discard with three hand copies. Returns false only when rule 1
     * stops the round.
     */
    public final boolean tryKong(int tile) {
        int step = 0;
        int claimer = 0;
        boolean found = false;
        while (step < 3) {
            // Seat numbers wrap with & 3, the four-seat step.
            claimer = currentSeat + step & 3;
            if ((seats[claimer].seatFlags & 8) != 0) {
                found = true;
                break;
            }
            step++;
        }
        if (!found) {
            return true;
        }
        currentSeat = claimer;
        CipherState player = seats[claimer];
        int flags = player.seatFlags;
        // flags is read before clearFlags, which drops 0x80000 and the kong offers.
        clearFlags();
        if ((flags & 0x80000) != 0) {
            int k = 0;
            boolean promoted;
            while (true) {
                if (k >= player.pungCount) {
                    promoted = false;
                    break;
                }
                // A tile that matches a pung in pungTiles makes this an added kong; otherwise it is
                // a kong of four hand tiles.
                if (tile == player.pungTiles[k]) {
                    promoted = true;
                    break;
                }
                k++;
            }
            if (promoted) {
                // The pung leaves pungTiles by shifting later entries down, and its meld log entry
                // changes from kind 2 to kind 1.
                int m = k + 1;
                int count;
                while (true) {
                    count = player.pungCount;
                    if (m >= count) {
                        break;
                    }
                    player.pungTiles[m - 1] = player.pungTiles[m];
                    m++;
                }
                player.pungCount = count - 1;
                player.exposedKongs[player.exposedKongCount++] = (byte) tile;
                for (int n = 0; n < player.meldCount; n++) {
                    int[] kinds = player.meldKinds;
                    if (kinds[n] == 2 && tile == player.meldTiles[n]) {
                        kinds[n] = 1;
                        break;
                    }
                }
                player.concealedTiles[findTile(tile, player.concealedTiles, player.concealedCount)] = 100;
                // The pung's three were counted when shown; only the added tile is new.
                tileCounts[tile]--;
                sortBytes(player.concealedCount, player.concealedTiles);
                player.concealedCount--;
                lastMoveType = 2;
            } else {
                // Concealed kong: it is logged as meld kind 0 and in concealedKongs, and all four
                // hand copies leave the hand and tileCounts.
                byte kong = player.concealedKongs[player.concealedKongCount++] = (byte) tile;
                int log = player.meldCount;
                player.meldTiles[log] = kong;
                player.meldCount = log + 1;
                player.meldKinds[log] = 0;
                player.concealedTiles[findTile(tile, player.concealedTiles, player.concealedCount)] = 100;
                player.concealedTiles[findTile(tile, player.concealedTiles, player.concealedCount)] = 100;
                player.concealedTiles[findTile(tile, player.concealedTiles, player.concealedCount)] = 100;
                player.concealedTiles[findTile(tile, player.concealedTiles, player.concealedCount)] = 100;
                tileCounts[tile] -= 4;
                sortBytes(player.concealedCount, player.concealedTiles);
                player.concealedCount -= 4;
                lastMoveType = 1;
            }
        } else {
            // Kong of a discard, logged as kind 1. The three hand copies are taken from findTile's
            // index onward, so they must be adjacent, as in a sorted hand.
            byte discard = pushedTiles[--stackSize];
            int meld = player.exposedKongCount++;
            int log = player.meldCount;
            player.exposedKongs[meld] = player.meldTiles[log] = discard;
            player.meldCount = log + 1;
            player.meldKinds[log] = 1;
            int pos = findTile(discard, player.concealedTiles, player.concealedCount);
            byte[] hand = player.concealedTiles;
            hand[pos] = 100;
            hand[pos + 1] = 100;
            hand[pos + 2] = 100;
            tileCounts[discard] -= 3;
            sortBytes(player.concealedCount, hand);
            player.concealedCount -= 3;
            lastMoveType = 3;
        }
        // The result of setting 0x20000 is kept in updated so the rule 2 win adds its bits on top.
        int updated = player.seatFlags |= 0x20000;
        // Rule 2: four or more kongs by one seat win at once, with winKind 3 and bits 0x2041
        // (forced win, AI take, win).
        if (this.rules[2].enabled && player.concealedKongCount + player.exposedKongCount >= 4) {
            player.winKind = 3;
            // After the pop, stackSize points at the discard just taken. pushedSeats still holds
            // the seat that discarded it, because popping never clears the slot.
            player.payer = lastMoveType == 3 ? pushedSeats[stackSize] : 4;
            player.seatFlags = updated | 0x2041;
            return true;
        }
        if (this.rules[1].enabled) {
            int total = 0;
            for (int k = 0; k < 4; k++) {
                CipherState p = seats[k];
                total += p.concealedKongCount + p.exposedKongCount;
            }
            // Rule 1: four kongs across the table stop the round with dealerStays and streakRises
            // set. newRound handles that like a win by dealerSeat: the same seat stays and its
            // streak rises.
            if (total >= 4) {
                dealerStays = 1;
                streakRises = 1;
                return false;
            }
        }
        // Under rule 8 every kong shortens the wall by one.
        if (this.rules[8].enabled) {
            wallSize--;
        }
        updateUnseen();
        if (lastMoveType == 2) {
            // the others may rob the promoted kong
            for (int k = 1; k < 4; k++) {
                int current = currentSeat;
                // fromSeat is the seat plus one, so it is non-zero even for seat 0 and gives the
                // others winKind 1 with this seat as payer.
                checkWin(k + current & 3, tile, current + 1);
            }
        }
        // The claimer's kinds, waits and AI choice are rebuilt; bit 8 stays as clearFlags left it.
        CipherState current = seats[currentSeat];
        countDistinctIndexed(current.concealedTiles, current.concealedCount, handKinds, handKindCounts, handKindStarts);
        refreshWaits(currentSeat);
        chooseAction(currentSeat);
        return true;
    }

    /**
     * Pung of the top discard for the first seat, among currentSeat and the two after it, with bit
     * 0x10 and no lock. Two hand copies are removed and the meld is logged as kind 2 in pungTiles.
     * 0x80000 makes that seat discard next. Nothing happens when no seat qualifies.
     */
    public final void tryPung() {
        int step = 0;
        int claimer = 0;
        boolean found = false;
        while (step < 3) {
            claimer = currentSeat + step & 3;
            if ((seats[claimer].seatFlags & 0x200010) == 16) {
                found = true;
                break;
            }
            step++;
        }
        if (!found) {
            return;
        }
        clearFlags();
        currentSeat = claimer;
        CipherState player = seats[claimer];
        byte discard = pushedTiles[--stackSize];
        int meld = player.pungCount++;
        int log = player.meldCount;
        player.meldTiles[log] = discard;
        player.pungTiles[meld] = discard;
        player.meldCount = log + 1;
        player.meldKinds[log] = 2;
        player.claimedTile = discard;
        // Two hand copies go, since the discard was already counted off tileCounts when it was
        // played.
        player.concealedTiles[findTile(discard, player.concealedTiles, player.concealedCount)] = 100;
        player.concealedTiles[findTile(discard, player.concealedTiles, player.concealedCount)] = 100;
        tileCounts[discard] -= 2;
        sortBytes(player.concealedCount, player.concealedTiles);
        player.concealedCount -= 2;
        player.seatFlags |= 0x88000;
        updateUnseen();
        CipherState current = seats[currentSeat];
        int kinds = countDistinctIndexed(current.concealedTiles, current.concealedCount, handKinds, handKindCounts, handKindStarts);
        refreshWaits(currentSeat);
        refreshKongs(currentSeat, 0, handKinds, handKindCounts, kinds);
        chooseAction(currentSeat);
    }

    /**
     * Locks a waiting hand (0x200000) when rule 9 or 10 is on. Under rule 9, locking with no more
     * than 9 discards out and no melds anywhere sets earlyWaitLevel to 1. earlyWaitLevel becomes 2
     * instead when no more than playerCount + 1 discards are out. scoreRound pays labels 24 and 29
     * for these.
     */
    public final void lockHand(CipherState player) {
        int seat = 0;
        for (int k = 0; k < this.playerCount && (seats[k].seatFlags & 0x200000) == 0; k++) {}
        int flags = player.seatFlags;
        if ((flags & 4) != 0 && (0x100000 & flags) != 0 && (flags & 0x200000) == 0) {
            boolean earlyRule = this.rules[9].enabled;
            if (earlyRule || this.rules[10].enabled) {
                player.seatFlags = flags | 0x200000;
                if (earlyRule && stackSize <= 9) {
                    // melds totals the shown melds of the first playerCount seats. Example: at
                    // four seats with no melds, stackSize 5 gives earlyWaitLevel 2, and stackSize
                    // 6 to 9 gives 1.
                    int melds = 0;
                    int count;
                    while (true) {
                        count = this.playerCount;
                        if (seat >= count) {
                            break;
                        }
                        CipherState p = seats[seat];
                        melds += p.exposedKongCount + p.pungCount + p.chowRunCount;
                        seat++;
                    }
                    if (melds == 0) {
                        player.earlyWaitLevel = 1;
                        if (stackSize <= count + 1) {
                            player.earlyWaitLevel = 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Labels and pays every seat marked 0x1000000. When dealerSeat is among them, dealerStays and
     * streakRises stay 1, so newRound keeps it and raises its streak; otherwise the turn moves on.
     */
    public final void scoreRound() {
        dealerStays = 0;
        streakRises = 0;
        if ((seats[dealerSeat].seatFlags & 0x1000000) != 0) {
            dealerStays = 1;
            streakRises = 1;
        }
        for (int seat = 0; seat < this.playerCount; seat++) {
            CipherState player = seats[seat];
            if ((player.seatFlags & 0x1000000) == 0) {
                continue;
            }
            int how = player.winKind;
            // winKind 3 to 5 are the special wins from kongs and flowers. They get only their own
            // label (35, 36 or 37) and skip the hand analysis.
            if (how >= 3) {
                if (how == 3) {
                    addLabel(seat, 35, 0, null);
                }
                if (player.winKind == 4) {
                    addLabel(seat, 36, 0, null);
                }
                if (player.winKind == 5) {
                    addLabel(seat, 37, 0, null);
                }
            } else {
                byte[] full = this.fullHand;
                // Fills pairTiles with every pair choice. The checks below decompose once per
                // entry, and decompose leaves pairTiles alone.
                canWin(player.concealedTiles, player.concealedCount, true);
                // fullHand is the concealed tiles plus three tiles per meld: runs as low, low + 1
                // and low + 2, and triplets and kongs as three copies, so a kong counts as a
                // triplet below.
                int len = this.scanLength = player.concealedCount;
                System.arraycopy(player.concealedTiles, 0, full, 0, len);
                for (int k = 0; k < player.meldCount; k++) {
                    int tile = player.meldTiles[k];
                    int kind = player.meldKinds[k];
                    if (kind != 0 && kind != 1 && kind != 2) {
                        if (kind == 3) {
                            int pos = this.scanLength;
                            full[pos] = (byte) tile;
                            full[pos + 1] = (byte) (tile + 1);
                            full[pos + 2] = (byte) (tile + 2);
                            this.scanLength = pos + 3;
                        }
                    } else {
                        int pos = this.scanLength;
                        byte same = (byte) tile;
                        full[pos] = same;
                        full[pos + 1] = same;
                        full[pos + 2] = same;
                        this.scanLength = pos + 3;
                    }
                }
                sortBytes(this.scanLength, full);
                this.tileKinds = countDistinct(full, this.scanLength, this.kindTiles, this.kindCounts);
                resultKind = 0;
                int tableMelds = 0;
                for (int k = 0; k < 4; k++) {
                    CipherState p = seats[k];
                    tableMelds += p.exposedKongCount + p.pungCount + p.chowRunCount;
                }
                // Quick wins need no melds on the whole table; the discard count then separates
                // categories 1 to 3.
                if (tableMelds == 0) {
                    int top = stackSize;
                    if (top == 0) {
                        resultKind = 1;
                    } else if (top < 4) {
                        if (player.payer == 4) {
                            resultKind = 3;
                        } else {
                            resultKind = 2;
                        }
                    }
                }
                byte[] tally = this.tileTally;
                this.pairMask = 0;
                this.tripletMask = 0;
                this.flowerMask = 0;
                handFlags = 0;
                // handFlags 1: a self-drawn, fully concealed hand that is not a quick win.
                if (resultKind == 0 && player.payer == 4 && player.exposedKongCount + player.pungCount + player.chowRunCount == 0) {
                    handFlags = 1;
                }
                for (int k = 0; k < player.flowerCount; k++) {
                    this.flowerMask |= 1 << (player.flowerTiles[k] - 41);
                }
                int flowers = this.flowerMask;
                // All of 41-44 gives bit 2, and all of 45-48 gives bit 4.
                if ((flowers & 0xf) == 15) {
                    handFlags |= 2;
                }
                if ((flowers & 0xf0) == 240) {
                    handFlags |= 4;
                }
                for (int k = 0; k < this.tileKinds; k++) {
                    int tile = this.kindTiles[k];
                    if (tile >= 31) {
                        int cnt = this.kindCounts[k];
                        if (cnt == 3) {
                            this.tripletMask |= 1 << (tile - 31);
                        } else if (cnt == 2) {
                            this.pairMask |= 1 << (tile - 31);
                        }
                    }
                }
                int triplets = this.tripletMask;
                // Winds 31-34 are bits 0-3 and dragons 35-37 bits 4-6. Four wind triplets give
                // 0x10, and all four winds as triplets or pairs give 8. Three dragon triplets give
                // 0x40, and three dragons as triplets or pairs give 0x20.
                if ((triplets & 0xf) == 15) {
                    handFlags |= 0x10;
                } else if (((this.pairMask | triplets) & 0xf) == 15) {
                    handFlags |= 8;
                }
                if ((triplets & 0x70) == 112) {
                    handFlags |= 0x40;
                } else if (((triplets | this.pairMask) & 0x70) == 112) {
                    handFlags |= 0x20;
                }
                // With no chow melds and no runs in the concealed split, 0x80 marks an all-triplet
                // hand. 0x100 survives when every suited kind is rank 1 or 9, and 0x200 when there
                // are also no honors.
                if (player.chowRunCount == 0) {
                    decompose(player.concealedTiles, player.concealedCount, 0, false);
                    int runs = 0;
                    for (int k = 0; k < groupCount; k++) {
                        if (groupKinds[k] != 0) {
                            runs++;
                        }
                    }
                    if (runs == 0) {
                        handFlags |= 0x380;
                        for (int k = 0; k < this.tileKinds; k++) {
                            byte tile = this.kindTiles[k];
                            if (tile >= 31) {
                                handFlags &= ~0x200;
                            } else {
                                int rank = tile % 10;
                                if (rank >= 2 && rank <= 8) {
                                    handFlags &= ~0x300;
                                    break;
                                }
                            }
                        }
                    }
                }
                if ((handFlags & 0x80) == 0) {
                    for (int k = 0; k < player.meldCount; k++) {
                        byte tile = player.meldTiles[k];
                        int rank = tile % 10;
                        if (player.meldKinds[k] == 3) {
                            if (rank < 2 || rank > 6) {
                                continue;
                            }
                            handFlags &= ~0xc00;
                        } else {
                            if (tile >= 31) {
                                handFlags &= ~0x800;
                                continue;
                            }
                            if (rank < 2 || rank > 8) {
                                continue;
                            }
                            handFlags &= ~0xc00;
                        }
                        break;
                    }
                    if ((handFlags & 0xc00) != 0) {
                        int k = 0;
                        int pairs;
                        int pair = 0;
                        while (true) {
                            pairs = pairCount;
                            if (k >= pairs) {
                                break;
                            }
                            pair = pairTiles[k];
                            if (pair >= 31) {
                                break;
                            }
                            int rank = pair % 10;
                            if (rank == 1 || rank == 9) {
                                break;
                            }
                            k++;
                        }
                        if (k == pairs) {
                            handFlags &= ~0xc00;
                        } else {
                            decompose(player.concealedTiles, player.concealedCount, pair, true);
                            for (int m = 0; m < groupCount; m++) {
                                byte first = groupTiles[m][0];
                                int rank = first % 10;
                                if (groupKinds[m] == 1) {
                                    if (rank >= 2 && rank <= 6) {
                                        handFlags &= ~0xc00;
                                        break;
                                    }
                                } else if (first >= 31) {
                                    handFlags &= ~0x800;
                                } else if (rank >= 2 && rank <= 8) {
                                    handFlags &= ~0xc00;
                                    break;
                                }
                            }
                        }
                    }
                }
                // For each pair choice, concealed runs are tallied by low tile. A tally of 2 is
                // the same run twice (0x1000), and runs at ranks 1, 4 and 7 of one suit give
                // 0x2000. With exposed chows added, one run start in all three suits gives 0x4000.
                // A bit stays set once any pair choice earns it.
                for (int k = 0; k < pairCount; k++) {
                    int n = tally.length;
                    while (--n >= 0) {
                        tally[n] = 0;
                    }
                    decompose(player.concealedTiles, player.concealedCount, pairTiles[k], true);
                    for (int m = 0; m < groupCount; m++) {
                        if (groupKinds[m] == 1) {
                            tally[groupTiles[m][0]]++;
                        }
                    }
                    for (int m = 1; m <= 29; m++) {
                        if (tally[m] == 2) {
                            handFlags |= 0x1000;
                            break;
                        }
                    }
                    if (tally[1] != 0 && tally[4] != 0 && tally[7] != 0 || tally[11] != 0 && tally[14] != 0 && tally[17] != 0
                            || tally[21] != 0 && tally[24] != 0 && tally[27] != 0) {
                        handFlags |= 0x2000;
                    }
                    for (int m = 0; m < player.chowRunCount; m++) {
                        tally[player.chowRuns[m]]++;
                    }
                    for (int m = 1; m < 7; m++) {
                        if (tally[m] != 0 && tally[m + 10] != 0 && tally[m + 20] != 0) {
                            handFlags |= 0x4000;
                            break;
                        }
                    }
                }
                // seen marks triplets from the concealed split and every kong and pung; the same
                // rank in all three suits gives 0x8000.
                int[] seen = new int[48];
                for (int k = 0; k < pairCount; k++) {
                    for (int m = 47; m >= 0; m--) {
                        seen[m] = 0;
                    }
                    decompose(player.concealedTiles, player.concealedCount, pairTiles[k], true);
                    for (int m = 0; m < groupCount; m++) {
                        if (groupKinds[m] == 0) {
                            seen[groupTiles[m][0]] = 1;
                        }
                    }
                    for (int m = 0; m < player.concealedKongCount; m++) {
                        seen[player.concealedKongs[m]] = 1;
                    }
                    for (int m = 0; m < player.exposedKongCount; m++) {
                        seen[player.exposedKongs[m]] = 1;
                    }
                    for (int m = 0; m < player.pungCount; m++) {
                        seen[player.pungTiles[m]] = 1;
                    }
                    for (int m = 1; m < 7; m++) {
                        if (seen[m] != 0 && seen[m + 10] != 0 && seen[m + 20] != 0) {
                            handFlags |= 0x8000;
                            break;
                        }
                    }
                }
                // concealedPungs is the most triplets over all pair choices plus the
                // concealedKongs. On a win from a discard, the last sorted tile is left out. Values
                // 3, 4 and 5 give labels 19, 28 and 31.
                this.concealedPungs = 0;
                for (int k = 0; k < pairCount; k++) {
                    decompose(player.concealedTiles, player.concealedCount - (player.payer == 4 ? 0 : 1), pairTiles[k], false);
                    int triples = 0;
                    for (int m = 0; m < groupCount; m++) {
                        if (groupKinds[m] == 0) {
                            triples++;
                        }
                    }
                    if (triples > this.concealedPungs) {
                        this.concealedPungs = triples;
                    }
                }
                this.concealedPungs += player.concealedKongCount;
                // suitMask gathers tile / 10 over fullHand, so flowers, which are kept apart in
                // flowerTiles, never add to it.
                this.suitMask = 0;
                for (int k = 0; k < this.tileKinds; k++) {
                    this.suitMask |= 1 << (this.kindTiles[k] / 10);
                }
                int payer = player.payer;
                // Label 0 applies when dealerSeat is the winner or the payer, or when the win is
                // self-drawn. At a two-seat table it is paid only when the winner is dealerSeat.
                if (payer == 4 || (player.seatFlags & 0x800000) != 0 || (seats[payer].seatFlags & 0x800000) != 0) {
                    if (this.playerCount == 2) {
                        if ((player.seatFlags & 0x800000) != 0) {
                            addLabel(seat, 0, 0, null);
                        }
                    } else {
                        addLabel(seat, 0, 0, null);
                    }
                }
                // Label 1 marks a fully concealed hand won on a discard, and label 2 a self-drawn
                // win with melds; a hand with handFlags 1 takes label 23 instead of either.
                if (resultKind == 0 && (handFlags & 1) == 0 && player.exposedKongCount + player.pungCount + player.chowRunCount == 0) {
                    addLabel(seat, 1, 0, null);
                }
                if (resultKind == 0 && (handFlags & 1) == 0 && player.payer == 4) {
                    addLabel(seat, 2, 0, null);
                }
                if (player.winKind == 2) {
                    addLabel(seat, 6, 0, null);
                }
                if (player.winKind == 1) {
                    addLabel(seat, 7, 0, null);
                }
                // Honor triplet labels apply only at four seats without rule 7. A wind counts
                // unless rule 6 is on or a wind set (0x18) is already scored. A dragon counts
                // unless a dragon set (0x60) is.
                if (!this.rules[7].enabled && this.playerCount == 4) {
                    for (int k = 0; k < this.tileKinds; k++) {
                        int tile = this.kindTiles[k];
                        if (tile >= 31 && this.kindCounts[k] == 3) {
                            boolean counts;
                            if (tile < 35) {
                                counts = !this.rules[6].enabled;
                                if ((handFlags & 0x18) != 0) {
                                    counts = false;
                                }
                            } else {
                                counts = (handFlags & 0x60) == 0;
                            }
                            if (counts) {
                                tile -= 31;
                                addLabel(seat, 8, 0, honorNames[tile]);
                            }
                        }
                    }
                }
                // Label 9: a self-drawn win with the wall at 0.
                if (wallSize == 0 && player.payer == 4) {
                    addLabel(seat, 9, 0, null);
                }
                // Single-wait labels. Label 12 applies when the only pair choice is the tile at
                // the end of concealedTiles. Otherwise the first run containing that tile gives 11
                // if it is the middle tile and 10 if it is an end.
                if (player.waitCount == 1) {
                    byte lastTile = player.concealedTiles[player.concealedCount - 1];
                    if (pairCount != 1 || lastTile != pairTiles[0]) {
                        boolean labelled = false;
                        for (int k = 0; k < pairCount; k++) {
                            decompose(player.concealedTiles, player.concealedCount, pairTiles[k], true);
                            for (int m = 0; m < groupCount; m++) {
                                if (groupKinds[m] == 1) {
                                    byte[] group = groupTiles[m];
                                    if (lastTile == group[0] || lastTile == group[1] || lastTile == group[2]) {
                                        addLabel(seat, group[1] == lastTile ? 11 : 10, 0, null);
                                        labelled = true;
                                        break;
                                    }
                                }
                            }
                            if (labelled) {
                                break;
                            }
                        }
                    } else {
                        addLabel(seat, 12, 0, null);
                    }
                }
                int dealerPayer = player.payer;
                if (dealerPayer == 4 || (player.seatFlags & 0x800000) != 0 || (seats[dealerPayer].seatFlags & 0x800000) != 0) {
                    // Each consecutive round kept by dealerSeat adds bonuses[16] once more.
                    int streak = strategies[seat].dealerStreak;
                    if (streak != 0) {
                        addLabel(seat, 16, bonuses[16].fan * streak, null);
                    }
                }
                // Label 17 needs chows shown, no pungs or kongs, a discard win, no flowers, two or
                // more waits, and some pair choice whose concealed split has no triplets.
                if (player.chowRunCount != 0 && player.concealedKongCount + player.exposedKongCount + player.pungCount == 0 && player.payer != 4
                        && player.flowerCount == 0 && player.waitCount >= 2) {
                    for (int k = 0; k < pairCount; k++) {
                        decompose(player.concealedTiles, player.concealedCount, pairTiles[k], true);
                        int triples = 0;
                        for (int m = 0; m < groupCount; m++) {
                            if (groupKinds[m] == 0) {
                                triples++;
                            }
                        }
                        if (triples == 0) {
                            addLabel(seat, 17, 0, null);
                            break;
                        }
                    }
                }
                // Label 18: only two concealed tiles left, won on a discard, and no concealed
                // kongs.
                if (player.concealedCount == 2 && player.payer != 4 && player.concealedKongCount == 0) {
                    addLabel(seat, 18, 0, null);
                }
                if (this.concealedPungs == 3) {
                    addLabel(seat, 19, 0, null);
                }
                if ((handFlags & 2) != 0) {
                    addLabel(seat, 20, 0, null);
                }
                if ((handFlags & 4) != 0) {
                    addLabel(seat, 21, 0, null);
                }
                // Label 22 under rule 7: no flowers and no honors.
                if (this.rules[7].enabled && player.flowerCount == 0 && (this.suitMask & 8) == 0) {
                    addLabel(seat, 22, 0, null);
                }
                if (resultKind == 0 && (handFlags & 1) != 0) {
                    addLabel(seat, 23, 0, null);
                }
                if (resultKind == 0 && player.earlyWaitLevel == 1) {
                    addLabel(seat, 24, 0, null);
                }
                if ((handFlags & 0x80) != 0) {
                    addLabel(seat, 25, 0, null);
                }
                // suitMask 9, 10 or 12 is one suit plus honors (label 26), 1, 2 or 4 is one suit
                // alone (label 30), and 8 is honors alone (label 38).
                int suits = this.suitMask;
                if (suits == 9 || suits == 10 || suits == 12) {
                    addLabel(seat, 26, 0, null);
                }
                if ((handFlags & 0x20) != 0) {
                    addLabel(seat, 27, 0, null);
                }
                if (this.concealedPungs == 4) {
                    addLabel(seat, 28, 0, null);
                }
                if (resultKind == 0 && player.earlyWaitLevel == 2) {
                    addLabel(seat, 29, 0, null);
                }
                int oneSuit = this.suitMask;
                if (oneSuit == 1 || oneSuit == 2 || oneSuit == 4) {
                    addLabel(seat, 30, 0, null);
                }
                if (this.concealedPungs == 5) {
                    addLabel(seat, 31, 0, null);
                }
                if ((handFlags & 8) != 0) {
                    addLabel(seat, 32, 0, null);
                }
                if ((handFlags & 0x40) != 0) {
                    addLabel(seat, 33, 0, null);
                }
                // Labels 34, 40 and 41 pay quick-win categories 3, 2 and 1.
                if (resultKind == 3) {
                    addLabel(seat, 34, 0, null);
                }
                if (this.suitMask == 8) {
                    addLabel(seat, 38, 0, null);
                }
                if ((handFlags & 0x10) != 0) {
                    addLabel(seat, 39, 0, null);
                }
                if (resultKind == 2) {
                    addLabel(seat, 40, 0, null);
                }
                if (resultKind == 1) {
                    addLabel(seat, 41, 0, null);
                }
            }
            // The loser pays the fanItemValues fan items, or every other seat pays on a self-drawn
            // win. Example: fan 3, multiplier 20 and basePoint 50 give 110; self-drawn at four
            // seats, the winner gains 330.
            int fan = 0;
            for (int k = 0; k < player.fanItemCount; k++) {
                fan += player.fanItemValues[k];
            }
            int amount = fan * multiplier + basePoint;
            int loser = player.payer;
            if (loser == 4) {
                int count = this.playerCount;
                for (int k = 0; k < count; k++) {
                    if (k != seat) {
                        seats[k].handPoints -= amount;
                    }
                }
                player.handPoints = (count - 1) * amount + player.handPoints;
            } else {
                seats[loser].handPoints -= amount;
                player.handPoints += amount;
            }
            // The dealerItemValues (labels 0 and 16) on a self-drawn win are paid by everyone if
            // the winner is dealerSeat, and by dealerSeat alone otherwise.
            int extra = 0;
            for (int k = 0; k < player.dealerItemCount; k++) {
                extra += player.dealerItemValues[k];
            }
            // Example: dealer items worth 2 with multiplier 20 make 40. A self-drawn win by
            // dealerSeat at four seats collects 120, while another seat's self-drawn win collects
            // 40 from dealerSeat alone.
            if (extra != 0) {
                int bonus = extra * multiplier;
                int bonusLoser = player.payer;
                if (bonusLoser == 4) {
                    if ((player.seatFlags & 0x800000) != 0) {
                        int count = this.playerCount;
                        for (int k = 0; k < count; k++) {
                            if (k != seat) {
                                seats[k].handPoints -= bonus;
                            }
                        }
                        player.handPoints = (count - 1) * bonus + player.handPoints;
                    } else {
                        seats[dealerSeat].handPoints -= bonus;
                        player.handPoints += bonus;
                    }
                } else {
                    seats[bonusLoser].handPoints -= bonus;
                    player.handPoints += bonus;
                }
            }
        }
    }

    /** Lets the AI swap the next wall tile for a better one further down the wall. */
    public final void shuffleTail() {
        int seat = currentSeat;
        CipherState player = seats[seat];
        PieceShape strategy = strategies[seat];
        // Runs for a waiting seat with stealChance above 0, or for any seat with swapLimit above
        // 0. positions lists later wall positions whose slot, offset by dealPos and wrapped, is
        // not marked taken.
        if ((player.seatFlags & 0x100000) != 0 && strategy.stealChance > 0 || strategy.swapLimit > 0) {
            short[] positions = new short[144];
            int pos = wallIndex;
            // Nothing changes when wallTaken[wallIndex] has bit 2.
            if ((wallTaken[pos] & 2) != 0) {
                return;
            }
            pos++;
            int found = 0;
            for (; pos < 144; pos++) {
                int slot = dealPos + pos;
                if (slot >= 144) {
                    slot -= 144;
                }
                if ((wallTaken[slot] & 2) == 0) {
                    positions[found] = (short) pos;
                    found++;
                }
            }
            if (found == 0) {
                return;
            }
            CipherState current = seats[currentSeat];
            PieceShape currentStrategy = strategies[currentSeat];
            if ((0x100000 & current.seatFlags) != 0) {
                // Waiting seat: on a stealChance roll, one of its waits is picked at random and
                // later copies of it are swapped to wallIndex.
                if (currentStrategy.stealChance != 0 && nextRandom(100) <= currentStrategy.stealChance) {
                    byte wanted = current.waitingTiles[nextRandom(current.waitCount)];
                    // Each matching later tile is swapped into wallIndex, which therefore ends up
                    // holding the wanted tile.
                    for (int k = 0; k < found; k++) {
                        short at = positions[k];
                        byte tile = wall[at];
                        if (tile == wanted) {
                            int next = wallIndex;
                            byte swap = wall[next];
                            wall[next] = tile;
                            wall[at] = swap;
                        }
                    }
                }
            } else {
                // Other seats get 0 to 2 tries; with swapLimit 50, nextRandom(150) / 100 is 0 for
                // rolls below 100 and 1 otherwise. The next wall tile is scored in the hand as a
                // baseline. Each try puts a random later tile in its place and swaps it to
                // wallIndex when it gives more melds or a higher score sum.
                int limit = currentStrategy.swapLimit;
                if (limit != 0) {
                    int tries = nextRandom((limit > 200 ? 200 : limit) + 100) / 100;
                    if (tries > 0) {
                        current.concealedTiles[current.concealedCount++] = wall[wallIndex];
                        evaluateHand(currentSeat, null, 0);
                        int bestGroups = groupCount;
                        int bestScore = 0;
                        for (int k = 0; k < residualCount; k++) {
                            bestScore += scores[k];
                        }
                        for (int k = 0; k < tries; k++) {
                            short at = positions[nextRandom(found)];
                            current.concealedTiles[current.concealedCount - 1] = wall[at];
                            evaluateHand(currentSeat, null, 0);
                            int score = 0;
                            for (int m = 0; m < residualCount; m++) {
                                score += scores[m];
                            }
                            int groups = groupCount;
                            if (groups > bestGroups || score > bestScore) {
                                int next = wallIndex;
                                byte swap = wall[next];
                                wall[next] = wall[at];
                                wall[at] = swap;
                                bestGroups = groups;
                                bestScore = score;
                            }
                        }
                        // The trial slot is dropped again by lowering the count.
                        current.concealedCount--;
                    }
                }
            }
        }
    }

    /**
     * Plays tile from currentSeat. A flower goes to flowerTiles and the seat keeps the turn.
     * Anything else is pushed on the discard stack, the turn passes, and every seat is re-tested
     * for win, kong, pung and chow and given an AI choice. Returns false when the round stops,
     * from rule 0's four equal wind discards or an empty wall.
     */
    public final boolean playTile(int tile) {
        boolean flower = tile >= 41 && tile <= 48;
        int seat = currentSeat;
        CipherState player = seats[seat];
        clearFlags();
        player.claimChoice = 0;
        int pos;
        // The last hand slot holding tile is used; if no slot holds it, slot 0 is used.
        for (pos = player.concealedCount - 1; pos >= 0 && player.concealedTiles[pos] != tile; pos--) {}
        if (pos < 0) {
            pos = 0;
        }
        if (flower) {
            byte[] flowers = player.flowerTiles;
            int count = player.flowerCount;
            int newCount = player.flowerCount = count + 1;
            flowers[count] = player.concealedTiles[pos];
            sortBytes(newCount, flowers);
        } else {
            int top = stackSize;
            pushedSeats[top] = (byte) currentSeat;
            stackSize = top + 1;
            pushedTiles[top] = (byte) tile;
        }
        // The tile leaves the hand only while the wall is not empty. Its 100 marker sorts to the
        // end before the count drops.
        if (wallSize > 0) {
            player.concealedTiles[pos] = 100;
            sortHands(currentSeat);
            player.concealedCount--;
        }
        tileCounts[tile]--;
        // After a flower, 0x20000 is set and currentSeat stays the same.
        if (flower) {
            lastMoveType = 0;
            player.seatFlags |= 0x20000;
        } else {
            seat = currentSeat;
            // Two seats alternate with & 1, otherwise & 3 steps around four seats. 0x10000 marks
            // the new currentSeat.
            int following;
            if (playerCount == 2) {
                following = seat + 1 & 1;
            } else {
                following = seat + 1 & 3;
            }
            currentSeat = following;
            seats[following].seatFlags |= 0x10000;
        }
        if (flower) {
            // All eight flowers make a self-drawn win (winKind 5). Seven flowers with one seat and
            // the eighth with another make the seven-holder win from that seat (winKind 4).
            if (player.flowerCount == 8) {
                player.winKind = 5;
                player.payer = 4;
                player.seatFlags |= 0x2041;
                return true;
            }
            for (int k = 0; k < playerCount; k++) {
                if (seats[k].flowerCount == 7) {
                    for (int m = 0; m < playerCount; m++) {
                        if (seats[m].flowerCount == 1) {
                            CipherState p = seats[k];
                            p.winKind = 4;
                            p.payer = m;
                            p.seatFlags |= 0x2041;
                            return true;
                        }
                    }
                }
            }
        } else {
            // Rule 0 at four seats: when the first four discards are the same wind and no one has
            // melded, the round stops with the dealer kept and its streak raised.
            if (playerCount == 4 && this.rules[0].enabled && stackSize == 4) {
                int melds = 0;
                for (int k = 0; k < 4; k++) {
                    CipherState p = seats[k];
                    melds += p.exposedKongCount + p.pungCount + p.chowRunCount;
                }
                if (melds == 0 && tile >= 31 && tile <= 34) {
                    if (tile == pushedTiles[0] && tile == pushedTiles[1] && tile == pushedTiles[2] && tile == pushedTiles[3]) {
                        dealerStays = 1;
                        streakRises = 1;
                        return false;
                    }
                }
            }
            if (wallSize <= 0) {
                dealerStays = 1;
                streakRises = 1;
                return false;
            }
        }
        updateUnseen();
        // After a flower, only the same seat's kinds and waits are refreshed; it gets no new AI
        // choice here.
        if (flower) {
            CipherState current = seats[currentSeat];
            countDistinctIndexed(current.concealedTiles, current.concealedCount, seatKinds, seatKindCounts, seatKindStarts);
            refreshWaits(currentSeat);
        } else {
            // Kinds are listed in first-appearance order, so the indexOf calls below rely on
            // concealedTiles being sorted.
            for (int k = 0; k < playerCount; k++) {
                CipherState p = seats[k];
                int kinds = countDistinct(p.concealedTiles, p.concealedCount, seatKinds, seatKindCounts);
                if (k != seat) {
                    checkWin(k, tile, 0);
                    refreshKongs(k, tile, seatKinds, seatKindCounts, kinds);
                    CipherState caller = seats[k];
                    // Pung offer: 0x10 is cleared, then set again when an unlocked seat holds two
                    // or more of the discard.
                    if (((caller.seatFlags &= ~0x10) & 0x200000) == 0) {
                        int at = indexOf(tile, seatKinds, kinds);
                        if (at >= 0 && seatKindCounts[at] >= 2) {
                            caller.seatFlags |= 0x10;
                        }
                    }
                    // Only the seat after the discarder may chow, never on honors or while locked.
                    // Example: discard 15 with 13, 14 and 16 in hand gives options 13-14 (low 13)
                    // and 14-16 (low 14). 16-17 is missing, so chowOptionCount is 2.
                    if (k == currentSeat) {
                        CipherState next = seats[k];
                        int f = next.seatFlags &= ~0x20;
                        next.chowOptionCount = 0;
                        if ((f & 0x200000) == 0 && tile > 0 && tile <= 29) {
                            int rank = tile % 10;
                            int options;
                            // each option keeps the two hand tiles and, last, the lowest tile of the run
                            if (rank >= 3 && indexOf(tile - 2, seatKinds, kinds) >= 0 && indexOf(tile - 1, seatKinds, kinds) >= 0) {
                                byte[] option = next.chowOptions[0];
                                option[0] = (byte) (tile - 2);
                                option[1] = (byte) (tile - 1);
                                option[2] = (byte) (tile - 2);
                                next.seatFlags |= 0x20;
                                options = 1;
                            } else {
                                options = 0;
                            }
                            if (rank >= 2 && rank <= 8) {
                                if (indexOf(tile - 1, seatKinds, kinds) >= 0 && indexOf(tile + 1, seatKinds, kinds) >= 0) {
                                    byte[] option = next.chowOptions[options];
                                    option[0] = (byte) (tile - 1);
                                    option[1] = (byte) (tile + 1);
                                    option[2] = (byte) (tile - 1);
                                    options++;
                                    next.seatFlags |= 0x20;
                                }
                            }
                            if (rank <= 7) {
                                if (indexOf(tile + 1, seatKinds, kinds) >= 0 && indexOf(tile + 2, seatKinds, kinds) >= 0) {
                                    byte[] option = next.chowOptions[options];
                                    option[0] = (byte) (tile + 1);
                                    option[1] = (byte) (tile + 2);
                                    option[2] = (byte) tile;
                                    options++;
                                    next.seatFlags |= 0x20;
                                }
                            }
                            next.chowOptionCount = options;
                        }
                    }
                } else {
                    // The discarder only refreshes its own waits.
                    refreshWaits(k);
                }
            }
            for (int k = 0; k < playerCount; k++) {
                chooseAction(k);
            }
        }
        return true;
    }

    /**
     * Resets every seat's per-round state and picks dealerSeat, then clears the wall marks, the
     * discard stack and the tile counts. seat -1 continues a series: the dealer is the seat with
     * seatOrder 0 plus turnCount % 4, which then stays or moves on according to dealerStays and
     * streakRises. Any other seat starts a new game with that seat (mod playerCount) as dealer and
     * seatOrder counted from it.
     */
    public final void newRound(int seat) {
        newGameSeat = seat;
        if (firstCall) {
            firstCall = false;
            for (int k = 0; k < 4; k++) {
                seats[k].strategy = strategies[k];
            }
            // The ordered wall: four each of 1-9, 11-19, 21-29 and 31-37, then one each of 41-48,
            // 144 tiles in all.
            int pos = 0;
            for (int suitStart = 1; suitStart <= 31; suitStart += 10) {
                int kinds = 9;
                if (suitStart == 31) {
                    kinds = 7;
                }
                for (int tile = suitStart; tile < suitStart + kinds; tile++) {
                    for (int copy = 0; copy < 4; copy++) {
                        wall[pos] = (byte) tile;
                        pos++;
                    }
                }
            }
            for (int tile = 41; tile <= 48; tile++) {
                wall[pos] = (byte) tile;
                pos++;
            }
        }
        for (int k = 0; k < 4; k++) {
            CipherState p = seats[k];
            p.payer = 0;
            p.winKind = 0;
            p.claimChoice = 0;
            p.earlyWaitLevel = 0;
            p.dealerItemCount = 0;
            p.fanItemCount = 0;
            p.handPoints = 0;
            p.chowOptionCount = 0;
            p.kongOptionCount = 0;
            p.unseenWaitCount = 0;
            p.waitCount = 0;
            p.chosenTile = 0;
            p.meldCount = 0;
            p.chowRunCount = 0;
            p.pungCount = 0;
            p.exposedKongCount = 0;
            p.concealedKongCount = 0;
            p.flowerCount = 0;
            p.concealedCount = 0;
            p.seatFlags = 0;
            p.seatWind = 0;
        }
        if (seat == -1) {
            int first = 0;
            int count;
            while (true) {
                count = this.playerCount;
                if (first >= count || strategies[first].seatOrder == 0) {
                    break;
                }
                first++;
            }
            int round = turnCount;
            // Example: first seat 0 and turnCount 2 at four seats give dealer 2. If dealerStays is
            // 0, turnCount becomes 3 and seat 3 deals.
            int dealer = (round % 4 + first) % count;
            dealerSeat = dealer;
            // When dealerStays and streakRises are both set (dealerSeat won, or the round was
            // stopped), the same seat stays and its streak goes up by one. When dealerStays is set
            // alone, as left at the end of this method, the same seat stays and the streak is
            // unchanged. When dealerStays is 0, turnCount advances, the next seat takes over and
            // all streaks reset.
            if (dealerStays > 0) {
                if (streakRises > 0) {
                    streakRises = 0;
                    strategies[dealer].dealerStreak++;
                }
            } else {
                turnCount = round + 1;
                int following = dealer + 1;
                dealerSeat = count == 2 ? following & 1 : following & 3;
                for (int k = 0; k < this.playerCount; k++) {
                    strategies[k].dealerStreak = 0;
                }
            }
            for (int k = 0; k < this.playerCount; k++) {
                seats[k].seatFlags = 0;
            }
            seats[dealerSeat].seatFlags |= 0x800000;
        } else {
            turnCount = 0;
            int first = seat % this.playerCount;
            newGameSeat = first;
            for (int k = 0; k < this.playerCount; k++) {
                strategies[(k + first) % this.playerCount].seatOrder = k;
            }
            dealerSeat = first;
            for (int k = 0; k < this.playerCount; k++) {
                strategies[k].dealerStreak = 0;
            }
            for (int k = 0; k < 4; k++) {
                seats[k].seatFlags = 0;
            }
            seats[dealerSeat].seatFlags |= 0x800000;
        }
        wallIndex = 0;
        stackSize = 0;
        for (int k = 0; k < 110; k++) {
            pushedTiles[k] = 0;
            pushedSeats[k] = 0;
        }
        for (int k = 0; k < 144; k++) {
            wallTaken[k] = 0;
        }
        for (int k = 0; k < 52; k++) {
            tileCounts[k] = 4;
        }
        if (this.playerCount == 2) {
            wallSize = 80;
        } else {
            wallSize = 144;
        }
        dealerStays = 1;
        streakRises = 0;
        for (int k = 0; k < 4; k++) {
            seats[k].seatFlags &= 0x800000;
        }
    }

    /**
     * Shuffles the wall, builds each seat's 16 tiles under its strategy settings, and lays the
     * hands at the front of the wall in dealing order. The three dice fix the starting seat, the
     * seat winds and the break position.
     */
    public final void deal(int die1, int die2, int die3) {
        int[] wallStarts = {0, 108, 72, 36};
        int dice = die1 + die2 + die3;
        int count = this.playerCount;
        // The count starts from dealerSeat. Example: dice 10 at four seats gives offset 1, so the
        // seat after dealerSeat starts, and seatWind counts from it.
        int offset = (dice - 1) % count;
        int startSeat = (dealerSeat + offset) % count;
        for (int k = 0; k < this.playerCount; k++) {
            seats[(startSeat + k) % this.playerCount].seatWind = k;
        }
        // Break position: two slots per pip past the start seat's wall side. Example: dice 10 at
        // four seats with dealerSeat 0 give startSeat 1 and 20 + 108 = 128, so endPos is 126.
        int pos = dice * 2 + wallStarts[startSeat];
        breakPos = pos;
        if (pos >= 144) {
            breakPos = pos - 144;
        }
        int end = (dealPos = breakPos) - 2;
        endPos = end;
        if (end < 0) {
            endPos = end + 144;
        }
        // Only after newRound with a real seat does the dice move dealerSeat, and its 0x800000, to
        // startSeat.
        if (newGameSeat != -1) {
            for (int k = 0; k < this.playerCount; k++) {
                strategies[(startSeat + k) % this.playerCount].seatOrder = k;
                seats[k].seatFlags &= ~0x800000;
            }
            dealerSeat = startSeat;
            seats[startSeat].seatFlags |= 0x800000;
        }
        currentSeat = dealerSeat;
        if (this.playerCount == 2) {
            wallSize = 80;
        } else {
            wallSize = 128;
        }
        // Only strategies 0 to 2 are clamped. stackSuit goes to 0..5, tileCount to 0..16,
        // tripletCount and sequenceCount to 0..5, swapLimit to 0..200, and stealChance and
        // dropChance to 0..100. The kong, pung, chow and call chances may stay at -1 and are
        // capped at 100.
        for (int k = 0; k < 3; k++) {
            PieceShape s = strategies[k];
            if (s.stackSuit < 0) {
                s.stackSuit = 0;
            }
            if (s.tileCount < 0) {
                s.tileCount = 0;
            }
            if (s.tripletCount < 0) {
                s.tripletCount = 0;
            }
            if (s.sequenceCount < 0) {
                s.sequenceCount = 0;
            }
            if (s.swapLimit < 0) {
                s.swapLimit = 0;
            }
            if (s.stealChance < 0) {
                s.stealChance = 0;
            }
            if (s.kongChance < -1) {
                s.kongChance = 0;
            }
            if (s.pungChance < -1) {
                s.pungChance = 0;
            }
            if (s.chowChance < -1) {
                s.chowChance = 0;
            }
            if (s.callChance < -1) {
                s.callChance = 0;
            }
            if (s.dropChance < 0) {
                s.dropChance = 0;
            }
            if (s.stackSuit >= 5) {
                s.stackSuit = 5;
            }
            if (s.tileCount >= 16) {
                s.tileCount = 16;
            }
            if (s.tripletCount >= 5) {
                s.tripletCount = 5;
            }
            if (s.sequenceCount >= 5) {
                s.sequenceCount = 5;
            }
            if (s.swapLimit >= 200) {
                s.swapLimit = 200;
            }
            if (s.stealChance >= 100) {
                s.stealChance = 100;
            }
            if (s.kongChance >= 100) {
                s.kongChance = 100;
            }
            if (s.pungChance >= 100) {
                s.pungChance = 100;
            }
            if (s.chowChance >= 100) {
                s.chowChance = 100;
            }
            if (s.callChance >= 100) {
                s.callChance = 100;
            }
            if (s.dropChance >= 100) {
                s.dropChance = 100;
            }
        }
        int[] suitFirst = {1, 11, 21, 31};
        int[] suitLast = {9, 19, 29, 37};
        int[] runOffsets = {-1, 0, 1};
        byte[][] hands = new byte[4][16];
        byte[] tally = new byte[50];
        boolean valid = false;
        // start offset for tile searches; it is reset to 0 after a failed search
        int cursor = 0;
        shuffle:
        while (!valid) {
            // The wall gets 2000 random swaps. If any value then shows more than four copies, the
            // ordered wall is rebuilt and shuffled again.
            for (int k = 0; k < 2000; k++) {
                int a = nextRandom(144);
                int b = nextRandom(144);
                byte swap = wall[a];
                wall[a] = wall[b];
                wall[b] = swap;
            }
            int n = 50;
            while (--n >= 0) {
                tally[n] = 0;
            }
            for (int k = 0; k < 144; k++) {
                tally[wall[k]]++;
            }
            for (int k = 0; k < 50; k++) {
                if (tally[k] > 4) {
                    cursor = 1;
                    int at = 0;
                    for (; cursor <= 31; cursor += 10) {
                        for (int tile = cursor; tile < cursor + (cursor == 31 ? 7 : 9); tile++) {
                            int copy = 0;
                            while (copy < 4) {
                                wall[at] = (byte) tile;
                                copy++;
                                at++;
                            }
                        }
                    }
                    int tile = 41;
                    while (tile <= 48) {
                        wall[at] = (byte) tile;
                        tile++;
                        at++;
                    }
                    valid = false;
                    continue shuffle;
                }
            }
            valid = true;
        }
        int broadFound = 0;
        for (int seat = 0; seat < this.playerCount; seat++) {
            // Each seat's 16 wall slots from seat * 16 are shaped before being copied into that
            // seat's hand.
            int suit = strategies[seat].stackSuit;
            // After clamping, stackSuit 5 means a random choice of 1 to 4.
            if (suit > 4) {
                suit = nextRandom(4) + 1;
            }
            int suited = strategies[seat].tileCount;
            if (suited > 16) {
                suited = nextRandom(9) + 8;
            }
            PieceShape s = strategies[seat];
            int triplets = s.tripletCount;
            if (triplets > 5) {
                triplets = 5;
            }
            int runs = s.sequenceCount;
            if (runs > 5) {
                runs = 5;
            }
            // Triplets and runs together are capped at five, with runs losing the excess.
            if (triplets + runs > 5) {
                runs = 5 - triplets;
            }
            int base = seat * 16;
            if (suit > 0 && suited > 0) {
                int done = 0;
                int attempts = 0;
                while (done == 0) {
                    attempts++;
                    if (attempts > 4) {
                        break;
                    }
                    // Moves tileCount tiles with tile / 10 equal to stackSuit - 1 to the front of
                    // the block, swapping them in from past the block.
                    int wantSuit = suit - 1;
                    int rest = base + 16;
                    for (int k = 0; k < suited; k++) {
                        while (true) {
                            int at = base + k;
                            if (wall[at] / 10 == wantSuit) {
                                break;
                            }
                            int m;
                            for (m = rest; m <= 143 && wall[m] / 10 != wantSuit; m++) {}
                            if (m <= 143) {
                                byte swap = wall[m];
                                wall[m] = wall[at];
                                wall[at] = swap;
                                continue;
                            }
                            if (--suit == 0) {
                                suit = 4;
                            }
                            done = 1;
                            break;
                        }
                        if (done == 1) {
                            break;
                        }
                    }
                }
            }
            // tally counts tiles from the seat's block to the end of the wall, the pool the
            // triplets and runs are drawn from.
            int n = 50;
            while (--n >= 0) {
                tally[n] = 0;
            }
            for (int k = base; k < 144; k++) {
                tally[wall[k]]++;
            }
            int placed;
            // Triplet step: when no kind has three copies available, the remaining triplets become
            // runs instead.
            if (triplets > 0) {
                placed = 0;
                for (int k = 0; k < triplets; k++) {
                    int tile;
                    for (tile = 1; tile <= 37 && tally[tile] < 3; tile++) {}
                    if (tile > 37) {
                        runs = triplets - k + runs;
                        break;
                    }
                    byte seed = wall[base + placed];
                    if (seed >= 41) {
                        boolean usable = false;
                        int tries = 0;
                        do {
                            if (tally[seed] >= 3) {
                                usable = true;
                                break;
                            }
                            tries++;
                        } while (tries <= 200);
                        if (usable) {
                            tile = seed;
                        }
                    } else {
                        tile = seed;
                    }
                    if (tally[tile] < 3) {
                        int group = tile / 10;
                        int hit = 0;
                        while (hit == 0) {
                            for (tile = suitFirst[group] + cursor; tile <= suitLast[group]; tile++) {
                                if (tally[tile] >= 3) {
                                    hit = 1;
                                    break;
                                }
                            }
                            if (cursor <= 0 || hit != 0) {
                                break;
                            }
                            cursor = 0;
                        }
                        if (tile > suitLast[group]) {
                            for (int tries = 0; tries < 100; tries++) {
                                if (tries >= 100) {
                                    broadFound = 0;
                                    while (broadFound == 0) {
                                        for (tile = cursor + 1; tile <= 37; tile++) {
                                            if (tally[tile] >= 3) {
                                                broadFound = 1;
                                                break;
                                            }
                                        }
                                        if (cursor <= 0 || broadFound != 0) {
                                            broadFound = 1;
                                            break;
                                        }
                                        cursor = 0;
                                    }
                                }
                                if (broadFound == 1) {
                                    break;
                                }
                            }
                        }
                    }
                    // The first two copies are found from the next block slot onward and swapped
                    // in. The third step keeps whatever tile already sits in the next slot.
                    for (int copy = 0; copy < 3; copy++) {
                        if (copy != 2) {
                            int at = base + placed;
                            for (int m = at; m < 144; m++) {
                                byte found = wall[m];
                                if (tile == found) {
                                    wall[m] = wall[at];
                                    wall[at] = found;
                                    placed++;
                                    tally[tile]--;
                                    break;
                                }
                            }
                        } else {
                            tile = wall[base + placed];
                            placed++;
                            tally[tile]--;
                        }
                    }
                }
            } else {
                placed = 0;
            }
            // Run step: a run centred on tile needs tile - 1, tile and tile + 1 available, and the
            // loop stops when none is found.
            if (runs > 0) {
                for (int k = 0; k < runs; k++) {
                    int tile = wall[base + placed];
                    int near;
                    int direct;
                    if (tile <= 29) {
                        if (tally[tile - 1] > 0 && tally[tile] > 0 && tally[tile + 1] > 0) {
                            near = 1;
                            direct = 1;
                        } else {
                            near = 0;
                            direct = 0;
                        }
                        int group = tile / 10;
                        while (direct == 0) {
                            for (tile = suitFirst[group] + 1 + cursor; tile <= suitLast[group] - 1; tile++) {
                                if (tally[tile - 1] > 0 && tally[tile] > 0 && tally[tile + 1] > 0) {
                                    direct = 1;
                                    break;
                                }
                            }
                            if (cursor <= 0 || direct != 0) {
                                break;
                            }
                            cursor = 0;
                        }
                    } else {
                        near = 0;
                        direct = 0;
                    }
                    int tries;
                    for (tries = 0; tries < 100; tries++) {
                        if (tally[tile - 1] > 0 && tally[tile] > 0 && tally[tile + 1] > 0) {
                            near = 1;
                            break;
                        }
                    }
                    if (tries >= 100) {
                        while (near == 0) {
                            for (tile = cursor + 2; tile <= 28; tile++) {
                                if (tally[tile - 1] > 0 && tally[tile] > 0 && tally[tile + 1] > 0) {
                                    near = 1;
                                    break;
                                }
                            }
                            if (cursor <= 0 || near != 0) {
                                break;
                            }
                            cursor = 0;
                        }
                    }
                    if (direct == 0 && near == 0) {
                        break;
                    }
                    for (int copy = 0; copy < 3; copy++) {
                        cursor = runOffsets[copy] + tile;
                        if (copy != 10) {
                            int at = base + placed;
                            int m = at;
                            while (m < 144) {
                                byte found = wall[m];
                                if (cursor != found) {
                                    m++;
                                    continue;
                                }
                                wall[m] = wall[at];
                                wall[at] = found;
                                placed++;
                                tally[cursor]--;
                                break;
                            }
                        } else {
                            byte found = wall[base + placed];
                            placed++;
                            tally[found]--;
                            cursor = found;
                        }
                    }
                }
            }
            // The block becomes the seat's hand and is mixed with 200 swaps. The wall after the
            // block then gets 1000 swaps, so later seats draw from a mixed pool.
            for (int k = 0; k < 16; k++) {
                hands[seat][k] = wall[base + k];
            }
            for (int k = 0; k < 200; k++) {
                int a = nextRandom(16);
                int b = nextRandom(16);
                byte[] hand = hands[seat];
                byte swap = hand[a];
                hand[a] = hand[b];
                hand[b] = swap;
            }
            base += 16;
            int remaining = 144 - base;
            for (int k = 0; k < 1000; k++) {
                int a = nextRandom(remaining) + base;
                int b = nextRandom(remaining) + base;
                byte swap = wall[a];
                wall[a] = wall[b];
                wall[b] = swap;
            }
        }
        // lay the hands back on the wall in dealing order, four tiles per seat at a time
        int out = 0;
        // Example: four seats with dealerSeat 2 put seat 2's tiles 0-3 at 0-3, seat 3's at 4-7,
        // seat 0's at 8-11 and seat 1's at 12-15, then seat 2's tiles 4-7 at 16-19.
        for (int col = 0; col < 16; col += 4) {
            for (int k = 0; k < this.playerCount; k++) {
                int owner = (dealerSeat + k) % this.playerCount;
                for (int m = col; m < col + 4; m++) {
                    wall[out] = hands[owner][m];
                    out++;
                }
            }
        }
        // 2000 swaps among positions 64 to 143; with four seats the hands fill 0 to 63, so they
        // stay in place.
        for (int k = 0; k < 2000; k++) {
            int a = nextRandom(80) + 64;
            int b = nextRandom(80) + 64;
            byte swap = wall[a];
            wall[a] = wall[b];
            wall[b] = swap;
        }
        dealtGroups = 0;
    }

    /** Sorts one hand; -1 means the current seat and -2 all seats. */
    public final void sortHands(int seat) {
        int last;
        if (seat == -2) {
            seat = 0;
            last = playerCount - 1;
        } else {
            if (seat == -1) {
                seat = currentSeat;
            }
            last = seat;
        }
        for (; seat <= last; seat++) {
            CipherState player = seats[seat];
            sortBytes(player.concealedCount, player.concealedTiles);
        }
    }
}
