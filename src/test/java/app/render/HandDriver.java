package app.render;

import android.view.MotionEvent;

import app.engine.MenuItem;

/**
 * Test helper over GameDriver: starts a free or a story game with fixed random seeds, finds the
 * registered touch buttons, drags on the hand and plays hands the way a player taps them.
 */
public class HandDriver {
	public final GameDriver d;
	public final GameRenderer g;
	/** Keys pressed, in this order of preference, when the claim menu offers them; pass (12) else. */
	public int[] claims = {};

	public HandDriver() {
		d = new GameDriver();
		g = d.game;
		g.random.setSeed(1);
		g.board.random.setSeed(2);
		Effect.random.setSeed(3);
	}

	/** Title entry 1 (free game), four characters, their confirm, the settings confirm: round start. */
	public HandDriver free() {
		d.chooseTitleEntry(1);
		d.until(() -> g.mode == 25 && g.selectionState == 20, 200);
		for (int i = 0; i < 4; i++) {
			d.tap(240, 200);
			d.frames(5);
			if (i < 3) {
				d.tap(440, 230);
				d.frames(10);
			}
		}
		d.until(() -> g.selectionState == 30, 100);
		tapKey(29);
		d.until(() -> g.mode == 30 && button(7) != null, 200);
		tapKey(29);
		return this;
	}

	/** Title entry 0 (story), the intro, the first character, stage 1, the settings: round start. */
	public HandDriver story() {
		d.title();
		d.tap(400, 49);
		d.until(() -> g.mode == 15 && button(29) != null, 200);
		// the intro takes the button once it has faded in
		for (int i = 0; i < 40 && g.mode == 15; i++) {
			tapKey(29);
		}
		d.until(() -> g.mode == 18 && g.selectionState == 20, 200);
		d.tap(240, 200);
		d.until(() -> g.selectionState == 30, 100);
		tapKey(29);
		stage();
		return this;
	}

	/** From the stage list: confirms the stage under the cursor and the settings. */
	public void stage() {
		d.until(() -> g.mode == 20 && g.stageListPhase == 20, 300);
		tapKey(29);
		d.until(() -> g.mode == 30 && button(29) != null && g.matchSetupPhase == 20, 300);
		tapKey(29);
	}

	/** Runs frames until the hand is dealt and mode 50 begins. */
	public void toHand() {
		play(() -> g.mode == 50, 1000);
	}

	public static MenuItem button(int key) {
		for (int i = 0; i < GameRenderer.input.buttonCount; i++) {
			MenuItem m = GameRenderer.input.buttons[i];
			if (m.keyCode == key) {
				return m;
			}
		}
		return null;
	}

	public void tapKey(int key) {
		MenuItem m = button(key);
		d.tap(m.x + m.width / 2, m.y + m.height / 2);
	}

	/** x of the middle of hand tile i in the hand area. */
	public int tileX(int i) {
		return button(36).x + g.players[0].stepX * i + g.players[0].stepX / 2;
	}

	/** A finger put on hand tile from, slid to tile to and lifted there. */
	public void drag(int from, int to) {
		int y = button(36).y + 40;
		d.touch(MotionEvent.ACTION_DOWN, tileX(from), y);
		d.frames(2);
		d.touch(MotionEvent.ACTION_MOVE, tileX(to), y);
		d.frames(2);
		d.touch(MotionEvent.ACTION_UP, tileX(to), y);
		d.frames(2);
	}

	/**
	 * Plays until the check holds (at most max frames): discards the first tile when the hand waits
	 * for a discard, answers the claim menu by claims, picks the first chow or kong offered, and
	 * closes each hand's result and starts the next. Returns whether the check held.
	 */
	public boolean play(GameDriver.Check check, int max) {
		for (int f = 0; f < max; f++) {
			if (check.holds()) {
				return true;
			}
			int state = g.players[0].state;
			if (g.mode == 40 && (g.roundStartPhase == 26 || g.roundStartPhase == 30) && button(29) != null) {
				tapKey(29);
			} else if (g.mode == 50 && g.activeIndex == 0 && state == 40 && button(36) != null) {
				drag(0, 0);
			} else if (g.mode == 50 && state == 45 && button(12) != null) {
				tapKey(claim());
			} else if (g.mode == 50 && (state == 46 || state == 47) && button(29) != null) {
				tapKey(29);
			} else if (g.mode == 100 && button(29) != null) {
				tapKey(29);
			} else {
				d.frames(1);
			}
		}
		return check.holds();
	}

	int claim() {
		for (int key : claims) {
			if (button(key) != null) {
				return key;
			}
		}
		return 12;
	}

	/**
	 * At the start of mode 50, before the deal: lays the wall out so that seat 0 gets
	 * 23 24 25 25, 1 1 1, 11 11 11, 31 31 31, 37 37 and a flower, the others odd tiles, and every
	 * tile after the deal is 25. The flower's replacement makes the hand wait on 25, and the first
	 * 25 seat 0 may take (drawn, or discarded by another seat) completes it.
	 */
	public void rigWall() {
		rigWall(new byte[] {23, 24, 25, 25, 1, 1, 1, 11, 11, 11, 31, 31, 31, 37, 37, 41});
	}

	/** The same with mine as the 16 tiles dealt to seat 0. */
	public void rigWall(byte[] mine) {
		byte[] odd = {2, 4, 6, 8, 12, 14, 16, 18, 22, 27, 29, 32, 33, 34, 35, 36};
		int m = 0;
		for (int n = 0; n < 16; n++) {
			boolean own = ((MahjongAi.dealerSeat + n) & 3) == 0;
			for (int k = 0; k < 4; k++) {
				MahjongAi.wall[4 * n + k] = own ? mine[m++] : odd[4 * (n / 4) + k];
			}
		}
		for (int i = 64; i < 144; i++) {
			MahjongAi.wall[i] = 25;
		}
	}
}
