package app.render;

import static app.render.HandDriver.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.engine.TextureCache;
import gl.GlThread;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the hand's result (mode 100) and the next hand (mode 40), with the deal passing on. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class HandResultTest {
	/** The strings drawn in the next frame, read back from the Painter's cache of text textures. */
	@SuppressWarnings("unchecked")
	static Set<String> drawnInAFrame(GameDriver d) throws Exception {
		Field f = TextureCache.class.getDeclaredField("texts");
		f.setAccessible(true);
		Map<String, ?> texts = (Map<String, ?>) f.get(GameRenderer.canvas.textureCache);
		texts.clear();
		d.frames(1);
		return texts.keySet();
	}

	@Test
	public void resultPaysTheSeatsAndTheNextHandIsDealt() {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		h.toHand();
		h.rigWall();
		h.claims = new int[] {11};
		assertTrue(h.play(() -> g.mode == 100, 3000));
		int dealer = MahjongAi.dealerSeat;
		int round = MahjongAi.turnCount;
		int[] points = new int[4];
		int[] won = new int[4];
		for (int i = 0; i < 4; i++) {
			points[i] = g.players[i].profile.points;
			won[i] = MahjongAi.seats[i].handPoints;
		}
		// the result waits for its button
		h.d.frames(30);
		assertEquals(100, g.mode);
		h.tapKey(29);
		assertEquals(40, g.mode);
		for (int i = 0; i < 4; i++) {
			assertEquals(points[i] + won[i], g.players[i].profile.points);
		}
		// seat 0 won: a dealer keeps the deal, otherwise it passes to the next seat
		assertTrue(h.d.until(() -> g.roundStartPhase == 26, 300));
		assertEquals(dealer == 0 ? 0 : dealer + 1 & 3, MahjongAi.dealerSeat);
		assertEquals(dealer == 0 ? round : round + 1, MahjongAi.turnCount);
		assertTrue(h.play(() -> g.mode == 50 && g.activeIndex == 0 && g.players[0].state == 40, 2000));
	}

	@Test
	public void exhaustiveDrawPaysNobodyAndTheDealerStays() throws Exception {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		h.toHand();
		assertTrue(h.play(() -> g.activeIndex == 0 && g.players[0].state == 40 && button(36) != null, 2000));
		// the wall is down to its last tile
		MahjongAi.wallSize = 1;
		int dealer = MahjongAi.dealerSeat;
		int round = MahjongAi.turnCount;
		assertTrue(h.play(() -> g.mode == 100, 2000));
		assertEquals(0, MahjongAi.wallSize);
		for (CipherState seat : MahjongAi.seats) {
			assertEquals(0, seat.handPoints);
		}
		assertTrue(drawnInAFrame(h.d).contains("流局"));
		// untouched, the result gives way to the next hand after 5 s
		assertTrue(h.d.until(() -> g.mode == 40, 200));
		assertTrue(h.d.until(() -> g.roundStartPhase == 26, 300));
		assertEquals(dealer, MahjongAi.dealerSeat);
		assertEquals(round, MahjongAi.turnCount);
	}

	/** A won hand shows its winner's items and not 流局, even when the dealer item is the only one. */
	@Test
	public void wonHandWithOnlyTheDealerItemIsNoDraw() throws Exception {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		MatchEndTest.win(h);
		CipherState winner = MahjongAi.seats[g.currentSeat];
		assertEquals(1, winner.dealerItemCount);
		winner.fanItemCount = 0;
		Set<String> drawn = drawnInAFrame(h.d);
		assertTrue(drawn.contains(winner.dealerItemLabels[0] + "  " + winner.dealerItemValues[0]));
		assertFalse(drawn.contains("流局"));
	}
}
