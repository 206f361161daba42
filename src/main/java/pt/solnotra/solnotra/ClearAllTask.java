/*
 * Background task that marks every sent-history entry as deleted, then starts a fresh load so the
 * activity's list shows the cleared history.
 */
package pt.solnotra.solnotra;

import android.os.AsyncTask;

import pt.solnotra.solnotra.store.DatabaseHelper;

class ClearAllTask extends AsyncTask<Void, Void, Void> {
    final SentMessagesHistoryActivity activity;

    ClearAllTask(SentMessagesHistoryActivity a) {
        activity = a;
    }

    @Override
    protected Void doInBackground(Void... params) {
        DatabaseHelper.getInstance(activity).markAllSentHistoryDeleted();
        // The reload starts only after the database update has returned, so it reads the
        // already-cleared history.
        LoadMessagesTask lmt = new LoadMessagesTask(activity, false);
        lmt.execute();
        return null;
    }
}
