package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.FileStore;
import gl.GlThread;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the match end: game over (1000), the high-score chart (3000), the ending (9999), the title. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class MatchEndTest {
	/** Plays a hand that seat 0 wins, up to its result. */
	static void win(HandDriver h) {
		GameRenderer g = h.g;
		h.toHand();
		h.rigWall();
		h.claims = new int[] {11};
		assertTrue(h.play(() -> g.mode == 100, 3000));
	}

	/** Leaves the seat just the points the result takes from it (none for a winner). */
	static void runOut(GameRenderer g, int seat) {
		g.players[seat].profile.points = -MahjongAi.seats[seat].handPoints;
	}

	@Test
	public void freeGameEndsAfterTheNorthRoundOrWhenASeatRunsOut() {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		win(h);
		// the sixteenth deal, lost by its dealer: the fourth round of winds is over
		assertTrue(MahjongAi.dealerSeat != 0);
		MahjongAi.turnCount = 15;
		h.tapKey(29);
		assertEquals(1000, g.mode);
		assertTrue(h.d.until(() -> g.mode == 10, 400));
		// a new game: its first result waits for the button again; seat 1 runs out
		h.free();
		win(h);
		h.d.frames(30);
		assertEquals(100, g.mode);
		runOut(g, 1);
		h.tapKey(29);
		assertEquals(1000, g.mode);
		assertTrue(h.d.until(() -> g.mode == 10, 400));
	}

	@Test
	public void lostStoryWithAHighScoreIsCharted() {
		HandDriver h = new HandDriver().story();
		GameRenderer g = h.g;
		win(h);
		runOut(g, 0);
		SaveState me = g.players[0].profile;
		int score = me.totalWinnings + MahjongAi.seats[0].handPoints;
		h.tapKey(29);
		assertEquals(1000, g.mode);
		// the hand's last speech bubble is not left over the game-over screen
		assertNull(GameRenderer.messageBox.text);
		assertTrue(h.d.until(() -> g.mode == 3000, 400));
		assertEquals(score, GameRenderer.chartScores[0]);
		assertEquals(me.avatarId, GameRenderer.chartCharacterIds[0]);
		// the ranking waits for a touch, then saves the chart and goes back to the title
		assertTrue(h.d.until(() -> g.rankingState == 20, 100));
		h.d.frames(30);
		assertEquals(3000, g.mode);
		h.tapKey(29);
		assertTrue(h.d.until(() -> g.mode == 10, 200));
		byte[] chart = new byte[40];
		assertTrue(FileStore.openRecord("chart_49"));
		FileStore.readRecord(40, chart);
		assertEquals(score, FileStore.readInt(0, chart));
		assertEquals(me.avatarId, FileStore.readInt(20, chart));
	}

	@Test
	public void clearingTheLastStageShowsTheEnding() {
		HandDriver h = new HandDriver().story();
		GameRenderer g = h.g;
		int stages = 0;
		while (g.mode != 9999) {
			if (stages > 0) {
				// the cleared stage opened the next one; the cursor steps down to it
				assertTrue(h.d.until(() -> g.mode == 20 && g.stageListPhase == 20, 300));
				assertEquals(1, g.stageUnlocked[stages]);
				h.tapKey(20);
				h.stage();
			}
			win(h);
			runOut(g, 1);
			h.tapKey(29);
			assertTrue(g.players[0].profile.stageResults[stages++] > 0);
		}
		assertEquals(g.stageCount, stages);
		// the results board adds up every stage's result, then the credits roll to the title
		assertTrue(h.d.until(() -> g.endingState == 20, 300));
		int total = 0;
		for (int i = 0; i < stages; i++) {
			total += g.players[0].profile.stageResults[i];
		}
		assertEquals(total, g.tallyTotal);
		h.tapKey(29);
		assertTrue(h.d.until(() -> g.endingState == 35, 100));
		assertTrue(h.d.until(() -> g.mode == 10, 3000));
	}
}
