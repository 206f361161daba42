/*
 * Closes the statistics dialog when its OK button is pressed; StatisticsDialogTask builds that
 * dialog and keeps it in the fragment.
 */
package pt.solnotra.solnotra;

import android.content.DialogInterface;

class StatisticsDialogListener implements DialogInterface.OnClickListener {
    final StatisticsDialogTask statisticsTask;

    StatisticsDialogListener(StatisticsDialogTask statisticsTask) {
        this.statisticsTask = statisticsTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fechar a caixa de dialogo
        dialog.dismiss();
    }
}
