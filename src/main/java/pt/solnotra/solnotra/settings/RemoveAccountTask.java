/*
 * Removes an account from the database off the UI thread and reports the outcome. doInBackground
 * refuses when the email matches the saved active account. Otherwise it labels the removal,
 * deletes the row and sends an event through the application with the number of accounts left.
 * onPostExecute then shows the matching toast.
 */
package pt.solnotra.solnotra.settings;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;

import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.SolnoTraApplication;
import pt.solnotra.solnotra.store.DatabaseHelper;

class RemoveAccountTask extends AsyncTask<Activity, Void, Void> {
	final AccountSettingsFragment settingsFragment;
	String accountEmail;
	/**
	 * Written in doInBackground and read in onPostExecute to pick the message and decide whether
	 * to close the screen.
	 */
	boolean wasActiveAccount;

	RemoveAccountTask(AccountSettingsFragment settingsFragment, String accountEmail) {
		this.settingsFragment = settingsFragment;
		this.accountEmail = accountEmail;
		this.wasActiveAccount = false;
	}

	@Override
	protected Void doInBackground(Activity... activity) {
		// The currently active account cannot be removed
		String activeAccountEmail = settingsFragment.preferences.getString(
				settingsFragment.getString(R.string.prefSettingsChooseActiveAccountKey), "");
		if (activeAccountEmail.equals(this.accountEmail))
			wasActiveAccount = true;
		else {
			wasActiveAccount = false;
			String action;
			if (accountEmail.equals("Facebook"))
				action = "removed: facebook account";
			else {
				// The stored number picks the event label: null or empty is labelled as a created
				// account, anything else as an existing one.
				Cursor account = DatabaseHelper.getInstance(activity[0])
						.getAccount(accountEmail);
				account.moveToNext();
				String number = account.getString(account
						.getColumnIndex("number"));
				if (number == null || number.equals(""))
					action = "removed: CREATED clix account";
				else
					action = "removed: clix account";
				account.close();
			}
			DatabaseHelper.getInstance(activity[0]).deleteAccount(accountEmail);
			Cursor accounts = DatabaseHelper.getInstance(activity[0]).getAccounts();
			// Counted after the delete, so removing one of three accounts sends 2.
			int nAccounts = accounts.getCount();
			accounts.close();
			((SolnoTraApplication) activity[0].getApplication()).sendEventWithValue(
					"account", action, nAccounts);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		settingsFragment.removeDialog.dismiss();
		if (wasActiveAccount)
			MessageUtils.showToast(settingsFragment.getActivity().getString(
					R.string.prefSettingsRemoveActiveAccountMessage),
					settingsFragment.getActivity());
		else {
			MessageUtils.showToast(settingsFragment.getActivity().getString(
					R.string.prefSettingsRemoveAccountSuccessful),
					settingsFragment.getActivity());
			// Only the success path finishes the activity, closing the screen of the removed
			// account.
			settingsFragment.getActivity().finish();
		}
	}
}
