/*
 * Dialog click handler tied to one history row id; a click passes that id to a DeleteMessagesTask,
 * which marks the row deleted and reloads the list.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final SentMessagesHistoryActivity activity;
    final long messageId;

    DeleteConfirmListener(SentMessagesHistoryActivity activity, long messageId) {
        this.activity = activity;
        this.messageId = messageId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        new DeleteMessagesTask(activity).execute(messageId);
    }
}
