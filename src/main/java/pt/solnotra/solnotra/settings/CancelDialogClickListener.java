/*
 * Negative-button handler for the email-login dialog; it cancels the dialog, which also dismisses
 * it, and does nothing else.
 */
package pt.solnotra.solnotra.settings;

import android.content.DialogInterface;

class CancelDialogClickListener implements DialogInterface.OnClickListener {

	final EmailLoginClickListener emailLoginListener;
	CancelDialogClickListener(EmailLoginClickListener emailLoginListener) {
		this.emailLoginListener = emailLoginListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
