/*
 * goToSendMessageActivity starts the send screen in a fresh task and finishes this one, and
 * onDestroy then dismisses the dialog if it is still showing.
 */
package pt.solnotra.solnotra.account;

import android.content.DialogInterface;

/**
 * Negative button of the login details dialog: the account is already stored, so the send screen
 * opens without the e-mail.
 */
class SkipLoginDetailsClickListener implements DialogInterface.OnClickListener {

    final CreateClixAccountActivity activity;

    SkipLoginDetailsClickListener(CreateClixAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.goToSendMessageActivity();
    }
}
