package app.render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.engine.MenuItem;
import gl.GlThread;

/** Issue 9, job 1: the story game from the title to the first hand, saving at the round start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class StoryGameTest {
	static int markers(GameRenderer g) {
		int n = 0;
		for (int i = 0; i < g.layerCount; i++) {
			if (g.layers[i].sprite.shapeId == 130) {
				n++;
			}
		}
		return n;
	}

	/** Story from the title menu: the intro, one character picked and confirmed, the stage list. */
	static void toStageList(GameDriver d) {
		GameRenderer g = d.game;
		d.chooseTitleEntry(0);
		// the intro text, ended by OK
		assertTrue(d.until(() -> g.mode == 15 && g.introPhase == 20, 100));
		assertNotNull(GameRenderer.messageBox.text);
		// OK counts once the fade-in is over
		d.frames(20);
		d.tap(400, 280);
		// one pick, then confirm
		assertTrue(d.until(() -> g.mode == 18 && g.selectionState == 20, 200));
		d.tap(240, 220);
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 20 && g.stageListPhase == 20, 200));
		assertEquals(4, g.stageCount);
	}

	@Test
	public void storyGameReachesTheFirstHand() {
		HandDriver h = new HandDriver();
		GameDriver d = h.d;
		GameRenderer g = d.game;
		toStageList(d);
		// stage 2 is locked: OK is refused with the "無法選擇" alert for 1.5 s
		d.tap(420, 240);
		d.tap(60, 270);
		assertEquals(20, g.mode);
		assertEquals(50, g.stageListPhase);
		assertTrue(d.until(() -> g.stageListPhase == 20, 60));
		// back up to stage 1, which is open
		d.tap(420, 68);
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 30 && g.matchSetupPhase == 20, 100));
		assertEquals(0, g.currentStage);
		assertEquals(1, GameRenderer.input.buttonCount);
		d.tap(400, 280);
		// round start: four wind markers drop in, the seat-draw jingle and the dice, then the deal
		assertTrue(d.until(() -> g.mode == 40 && g.roundStartPhase == 20, 100));
		assertEquals(4, markers(g));
		assertEquals(13, GameRenderer.sfxPlayer.currentTrack);
		assertTrue(d.until(() -> g.roundStartPhase == 30, 100));
		assertEquals(128, MahjongAi.wallSize);
		for (int die : g.dice) {
			assertTrue(die >= 1 && die <= 6);
		}
		// key 30 saves and swaps the buttons; then key 29 starts
		File save = new File(d.activity.getFilesDir(), "rs_save_49-0");
		assertFalse(save.exists());
		d.tap(400, 280);
		assertTrue(save.exists());
		MenuItem[] b = GameRenderer.input.buttons;
		assertArrayEquals(new int[] {29, 70, 30, 74}, new int[] {b[0].keyCode, b[0].imageId, b[1].keyCode, b[1].imageId});
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 50, 200));
		// the match is left by the in-game menu's quit; Story again opens with the character select
		assertTrue(h.play(() -> HandDriver.button(54) != null, 2000));
		h.tapKey(54);
		h.tapKey(32);
		h.tapKey(32);
		toStageList(d);
		d.tap(60, 270);
		assertTrue(d.until(() -> g.mode == 30, 100));
	}
}
