package pt.solnotra.solnotra;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Telephony;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import pt.smsptapp.R;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.solnotra.recipient.Recipient;
import pt.solnotra.solnotra.web.PhoneNotValidatedException;
import pt.solnotra.solnotra.web.NotEnoughSmsException;
import pt.solnotra.solnotra.web.PageException;
import pt.solnotra.solnotra.web.FacebookLoginException;
import pt.solnotra.solnotra.web.SMSBorlixHTTPConnector;
import pt.solnotra.solnotra.web.WrongLoginException;

/**
 * Runs on the IntentService worker thread, one intent at a time. Every outcome is reported as a
 * broadcast with action ACTION and the default category, never as a return value.
 */
public class SendMessageIntentService extends IntentService {
    /**
     * The fully qualified class name. Receivers must filter on exactly this action string.
     */
    public static final String ACTION = SendMessageIntentService.class.getName();

    public SendMessageIntentService() {
        super(SendMessageIntentService.class.getSimpleName());
    }

    /**
     * Order is local checks (recipients, message, login), then the update check, then the network
     * send. Each failure broadcasts one result code and returns, so later steps never run.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Iniciar a contagem do tempo que a tarefa levou a concluir
        Calendar calendar = Calendar.getInstance();
        // Only the success path uses this, to hold the final broadcast until at least 5000 ms
        // after this point.
        long startTime = calendar.getTimeInMillis();

        // Preparar o intent de resposta
        Intent respIntent = new Intent();
        respIntent.setAction(ACTION);
        respIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Recuperar os dados passados por parâmetro
        @SuppressWarnings("unchecked")
        ArrayList<Recipient> recipients = (ArrayList<Recipient>) intent.getSerializableExtra("RECIPIENTS_PHONE_CONTACT_PARAM_IN_KEY");
        String message = intent.getStringExtra("MESSAGE_PARAM_IN_KEY");
        // This extra is the name of the preference that holds the active account email. If that
        // preference is absent, email becomes "".
        String prefKey = intent.getStringExtra("EMAIL_ACCOUNT_PREF_KEY_PARAM_IN_KEY");

        // Recuperar a conta ativa e a respetiva password
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String email = prefs.getString(prefKey, "");
        Cursor account = DatabaseHelper.getInstance(this.getApplicationContext()).getAccount(email);
        // Reads the password from the first row of the cursor; with no row it is "". The cursor
        // is closed before any network work.
        String password = account.moveToNext() ? account.getString(account.getColumnIndex("password")) : "";
        account.close();

        // Validar números de telefone dos destinatários (construir nova lista válida)
        ArrayList<String> recipientsAddresses = new ArrayList<>();
        // An empty list gets the same INVALID_PHONE_NUMBER code as a bad number. A single invalid
        // number rejects the whole send, so nothing is sent partially.
        if (recipients.size() != 0) {
            for (Recipient recipient: recipients) {
                // Verificar o formato do número
                String address = MessageUtils.extractMobileNumber(recipient.getAddress());
                if (address == null) {
                    respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.INVALID_PHONE_NUMBER);
                    sendBroadcast(respIntent);
                    return;
                }
                // Holds normalized numbers in recipient order. The send and the sent-box rows use
                // these, not the raw addresses.
                recipientsAddresses.add(address);
            }
        }
        else {
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.INVALID_PHONE_NUMBER);
            sendBroadcast(respIntent);
            return;
        }
        // Validar mensagem
        if (message.equals("") || message.trim().equals("")) {
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.INVALID_MESSAGE);
            sendBroadcast(respIntent);
            return;
        }
        // Verificar se login e password não estão em branco
        if (email.equals("") || password.equals("")) {
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.EMPTY_LOGIN);
            sendBroadcast(respIntent);
            return;
        }

        // Verificar se a app está actualizada
        String status = checkForAppUpdate();
        // "w" broadcasts a warning and carries on. The same respIntent is reused later, and
        // putExtra overwrites its result code, so a second broadcast always follows.
        if (status.equals("w")) {
            // há um update disponível
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.APP_UPDATE_AVAILABLE);
            sendBroadcast(respIntent);
        }
        else if (status.equals("u")) {
            // a versão está fora-de-prazo, um update é forçado aqui
            // enviar mensagem de erro para o broadcast e terminar
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.APP_NEEDS_UPDATE);
            sendBroadcast(respIntent);
            return;
        }
        else if (status.equals("o")) {
            // bloquear esta app, a versão não é suportada
            // enviar mensagem de erro para o broadcast e terminar
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.APP_NOT_SUPPORTED);
            sendBroadcast(respIntent);
            return;
        }

        // Enviar SMS
        int remainingSMS = -1;
        // -1 is only a starting value. Every failure branch returns, so on success remainingSMS
        // always holds the connector's result.
        SMSBorlixHTTPConnector smsConnector = SMSBorlixHTTPConnector.getInstance(this.getApplicationContext());
        try {
            remainingSMS = smsConnector.sendSmsToContacts(email, password, recipientsAddresses, message);
        } catch (IOException e) {
            // Ocorreu um erro de rede
            // Enviar mensagem de erro para o broadcast e terminar
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.NETWORK_UNAVAILABLE);
            sendBroadcast(respIntent);
            e.printStackTrace();
            ((SolnoTraApplication)getApplication()).sendEvent("sms", "error: no_network");
            return;
        } catch (WrongLoginException e) {
            // Ocorreu um erro com o login
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.LOGIN_ERROR);
            sendBroadcast(respIntent);
            e.printStackTrace();
            ((SolnoTraApplication)getApplication()).sendEvent("sms", "error: invalid_login");
            return;
        } catch (NotEnoughSmsException e) {
            // SMS not available!
            // Guardar dados atualizados da conta
            int num = e.remainingSms;
            DatabaseHelper db = DatabaseHelper.getInstance(this.getApplication());
            db.updateRemainingSms(email, num);

            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.NO_SMS_AVAILABLE);
            // enviar número de SMS disponíveis
            respIntent.putExtra("REMAINING_SMS_PARAM_OUT_KEY", num);
            sendBroadcast(respIntent);
            e.printStackTrace();
            ((SolnoTraApplication)getApplication()).sendEvent("sms", "error: no_sms_available");
            return;
        } catch (FacebookLoginException e) {
            // Token do Facebook inválido
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.INVALID_FACEBOOK_TOKEN);
            sendBroadcast(respIntent);
            e.printStackTrace();
            return;
        } catch (PageException e) {
            // A resposta recebida não correspondeu à esperada
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.GENERAL_ERROR);
            sendBroadcast(respIntent);
            e.printStackTrace();
            ((SolnoTraApplication)getApplication()).sendEvent("sms", "error: workflow");
            return;
        } catch (PhoneNotValidatedException e) {
            // Número de telefone não validado
            SolnoTraApplication.reportException(e);
            // Maps to the same GENERAL_ERROR as PageException, so receivers cannot tell the two
            // apart. Only reportException records the difference.
            respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.GENERAL_ERROR);
            sendBroadcast(respIntent);
            e.printStackTrace();
            ((SolnoTraApplication)getApplication()).sendEvent("sms", "error: number_not_validated");
            return;
        }

        // ======================================
        // O SMS foi enviado com sucesso
        // ======================================

        // A mensagem é também inserida para a base de dados SMS
        Boolean storeMessages = prefs.getBoolean(
                this.getApplicationContext().getString(R.string.prefWriteSMSToSentKey), true);
        // O SMS é guardado apenas se o user o pretender e em versões anteriores ao Lollipop
        if ((MessageUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY)) &&
                (storeMessages) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)) {
            // Para cada numero dos destinatarios
            for (String address : recipientsAddresses) {
                // Criar content values com os valores 'address' e 'body'
                // O restante é preenchido automaticamente
                ContentValues values = new ContentValues();
                values.put(Telephony.Sms.ADDRESS, address);
                values.put(Telephony.Sms.BODY, message);

                // Se a API for igual ou superior ao Android 4.4
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Gravar SMS na lista de SMS enviados
                    getApplication().getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
                }
                // Se for uma versão anterior ao Android 4.4
                else {
                    // Gravar SMS na lista de SMS enviados
                    // Inserir o SMS enviado na base de dados
                    getApplication().getContentResolver().insert(
                            Uri.parse("content://sms/sent"), values);
                }
            }
        }

        // Registar os contactos recentes e o histórico de mensagens enviadas
        int splitCount = MessageUtils.splitMessageWithSignature(getApplication(), message).size();
        // splitCount is computed once, with the signature included, and the same count is recorded
        // for every recipient. History uses the original Recipient objects, not the normalized
        // addresses.
        for (Recipient recipient : recipients) {
            DatabaseHelper.getInstance(getApplication()).addRecentContact(recipient.getId());

            DatabaseHelper.getInstance(getApplication()).addSentHistory(email, recipient, message, splitCount);
        }

        // Salvar dados atualizados da conta
        DatabaseHelper.getInstance(this.getApplication()).updateRemainingSms(email, remainingSMS);

        // Som do envio
        SoundPool soundPool;

        // Carregar som de envio correcto para a versão do Android instalada
        SoundPool.Builder spb = null;
        // API 21+ uses the Builder, older versions use the legacy constructor on STREAM_RING. Both
        // allow a single stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            spb = new SoundPool.Builder().setMaxStreams(1);
            soundPool = spb.build();
        } else
            soundPool = new SoundPool(1, AudioManager.STREAM_RING, 0);

        // SoundPool.load returns before decoding finishes. Starting it before the wait below gives
        // the sample time to load before play is called.
        int sample = soundPool.load(this.getApplicationContext(), R.raw.beep, 1);

        // Parar a contagem do tempo que a tarefa de envio esteve a decorrer
        long endTime = Calendar.getInstance().getTimeInMillis();

        // Example: if the send took 1800 ms, the thread sleeps 3200 ms; at 5000 ms or more there
        // is no wait. An interrupt only logs and continues.
        long difference = endTime - startTime;
        // O envio demora, no mínimo, 5000 msecs (5 segundos)
        if (difference < 5000) {
            // Em falta tempo -> esperar
            try {
                Thread.sleep(5000 - difference);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Enviar número de SMS disponíveis
        respIntent.putExtra("REMAINING_SMS_PARAM_OUT_KEY", remainingSMS);
        // Sucesso
        // Enviar parâmetros para a App
        respIntent.putExtra("RESULT_CODE_PARAM_OUT_KEY", ResultCode.SUCCESSFUL);
        // Success is broadcast only after the minimum-duration wait, and before the sound plays.
        sendBroadcast(respIntent);

        // Tocar som de SMS enviado
        soundPool.play(sample, 1, 1, 0, 0, 1);

        ((SolnoTraApplication)getApplication()).sendEvent("sms", "successfully sent");
        return;
    }

    /**
     * Verificar se há updates disponíveis
     * @return emptyString se tudo estiver certo, w se houver um aviso, u se a versão estiver
     * fora-de-prazo ou o se a versão não for suportada
     */
    private String checkForAppUpdate() {
        // Returns "" or the message letter taken from the server's response.
        SolnoTraApplication application = ((SolnoTraApplication)getApplication());

        // Non-release builds skip the network check and always get "".
        if (!application.isRelease)
            return "";

        try {
            URL url = new URL("http://updates.example/solnotra.txt");
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            // Connect and read are each bounded at 10000 ms, so a stalled server cannot block the
            // send indefinitely.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setInstanceFollowRedirects(false);
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            StringBuffer buffer = new StringBuffer();
            String line;
            // readLine drops line breaks and the lines are joined with nothing between them, so
            // "1.4-w\n" becomes "1.4-w".
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            reader.close();
            String response = buffer.toString();
            urlConnection.disconnect();

            // Tratar a resposta
            // Formato esperado: "x.y-m"
            // x.y é a versão mais recente e m é a mensagem (w, u, o ou vazio)
            String[] arr = response.split("-");
            // "1.4-w" splits into ["1.4", "w"]. "1.4-" gives length 1 because split drops trailing
            // empty strings, and returns "". A message containing "-" gives more than 2 parts and
            // is ignored.
            if (arr.length != 2)
                return "";
            String version = arr[0];
            String msg = arr[1];

            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The message applies only when the installed version is strictly older. Equal or
            // newer versions return "".
            if (isOlderVersion(versionName, version))
                return msg; // lançar erro/aviso

        } catch (Exception e) {
            // Any failure here, including NumberFormatException from isOlderVersion or a name
            // lookup error, is reported and treated as "no message", so the send still proceeds.
            Exception exception = new Exception("CUSTOM ACRA: SendMessageIntentService, checkForAppUpdateAction: Erro ao conectar com o servidor do IST.");
            SolnoTraApplication.reportException(exception);
        }
        // Se algum erro ocorrer, nao lançar mensagem
        return "";
    }

    /**
     * Verifica se uma versão na forma x.y é mais antiga do que outra
     * @param v1 versão do tipo x.y
     * @param v2 versão do tipo x.y
     * @return boolean true se v1 for mais antiga que v2, false caso contrário
     */
    private boolean isOlderVersion(String v1, String v2) {
        // Deve ter o formato x.y (apenas contém um ponto na string)
        String[] arrV2 = v2.split("\\.");
        // Exactly one dot is required in both versions. "1.4.2" gives false and never blocks a
        // send.
        if (arrV2.length != 2)
            return false;
        String[] arrV1 = v1.split("\\.");
        if (arrV1.length != 2)
            return false;
        // Comparar versões
        if (Integer.parseInt(arrV1[0]) < Integer.parseInt(arrV2[0]))
            return true;
        else if (Integer.parseInt(arrV1[0]) == Integer.parseInt(arrV2[0])) {
            // The comparison is numeric, not by string: "1.9" against "1.10" compares 9 < 10 and
            // gives true. A non-numeric part throws NumberFormatException to the caller.
            if (Integer.parseInt(arrV1[1]) < Integer.parseInt(arrV2[1]))
                return true;
        }
        return false;
    }
}
