package pt.solnotra.solnotra;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * Shows the active account under the compose view, plus the accounts menu, only when more than one
 * account exists.
 */
public class AccountSubtitleTask extends AsyncTask<Context, Void, Void> {
    final SendMessageFragment fragment;
    private boolean hasMultipleAccounts;
    private String accountLabel;
    private boolean hasMenuItem;

    public AccountSubtitleTask(SendMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread. The menu-item snapshot taken here decides whether the later steps
        // do anything at all.
        hasMenuItem = (fragment.accountsItem != null);
    }

    @Override
    protected Void doInBackground(Context... params) {
        if (hasMenuItem) {
            // Carregar as contas
            Cursor accounts = DatabaseHelper.getInstance(params[0]).getAccounts();
            // Determinar se a lista de contas tem ou não mais do que uma conta
            hasMultipleAccounts = accounts.getCount() > 1;
            accounts.close();
            if (hasMultipleAccounts) {
                // Carregar o email da conta ativa para mostrar na subtitle
                String activeAccount = PreferenceManager.getDefaultSharedPreferences(params[0]).getString(
                        params[0].getString(R.string.prefSettingsChooseActiveAccountKey), "");
                // A conta ativa é do tipo Facebook?
                if (activeAccount.equals("Facebook")) {
                    // Formatar o nome para "Conta Facebook"
                    accountLabel = "Conta " + activeAccount;
                } else {
                    // Carregar o nome amigável da conta
                    String displayName = MessageUtils.getDisplayNameForAccount(params[0],
                            activeAccount);
                    accountLabel = displayName;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        updateMenu(result);
    }

    /**
     * Runs on the UI thread via onPostExecute. It touches fragment views only when the menu item
     * existed at pre-execute time.
     */
    protected void updateMenu(Void result) {
        if (hasMenuItem) {
            if (hasMultipleAccounts) {
                // Mostra a TextView com o nome da conta
                fragment.sentFromView.setText(accountLabel);
                fragment.sentFromView.setVisibility(View.VISIBLE);
                // Garantir que o menu das contas esta visivel
                fragment.accountsItem.setVisible(true);
            } else {
                // Esconde a TextView
                fragment.sentFromView.setVisibility(View.GONE);
                // Escondido o menu de contas sempre que existir apenas 'uma conta' no utilizador
                fragment.accountsItem.setVisible(false);
            }
        }
    }
}
