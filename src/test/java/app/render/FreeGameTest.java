package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gl.GlThread;

/** Issue 9, job 2: the free game, four picks and the match settings, to the first hand. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class FreeGameTest {
	@Test
	public void freeGameReachesTheFirstHand() {
		GameDriver d = new GameDriver();
		GameRenderer g = d.game;
		d.chooseTitleEntry(1);
		assertTrue(d.until(() -> g.mode == 25 && g.selectionState == 20, 200));
		// four picks: the centre card, then the carousel steps right for the next one
		for (int i = 0; i < 4; i++) {
			d.tap(240, 220);
			if (i < 3) {
				d.tap(440, 232);
				d.frames(10);
			}
		}
		assertEquals(30, g.selectionState);
		assertEquals(4, g.pickCount);
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 30 && g.matchSetupPhase == 20, 100));
		// OK and three pairs of -/+ buttons: points, base, multiplier
		assertEquals(7, GameRenderer.input.buttonCount);
		d.tap(130, 85);
		assertEquals(10010, g.matchSettings[0]);
		// - repeats while held
		d.tap(340, 145);
		int base = g.matchSettings[1];
		assertTrue(base < 100);
		// each value stays within 10..10,000,000
		g.matchSettings[0] = 9999995;
		d.tap(130, 85);
		assertEquals(10000000, g.matchSettings[0]);
		g.matchSettings[2] = 15;
		d.tap(340, 205);
		assertEquals(10, g.matchSettings[2]);
		d.tap(400, 280);
		for (int i = 0; i < 4; i++) {
			assertEquals(10000000, g.players[i].profile.points);
		}
		assertEquals(base, MahjongAi.basePoint);
		assertEquals(10, MahjongAi.multiplier);
		// round start: seat draw and deal, then only the start button
		assertTrue(d.until(() -> g.mode == 40 && g.roundStartPhase == 26, 300));
		assertEquals(128, MahjongAi.wallSize);
		assertEquals(1, GameRenderer.input.buttonCount);
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 50, 200));
	}
}
