/*
 * Moves through the steps by hand, keeping the current one in action. showStep sets action,
 * switches the visible views and may start a captcha load. continueButtonClick packs every field
 * into an intent for the service and disables the button. CreateAccountResultReceiver answers and
 * calls showStep for the next step. After SUBMIT_SMS_CODE a dialog either schedules the login
 * e-mail or goes straight to the send screen.
 */
package pt.solnotra.solnotra.account;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import pt.smsptapp.R;
import pt.solnotra.solnotra.SendMessageActivity;
import pt.solnotra.solnotra.ToolbarActivity;
import pt.solnotra.solnotra.lib.NoDefaultSpinner;
import pt.solnotra.solnotra.web.CreatedAccount;

/**
 * Creates a Clix account in three steps, each run by CreateClixAccountIntentService: the personal
 * data with the registration captcha, then the phone number with the phone-validation captcha, then
 * the code sent by SMS. The service answers each step by broadcast (CreateAccountResultReceiver).
 */
public class CreateClixAccountActivity extends ToolbarActivity {

    /**
     * The action the continue button sends; the receiver reads it to know which step answered.
     */
    AccountAction action;
    /**
     * Set once the account is created; the later steps use its email and password.
     */
    CreatedAccount createdAccount;

    /**
     * Package-private so CreateAccountResultReceiver and LoadCaptchaTask can read and update the
     * views directly.
     */
    View personalDataLayout;
    EditText nameEdit;
    NoDefaultSpinner genderSpinner;
    EditText birthDateEdit;
    EditText phoneNumberEdit;
    View captchaLayout;
    ImageView captchaImage;
    EditText captchaEdit;
    EditText smsCodeEdit;
    Button continueButton;
    ProgressBar progressBar;
    AlertDialog emailLoginDialog;

    /**
     * Non-null while a captcha load runs; loadCaptcha starts one only when this is null, and
     * captchaLoaded clears it.
     */
    private LoadCaptchaTask loadCaptchaTask;
    private CreateAccountResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_create_clix_account);

        personalDataLayout = findViewById(R.id.layoutPersonalData);
        nameEdit = (EditText) findViewById(R.id.editTextName);
        genderSpinner = (NoDefaultSpinner) findViewById(R.id.spinnerGender);
        birthDateEdit = (EditText) findViewById(R.id.editTextBirthDate);
        phoneNumberEdit = (EditText) findViewById(R.id.editTextPhoneNumber);
        captchaLayout = findViewById(R.id.layoutCaptcha);
        captchaImage = (ImageView) findViewById(R.id.imageViewCaptcha);
        captchaEdit = (EditText) findViewById(R.id.editTextCaptcha);
        smsCodeEdit = (EditText) findViewById(R.id.editTextSmsCode);
        continueButton = (Button) findViewById(R.id.buttonContinue);
        progressBar = (ProgressBar) findViewById(R.id.progressBarProccessing);

        ArrayAdapter<CharSequence> genderAdapter = ArrayAdapter.createFromResource(this,
                R.array.gender_array, android.R.layout.simple_spinner_item);
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderAdapter);

        // Registered for the life of the screen, as the settings screen does for its request
        IntentFilter intentFilter = new IntentFilter(CreateClixAccountIntentService.ACTION_RESULT);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        resultReceiver = new CreateAccountResultReceiver(this);
        // Registered before showStep, so the answer to the first step can't arrive before the
        // receiver is in place.
        registerReceiver(resultReceiver, intentFilter);

        // Starting at the first step also starts the first captcha load through showStep.
        showStep(AccountAction.CREATE_CLIX_ACCOUNT);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_create_clix_account;
    }

    @Override
    protected boolean shouldShowHomeButton() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; left registered, the receiver would keep the
        // finished activity alive.
        unregisterReceiver(resultReceiver);
        // A dialog still showing when the activity goes would leak its window.
        if (emailLoginDialog != null && emailLoginDialog.isShowing())
            emailLoginDialog.dismiss();
    }

    /**
     * Shows the views of the step that sends the given action; the captcha is loaded for the first
     * two steps.
     */
    final void showStep(AccountAction nextAction) {
        // Set first because the checks below, and later the receiver, read it.
        action = nextAction;
        personalDataLayout.setVisibility(action == AccountAction.CREATE_CLIX_ACCOUNT ? View.VISIBLE : View.GONE);
        phoneNumberEdit.setVisibility(action == AccountAction.REQUEST_SMS_CODE ? View.VISIBLE : View.GONE);
        // CREATE_CLIX_ACCOUNT shows the personal data and the captcha, REQUEST_SMS_CODE the phone
        // number and the captcha, SUBMIT_SMS_CODE only the code field, and
        // SCHEDULE_EMAIL_LOGIN_INFO none of them.
        boolean needsCaptcha = action == AccountAction.CREATE_CLIX_ACCOUNT || action == AccountAction.REQUEST_SMS_CODE;
        captchaLayout.setVisibility(needsCaptcha ? View.VISIBLE : View.GONE);
        smsCodeEdit.setVisibility(action == AccountAction.SUBMIT_SMS_CODE ? View.VISIBLE : View.GONE);
        if (needsCaptcha)
            loadCaptcha();
    }

    final void loadCaptcha() {
        // A call while a load runs is ignored, so a reload tap during a load does nothing and two
        // images never compete for the view.
        if (loadCaptchaTask == null) {
            // createdAccount is read at start: null selects the registration captcha and a set
            // value selects the phone-validation captcha.
            loadCaptchaTask = new LoadCaptchaTask(this, createdAccount);
            loadCaptchaTask.execute();
        }
    }

    final void captchaLoaded() {
        // Called by LoadCaptchaTask.onPostExecute after the image is set, so the next loadCaptcha
        // can start again.
        loadCaptchaTask = null;
    }

    public void reloadCaptchaClick(View v) {
        loadCaptcha();
    }

    public void continueButtonClick(View v) {
        Intent intent = new Intent(this, CreateClixAccountIntentService.class);
        // The enum goes as a Serializable extra; the receiver learns which step answered from
        // action, not from the reply.
        intent.putExtra("FUNCTION_TO_EXECUTE_PARAM_IN_KEY", action);
        // The service reads for each action only the extras it needs
        Object gender = genderSpinner.getSelectedItem();
        // NoDefaultSpinner can have no item selected, so null is sent in that case instead of
        // calling toString on it.
        intent.putExtra("GENRE_PREF_KEY_PARAM_IN_KEY", gender == null ? null : gender.toString());
        intent.putExtra("BIRTHDAY_PREF_KEY_PARAM_IN_KEY", birthDateEdit.getText().toString());
        intent.putExtra("CAPTCHA_VALUE_PARAM_IN_KEY", captchaEdit.getText().toString());
        intent.putExtra("PHONE_NUMBER_PREF_KEY_PARAM_IN_KEY", phoneNumberEdit.getText().toString());
        intent.putExtra("SMS_CODE_PREF_KEY_PARAM_IN_KEY", smsCodeEdit.getText().toString());
        // Before the account exists, the typed name is sent, trimmed. After that, the stored
        // account's fields are sent, so later steps don't rely on the hidden personal data views.
        if (createdAccount == null) {
            intent.putExtra("NAME_PREF_KEY_PARAM_IN_KEY", nameEdit.getText().toString().trim());
        } else {
            intent.putExtra("NAME_PREF_KEY_PARAM_IN_KEY", createdAccount.username);
            intent.putExtra("EMAIL_PREF_KEY_PARAM_IN_KEY", createdAccount.email);
            intent.putExtra("PASSWORD_PREF_KEY_PARAM_IN_KEY", createdAccount.password);
            intent.putExtra("QUESTION_PREF_KEY_PARAM_IN_KEY", createdAccount.remQuestion);
            intent.putExtra("ANSWER_PREF_KEY_PARAM_IN_KEY", createdAccount.remAnswer);
        }
        // Disabled until the receiver answers, so a step can't be sent twice.
        setProcessing(true);
        startService(intent);
    }

    /**
     * Offers to e-mail the login details of the stored account, whose password the user never saw.
     */
    final void showEmailLoginDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The view is inflated with no parent and holds the editTextEmail field that
        // scheduleEmailLoginInfo reads later.
        builder.setTitle(R.string.dialogEmailLoginDetailsTitle)
                .setMessage(R.string.dialogEmailLoginDetailsMessage)
                .setView(getLayoutInflater().inflate(R.layout.dialog_email_login, null))
                .setPositiveButton(R.string.buttonSendEmail, new SendLoginDetailsClickListener(this))
                .setNegativeButton(R.string.dialogEmailLoginDetailsSkip, new SkipLoginDetailsClickListener(this));
        emailLoginDialog = builder.show();
        // Set after show(); with it, back and outside touches can't close the dialog, so only its
        // two buttons lead on.
        emailLoginDialog.setCancelable(false);
    }

    /**
     * Called by the dialog's send button; the service takes the last stored account.
     */
    final void scheduleEmailLoginInfo() {
        Intent intent = new Intent(this, CreateClixAccountIntentService.class);
        intent.putExtra("FUNCTION_TO_EXECUTE_PARAM_IN_KEY", AccountAction.SCHEDULE_EMAIL_LOGIN_INFO);
        // Read from the dialog's own view, which keeps the text when the receiver reopens the same
        // dialog on INVALID_EMAIL.
        String clientEmail = ((EditText) emailLoginDialog.findViewById(R.id.editTextEmail)).getText().toString();
        intent.putExtra("CLIENT_EMAIL_PREF_KEY_PARAM_IN_KEY", clientEmail.trim());
        setProcessing(true);
        startService(intent);
    }

    final void goToSendMessageActivity() {
        Intent sendMessageIntent = new Intent(this, SendMessageActivity.class);
        // Clearing the task leaves the send screen as its only activity, so back can't return to
        // account creation.
        sendMessageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(sendMessageIntent);
        finish();
    }

    final void setProcessing(boolean processing) {
        // INVISIBLE keeps the bar's space in the layout, so the views don't shift when it appears.
        continueButton.setEnabled(!processing);
        progressBar.setVisibility(processing ? View.VISIBLE : View.INVISIBLE);
    }
}
