/*
 * Handles a click on one account entry in the settings list. It copies that account's email,
 * password, number and type into the default shared preferences under the app's preference keys,
 * then opens AccountSettingsActivity. LoadAccountsTask creates one instance per database row and
 * passes in that row's values. The preferences must be written before the activity starts, because
 * the account screen reads them when it is created.
 */
package pt.solnotra.solnotra.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;

import pt.smsptapp.R;

class AccountClickListener implements Preference.OnPreferenceClickListener {

	final String email;
	final String password;
	final String phoneNumber;
	final String accountType;
	final LoadAccountsTask settingsFragmentLoader;

	AccountClickListener(LoadAccountsTask settingsFragmentLoader,
			String email, String password, String phoneNumber,
			String accountType) {
		this.settingsFragmentLoader = settingsFragmentLoader;
		this.email = email;
		this.password = password;
		this.phoneNumber = phoneNumber;
		this.accountType = accountType;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Intent intent = new Intent(
				this.settingsFragmentLoader.settingsFragment.getActivity(),
				AccountSettingsActivity.class);
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(
						settingsFragmentLoader.settingsFragment.getActivity())
				.edit();
		editor.putString(
				settingsFragmentLoader.settingsFragment
						.getString(R.string.prefEmailKey), this.email);
		editor.putString(
				settingsFragmentLoader.settingsFragment
						.getString(R.string.prefPasswordKey), this.password);
		editor.putString(
				settingsFragmentLoader.settingsFragment
						.getString(R.string.prefPhoneNumberKey),
				this.phoneNumber);
		editor.putString(
				settingsFragmentLoader.settingsFragment
						.getString(R.string.prefAccountTypeKey),
				this.accountType);
		// commit() writes synchronously, so the values are stored before the next screen reads
		// them.
		editor.commit();
		this.settingsFragmentLoader.settingsFragment.getActivity()
				.startActivity(intent);
		// Returning true marks the click as handled.
		return true;
	}
}
