package app.render;

import static app.render.HandDriver.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gl.GlThread;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: a hand (mode 50), its draws, discards by dragging, claims, computer players, flowers, end. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class HandTest {
	@Test
	public void aHandIsPlayedByDraggingTilesToItsEnd() {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		h.toHand();
		assertTrue(h.play(() -> g.activeIndex == 0 && g.players[0].state == 40 && button(36) != null, 2000));
		// dealt: every flower is set aside and replaced
		int flowers = 0;
		for (CipherState seat : MahjongAi.seats) {
			for (int i = 0; i < seat.concealedCount; i++) {
				assertTrue(seat.concealedTiles[i] < 41);
			}
			flowers += seat.flowerCount;
		}
		assertTrue(flowers > 0);
		// the finger goes down on tile 1, slides to tile 3 and is lifted: tile 3 is discarded
		CipherState hand = MahjongAi.seats[0];
		int tiles = hand.concealedCount;
		int pool = MahjongAi.stackSize;
		byte tile = hand.concealedTiles[3];
		h.drag(1, 3);
		assertEquals(tiles - 1, hand.concealedCount);
		assertEquals(pool + 1, MahjongAi.stackSize);
		assertEquals(tile, MahjongAi.pushedTiles[pool]);
		assertEquals(0, MahjongAi.pushedSeats[pool]);
		// the computer players draw and discard in turn until the hand ends
		assertTrue(h.play(() -> g.mode == 100, 4000));
		boolean[] discarded = new boolean[4];
		for (int i = 0; i < MahjongAi.stackSize; i++) {
			discarded[MahjongAi.pushedSeats[i]] = true;
		}
		assertTrue(discarded[1] && discarded[2] && discarded[3]);
	}

	@Test
	public void chowAndPungButtonsTakeTheDiscard() {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		int[] made = new int[4];
		while (made[2] == 0 || made[3] == 0) {
			assertTrue(h.play(() -> g.mode == 50 && g.players[0].state == 45
					&& (made[3] == 0 && button(7) != null || made[2] == 0 && button(8) != null), 6000));
			int key = made[3] == 0 && button(7) != null ? 7 : 8;
			CipherState hand = MahjongAi.seats[0];
			int melds = hand.meldCount;
			int pool = MahjongAi.stackSize;
			byte tile = MahjongAi.pushedTiles[pool - 1];
			h.tapKey(key);
			if (g.players[0].state == 46) {
				// several runs fit: one button per run, the first is taken
				h.tapKey(29);
			}
			assertEquals(melds + 1, hand.meldCount);
			assertEquals(pool - 1, MahjongAi.stackSize);
			int kind = hand.meldKinds[melds];
			assertEquals(key == 7 ? 3 : 2, kind);
			assertEquals(tile, key == 7 ? hand.meldClaimedTiles[melds] : hand.meldTiles[melds]);
			// the claimer discards next
			assertEquals(0, g.activeIndex);
			made[kind]++;
		}
	}

	@Test
	public void winButtonScoresTheHand() {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		h.toHand();
		h.rigWall();
		assertTrue(h.play(() -> g.players[0].state == 45 && button(11) != null, 3000));
		CipherState me = MahjongAi.seats[0];
		// the flower dealt to seat 0 was set aside and replaced
		assertEquals(1, me.flowerCount);
		assertEquals(41, me.flowerTiles[0]);
		h.tapKey(11);
		assertTrue(h.d.until(() -> g.mode == 100, 100));
		assertTrue(me.fanItemCount > 0);
		int fan = 0;
		for (int i = 0; i < me.fanItemCount; i++) {
			fan += me.fanItemValues[i];
		}
		assertTrue(me.handPoints >= fan * MahjongAi.multiplier + MahjongAi.basePoint);
		int sum = 0;
		for (CipherState seat : MahjongAi.seats) {
			sum += seat.handPoints;
		}
		assertEquals(0, sum);
		// the result stays up over the table
		h.d.frames(30);
		assertEquals(100, g.mode);
	}

	@Test
	public void kongAndReadyButtonsLockTheHand() {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		h.toHand();
		CipherState me = MahjongAi.seats[0];
		h.rigWall(new byte[] {1, 1, 1, 1, 11, 11, 11, 11, 31, 31, 31, 34, 34, 34, 37, 37});
		// seat 0's three draws after the deal
		System.arraycopy(new byte[] {22, 23, 5}, 0, MahjongAi.wall, 65, 3);
		// the dealer discards a 34: kong (9) of the discard, laid open
		assertTrue(h.play(() -> g.players[0].state == 45 && button(9) != null && button(8) != null, 3000));
		h.tapKey(9);
		assertEquals(1, me.meldKinds[0]);
		assertEquals(34, me.meldTiles[0]);
		// the replacement draw: four 1s and four 11s, one button per kong (state 47), the 1s taken
		assertTrue(h.d.until(() -> g.players[0].state == 45 && button(9) != null, 100));
		h.tapKey(9);
		assertEquals(47, g.players[0].state);
		h.tapKey(30);
		assertEquals(0, me.meldKinds[1]);
		assertEquals(1, me.meldTiles[1]);
		// the 11s are the only kong left: taken at once
		assertTrue(h.d.until(() -> g.players[0].state == 45 && button(9) != null, 100));
		h.tapKey(9);
		assertEquals(11, me.meldTiles[2]);
		// the 5 is discarded and 22 23 wait: ready (10) is offered and locks the hand
		assertTrue(h.play(() -> g.players[0].state == 45 && button(10) != null, 200));
		assertEquals(5, MahjongAi.pushedTiles[MahjongAi.stackSize - 1]);
		h.tapKey(10);
		assertTrue((me.seatFlags & 0x200000) != 0);
		// a locked hand discards its draw (a 25) by itself
		assertTrue(h.d.until(() -> MahjongAi.pushedSeats[MahjongAi.stackSize - 1] == 0
				&& MahjongAi.pushedTiles[MahjongAi.stackSize - 1] == 25, 300));
		assertEquals(7, me.concealedCount);
	}
}
