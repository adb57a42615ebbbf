/*
 * Drives the game's back key and activity lifecycle under Robolectric. back opens the exit dialog
 * and checks that the game paused, with run state 0. press clicks a dialog button and lets its
 * handlers run. The tests cover the yes path, the no path, and frames that do not advance the
 * title while the activity is paused.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import gl.GlThread;

/** The back key's exit dialog, and the activity's pause and resume. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi",
		instrumentedPackages = {"app.", "com.dalrevan."})
public class ExitAndPauseTest {
	static AlertDialog back(GameDriver d) {
		d.activity.getOnBackPressedDispatcher().onBackPressed();
		// One frame lets the game react to the back press before its run state is checked.
		d.frames(1);
		assertEquals(0, d.game.runState);
		// Draining the main looper runs any posted work, such as showing the dialog, before the
		// latest dialog is read.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** "Yes" saves the records and finishes; the activity's end kills the process. */
	@Test
	public void yesSavesAndFinishes() {
		GameDriver d = TitleMenuTest.title();
		press(back(d), DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, d.game.runState);
		assertTrue(d.activity.isFinishing());
		// The process kill checked below comes from the activity's teardown, so the whole
		// lifecycle is run first.
		d.controller.pause().stop().destroy();
		for (String name : new String[] {"cfg", "chart_49", "event_49-0"}) {
			assertTrue(name, new File(d.activity.getFilesDir(), "rs_" + name).exists());
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	/** "No" closes the dialog and the game runs on. */
	@Test
	public void noResumes() {
		GameDriver d = TitleMenuTest.title();
		AlertDialog dialog = back(d);
		d.frames(3);
		assertEquals(0, d.game.runState);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertEquals(2, d.game.runState);
		assertFalse(d.activity.isFinishing());
		// (400, 100) lies on title entry 1, whose centre chooseTitleEntry puts at 49 + 50 * 1 =
		// 99. A single tap only marks an entry, so the cursor moves to 1.
		d.tap(400, 100);
		assertEquals(1, d.game.menuCursor);
	}

	/** While paused no frame moves the game (the title's logo stops flying in), after resume it does. */
	@Test
	public void pauseStopsFramesAndResumeRestartsThem() {
		GameDriver d = new GameDriver();
		assertTrue(d.until(() -> d.game.menuState == 11, 300));
		d.controller.pause();
		assertEquals(0, d.game.runState);
		// Thirty frames leave the menu state at 11, which shows that frames do nothing while
		// paused.
		d.frames(30);
		assertEquals(11, d.game.menuState);
		d.controller.resume();
		assertEquals(2, d.game.runState);
		assertTrue(d.until(() -> d.game.menuState == 20, 30));
	}
}
