/*
 * On a dialog button click, stops the shared sound player and sets run state 3, then calls finish
 * on the renderer's game object.
 */
package app.render;

import android.content.DialogInterface;

public final class ExitDialogListener implements DialogInterface.OnClickListener {
	public final GameRenderer game;
	public ExitDialogListener(GameRenderer game) {
		this.game = game;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {		
		GameRenderer.sfxPlayer.stop();
		game.setRunState(3);
		game.game.finish();
	}
}
