/*
 * Later button of the optional update dialog: it clears the fragment's updateAvailable flag so
 * that onStart does not reopen the dialog, then dismisses it.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class UpdateLaterClickListener implements DialogInterface.OnClickListener {
    final SendMessageFragment fragment;

    UpdateLaterClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Don't show the update dialog again for now
        fragment.updateAvailable = false;
        dialog.dismiss();
    }
}
