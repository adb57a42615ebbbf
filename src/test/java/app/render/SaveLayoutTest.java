package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.engine.FileStore;
import gl.GlThread;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The saved match, record save_49-0: saveGame(0) and loadGame(0) in the started game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class SaveLayoutTest {
	/** Everything the record holds, and who plays each seat. */
	static String match(GameRenderer g) {
		StringBuilder s = new StringBuilder();
		s.append(Arrays.toString(new int[] {g.currentStage, g.chosenCharacter, g.coins, MahjongAi.basePoint,
				MahjongAi.multiplier, MahjongAi.turnCount, g.characterCount})).append('\n');
		for (int i = 0; i < g.characterCount; i++) {
			SaveState c = g.characters[i];
			s.append(c.flags).append(' ').append(c.points).append(' ').append(c.totalWinnings).append(' ')
					.append(Arrays.toString(c.stageResults)).append('\n');
		}
		for (int p = 0; p < g.playerCount; p++) {
			Piece seat = g.players[p];
			SaveState c = seat.profile;
			s.append(Arrays.toString(new int[] {c.avatarId, c.points, c.totalWinnings, c.fieldF, c.fieldG,
					seat.shape.seatOrder, seat.shape.dealerStreak})).append(seat.shape.active).append('\n');
		}
		return s.toString();
	}

	@Test
	public void loadRestoresTheSavedMatch() {
		GameDriver d = new GameDriver();
		assertTrue(d.until(() -> d.game.menuState == 20, 400));
		GameRenderer g = d.game;
		// A story match as the menus leave it: character 2 picked (the others played by the AI),
		// at stage 2 against 5, 6 and 7.
		g.loadStage(null, 0, true);
		g.chosenCharacter = 2;
		for (int i = 0; i < g.characterCount; i++) {
			g.characters[i].flags |= 2;
		}
		g.loadStage(new int[] {2, 5, 6, 7}, 1, false);
		// a few hands on
		g.coins = 1234;
		MahjongAi.basePoint = 300;
		MahjongAi.multiplier = 50;
		MahjongAi.turnCount = 5;
		g.characters[1].stageResults[0] = 15000;
		g.characters[4].points = 2500;
		for (int p = 0; p < 4; p++) {
			Piece seat = g.players[p];
			seat.profile.points = 9000 + p * 1000;
			seat.profile.totalWinnings = -500 * p;
			seat.shape.seatOrder = (p + 2) & 3;
		}
		g.players[2].shape.dealerStreak = 3;
		String saved = match(g);
		g.saveGame(0);
		assertTrue(FileStore.openRecord("save_49-0"));

		// back to the title, which starts a new match
		g.loadStage(null, 0, true);
		assertNotEquals(saved, match(g));
		assertTrue(g.loadGame(0) > 0);
		assertEquals(saved, match(g));
	}
}
