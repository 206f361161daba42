/*
 * Send button of the email-login dialog. It calls the fragment's sendEmailLoginInfo, which reads
 * the typed address from that dialog, starts the service and disables the entry.
 */
package pt.solnotra.solnotra.settings;

import android.content.DialogInterface;

class SendEmailClickListener implements DialogInterface.OnClickListener {

	final EmailLoginClickListener emailLoginListener;
	SendEmailClickListener(EmailLoginClickListener emailLoginListener) {
		this.emailLoginListener = emailLoginListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		emailLoginListener.settingsFragment.sendEmailLoginInfo();
	}
}
