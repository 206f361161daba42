/*
 * Only button of the app-not-supported dialog, which has no other button and cannot be cancelled:
 * it dismisses the dialog, finishes the hosting activity and ends the process.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class NotSupportedExitClickListener implements DialogInterface.OnClickListener {

    final SendMessageFragment fragment;

    NotSupportedExitClickListener(SendMessageFragment sendMessageFragment) {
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
