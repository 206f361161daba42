/*
 * Dialog click handler that closes the dialog stored on the history activity, doing the same as
 * CancelDialogListener.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
    final SentMessagesHistoryActivity activity;

    DismissDialogListener(SentMessagesHistoryActivity activity) { this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.dialog.dismiss();
    }
}
