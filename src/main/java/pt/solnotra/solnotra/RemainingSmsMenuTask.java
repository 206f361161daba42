/*
 * Refreshes the statistics menu item with the active account's remaining SMS count. onPreExecute
 * checks on the UI thread whether fragment.statisticsItem exists. doInBackground then reads the
 * active account's email from the default preferences, asks the database for its count and draws
 * that number onto an icon. onPostExecute sets the item's title and icon. The menu-item check
 * gates both later steps, so a task started before the menu exists changes nothing.
 */
package pt.solnotra.solnotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;

public class RemainingSmsMenuTask extends AsyncTask<Context, Void, Void> {
    final SendMessageFragment fragment;
    /**
     * Stays -1 when the menu item was missing and the background step skipped its work.
     */
    int remainingSms = -1;
    BitmapDrawable icon;
    Context context;
    private boolean hasMenuItem;

    public RemainingSmsMenuTask(SendMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // Read before the background step starts, so this one answer decides both the database
        // work and the menu update.
        hasMenuItem = (fragment.statisticsItem != null);
    }

    @Override
    protected Void doInBackground(Context... params) {
        if (hasMenuItem) {
            this.context = params[0];
            // Recuperar o email da atual conta em uso
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String email = prefs.getString(
                    params[0].getString(R.string.prefSettingsChooseActiveAccountKey), "");
            // Carregar o número de SMS restantes
            remainingSms = DatabaseHelper.getInstance(context).getRemainingSms(email);
            icon = MessageUtils.createTextDrawable(this.context, R.drawable.ic_action_sms_remaining, remainingSms + "");
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        updateMenuItem(result);
    }

    protected void updateMenuItem(Void result) {
        super.onPostExecute(result);

        if (hasMenuItem) {
            fragment.statisticsItem.setTitle(context.getString(R.string.actionStatisticsRemainingSMSLabel, remainingSms));
            fragment.statisticsItem.setIcon(icon);
        }
    }
}
