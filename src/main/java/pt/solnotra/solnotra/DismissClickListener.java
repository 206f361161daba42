/*
 * Dialog button handler that clears the fragment's reference to its error dialog and then
 * dismisses it, so the fragment keeps no closed dialog.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final SendMessageFragment owner;

    DismissClickListener(SendMessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.facebookErrorDialog = null;
        dialog.dismiss();
    }
}
