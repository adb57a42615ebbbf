package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gl.GlThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The table rules in MahjongAi, on the board the started game built (its rules, 42 scoring items
 * and four seats): winning hands, claims on a discard, scoring and the dealer's turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class MahjongRulesTest {
	MahjongAi ai;

	@Before
	public void start() {
		ai = new GameDriver().game.board;
		newHand();
	}

	void newHand() {
		ai.newRound(0);
		// Past the first discards, so no 天胡/地胡/人胡; base and multiplier as the settings give.
		MahjongAi.stackSize = 20;
		MahjongAi.basePoint = 100;
		MahjongAi.multiplier = 20;
	}

	static byte[] tiles(int... t) {
		byte[] b = new byte[20];
		for (int i = 0; i < t.length; i++) {
			b[i] = (byte) t[i];
		}
		return b;
	}

	static boolean wins(int... t) {
		return MahjongAi.canWin(tiles(t), t.length, false);
	}

	static CipherState hand(int seat, int... t) {
		CipherState p = MahjongAi.seats[seat];
		System.arraycopy(tiles(t), 0, p.concealedTiles, 0, 20);
		p.concealedCount = t.length;
		return p;
	}

	/** Exposed pungs, logged as the game logs them. */
	static void pungs(CipherState p, int... t) {
		for (int tile : t) {
			p.pungTiles[p.pungCount++] = (byte) tile;
			p.meldTiles[p.meldCount] = (byte) tile;
			p.meldKinds[p.meldCount++] = 2;
		}
	}

	/** Scores the seat's win from payer (4 = self-drawn) and lists its items, dealerItemValues last. */
	String score(int seat, int payer, int waits) {
		CipherState p = MahjongAi.seats[seat];
		p.payer = payer;
		p.waitCount = waits;
		p.seatFlags |= 0x1000001;
		ai.scoreRound();
		StringBuilder s = new StringBuilder();
		for (int k = 0; k < p.fanItemCount; k++) {
			s.append(p.fanItemLabels[k]).append(p.fanItemValues[k]).append(' ');
		}
		for (int k = 0; k < p.dealerItemCount; k++) {
			s.append(p.dealerItemLabels[k]).append(p.dealerItemValues[k]).append(' ');
		}
		return s.toString().trim();
	}

	static int[] points() {
		int[] w = new int[4];
		for (int k = 0; k < 4; k++) {
			w[k] = MahjongAi.seats[k].handPoints;
		}
		return w;
	}

	@Test
	public void winningHandIsMeldsAndOnePair() {
		// 16 tiles + 1, concealed; the drawn tile comes last, unsorted.
		assertTrue(wins(31, 1, 2, 3, 22, 4, 5, 6, 7, 8, 9, 11, 11, 11, 31, 31, 22));
		assertEquals(22, MahjongAi.pairTiles[0]);
		// Two melds down: only the runs-first split works, 2,3,4 4,5,6 4,5,6.
		assertTrue(wins(2, 3, 4, 4, 4, 5, 5, 6, 6, 29, 29));
		MahjongAi.decompose(tiles(2, 3, 4, 4, 4, 5, 5, 6, 6, 29, 29), 11, 29, false);
		assertEquals(3, MahjongAi.groupCount);
		assertEquals(0, MahjongAi.residualCount);
		// Four or five melds down.
		assertTrue(wins(33, 33, 33, 37, 37));
		assertTrue(wins(35, 35));
		// Every pair that works is found: 4,4 with triplets, 1,1 with runs.
		assertTrue(MahjongAi.canWin(tiles(1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4), 11, true));
		assertEquals(2, MahjongAi.pairCount);
		// Not winning: no pair, honors in a row, a run across suits, a single.
		assertFalse(wins(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 11, 31, 31, 31, 22, 23));
		assertFalse(wins(31, 32, 33, 7, 7));
		assertFalse(wins(8, 9, 11, 7, 7));
		assertFalse(wins(1, 1, 2, 3, 5));
	}

	/** Seat 0 discards 5. Seat 1 (next) holds 3,4,6,7; seat 2 wins on 5,5,7,7; seat 3 has three 5s and 3,4. */
	void discardFive() {
		newHand();
		hand(0, 5, 9, 19, 29, 33);
		hand(1, 3, 4, 6, 7, 31);
		hand(2, 5, 5, 7, 7);
		hand(3, 3, 4, 5, 5, 5, 21);
		MahjongAi.currentSeat = 0;
		ai.playTile(5);
	}

	static void assertMove(Layout m, int action, int seat, int value) {
		assertEquals("action", action, m.action);
		assertEquals("seat", seat, m.seat);
		assertEquals("value", value, m.value);
	}

	@Test
	public void discardOffersWinKongPungToAllAndChowOnlyToTheNextSeat() {
		discardFive();
		assertEquals(1, MahjongAi.currentSeat);
		// bits: 1 win, 8 kong, 0x10 pung, 0x20 chow
		assertEquals(0, MahjongAi.seats[0].seatFlags & 0x39);
		assertEquals(0x20, MahjongAi.seats[1].seatFlags & 0x39);
		assertEquals(0x11, MahjongAi.seats[2].seatFlags & 0x39);
		assertEquals(0x18, MahjongAi.seats[3].seatFlags & 0x39);
		// runs 3-5, 4-6 and 5-7, by their low tile
		CipherState next = MahjongAi.seats[1];
		assertEquals(3, next.chowOptionCount);
		assertEquals(3, next.chowOptions[0][2]);
		assertEquals(4, next.chowOptions[1][2]);
		assertEquals(5, next.chowOptions[2][2]);
		// honors make no runs
		newHand();
		hand(0, 33, 9);
		hand(1, 31, 32, 34, 35);
		MahjongAi.currentSeat = 0;
		ai.playTile(33);
		assertEquals(0, MahjongAi.seats[1].seatFlags & 0x20);
	}

	@Test
	public void claimsAreAskedWinFirstThenKongPungAndChow() {
		Layout move = new Layout();
		discardFive();
		ai.computeMove(move, -1, 0);
		// the winner is asked first, shown its pung as well (options 1 win | 0x10 pung)
		assertEquals(13, move.action);
		assertEquals(2, move.seat);
		assertEquals(0x11, move.options);
		// a win names its winners by mask
		ai.computeMove(move, 1, 0);
		assertEquals(3, move.action);
		assertEquals(1 << 2, move.value);

		discardFive();
		move = new Layout();
		ai.computeMove(move, -1, 0);
		ai.computeMove(move, 0, 0);
		// after the pass, the kong seat (options 8 | 0x10)
		assertEquals(13, move.action);
		assertEquals(3, move.seat);
		assertEquals(0x18, move.options);
		ai.computeMove(move, 5, 0);
		assertMove(move, 7, 3, 5);
		assertEquals(0, move.source);

		discardFive();
		move = new Layout();
		ai.computeMove(move, -1, 0);
		ai.computeMove(move, 0, 0);
		ai.computeMove(move, 0, 0);
		// then the chow seat, its hand tiles 3,4,6,7 marked
		assertMove(move, 13, 1, 0xf);
		assertEquals(0x20, move.options);
		ai.computeMove(move, 6, 4);
		assertMove(move, 8, 1, 4);
		assertEquals(0, move.source);
	}

	@Test
	public void handTotalsAndUnseenCountsTakeEveryTile() {
		// a loose pair among loose tiles: the total is every loose tile's score
		hand(0, 1, 1, 5, 9, 13, 17, 22, 26, 31, 33, 35);
		ai.evaluateHand(0, null, 0);
		int sum = 0;
		for (int k = 0; k < MahjongAi.residualCount; k++) {
			sum += MahjongAi.scores[k];
		}
		assertEquals(11, MahjongAi.residualCount);
		assertEquals(sum, MahjongAi.totalScore);
		// seat 3 pungs seat 0's 5, then adds its own fourth 5: all four are seen, once each
		newHand();
		hand(0, 5, 9, 19, 29, 33);
		hand(1, 31, 32);
		hand(2, 34, 35);
		hand(3, 5, 5, 5, 21, 22);
		MahjongAi.currentSeat = 0;
		ai.playTile(5);
		ai.tryPung();
		assertEquals(1, MahjongAi.tileCounts[5]);
		MahjongAi.seats[3].seatFlags |= 8;
		ai.tryKong(5);
		assertEquals(1, MahjongAi.seats[3].exposedKongCount);
		assertEquals(0, MahjongAi.tileCounts[5]);
	}

	@Test
	public void scoringItemsFollowTheWinningHand() {
		// concealed, won on seat 2's 33 to a single wait, with a 紅中 triplet, one suit and honors
		hand(1, 11, 12, 13, 14, 15, 16, 17, 17, 17, 19, 19, 19, 35, 35, 35, 33, 33);
		assertEquals("門清1 紅中1 單吊聽牌1 三暗刻2 混一色4", score(1, 2, 1));
		// five pungs down, one suit, won on seat 3's 5 to the pair
		newHand();
		CipherState p = hand(1, 5, 5);
		pungs(p, 1, 2, 3, 4, 6);
		assertEquals("單吊聽牌1 全求2 碰碰胡4 清一色8", score(1, 3, 1));
		// self-drawn by seat 3, three dragon triplets: no 三元牌 items beside 大三元
		newHand();
		hand(3, 1, 2, 3, 4, 5, 6, 9, 35, 35, 35, 36, 36, 36, 37, 37, 37, 9);
		assertEquals("單吊聽牌1 三暗刻2 門清自摸3 混一色4 大三元8 莊家1",
				score(3, 4, 1));
	}

	@Test
	public void paymentIsBasePlusItemsTimesMultiplier() {
		// dealer self-drawn on a middle wait, second straight deal: 4 items, 莊家 1 + 連莊 4
		MahjongAi.strategies[0].dealerStreak = 2;
		hand(0, 1, 2, 3, 4, 5, 6, 9, 9, 12, 13, 14, 22, 23, 24, 27, 29, 28);
		assertEquals("卡張聽牌1 門清自摸3 莊家1 連莊4", score(0, 4, 1));
		// each pays 4*20+100 and 5*20
		assertArrayEquals(new int[] {840, -280, -280, -280}, points());
		// seat 2 self-drawn with a pung down: all pay 1*20+100, the dealer alone the 莊家 20
		newHand();
		CipherState p = hand(2, 11, 12, 13, 15, 16, 21, 22, 23, 24, 25, 26, 34, 34, 17);
		pungs(p, 7);
		assertEquals("自摸1 莊家1", score(2, 4, 2));
		assertArrayEquals(new int[] {-140, -120, 380, -120}, points());
		// seat 1 on the dealer's discard: the dealer pays 6*20+100 and 20
		newHand();
		p = hand(1, 2, 2, 2, 13, 13, 13, 24, 24, 24, 17, 17, 28, 28, 28);
		pungs(p, 5);
		assertEquals("三暗刻2 碰碰胡4 莊家1", score(1, 0, 2));
		assertArrayEquals(new int[] {-240, 240, 0, 0}, points());
	}

	@Test
	public void dealerKeepsTheDealOnlyByWinning() {
		hand(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 11, 31, 31, 31, 22, 22);
		score(0, 4, 2);
		ai.newRound(-1);
		assertEquals(0, MahjongAi.dealerSeat);
		assertEquals(1, MahjongAi.strategies[0].dealerStreak);
		hand(2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 11, 31, 31, 31, 22, 22);
		score(2, 0, 2);
		ai.newRound(-1);
		assertEquals(1, MahjongAi.dealerSeat);
		assertEquals(1, MahjongAi.turnCount);
		assertEquals(0, MahjongAi.strategies[0].dealerStreak);
		assertTrue((MahjongAi.seats[1].seatFlags & 0x800000) != 0);
	}
}
