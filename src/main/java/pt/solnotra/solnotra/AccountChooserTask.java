package pt.solnotra.solnotra;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * Loads all accounts and opens a single-choice dialog with the active one preselected. A choice is
 * persisted through SaveAccountTask.
 */
class AccountChooserTask extends AsyncTask<Context, Void, Void> {
    final SendMessageFragment fragment;
    Context context;
    ArrayList<String> emails;
    /**
     * Defaults to 0, so if the active email matches no account, the first item is checked.
     */
    private int selectedIndex;
    private CharSequence[] items;
    private String selectedEmail;

    AccountChooserTask(SendMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // Carregar as contas para apresentar na lista
        context = params[0];
        // This context also builds the dialog later, so params[0] must be an Activity context, not
        // the application context.
        this.selectedEmail = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getString(R.string.prefSettingsChooseActiveAccountKey), "");
        // Lista de emails das contas
        this.emails = new ArrayList<>();
        // Lista de números de telemóvel associados
        ArrayList<String> numbers = new ArrayList<>();
        Cursor accounts = DatabaseHelper.getInstance(context).getAccounts();
        // Emails and numbers are filled in the same loop, so index i refers to the same account in
        // both lists and in items.
        while (accounts.moveToNext()) {
            // Recuperar o email e o número da conta
            String account_email = accounts.getString(accounts.getColumnIndex("email"));
            this.emails.add(account_email);
            String account_number = accounts.getString(accounts.getColumnIndex("number"));
            numbers.add(account_number);
        }
        accounts.close();
        // Construir array de items para a lista
        this.items = new String[this.emails.size()];
        for (int i = 0; i < this.items.length; i++) {
            items[i] = MessageUtils.getAccountDisplayName(
                    this.emails.get(i), numbers.get(i));
            // If emails are duplicated, the last match becomes the selected index.
            if (this.emails.get(i).equals(selectedEmail))
                this.selectedIndex = i;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showChooser(result);
    }

    protected void showChooser(Void result) {
        super.onPostExecute(result);
        // Shows nothing once the fragment is detached, because its screen is gone.
        if (fragment.getActivity() == null)
            return;

        // Construir o diálogo view
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.chooseActiveAccountDialogTitle);
        // The listener receives the clicked position, which it uses directly as an index into
        // emails.
        builder.setSingleChoiceItems(this.items, this.selectedIndex, new
                AccountChooserListener(this)
        );
        builder.setNegativeButton(R.string.dialogNegativeButton, new
                AccountChooserCancelListener(this)
        );

        // Guardar a referência ao diálogo no fragmento
        fragment.accountChooserDialog = builder.create();
        // Mostrar o dialog para o utilizador
        fragment.accountChooserDialog.show();
    }
}
