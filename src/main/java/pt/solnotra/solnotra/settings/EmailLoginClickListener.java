/*
 * Opens the email-login dialog when its settings entry is clicked. The dialog holds the inflated
 * dialog_email_login layout; its send button calls the fragment's sendEmailLoginInfo through
 * SendEmailClickListener, and its other button cancels. The dialog is stored on the fragment,
 * where sendEmailLoginInfo reads the typed address and onDestroy dismisses it.
 */
package pt.solnotra.solnotra.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.graphics.Point;
import android.os.Build;
import android.preference.Preference;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;

import pt.smsptapp.R;

class EmailLoginClickListener implements Preference.OnPreferenceClickListener {

	final AccountSettingsFragment settingsFragment;
	EmailLoginClickListener(AccountSettingsFragment settingsFragment) {
		this.settingsFragment = settingsFragment;
	}

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	@Override
	public boolean onPreferenceClick(Preference p) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				settingsFragment.getActivity());
		LayoutInflater inflater = settingsFragment.getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_email_login, null);
		builder.setView(view)
				.setPositiveButton(R.string.buttonSendEmail, new SendEmailClickListener(this))
				.setNegativeButton(R.string.dialogNegativeButton, new CancelDialogClickListener(this));
		settingsFragment.emailLoginDialog = builder.create();
		settingsFragment.emailLoginDialog.show();
		int deviceHeight;
		int deviceWidth;
		Display display = settingsFragment.getActivity().getWindowManager().getDefaultDisplay();
		// Display.getSize needs API 13, so older systems fall back to the deprecated getHeight and
		// getWidth. A 240 by 320 display then gets a 240 by 320 dialog, while 480 by 800 keeps the
		// default dialog size.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			deviceHeight = size.y;
			deviceWidth = size.x;
		} else {
			deviceHeight = display.getHeight();
			deviceWidth = display.getWidth();
		}
		// Small screens: let the dialog fill the whole display
		if (deviceHeight <= 320)
			settingsFragment.emailLoginDialog.getWindow().setLayout(deviceWidth,
					deviceHeight);
		return true;
	}
}
