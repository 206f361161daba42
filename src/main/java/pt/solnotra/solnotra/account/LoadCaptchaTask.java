/*
 * doInBackground fetches the image bytes off the main thread and turns each failure into a message
 * id. onPostExecute runs on the main thread: it shows that message, sets the image, clears the
 * typed captcha and finally releases the activity's one-load-at-a-time guard.
 */
package pt.solnotra.solnotra.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;

import pt.smsptapp.R;
import pt.solnotra.solnotra.MessageUtils;
import pt.solnotra.solnotra.web.CreatedAccount;
import pt.solnotra.solnotra.web.PageException;
import pt.solnotra.solnotra.web.SMSBorlixHTTPConnector;

/**
 * Loads a captcha image for CreateClixAccountActivity: the registration form's captcha while no
 * account is created, else the phone-validation captcha of the created account.
 */
class LoadCaptchaTask extends AsyncTask<Void, Void, Bitmap> {

    /**
     * -1 means the image loaded, and onPostExecute then shows no toast.
     */
    private int messageResId;

    final CreateClixAccountActivity activity;
    /**
     * Taken at start, so the choice of captcha stays fixed even if the activity's account changes
     * during the load.
     */
    final CreatedAccount createdAccount;

    LoadCaptchaTask(CreateClixAccountActivity activity, CreatedAccount createdAccount) {
        this.activity = activity;
        this.createdAccount = createdAccount;
        this.messageResId = -1;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        SMSBorlixHTTPConnector connector = SMSBorlixHTTPConnector.getInstance(activity.getApplicationContext());
        byte[] image;
        try {
            if (createdAccount == null)
                image = connector.loadRegistrationCaptcha();
            else
                image = connector.loadPhoneValidationCaptcha(createdAccount.email, createdAccount.password);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is reported as no network; a PageException below is reported as a
            // general error.
            messageResId = R.string.labelNetworkUnavailable;
            return null;
        } catch (PageException e) {
            e.printStackTrace();
            messageResId = R.string.labelGeneralErrorCreateAccount;
            return null;
        }
        // decodeByteArray returns null for bytes that aren't an image, which onPostExecute then
        // shows as an empty view with no toast.
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Override
    protected void onPostExecute(Bitmap captcha) {
        if (messageResId != -1)
            MessageUtils.showToast(activity.getString(messageResId), activity);
        // A failed load leaves no image; a touch on the empty image tries again
        activity.captchaImage.setImageBitmap(captcha);
        // Cleared so the answer typed for the old image isn't sent with the new one.
        activity.captchaEdit.setText("");
        // Last, so the guard opens only after the views are updated.
        activity.captchaLoaded();
    }
}
