/*
 * Receives the result broadcast for the email-login request that
 * AccountSettingsFragment.sendEmailLoginInfo starts; the fragment registers it in onCreate. It
 * shows a toast for an invalid email or a scheduled send and nothing for any other code. In every
 * case it enables the email-login entry again.
 */
package pt.solnotra.solnotra.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.widget.Toast;

import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.account.AccountResultCode;

public class SendEmailResultReceiver extends BroadcastReceiver {

	final AccountSettingsFragment settingsFragment;
	public SendEmailResultReceiver(AccountSettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		AccountResultCode resultCode = (AccountResultCode) intent.getSerializableExtra("RESULT_CODE_PARAM_OUT_KEY");
		switch (resultCode) {
		case INVALID_EMAIL:
			MessageUtils.showToast(settingsFragment.getString(R.string.toastInvalidEmail), settingsFragment.getActivity());
			break;
		case SUCCESSFUL:
			MessageUtils.showToast(settingsFragment.getString(R.string.toastSendEmailLoginInfoSchedule), settingsFragment.getActivity(), Toast.LENGTH_LONG);
			break;
		default:
			break;
		}
		// Re-enabling runs for every code, so a failed request does not leave the entry disabled.
		Preference prefEmailLogin = settingsFragment.findPreference(settingsFragment.getString(R.string.prefSettingsEmailLoginKey));
		prefEmailLogin.setEnabled(true);
	}

}
