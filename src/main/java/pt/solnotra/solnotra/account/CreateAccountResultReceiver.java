/*
 * Every answer first gives the continue button back. Error codes then show a toast, and some fetch
 * a new captcha or go back a step. Success is routed by the activity's action, which
 * continueButtonClick set before starting the service and which only showStep changes.
 */
package pt.solnotra.solnotra.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.web.CreatedAccount;

/**
 * Handles the answers of CreateClixAccountIntentService for CreateClixAccountActivity: shows the
 * message of each result and, on success, moves the screen to its next step.
 */
class CreateAccountResultReceiver extends BroadcastReceiver {

    final CreateClixAccountActivity activity;

    CreateAccountResultReceiver(CreateClixAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AccountResultCode resultCode = (AccountResultCode) intent.getSerializableExtra("RESULT_CODE_PARAM_OUT_KEY");
        // Done before the switch, so every result, error or success, enables the button again and
        // hides the progress bar.
        activity.setProcessing(false);
        switch (resultCode) {
            case SUCCESSFUL:
                onSuccess(intent);
                break;
            case EMPTY_CAPTCHA_VALUE:
                showMessage(R.string.labelEmptyCaptcha);
                break;
            case INVALID_CAPTCHA_VALUE:
                showMessage(R.string.labelInvalidCaptcha);
                // A rejected captcha can't be used again; loadCaptcha fetches a new image and
                // LoadCaptchaTask clears the typed value when it arrives.
                activity.loadCaptcha();
                break;
            case EMPTY_SMSCODE_VALUE:
                showMessage(R.string.labelEmptySmsCode);
                break;
            case INVALID_SMSCODE_VALUE:
                showMessage(R.string.labelInvalidSmsCode);
                break;
            case EXCEEDED_SMS_CODE_ATTEMPS:
                // The code can't be tried again: back to the phone number for a new one
                showMessage(R.string.labelExceededSmsCodeAttempts);
                // The spent code is cleared, and showStep also loads a new phone-validation
                // captcha, since REQUEST_SMS_CODE needs one.
                activity.smsCodeEdit.setText("");
                activity.showStep(AccountAction.REQUEST_SMS_CODE);
                break;
            case INVALID_NAME:
                showMessage(R.string.labelInvalidName);
                break;
            case INVALID_GENRE:
                showMessage(R.string.labelInvalidGender);
                break;
            case INVALID_BIRTHDAY:
                showMessage(R.string.labelInvalidBirthDate);
                break;
            case INVALID_PHONE_NUMBER:
                showMessage(R.string.labelInvalidMobileNumber);
                break;
            case INVALID_PHONE_NUMBER_RELOAD_CAPTCHA:
                showMessage(R.string.labelInvalidPhoneNumberReloadCaptcha);
                // Same recovery as INVALID_CAPTCHA_VALUE: the number was wrong and a new captcha
                // is needed to send it again.
                activity.loadCaptcha();
                break;
            case PHONE_NUMBER_ALREADY_USED:
                // The site took the captcha with the number
                showMessage(R.string.labelPhoneNumberAlreadyUsed);
                activity.loadCaptcha();
                break;
            case INVALID_EMAIL:
                // Back to the dialog, which keeps the address typed
                showMessage(R.string.toastInvalidEmail);
                // show() reopens the same dialog instance that scheduleEmailLoginInfo read the
                // address from.
                activity.emailLoginDialog.show();
                break;
            case NETWORK_UNAVAILABLE:
                showMessage(R.string.labelNetworkUnavailable);
                break;
            case GENERAL_ERROR:
                showMessage(R.string.labelGeneralErrorCreateAccount);
                break;
        }
    }

    private void onSuccess(Intent intent) {
        // action is still the one that was just sent, because showStep, which changes it, runs
        // only here and in the error cases above.
        switch (activity.action) {
            case CREATE_CLIX_ACCOUNT:
                // Kept on the activity. From now on, continueButtonClick sends this account's
                // fields, and LoadCaptchaTask loads the phone-validation captcha for it.
                activity.createdAccount = (CreatedAccount) intent.getSerializableExtra("BORLIX_ACCOUNT_PARAM_OUT_KEY");
                MessageUtils.showToast(activity.getString(R.string.labelAccountCreated, activity.createdAccount.email),
                        activity, Toast.LENGTH_LONG);
                activity.showStep(AccountAction.REQUEST_SMS_CODE);
                break;
            case REQUEST_SMS_CODE:
                // The number typed in phoneNumberEdit is put into the toast text.
                MessageUtils.showToast(activity.getString(R.string.labelSmsCodeSent, activity.phoneNumberEdit.getText()),
                        activity, Toast.LENGTH_LONG);
                activity.showStep(AccountAction.SUBMIT_SMS_CODE);
                break;
            case SUBMIT_SMS_CODE:
                showMessage(R.string.labelSuccessfullyAddedAccount);
                activity.showStep(AccountAction.SCHEDULE_EMAIL_LOGIN_INFO);
                // At this step showStep hides every input and loads no captcha, so the dialog is
                // the only thing left to answer.
                activity.showEmailLoginDialog();
                break;
            case SCHEDULE_EMAIL_LOGIN_INFO:
                MessageUtils.showToast(activity.getString(R.string.toastSendEmailLoginInfoSchedule), activity, Toast.LENGTH_LONG);
                // The last step: the e-mail is scheduled and the send screen replaces this task.
                activity.goToSendMessageActivity();
                break;
        }
    }

    private void showMessage(int messageResId) {
        // Uses the short showToast form; the step changes above use LENGTH_LONG.
        MessageUtils.showToast(activity.getString(messageResId), activity);
    }
}
