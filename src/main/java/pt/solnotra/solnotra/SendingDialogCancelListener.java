/*
 * Runs when the sending dialog is cancelled and uses the fragment's resultCode to decide what to
 * clear and which prompt comes next.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class SendingDialogCancelListener implements DialogInterface.OnCancelListener {
    final SendMessageFragment owner;

    SendingDialogCancelListener(SendMessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Recipients, text and draft are cleared only after a successful send; otherwise they stay
        // for the user.
        if (owner.resultCode == ResultCode.SUCCESSFUL) {
            owner.phoneNumberView.clearAllTokens();
            owner.messageField.setText("");
            owner.saveDraft("");
        }

        // Marked closed before any next dialog is shown below.
        owner.dialogVisible = false;

        // A pending update prompt takes priority, and the ad and rate prompt are skipped this
        // time.
        if (owner.updateAvailable) {
            owner.showUpdateDialog();
        }
        else if (owner.resultCode == ResultCode.SUCCESSFUL) {
            // An ad that has not finished loading is skipped, not waited for.
            if (owner.interstitialAd.isLoaded()) {
                owner.interstitialAd.show();
            }

            // The rate prompt starts as a task after every successful send that had no update
            // pending.
            new RateDialogTask(owner, owner.getActivity()).execute();
        }

        // Reset last because the checks above still need to read the result.
        owner.resultCode = null;
    }
}
