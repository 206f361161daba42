/*
 * Negative-button handler for the remove-account dialog; it only dismisses the dialog, so nothing
 * is removed.
 */
package pt.solnotra.solnotra.settings;

import android.content.DialogInterface;

class DismissDialogClickListener implements DialogInterface.OnClickListener {

	final RemoveAccountClickListener removeAccountListener;
	DismissDialogClickListener(RemoveAccountClickListener removeAccountListener) {
		this.removeAccountListener = removeAccountListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
