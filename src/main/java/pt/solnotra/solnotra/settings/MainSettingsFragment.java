/*
 * Shows the main settings screen from R.xml.preferences, wiring the contact entry to an email
 * intent and the rate entry to a market link for this package. The account entries are rebuilt in
 * onStart rather than onCreate, so coming back to this screen after an account screen finishes
 * shows the current database contents.
 */
package pt.solnotra.solnotra.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.lib.PreferenceListFragment;

@SuppressWarnings("deprecation")
public class MainSettingsFragment extends PreferenceListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		PreferenceScreen prefScreenContact = (PreferenceScreen) getPreferenceScreen()
				.findPreference(getString(R.string.prefSettingsContactKey));
		prefScreenContact.setIntent(MessageUtils
				.createContactEmailIntent(getActivity()));
		PreferenceScreen rateAppScreen = (PreferenceScreen) getPreferenceScreen()
				.findPreference(getString(R.string.prefSettingsRateAppKey));
		rateAppScreen.setIntent(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("market://details?id="
						+ getActivity().getPackageName())));
	}

	@Override
	public void onStart() {
		super.onStart();
		ListPreference prefChooseActiveAccount = (ListPreference) getPreferenceScreen()
				.findPreference(
						getString(R.string.prefSettingsChooseActiveAccountKey));
		PreferenceCategory prefCategoryClixAccounts = (PreferenceCategory) getPreferenceScreen()
				.findPreference(
						getString(R.string.prefCategoryBorlixAccountsKey));
		// Clears entries from an earlier run before LoadAccountsTask appends fresh ones; otherwise
		// they would appear twice.
		prefCategoryClixAccounts.removeAll();
		LoadAccountsTask loadAccountsTask = new LoadAccountsTask(
				this, prefChooseActiveAccount,
				prefCategoryClixAccounts, getPreferenceManager());
		loadAccountsTask.execute();
	}
}
