package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import gl.GlThread;

/** Start-up: the logo, the sound prompt under it, and the title menu that follows. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi",
		instrumentedPackages = {"app.", "com.dalrevan."})
public class StartUpTest {
	/**
	 * The sound prompt runs under the logo with nothing drawn for it and no touch button, so a tap
	 * answers nothing; the title menu comes once the logo is done, with the sound setting of cfg.
	 * Every frame on the way draws through Painter.
	 */
	@Test
	public void logoGivesWayToTitleWithoutAnsweringThePrompt() {
		GameDriver d = new GameDriver();
		d.frames(2);
		assertEquals(0, d.game.mode);
		d.tap(240, 160);
		d.tap(400, 300);
		assertEquals(10, d.game.soundPromptState);
		int frames = 0;
		while (d.game.menuState != 20) {
			assertTrue("title menu within 200 frames", ++frames < 200);
			d.frames(1);
			assertTrue("frame drawn", GameRenderer.canvas.drawCount > 0);
		}
		assertEquals(10, d.game.mode);
		assertEquals(5, GameRenderer.input.buttonCount);
		assertFalse(d.game.ready);
		assertTrue(d.game.soundOn);
	}

	/** The logo's jingle (sound id 20) plays through SoundPlayer, then the title music. */
	@Test
	public void logoJinglePlays() {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		GameDriver d = new GameDriver();
		d.frames(3);
		assertEquals(20, GameRenderer.sfxPlayer.currentTrack);
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		d.until(() -> d.game.mode == 10, 200);
		assertEquals(0, GameRenderer.sfxPlayer.currentTrack);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
	}
}
