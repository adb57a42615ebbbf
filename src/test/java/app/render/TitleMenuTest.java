package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gl.GlThread;

/** The title menu: five entries on the right, the touch buttons that choose them, and About. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi",
		instrumentedPackages = {"app.", "com.dalrevan."})
public class TitleMenuTest {
	static GameDriver title() {
		GameDriver d = new GameDriver();
		assertTrue(d.title());
		return d;
	}

	/** A first tap highlights an entry, a second tap on it opens it (here the settings). */
	@Test
	public void tapHighlightsThenConfirms() {
		GameDriver d = title();
		assertEquals(0, d.game.menuCursor);
		d.tap(400, 190);
		assertEquals(3, d.game.menuCursor);
		d.frames(5);
		assertEquals(20, d.game.menuState);
		d.tap(400, 190);
		assertEquals(60, d.game.menuState);
	}

	/** A finger put down on a registered button holds that button's key from the next frame. */
	@Test
	public void touchPressesTheButtonsKeyInTheNextFrame() {
		GameDriver d = title();
		// entry 1 (key 30) covers (320, 74) to (480, 124)
		d.touch(MotionEvent.ACTION_DOWN, 400, 100);
		assertFalse(GameRenderer.input.isKeyDown(30));
		d.frames(1);
		assertTrue(GameRenderer.input.isKeyPressed(30));
		assertFalse(GameRenderer.input.isKeyDown(29));
		assertEquals(1, d.game.menuCursor);
	}

	/** About shows over the title, stays until its own button is tapped, and closes to the menu. */
	@Test
	public void aboutOpensAndCloses() {
		GameDriver d = title();
		// entry 4 is (320, 224) to (480, 274); About's button starts at y 235, so the finger that
		// opens About from the entry's lower half rests on it
		d.tap(400, 228);
		d.tap(400, 250);
		assertEquals(70, d.game.menuState);
		assertEquals(1, GameRenderer.input.buttonCount);
		d.frames(5);
		assertEquals(70, d.game.menuState);
		d.tap(400, 290);
		assertEquals(20, d.game.menuState);
		assertEquals(5, GameRenderer.input.buttonCount);
		assertEquals(10, d.game.mode);
	}
}
