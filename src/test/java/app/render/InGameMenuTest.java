package app.render;

import static app.render.HandDriver.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.engine.FileStore;
import gl.GlThread;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job: the in-game menu (footer button 54): resume, rules, settings, quit to the title. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GlThread.class, qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = {"app.", "com.dalrevan."})
public class InGameMenuTest {
	/** A free game's hand, the player about to discard, and the menu opened. */
	static HandDriver openMenu() {
		HandDriver h = new HandDriver().free();
		GameRenderer g = h.g;
		h.toHand();
		assertTrue(h.play(() -> g.activeIndex == 0 && g.players[0].state == 40 && button(36) != null, 2000));
		h.tapKey(54);
		assertTrue(g.menuOpen);
		return h;
	}

	@Test
	public void rulesAreShownAndTheHandGoesOn() {
		HandDriver h = openMenu();
		GameRenderer g = h.g;
		// the hand stands still behind the menu
		int wall = MahjongAi.wallSize;
		int pool = MahjongAi.stackSize;
		h.d.frames(60);
		assertEquals(wall, MahjongAi.wallSize);
		assertEquals(pool, MahjongAi.stackSize);
		// entry 1, tapped twice: the rules (message 6), closed by their button
		h.tapKey(30);
		h.tapKey(30);
		assertEquals(50, g.menuState);
		assertNotNull(g.message);
		assertEquals(MessageWindow.loadMessage(6), g.message);
		h.tapKey(29);
		assertFalse(g.menuOpen);
		// back in the hand, the player discards by dragging
		assertTrue(h.d.until(() -> button(36) != null, 10));
		int tiles = MahjongAi.seats[0].concealedCount;
		h.drag(2, 2);
		assertEquals(tiles - 1, MahjongAi.seats[0].concealedCount);
		assertEquals(pool + 1, MahjongAi.stackSize);
	}

	@Test
	public void settingsAreSavedAndQuitLeadsToTheTitle() {
		HandDriver h = openMenu();
		GameRenderer g = h.g;
		// entry 2: settings; sound off, confirmed and written to the cfg record
		h.tapKey(31);
		h.tapKey(31);
		assertEquals(60, g.menuState);
		h.tapKey(32);
		h.tapKey(29);
		assertEquals(20, g.menuState);
		byte[] cfg = new byte[8];
		assertTrue(FileStore.openRecord("cfg"));
		FileStore.readRecord(8, cfg);
		assertEquals(0, cfg[0]);
		// entry 3: the hand is left for the title menu
		h.tapKey(32);
		h.tapKey(32);
		assertTrue(h.d.until(() -> g.mode == 10 && g.menuState == 20, 200));
	}
}
