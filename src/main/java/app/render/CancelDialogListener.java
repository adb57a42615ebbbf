/*
 * When a dialog is cancelled, sets the game's run state to 2, the same state DismissDialogListener
 * sets.
 */
package app.render;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnCancelListener {
	public final GameRenderer game;
	public CancelDialogListener(GameRenderer game) {
		this.game = game;
	}
	public final void onCancel(DialogInterface  dialog) {
		game.setRunState(2);
	}
}
