/*
 * On any dialog button click, sets the game's run state to 2, the same as CancelDialogListener
 * does on cancel.
 */
package app.render;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
	public final GameRenderer game;
	public DismissDialogListener(GameRenderer game) {
		this.game = game;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		game.setRunState(2);
	}
}
