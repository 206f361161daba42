/*
 * Shows and edits one stored account. It reads the account's values from the default shared
 * preferences, shows them as summaries, and saves password edits to the database through
 * UpdatePasswordTask. It also offers removal, confirmed by a dialog and carried out by
 * RemoveAccountTask. It can also ask CreateClixAccountIntentService to email the login details,
 * with the answer arriving as a broadcast to SendEmailResultReceiver. The receiver is registered
 * in onCreate and unregistered in onDestroy, and the click listeners store their dialogs in fields
 * here so later code can read or dismiss them.
 */
package pt.solnotra.solnotra.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import pt.smsptapp.R;
import pt.solnotra.solnotra.account.AccountAction;
import pt.solnotra.solnotra.account.CreateClixAccountIntentService;
import pt.solnotra.solnotra.lib.PreferenceListFragment;

public class AccountSettingsFragment extends PreferenceListFragment implements
		Preference.OnPreferenceChangeListener {
	/**
	 * Email of the account being shown; it is read once in onCreate and used by the remove and
	 * update tasks.
	 */
	String accountEmail;
	SharedPreferences preferences;
	AlertDialog removeDialog;
	AlertDialog emailLoginDialog;
	/**
	 * True while bindPreference fills in the initial summaries, so onPreferenceChange does not
	 * start a database update for values that were only loaded.
	 */
	boolean updatingSettings;
	SendEmailResultReceiver sendEmailReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.account_preferences);
		IntentFilter intentFilter = new IntentFilter(
				CreateClixAccountIntentService.ACTION_RESULT);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		sendEmailReceiver = new SendEmailResultReceiver(this);
		// Registered before any send can be requested, so the result broadcast for
		// sendEmailLoginInfo reaches this fragment.
		getActivity().registerReceiver(sendEmailReceiver, intentFilter);
		updatingSettings = false;
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		accountEmail = preferences.getString(
				getString(R.string.prefEmailKey), "");
		bindPreference(findPreference(getString(R.string.prefAccountTypeKey)));
		// An email of exactly "Facebook" removes the email, password, phone number and email-login
		// entries; the account type and remove entries are still bound.
		if (accountEmail.equals("Facebook")) {
			PreferenceScreen settingsScreen = getPreferenceScreen();
			settingsScreen.removePreference(findPreference(getString(R.string.prefEmailKey)));
			settingsScreen.removePreference(findPreference(getString(R.string.prefPasswordKey)));
			settingsScreen.removePreference(findPreference(getString(R.string.prefPhoneNumberKey)));
			PreferenceCategory optionsCategory = (PreferenceCategory) findPreference(getString(R.string.prefCategoryAccountOptionsKey));
			Preference emailLoginMenu = optionsCategory.findPreference(getString(R.string.prefSettingsEmailLoginKey));
			optionsCategory.removePreference(emailLoginMenu);
		} else {
			bindPreference(findPreference(getString(R.string.prefEmailKey)));
			bindPreference(findPreference(getString(R.string.prefPasswordKey)));
			bindPreference(findPreference(getString(R.string.prefPhoneNumberKey)));
			Preference emailLoginMenu = findPreference(getString(R.string.prefSettingsEmailLoginKey));
			emailLoginMenu.setOnPreferenceClickListener(new EmailLoginClickListener(this));
		}
		Preference removeAccountMenu = findPreference(getString(R.string.prefSettingsRemoveAccountKey));
		removeAccountMenu.setOnPreferenceClickListener(new RemoveAccountClickListener(this));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration from onCreate and closes any dialog still on screen, so neither
		// is left behind once the fragment is destroyed.
		getActivity().unregisterReceiver(sendEmailReceiver);
		if (removeDialog != null && removeDialog.isShowing())
			removeDialog.dismiss();
		if (emailLoginDialog != null && emailLoginDialog.isShowing())
			emailLoginDialog.dismiss();
	}

	private void bindPreference(Preference p) {
		updatingSettings = true;
		p.setOnPreferenceChangeListener(this);
		// Special case for phone number preference: only show it if it has a
		// value
		if (p.getKey().equals(getString(R.string.prefPhoneNumberKey))) {
			// An empty stored number removes the entry from the screen instead of showing an empty
			// summary.
			String phoneNumber = preferences.getString(p.getKey(), "");
			if (phoneNumber != null && !phoneNumber.equals(""))
				onPreferenceChange(p, preferences.getString(p.getKey(), ""));
			else
				getPreferenceScreen().removePreference(p);
		} else {
			onPreferenceChange(p, preferences.getString(p.getKey(), ""));
		}
		updatingSettings = false;
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		String stringValue = newValue.toString();
		if (p.getKey().equals(getString(R.string.prefPasswordKey))) {
			// Masks each character, so "abc" shows as "***"; the regex dot does not match line
			// terminators.
			stringValue = stringValue.replaceAll(".", "*");
		}
		p.setSummary(stringValue);
		// User edits start UpdatePasswordTask for any key, and that task only writes to the
		// database when the key is the password key.
		if (!updatingSettings) {
			UpdatePasswordTask updatePasswordTask = new UpdatePasswordTask(this, p.getKey());
			updatePasswordTask.execute(newValue.toString());
		}
		// Returning true lets the preference store the new value.
		return true;
	}

	final void sendEmailLoginInfo() {
		Intent sendEmailLoginIntent = new Intent(getActivity(),
				CreateClixAccountIntentService.class);
		sendEmailLoginIntent.putExtra(
				"FUNCTION_TO_EXECUTE_PARAM_IN_KEY",
				AccountAction.SCHEDULE_EMAIL_LOGIN_INFO);
		// Reads the address typed in the email-login dialog, so EmailLoginClickListener must
		// already have created emailLoginDialog.
		String clientEmail = ((EditText) emailLoginDialog
				.findViewById(R.id.editTextEmail)).getText().toString();
		String email = preferences.getString(
				getString(R.string.prefEmailKey), "");
		String password = preferences.getString(
				getString(R.string.prefPasswordKey), "");
		String phoneNumber = preferences.getString(
				getString(R.string.prefPhoneNumberKey), "");
		sendEmailLoginIntent
				.putExtra(
						"CLIENT_EMAIL_PREF_KEY_PARAM_IN_KEY",
						clientEmail);
		sendEmailLoginIntent.putExtra(
				"EMAIL_PREF_KEY_PARAM_IN_KEY",
				email);
		sendEmailLoginIntent.putExtra(
				"PASSWORD_PREF_KEY_PARAM_IN_KEY",
				password);
		sendEmailLoginIntent
				.putExtra(
						"PHONE_NUMBER_PREF_KEY_PARAM_IN_KEY",
						phoneNumber);
		sendEmailLoginIntent
				.putExtra(
						"REQUEST_FOM_SETTINGS_PREF_KEY_PARAM_IN_KEY",
						true);
		getActivity().startService(sendEmailLoginIntent);
		if (emailLoginDialog != null)
			emailLoginDialog.dismiss();
		Preference prefEmailLogin = findPreference(getString(R.string.prefSettingsEmailLoginKey));
		// Stays disabled until SendEmailResultReceiver gets the service's result and enables it
		// again, which blocks a second request while one is pending.
		prefEmailLogin.setEnabled(false);
	}
}
