/*
 * Asks for confirmation before an account is removed. The dialog's positive button runs
 * ConfirmRemoveClickListener and its negative button runs DismissDialogClickListener. The dialog
 * is stored in the fragment's removeDialog, so RemoveAccountTask can dismiss it when done and
 * onDestroy can close it if it is still open.
 */
package pt.solnotra.solnotra.settings;

import android.app.AlertDialog;
import android.preference.Preference;

import pt.smsptapp.R;

class RemoveAccountClickListener implements Preference.OnPreferenceClickListener {

	final AccountSettingsFragment settingsFragment;
	RemoveAccountClickListener(AccountSettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				settingsFragment.getActivity());
		builder.setMessage(R.string.prefSettingsRemoveAccountDialogMessage);
		builder.setPositiveButton(R.string.dialogPositiveButton, new ConfirmRemoveClickListener(this));
		builder.setNegativeButton(R.string.dialogNegativeButton, new DismissDialogClickListener(this));
		settingsFragment.removeDialog = builder.create();
		settingsFragment.removeDialog.show();
		return true;
	}
}
