package pt.solnotra.solnotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import pt.smsptapp.R;

/**
 * Saves the chosen account as active, then refreshes the subtitle and the remaining-SMS menu item.
 */
class SaveAccountTask extends AsyncTask<String, Void, Void> {
    final SendMessageFragment fragment;
    private Context context;

    SaveAccountTask(SendMessageFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... email) {
        // Carregar o SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Preparar a alteração de variável de preferencias do utilizador
        SharedPreferences.Editor editor = prefs.edit();
        // Only the first argument is used; any extra emails are ignored.
        editor.putString(fragment.getString(R.string.prefSettingsChooseActiveAccountKey),
                email[0]);
        // commit writes synchronously, so the value is already stored when the refresh tasks read
        // it after onPostExecute.
        editor.commit();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        refreshAfterSave(result);
    }

    /**
     * Both refresh tasks read the active-account preference. They must start after the commit,
     * which is why they start here and not earlier.
     */
    protected void refreshAfterSave(Void result) {
        super.onPostExecute(result);
        // Atualizar a conta apresentada
        new AccountSubtitleTask(fragment).execute(this.context);
        // Atualizar o número de SMS contidos no menu de estatisticas
        new RemainingSmsMenuTask(fragment).execute(this.context);
    }
}
