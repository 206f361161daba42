/*
 * Accept button of the update dialog that can be skipped: it clears the fragment's update flag and
 * opens the store page, and the app keeps running.
 */
package pt.solnotra.solnotra;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class UpdateClickListener implements DialogInterface.OnClickListener {
    final SendMessageFragment fragment;

    UpdateClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cleared first, so SendingDialogCancelListener won't show the prompt again after the next
        // send.
        fragment.updateAvailable = false;
        dialog.dismiss();
        // Opens the store page for this package
        String marketUrl = "market://details?id=" + fragment.getActivity().getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        try {
            fragment.startActivity(i);
        } catch (ActivityNotFoundException e) {
            // With no store app the exception is only printed and the dialog stays dismissed.
            e.printStackTrace();
        }
    }
}
