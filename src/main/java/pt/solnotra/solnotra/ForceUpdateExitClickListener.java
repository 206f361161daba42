/*
 * Exit button of the forced update dialog: it dismisses the dialog, finishes the hosting activity
 * and then ends the whole process, so the app closes instead of returning to the send screen.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class ForceUpdateExitClickListener implements DialogInterface.OnClickListener {

    final SendMessageFragment fragment;

    ForceUpdateExitClickListener(SendMessageFragment sendMessageFragment) {
        fragment = sendMessageFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Exit without launching Google Play
        dialog.dismiss();
        fragment.getActivity().finish();
        System.exit(0);
    }

}
