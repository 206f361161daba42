/*
 * Walks CreateClixAccountActivity's three steps against StubServer: name, gender, birth date and
 * captcha; then phone number with a new captcha; then the SMS code. setUp opens the activity the
 * way AddAccountActivity's create choice does and idles so the first captcha has loaded.
 * StubServer.lastCaptchaText supplies the right answer and smsCodeSentTo the code. proceed clicks
 * continue, and runService then plays the system's part: it builds the started
 * CreateClixAccountIntentService, runs its intent on the test thread and idles so its result
 * reaches the activity.
 */
package pt.solnotra.solnotra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pt.smsptapp.R;
import pt.solnotra.solnotra.SendMessageActivity;
import pt.solnotra.solnotra.TestSupport;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.stubs.StubServer;

/** Creating a Clix account (job 4), from AddAccountActivity's "create account" choice. */
@RunWith(RobolectricTestRunner.class)
public class CreateClixAccountTest {
    private static final String PHONE = "912345678";
    private Application app;
    private CreateClixAccountActivity activity;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        // The captcha AsyncTask runs on the calling thread; its result comes by the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        add.goToCreateAccountActivity(null);
        Intent intent = shadowOf(add).getNextStartedActivity();
        activity = Robolectric.buildActivity(CreateClixAccountActivity.class, intent).setup().get();
        // Idling lets the captcha task deliver, so lastCaptchaText names the captcha on screen
        // when a test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createsValidatesAndStoresANewAccountThenOffersTheLoginDetails() {
        stepOne("Ana Sousa", "15-03-1990", StubServer.lastCaptchaText());
        assertToast(app.getString(R.string.labelAccountCreated, "ana.sousa@clix.pt"));
        stepTwo(PHONE);
        assertToast(app.getString(R.string.labelSmsCodeSent, PHONE));
        stepThree(StubServer.smsCodeSentTo(PHONE));
        assertStoredAndActive("ana.sousa@clix.pt");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's question shows whole
        TextView title = (TextView) dialog.findViewById(app.getResources().getIdentifier("alertTitle", "id", "android"));
        // The ellipsis count of the last line is 0 only when the title ends without being cut
        // short.
        assertEquals(0, title.getLayout().getEllipsisCount(title.getLineCount() - 1));
        EditText address = (EditText) dialog.findViewById(R.id.editTextEmail);
        // Each click on OK starts the service, which does the checking: this address has no dot
        // after the @, so the dialog stays open with the invalid-email toast, and the next one is
        // accepted.
        address.setText("ana@exemplo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService();
        assertToast(app.getString(R.string.toastInvalidEmail));
        assertTrue(dialog.isShowing());
        address.setText("ana@exemplo.pt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runService();
        assertToast(app.getString(R.string.toastSendEmailLoginInfoSchedule));
        Cursor pending = DatabaseHelper.getInstance(app).getRecipientEmails();
        // One recipient row shows the details were queued in the database rather than sent within
        // the click.
        assertEquals(1, pending.getCount());
        pending.close();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongCaptchaShowsItsMessageAndLoadsANewOne() {
        // The added x makes the answer wrong, and the phone field stays GONE because step one did
        // not pass.
        stepOne("Ana Sousa", "15-03-1990", "x" + StubServer.lastCaptchaText());
        assertToast(app.getString(R.string.labelInvalidCaptcha));
        assertEquals(View.GONE, activity.findViewById(R.id.editTextPhoneNumber).getVisibility());
        // Only the newly loaded captcha (a new registration form) is accepted
        stepOne("Ana Sousa", "15-03-1990", StubServer.lastCaptchaText());
        assertToast(app.getString(R.string.labelAccountCreated, "ana.sousa@clix.pt"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editTextPhoneNumber).getVisibility());
    }

    @Test
    public void wrongSmsCodeShowsItsMessageAndStoresNothing() {
        stepOne("Ana Sousa", "15-03-1990", StubServer.lastCaptchaText());
        stepTwo(PHONE);
        // The added 0 gives a code that differs from the one sent; the right code still works
        // after the refusal, so a wrong try does not spend it.
        stepThree("0" + StubServer.smsCodeSentTo(PHONE));
        assertToast(app.getString(R.string.labelInvalidSmsCode));
        assertFalse(DatabaseHelper.getInstance(app).hasAccount());
        stepThree(StubServer.smsCodeSentTo(PHONE));
        assertStoredAndActive("ana.sousa@clix.pt");
    }

    @Test
    public void invalidEntriesShowTheirMessages() {
        // Each stepOne retypes every field, so each call is a new attempt at step one: an empty
        // name, then a birth date in the future, then a valid one.
        stepOne("", "15-03-1990", StubServer.lastCaptchaText());
        assertToast(app.getString(R.string.labelInvalidName));
        stepOne("Ana Sousa", "01-01-2999", StubServer.lastCaptchaText());
        assertToast(app.getString(R.string.labelInvalidBirthDate));
        stepOne("Ana Sousa", "15-03-1990", StubServer.lastCaptchaText());
        // Five digits fail the mobile-number check; the nine digits after them pass it but are
        // refused by StubServer's site.
        stepTwo("91234");
        assertToast(app.getString(R.string.labelInvalidMobileNumber));
        // The site refuses the number and takes the captcha: a new one is loaded
        stepTwo("900000000");
        assertToast(app.getString(R.string.labelInvalidPhoneNumberReloadCaptcha));
        stepTwo(PHONE);
        assertToast(app.getString(R.string.labelSmsCodeSent, PHONE));
    }

    @Test
    public void unconfirmedRegistrationCompletesThroughTheBackend() {
        // The next registration is left unconfirmed on StubServer, so step one succeeds only once
        // Backend's createHackClixAccount completes it.
        StubServer.leaveNextRegistrationUnconfirmed();
        stepOne("Ana Sousa", "15-03-1990", StubServer.lastCaptchaText());
        // The phone-validation captcha needs the new account to log in: it exists only once completed
        assertToast(app.getString(R.string.labelAccountCreated, "ana.sousa@clix.pt"));
        stepTwo(PHONE);
        stepThree(StubServer.smsCodeSentTo(PHONE));
        assertStoredAndActive("ana.sousa@clix.pt");
    }

    private void stepOne(String name, String birthDate, String captcha) {
        type(R.id.editTextName, name);
        ((Spinner) activity.findViewById(R.id.spinnerGender)).setSelection(1);
        type(R.id.editTextBirthDate, birthDate);
        type(R.id.editTextCaptcha, captcha);
        proceed();
    }

    private void stepTwo(String phone) {
        type(R.id.editTextPhoneNumber, phone);
        // The captcha is read again at each call, so one reloaded after a refusal is the one
        // answered.
        type(R.id.editTextCaptcha, StubServer.lastCaptchaText());
        proceed();
    }

    private void stepThree(String code) {
        type(R.id.editTextSmsCode, code);
        proceed();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void proceed() {
        activity.findViewById(R.id.buttonContinue).performClick();
        runService();
    }

    /** Runs the started service as the system would and delivers its broadcast. */
    private void runService() {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService returns the oldest recorded start and drops it, so each step must
        // use up exactly its own; with none left it gives null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CreateClixAccountIntentService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread at once; the idle after it
        // delivers what the service sent back to the activity.
        Robolectric.buildIntentService(CreateClixAccountIntentService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStoredAndActive(String email) {
        assertTrue(DatabaseHelper.getInstance(app).accountExists(email));
        assertEquals(email, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.prefSettingsChooseActiveAccountKey), ""));
    }

    private static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
