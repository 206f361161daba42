/*
 * Confirm button of the remove-account dialog. It starts RemoveAccountTask for the account shown
 * by the fragment that owns the dialog, passing that fragment's activity as the task's single
 * argument; the task decides whether removal is allowed.
 */
package pt.solnotra.solnotra.settings;

import android.content.DialogInterface;

class ConfirmRemoveClickListener implements DialogInterface.OnClickListener {
	final RemoveAccountClickListener removeAccountListener;
	ConfirmRemoveClickListener(RemoveAccountClickListener removeAccountListener) {
		this.removeAccountListener = removeAccountListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		new RemoveAccountTask(removeAccountListener.settingsFragment, removeAccountListener.settingsFragment.accountEmail)
			.execute(removeAccountListener.settingsFragment.getActivity());
	}
}
