/*
 * Dialog button handler that cancels the clicked dialog, which runs any cancel listener set on it
 * before it closes.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
    final SendMessageFragment owner;

    CancelClickListener(SendMessageFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
