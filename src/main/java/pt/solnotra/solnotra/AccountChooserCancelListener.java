/*
 * Closes the account chooser dialog when its negative button is pressed; it writes no preference,
 * so the active account stays as it was.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class AccountChooserCancelListener implements DialogInterface.OnClickListener {
    final AccountChooserTask chooserTask;

    AccountChooserCancelListener(AccountChooserTask chooserTask) {
        this.chooserTask = chooserTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // O diálogo é removido
        dialog.dismiss();
    }
}
