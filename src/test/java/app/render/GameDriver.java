package app.render;

import android.os.SystemClock;
import android.view.MotionEvent;

import app.engine.Painter;
import com.dalrevan.SangoMj16v2_Lite.SangoMj16v2;
import gl.GlThread;

import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: starts SangoMj16v2 with the GL thread's stand-in and plays it by frames and taps
 * at design (480x320) coordinates.
 */
public class GameDriver {
	public final ActivityController<SangoMj16v2> controller;
	public final SangoMj16v2 activity;
	public final GameRenderer game;
	public final GlThread gl;

	public GameDriver() {
		// A new process would start with these statics fresh; tests share one class loader.
		GameRenderer.destroyed = false;
		GameRenderer.paused = false;
		MahjongAi.firstCall = true;
		// ad loads are flagged until a task on the main looper ends them; a test's end drops that task
		AdController.interstitialLoading = false;
		AdController.bannerLoading = false;
		AdController.promoRunning = false;
		DrawLog.frames = null;
		java.util.Arrays.fill(GameRenderer.chartScores, 0);
		java.util.Arrays.fill(GameRenderer.chartCharacterIds, 0);
		controller = Robolectric.buildActivity(SangoMj16v2.class).setup();
		activity = controller.get();
		game = activity.renderer;
		gl = GlThread.current;
		gl.start();
	}

	/** Draws n frames, 34 ms of the main looper's clock apart. */
	public void frames(int n) {
		for (int i = 0; i < n; i++) {
			ShadowLooper.idleMainLooper(34, TimeUnit.MILLISECONDS);
			gl.frame();
		}
	}

	/** Draws frames until the test holds, at most max frames; true when it held. */
	public boolean until(Check check, int max) {
		for (int i = 0; i < max; i++) {
			if (check.holds()) {
				return true;
			}
			frames(1);
		}
		return check.holds();
	}

	public interface Check {
		boolean holds();
	}

	/** A finger put down, moved or lifted at design point (x, y). */
	public void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x / Painter.scaleX, y / Painter.scaleY + Painter.offsetY, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Draws frames until the title menu waits for a choice; true when it does. */
	public boolean title() {
		return until(() -> game.mode == 10 && game.menuState == 20, 300);
	}

	/** Waits for the title menu, then taps entry i twice: the first tap marks it, the second chooses it. */
	public void chooseTitleEntry(int i) {
		Assert.assertTrue(title());
		tap(400, 49 + 50 * i);
		tap(400, 49 + 50 * i);
	}

	/** A finger held on design point (x, y) for three frames, then lifted. */
	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(3);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}
}
