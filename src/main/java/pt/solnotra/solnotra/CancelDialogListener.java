/*
 * Dialog click handler that dismisses the dialog held in the history activity's dialog field, not
 * the dialog passed to onClick.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener
{
    final SentMessagesHistoryActivity activity;

    CancelDialogListener(SentMessagesHistoryActivity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dialog.dismiss();
    }
}
