/*
 * Decides off the UI thread whether to ask the user to rate the app, then asks the fragment to
 * show that prompt. doInBackground checks a stored already-rated flag, the total SMS count from
 * the database and the date the prompt was last shown, and records its answer in shouldShow.
 * onPostExecute reads that flag on the UI thread and passes along the count it read.
 */
package pt.solnotra.solnotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;

public class RateDialogTask extends AsyncTask<Void, Void, Void> {

    final SendMessageFragment owner;
    private Context context;
    private boolean shouldShow = false;
    private int smsSentCount;

    public RateDialogTask(SendMessageFragment owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A rated user skips every later check, so neither the database nor the stored date is
        // read.
        boolean userRated = sharedPrefs.getBoolean(context.getString(R.string.prefAppAlreadyRated), false);

        if (!userRated) {

            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            int MIN_SMS_SENT_COUNT = 10;
            smsSentCount = dbHelper.getTotalSmsSent();

            // With 12 SMS recorded and no stored date the prompt shows on this run; with 9 it does
            // not, whatever the dates.
            if (smsSentCount >= MIN_SMS_SENT_COUNT) {
                String lastShownDate = sharedPrefs.getString(context.getString(R.string.prefRateDialogLastShownDate), null);

                // No stored date means the prompt has never been shown, so it is allowed at once.
                if (lastShownDate == null) {
                    shouldShow = true;
                } else {
                    String todayDate = MessageUtils.getTodayDate();
                    // A prompt shown 3 or more days earlier, by MessageUtils' day count, allows a
                    // new one; 2 days does not.
                    int daysSincePrompt = MessageUtils.daysBetweenDates(todayDate, lastShownDate);
                    int MIN_DAYS_INTERVAL = 3;
                    if (daysSincePrompt >= MIN_DAYS_INTERVAL) {
                        shouldShow = true;
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (shouldShow && owner.getActivity() != null) {
            // On the UI thread, while the fragment is attached; smsSentCount is only read when
            // the conditions above held.
            owner.showRateDialog(smsSentCount);
        }
    }
}
