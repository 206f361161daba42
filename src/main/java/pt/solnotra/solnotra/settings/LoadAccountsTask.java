/*
 * Builds the account part of the main settings screen. The database query runs off the UI thread;
 * onPostExecute, back on the UI thread, turns each account row into a clickable entry, fills the
 * active-account list and appends an entry that opens AddAccountActivity. Each entry's
 * AccountClickListener and the list's ActiveAccountChangeListener hold a reference to this task
 * and reach the fragment and updateSummary through it. MainSettingsFragment clears the account
 * category before each run, so entries are not added twice.
 */
package pt.solnotra.solnotra.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;

import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.account.AddAccountActivity;
import pt.solnotra.solnotra.store.DatabaseHelper;

class LoadAccountsTask extends AsyncTask<Void, Void, Void> {
	final MainSettingsFragment settingsFragment;
	ListPreference activeAccountPref;
	PreferenceCategory accountsCategory;
	PreferenceManager preferenceManager;
	/**
	 * Set by doInBackground, then read and closed in onPostExecute.
	 */
	Cursor accountCursor;

	LoadAccountsTask(MainSettingsFragment settingsFragment,
			ListPreference activeAccountPref,
			PreferenceCategory accountsCategory,
			PreferenceManager preferenceManager) {
		this.settingsFragment = settingsFragment;
		this.activeAccountPref = activeAccountPref;
		this.accountsCategory = accountsCategory;
		this.preferenceManager = preferenceManager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		this.accountCursor = DatabaseHelper.getInstance(
				this.settingsFragment.getActivity()).getAccounts();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		List<CharSequence> accountEmails = new ArrayList<CharSequence>();
		List<CharSequence> accountNames = new ArrayList<CharSequence>();
		// Each row adds one entry to the category and one item to each list at the same position,
		// so an email and its display name share an index.
		while (this.accountCursor.moveToNext()) {
			String accountEmail = this.accountCursor
					.getString(this.accountCursor
							.getColumnIndex("email"));
			String password = this.accountCursor.getString(this.accountCursor
					.getColumnIndex("password"));
			String clixNumber = this.accountCursor
					.getString(this.accountCursor
							.getColumnIndex("number"));
			String accountType = this.accountCursor.getString(this.accountCursor
					.getColumnIndex("type"));
			PreferenceScreen accountPref = this.preferenceManager
					.createPreferenceScreen(this.settingsFragment
							.getActivity());
			String accountName = MessageUtils.getClixAccountName(
					accountEmail, clixNumber);
			String accountDisplay = MessageUtils.getAccountDisplayName(
					accountEmail, clixNumber);
			accountPref.setTitle(accountName);
			accountPref
					.setOnPreferenceClickListener(new AccountClickListener(this,
							accountEmail, password, clixNumber,
							accountType));
			this.accountsCategory.addPreference(accountPref);
			accountEmails.add(accountEmail);
			accountNames.add(accountDisplay);
		}
		this.accountCursor.close();
		CharSequence[] accountEmails_array = new CharSequence[accountEmails
				.size()];
		accountEmails.toArray(accountEmails_array);
		CharSequence[] accountNames_array = new CharSequence[accountNames
				.size()];
		accountNames.toArray(accountNames_array);
		// The user sees the display names, but the stored value is the email, so the saved active
		// account is an email.
		this.activeAccountPref.setEntries(accountNames_array);
		this.activeAccountPref.setEntryValues(accountEmails_array);

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this.settingsFragment.getActivity());
		String defaultValue = preferences.getString(
				this.activeAccountPref.getKey(), "");
		// The active account is read back under the list's own key and the summary is set from it;
		// with no saved value, the empty string matches no entry and the summary stays as it was.
		this.activeAccountPref.setDefaultValue(defaultValue);
		updateSummary(this.activeAccountPref, defaultValue);
		this.activeAccountPref
				.setOnPreferenceChangeListener(new ActiveAccountChangeListener(this));
		
		// With two rows this is true and with none it is false; AddAccountActivity receives it as
		// the "user_accounts" extra.
		boolean userAccounts = accountEmails.size() > 0;
		PreferenceScreen addAccountPref = this.preferenceManager
				.createPreferenceScreen(this.settingsFragment.getActivity());
		addAccountPref.setTitle(this.settingsFragment
				.getString(R.string.labelSettingsAddAccount));
		Intent intent = new Intent(this.settingsFragment.getActivity(),
				AddAccountActivity.class);
		intent.putExtra("user_accounts", userAccounts);
		addAccountPref.setIntent(intent);
		
		this.accountsCategory.addPreference(addAccountPref);
	}

	/**
	 * Shows the chosen email's display name as the summary, and newValue must be a String. An
	 * email found at index 1 shows entries[1]; a value not in the list gives -1 and leaves the
	 * summary unchanged.
	 */
	void updateSummary(Preference p, Object newValue) {
		ListPreference listPref = (ListPreference) p;
		int prefIndex = listPref.findIndexOfValue((String) newValue);
		if (prefIndex >= 0) {
			p.setSummary(listPref.getEntries()[prefIndex]);
		}
	}
}
