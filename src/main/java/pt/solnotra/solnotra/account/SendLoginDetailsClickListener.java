/*
 * Passes the press to scheduleEmailLoginInfo, which reads the address from this dialog, disables
 * the continue button and starts the service.
 */
package pt.solnotra.solnotra.account;

import android.content.DialogInterface;

/**
 * Send button of the dialog that offers to e-mail the new account's login details.
 */
class SendLoginDetailsClickListener implements DialogInterface.OnClickListener {

    final CreateClixAccountActivity activity;

    SendLoginDetailsClickListener(CreateClixAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.scheduleEmailLoginInfo();
    }
}
