/*
 * Dialog click handler that starts a ClearAllTask for its activity, so the mark-all-deleted
 * database work runs off the UI thread.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class ClearConfirmListener implements DialogInterface.OnClickListener {
    final SentMessagesHistoryActivity activity;

    ClearConfirmListener(SentMessagesHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ClearAllTask clearAllTask = new ClearAllTask(activity);
        clearAllTask.execute();
    }
}
