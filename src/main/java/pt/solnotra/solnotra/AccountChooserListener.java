package pt.solnotra.solnotra;

import android.content.DialogInterface;

/**
 * which indexes emails directly; this relies on items and emails sharing the same order.
 */
class AccountChooserListener implements DialogInterface.OnClickListener {
    final AccountChooserTask chooserTask;

    AccountChooserListener(AccountChooserTask chooserTask) {
        this.chooserTask = chooserTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Usar a Task assíncrona para gravar a nova definição
        new SaveAccountTask(chooserTask.fragment, chooserTask.context).execute(chooserTask.emails.get(which));
        // O diálogo é removido
        dialog.dismiss();
    }
}
