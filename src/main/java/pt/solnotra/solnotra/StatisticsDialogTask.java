package pt.solnotra.solnotra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;

/**
 * Reads three counts in the background, then shows them in a dialog kept in
 * fragment.statisticsDialog.
 */
public class StatisticsDialogTask extends AsyncTask<Void, Void, Void> {
    final SendMessageFragment fragment;

    private Context context;
    int remainingSms, totalSms, monthSms;

    public StatisticsDialogTask(SendMessageFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Carregar as estatísticas
        // Carregar a conta ativa
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // When no account is active, email is "".
        String email = prefs.getString(
                this.context.getString(R.string.prefSettingsChooseActiveAccountKey), "");
        // Número de SMS restantes
        remainingSms = DatabaseHelper.getInstance(context).getRemainingSms(email);
        // Número de SMS total
        totalSms = DatabaseHelper.getInstance(context).getTotalSmsSent();
        // Número de SMS do mês atual
        monthSms = DatabaseHelper.getInstance(context).getSmsSentThisMonth();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        showStatisticsDialog(result);
    }

    /**
     * Runs on the UI thread. Shows nothing once the fragment is detached, because getActivity() is
     * null after detach.
     */
    protected void showStatisticsDialog(Void result) {
        if (fragment.getActivity() == null)
            return;
        // Construir o diálogo view
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        // Inflar o layout do diálogo
        LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
        // Passar null pois não existe layout pai
        View dialogView = inflater.inflate(R.layout.dialog_statistics, null);
        // Preencher os TextViews do layout com os valores das estatísticas
        TextView statNSMS = (TextView)dialogView.findViewById(R.id.textViewNSMSRemaining);
        // Verificar se há SMS disponíveis
        if (remainingSms == 0)
            // Não há SMS disponíveis
            statNSMS.setText(R.string.labelNoSMSAvailableStatistics);
        else {
            SpannableString fullString = new SpannableString(fragment.getActivity().getString(R.string.textViewNSMSRemainingLabel, remainingSms));
            SpannableString numberValue = new SpannableString(fullString);
            // Fixed character offsets into the formatted label: [10,15) for one digit, [10,16)
            // from 10 upward. The label text must keep the number at position 10, and the string
            // must be at least endAt characters long.
            int startAt = 10;
            int endAt = 15;
            // Proteger para numeros de 2 digitos
            if (remainingSms >= 10)
                endAt += 1;
            numberValue.setSpan(new StyleSpan(Typeface.BOLD), startAt, endAt, 0);
            numberValue.setSpan(new ForegroundColorSpan(fragment.getResources().getColor(R.color.theme_color_secondary)), startAt, endAt, 0);
            statNSMS.setText(numberValue);
        }
        TextView statTotalSMS = (TextView)dialogView.findViewById(R.id.textViewTotalNSMS);
        // Concatenating "" passes a String. setText(int) would treat the number as a resource id.
        statTotalSMS.setText(totalSms + "");
        TextView statMonthSMS = (TextView)dialogView.findViewById(R.id.textViewCurrentMonthNSMS);
        statMonthSMS.setText(monthSms + "");
        // Definir a view do AlertDialog
        builder.setView(dialogView)
                // Adicionar botões do AlertDialog
                // Botão OK
                .setPositiveButton(R.string.actionStatisticsDialogButtonLabel, new
                        StatisticsDialogListener(this)
                );
        // Criar o dialog
        fragment.statisticsDialog = builder.create();
        // Mostrar o diálogo para o utilizador
        fragment.statisticsDialog.show();
    }
}
