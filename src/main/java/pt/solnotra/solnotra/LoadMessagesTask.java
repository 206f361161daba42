package pt.solnotra.solnotra;

import android.database.Cursor;
import android.os.AsyncTask;

import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * Runs the account count and history queries off the UI thread, then hands the new cursor to the
 * adapter on the UI thread.
 */
class LoadMessagesTask extends AsyncTask<Void, Void, Void> {
    final SentMessagesHistoryActivity activity;
    private boolean forceReload;
    private Cursor cursor;
    private boolean showAccount;

    LoadMessagesTask(SentMessagesHistoryActivity a, boolean forceReload) {
        activity = a;
        this.forceReload = forceReload;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Get the user accounts, if there is more than one show the account that each message was sent from
        Cursor accountsCursor = DatabaseHelper.getInstance(activity).getAccounts();
        showAccount = accountsCursor.getCount() > 1;

        accountsCursor.close();

        // Get the history cursor
        cursor = DatabaseHelper.getInstance(activity).getSentHistory();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The flag is set before the cursor is changed, so rows bound from the new cursor
        // already use it. changeCursor closes the previous cursor.
        activity.adapter.setShowAccount(showAccount);
        activity.adapter.changeCursor(cursor);
    }
}
