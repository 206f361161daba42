package pt.solnotra.solnotra.settings;

import android.os.AsyncTask;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * Writes the stored password for the fragment's account to the database off the UI thread. Any
 * other preference key does nothing.
 */
class UpdatePasswordTask extends AsyncTask<Void, Void, Void> {

	final AccountSettingsFragment settingsFragment;
	String preferenceKey;
	UpdatePasswordTask(AccountSettingsFragment settingsFragment, String preferenceKey) {
		this.settingsFragment = settingsFragment;
		this.preferenceKey = preferenceKey;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (preferenceKey.equals(settingsFragment.getString(R.string.prefPasswordKey))) {
			// The value is read back from shared preferences, not taken from the change event.
			String password = settingsFragment.preferences.getString(preferenceKey, "");
			DatabaseHelper.getInstance(settingsFragment.getActivity()).updatePassword(settingsFragment.accountType, password);	
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {}

}
