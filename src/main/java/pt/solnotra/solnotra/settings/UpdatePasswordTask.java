package pt.solnotra.solnotra.settings;

import android.os.AsyncTask;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * Writes the new password, given to execute, for the fragment's account to the database off the UI
 * thread. Any other preference key does nothing.
 */
class UpdatePasswordTask extends AsyncTask<String, Void, Void> {

	final AccountSettingsFragment settingsFragment;
	String preferenceKey;
	UpdatePasswordTask(AccountSettingsFragment settingsFragment, String preferenceKey) {
		this.settingsFragment = settingsFragment;
		this.preferenceKey = preferenceKey;
	}

	@Override
	protected Void doInBackground(String... params) {
		if (preferenceKey.equals(settingsFragment.getString(R.string.prefPasswordKey))) {
			// The value comes from the change event: the preference is saved only after it.
			String password = params[0];
			DatabaseHelper.getInstance(settingsFragment.getActivity()).updatePassword(settingsFragment.accountEmail, password);	
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {}

}
