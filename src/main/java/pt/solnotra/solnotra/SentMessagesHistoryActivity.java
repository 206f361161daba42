package pt.solnotra.solnotra;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import pt.smsptapp.R;
import pt.solnotra.solnotra.settings.SettingsActivity;

/**
 * Shows the sent history, deletes one entry on long click, and clears everything from the menu.
 * All three actions go through a confirmation dialog.
 */
public class SentMessagesHistoryActivity extends ToolbarActivity {
    private ListView listView;
    SentMessagesAdapter adapter;
    /**
     * Only the most recently shown dialog is tracked. Showing another replaces the reference, and
     * onDestroy dismisses only that one.
     */
    AlertDialog dialog;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sent_sms_history;
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Chamada ao onCreate da superclasse
        super.onCreate(savedInstanceState);

        // Guardar referencia ao listView dos histórico
        listView = (ListView) findViewById(R.id.listViewMessagesHistory);

        // Quando a lista estiver vazia aparece o TextView de lista vazia
        listView.setEmptyView(findViewById(R.id.textViewEmpty));

        // Criar e associar o adaptador da lista de histórico
        adapter = new SentMessagesAdapter(this, null, false);
        // The adapter starts with a null cursor. It is filled once LoadMessagesTask finishes, and
        // until then the empty view is shown.
        listView.setAdapter(adapter);

        // Para efeitos de eliminar, associar o listener
        listView.setOnItemLongClickListener(new HistoryLongClickListener(this));

        // Para não bloquear a interface, carregar as mensagens numa task assíncrona
        LoadMessagesTask loadMessagesTask = new LoadMessagesTask(this, true);
        // Loading runs off the UI thread, so onCreate returns before any history is visible.
        loadMessagesTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.actionSettings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            // Clearing happens only after the user confirms in the dialog.
            case R.id.actionClearHistory:
                // Mostrar diálogo de confirmação
                showClearHistoryDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Mostrar AlertDialog que permite ao utilizador confirmar a limpeza de todo o histórico
     */
    private void showClearHistoryDialog() {
        // Criar o builder para a caixa do AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Definir a mensagem do AlertDialog
        builder.setMessage(R.string.dialogClearHistoryConfirmation)
                // Adicionar botão positivo
                .setPositiveButton(R.string.dialogPositiveButton, new
                        ClearConfirmListener(this)
                )
                // Adicionar botão negativo
                .setNegativeButton(R.string.dialogNegativeButton, new
                        DismissDialogListener(this)
                );
        // Criar o dialog e mostra-lo
        dialog = builder.show();
    }


    /**
     * Mostrar AlertDialog que permite ao utilizador confirmar a eliminação de uma mensagem
     */
    final void showDeleteMessageDialog(long id) {
        // Criar o builder para a caixa do AlertDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Definir a mensagem do AlertDialog
        builder.setMessage(R.string.dialogDeleteMessageConfirmation)
                // Adicionar botão positivo
                .setPositiveButton(R.string.dialogPositiveButton, new
                        DeleteConfirmListener(this, id)
                )
                // Adicionar botão negativo
                .setNegativeButton(R.string.dialogNegativeButton, new
                        CancelDialogListener(this)
                );
        // Criar o dialog e mostrá-lo
        dialog = builder.show();
    }



    @Override
    protected void onDestroy() {
        // Chamada ao onDestroy da superclasse
        super.onDestroy();

        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here.
        if (dialog != null) {
            if (dialog.isShowing()){
                dialog.dismiss();
            }
        }
    }
}
