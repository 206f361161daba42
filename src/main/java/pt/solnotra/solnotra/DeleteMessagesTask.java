/*
 * Background task that marks each given sent-history id as deleted and then starts a
 * LoadMessagesTask so the activity's adapter picks up the change.
 */
package pt.solnotra.solnotra;

import android.os.AsyncTask;

import pt.solnotra.solnotra.store.DatabaseHelper;

class DeleteMessagesTask extends AsyncTask<Long, Void, Void> {

    final SentMessagesHistoryActivity activity;

    DeleteMessagesTask(SentMessagesHistoryActivity a) {
        activity = a;
    }

    @Override
    protected Void doInBackground(Long... params) {
        // Any number of ids is accepted; with none, nothing is marked but the list is still
        // reloaded.
        for (long id : params) {
            DatabaseHelper.getInstance(activity).markSentHistoryDeleted(id);
        }
        LoadMessagesTask lmt = new LoadMessagesTask(activity, false);
        lmt.execute();
        return null;
    }
}
