package app.render;

import java.util.TimerTask;

public final class RenderTimerTask extends TimerTask {
	public final GameRenderer game;
	public RenderTimerTask(GameRenderer game) {
		super();
		this.game = game;
	}
	/**
	 * A frame is requested only in draw mode 2 and before destroyed is set. A missing view just
	 * skips the tick.
	 */
	public final void run() {
		if(GameRenderer.destroyed) {
			return;
		}
		if(game.runState==2) {
			if(game.game==null) return;
			if(game.game.glView==null) return;
			game.game.glView.requestRender();
		}
	}
}
