/*
 * Button of the update dialog that can't be skipped: it dismisses the dialog, opens the store page
 * for this package and then ends the process, whether or not the store opened.
 */
package pt.solnotra.solnotra;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class ForceUpdateClickListener implements DialogInterface.OnClickListener {
    final SendMessageFragment fragment;

    ForceUpdateClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Opens the store page for this package, then leaves as the exit button does
        String marketUrl = "market://details?id=" + fragment.getActivity().getPackageName();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
        try {
            fragment.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        fragment.getActivity().finish();
        // finish alone would only close this activity; System.exit ends the whole process, so
        // nothing of the old version keeps running.
        System.exit(0);
    }
}
