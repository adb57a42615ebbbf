package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gl.GlThread;

/** Issue 9, job 3: continue from the title, without and with a saved story game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class ContinueTest {
	@Test
	public void withoutSaveGoesBackToTheTitle() {
		GameDriver d = new GameDriver();
		GameRenderer g = d.game;
		d.chooseTitleEntry(2);
		// "沒有存檔資料..." for 1.5 s
		assertTrue(d.until(() -> g.mode == 300 && g.loadScreenPhase == 60, 100));
		assertTrue(d.until(() -> g.mode == 10, 100));
	}

	static int[] seats(GameRenderer g) {
		int[] s = new int[8];
		for (int i = 0; i < 4; i++) {
			s[i] = g.players[i].profile.avatarId;
			s[i + 4] = g.players[i].profile.points;
		}
		return s;
	}

	@Test
	public void savedStoryGameLoads() {
		// a story game saved at its round start (key 30), stage 1
		GameDriver d = new GameDriver();
		GameRenderer g = d.game;
		d.chooseTitleEntry(0);
		assertTrue(d.until(() -> g.mode == 15 && g.introPhase == 20, 100));
		d.frames(20);
		d.tap(400, 280);
		assertTrue(d.until(() -> g.mode == 18 && g.selectionState == 20, 200));
		d.tap(440, 232);
		d.frames(10);
		d.tap(240, 220);
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 20 && g.stageListPhase == 20, 200));
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 30 && g.matchSetupPhase == 20, 100));
		d.tap(400, 280);
		assertTrue(d.until(() -> g.mode == 40 && g.roundStartPhase == 30, 200));
		d.tap(400, 280);
		int[] saved = seats(g);
		d.controller.pause().stop().destroy();

		// the game started again: continue shows the summary, OK loads
		GameDriver d2 = new GameDriver();
		GameRenderer g2 = d2.game;
		d2.chooseTitleEntry(2);
		assertTrue(d2.until(() -> g2.mode == 300 && g2.loadScreenPhase == 20, 100));
		assertTrue(g2.loadResult > 0);
		// the summary of a game saved at turn 11 shows its tens and ones digits
		MahjongAi.turnCount = 10;
		DrawLog.frames = new ArrayList<>();
		d2.frames(1);
		assertEquals(1, DrawLog.at(155, 10));
		assertEquals(1, DrawLog.at(155, 28));
		MahjongAi.turnCount = 0;
		d2.tap(60, 270);
		assertEquals(40, g2.mode);
		assertEquals(2, g2.chosenCharacter);
		assertEquals(0, g2.playMode);
		assertArrayEquals(saved, seats(g2));
		// the round starts again with the story buttons
		assertTrue(d2.until(() -> g2.roundStartPhase == 30, 100));
		assertEquals(2, GameRenderer.input.buttonCount);
		// and so does the round's panel at turn 12
		MahjongAi.turnCount = 11;
		DrawLog.frames = new ArrayList<>();
		d2.frames(1);
		assertEquals(1, DrawLog.at(155, 10));
		assertEquals(2, DrawLog.at(155, 28));
	}
}
