package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.MotionEvent;

import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gl.GlThread;

/** Settings from the title: sound on / off, the volume knob, OK and cancel, the "cfg" record. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi",
		instrumentedPackages = {"app.", "com.dalrevan."})
public class SettingsTest {
	static GameDriver settings() {
		GameDriver d = TitleMenuTest.title();
		d.tap(400, 190);
		d.tap(400, 190);
		assertEquals(60, d.game.menuState);
		return d;
	}

	/** The knob (key 33) is dragged from its place to design x. */
	static void drag(GameDriver d, int x) {
		app.engine.MenuItem knob = GameRenderer.input.buttons[4];
		assertEquals(33, knob.keyCode);
		int y = knob.y + knob.height / 2;
		d.touch(MotionEvent.ACTION_DOWN, knob.x + knob.width / 2, y);
		d.frames(1);
		d.touch(MotionEvent.ACTION_MOVE, x, y);
		d.frames(2);
		d.touch(MotionEvent.ACTION_UP, x, y);
		d.frames(1);
	}

	/**
	 * Sound off and a dragged volume, confirmed with OK, are in "cfg" after the exit, and the next
	 * start reads them back.
	 */
	@Test
	public void settingsSavedToCfgAndReadByTheNextStart() throws Exception {
		GameDriver d = settings();
		d.tap(300, 120);
		assertFalse(d.game.soundOn);
		int step = 241 / SangoMj16v2.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// the slider starts 70 right of the panel's left edge; level 5 is 5 to 6 steps along it
		drag(d, d.game.settingsX + 70 + 5 * step + step / 2);
		assertEquals(5, d.game.musicVolume);
		assertEquals(5, SangoMj16v2.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		d.tap(120, 250);
		assertEquals(20, d.game.menuState);
		File cfg = new File(d.activity.getFilesDir(), "rs_cfg");
		d.controller.pause().stop().destroy();
		byte[] saved = Files.readAllBytes(cfg.toPath());
		assertEquals(0, saved[0]);
		assertEquals(5, saved[4]);

		// a new process starts from the built-in bytes, not from this one's
		Arrays.fill(GameRenderer.configBytes, (byte) 1);
		GameDriver next = new GameDriver();
		assertFalse(next.game.soundOn);
		assertFalse(GameRenderer.sfxPlayer.enabled);
		assertEquals(5, next.game.musicVolume);
	}

	/** Cancel puts back the sound switch and the volume value the screen opened with. */
	@Test
	public void cancelRestores() {
		GameDriver d = settings();
		int volume = SangoMj16v2.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		d.tap(300, 120);
		drag(d, d.game.settingsX + 200);
		assertFalse(d.game.soundOn);
		d.tap(370, 280);
		assertEquals(20, d.game.menuState);
		assertTrue(d.game.soundOn);
		assertTrue(GameRenderer.sfxPlayer.enabled);
		assertEquals(volume, d.game.musicVolume);
	}
}
