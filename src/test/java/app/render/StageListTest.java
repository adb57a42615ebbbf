package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import gl.GlThread;

/** Issue 6: the story stage lists read from /misc.dat, and the rule that opens stages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class StageListTest {
	@Test
	public void stagesAreListedPerCharacterAndOpenInTurn() {
		GameDriver d = new GameDriver();
		GameRenderer g = d.game;
		assertTrue(d.until(() -> g.startupDone, 400));
		g.loadStage(null, 0, true);
		// every character the carousel offers has its stages 1, 2, ... against three others
		for (int c = 1; c <= g.characterCount - 2; c++) {
			g.chosenCharacter = c;
			g.players[0].profile = g.characters[c - 1];
			g.prepareStageList();
			assertTrue(g.stageCount > 0);
			for (int i = 0; i < g.stageCount; i++) {
				byte[] row = g.stageRecords[i];
				assertEquals(i + 1, row[0]);
				assertEquals(c, row[1]);
				for (int k = 2; k < 5; k++) {
					assertNotEquals(c, row[k]);
					assertTrue(row[k] >= 1 && row[k] <= g.characterCount);
				}
			}
		}
		// a stage is open when the stage before it has a saved value above 0
		SaveState own = g.players[0].profile;
		assertArrayEquals(new int[] {1, 0, 0}, Arrays.copyOf(g.stageUnlocked, 3));
		own.stageResults[0] = 1;
		g.prepareStageList();
		assertArrayEquals(new int[] {1, 1, 0}, Arrays.copyOf(g.stageUnlocked, 3));
		own.stageResults[1] = 2;
		g.prepareStageList();
		assertArrayEquals(new int[] {1, 1, 1}, Arrays.copyOf(g.stageUnlocked, 3));
	}
}
