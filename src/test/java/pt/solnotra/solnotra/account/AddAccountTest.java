/*
 * Drives the add-existing-account flow under Robolectric against StubServer, then checks toasts,
 * stored rows, the active-account preference and the next started screen. Each test starts from
 * TestSupport.freshStart and an AsyncTask executor that runs tasks on the calling thread. After a
 * click, only the main looper must be idled for the task's result to arrive. chooseLogin walks
 * AddAccountActivity's choice dialog to one login activity, clixLogin types and submits
 * credentials, and the assert helpers read back what the flow left.
 */
package pt.solnotra.solnotra.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pt.smsptapp.R;
import pt.solnotra.solnotra.SendMessageActivity;
import pt.solnotra.solnotra.TestSupport;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.stubs.StubServer;

/** Adding an existing account (jobs 2 and 3): AddAccountActivity's "existing account" choice. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        // The tasks run on the calling thread; their results come by the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void clixLoginStoresTheAccountAndOpensTheSendScreen() {
        StubServer.addAccount("ana@clix.pt", "segredo", true, 7);
        // The user name alone is typed, and the row is then looked up by the full address, so the
        // login screen completes the name into an address.
        AddClixAccountActivity activity = clixLogin("ana", "segredo");

        assertToast(R.string.labelSuccessfullyAddedAccount);
        Cursor account = DatabaseHelper.getInstance(app).getAccount("ana@clix.pt");
        // moveToNext is false on an empty cursor, so this fails when no row was stored for the
        // address.
        assertTrue(account.moveToNext());
        assertEquals("segredo", account.getString(account.getColumnIndex("password")));
        account.close();
        assertActive("ana@clix.pt");
        assertOpensSendScreen(activity);
    }

    @Test
    public void wrongPasswordShowsItsMessageAndStoresNothing() {
        StubServer.addAccount("ana@clix.pt", "segredo", true);
        AddClixAccountActivity activity = clixLogin("ana", "errada");

        assertToast(R.string.labelLoginError);
        assertFalse(DatabaseHelper.getInstance(app).accountExists("ana@clix.pt"));
        // An enabled button after the refused login shows the screen handed control back for
        // another try.
        assertTrue(activity.loginButton.isEnabled());
    }

    @Test
    public void unvalidatedPhoneShowsItsMessageAndStoresNothing() {
        // false as the third argument gives the account whose phone is not validated, which must
        // end in labelClixAccountNotValid and no stored row.
        StubServer.addAccount("rui@clix.pt", "segredo", false);
        clixLogin("rui", "segredo");

        assertToast(R.string.labelClixAccountNotValid);
        assertFalse(DatabaseHelper.getInstance(app).accountExists("rui@clix.pt"));
    }

    @Test
    public void facebookTokenFromTheSignInRedirectIsStored() throws Exception {
        // Index 1 of the existing-account dialog is the Facebook login; chooseLogin asserts the
        // class it opens.
        AddClixFacebookLoginActivity activity = chooseLogin(1, AddClixFacebookLoginActivity.class);
        WebView webView = (WebView) activity.findViewById(R.id.webView);

        // What the browser meets at the sign-in dialog the activity loaded
        HttpURLConnection dialog = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read here; with
        // following on, the connection would fetch the redirect target instead.
        dialog.setInstanceFollowRedirects(false);
        assertEquals(302, dialog.getResponseCode());
        String redirect = dialog.getHeaderField("Location");
        assertTrue(redirect, redirect.startsWith("http://smsborlix.clix.pt/fblogin/#access_token="));

        // The redirect is handed to the WebView's client as the browser would hand it; true means
        // the client took the URL over, and idling lets the saving task deliver its result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        shadowOf(Looper.getMainLooper()).idle();

        assertToast(R.string.labelSuccessfullyAddedAccount);
        Cursor account = DatabaseHelper.getInstance(app).getAccount("Facebook");
        assertTrue(account.moveToNext());
        // The regex keeps the word characters between access_token= and the next &, e.g. a
        // fragment #access_token=abc123&expires_in=60 gives abc123; that token is what goes in the
        // password column. Without an & after the token, replaceFirst leaves the whole string
        // unchanged.
        assertEquals(redirect.replaceFirst(".*access_token=(\\w+)&.*", "$1"),
                account.getString(account.getColumnIndex("password")));
        account.close();
        assertActive("Facebook");
        assertOpensSendScreen(activity);
    }

    @Test
    public void clixLoginRefusesBadEntriesAndAStoredAccount() {
        // The account is stored first so the last attempt meets the already-exists check; the two
        // attempts before it fail earlier, on a space in the user name and on an empty password.
        // Each clixLogin opens a new login screen.
        TestSupport.storeAccount(app, "ana@clix.pt", "segredo");
        clixLogin("ana silva", "segredo");
        assertToast(R.string.toastInvalidEmail);
        clixLogin("rui", "");
        assertToast(R.string.labelEmptyLogin);
        clixLogin("ana", "segredo");
        assertToast(R.string.labelClixAccountAlreadyExists);
    }

    @Test
    public void storedFacebookAccountIsWarnedAbout() {
        // A stored row named and typed Facebook is what the login screen warns about when it
        // opens.
        DatabaseHelper.getInstance(app).insertAccount("Facebook", "antigo", null, null, null, "Facebook", null, null, null, 10);
        chooseLogin(1, AddClixFacebookLoginActivity.class);
        assertTrue(AddClixFacebookLoginActivity.facebookWarningDialog.isShowing());
    }

    @Test
    public void facebookWarningComesBackOnTheTurnedScreen() {
        DatabaseHelper.getInstance(app).insertAccount("Facebook", "antigo", null, null, null, "Facebook", null, null, null, 10);
        ActivityController<AddClixFacebookLoginActivity> login = Robolectric.buildActivity(AddClixFacebookLoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity as a turned screen does; the dialog read
        // from the static field afterwards must be showing and wrap the new activity, not the
        // destroyed one.
        login.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = AddClixFacebookLoginActivity.facebookWarningDialog;
        assertTrue(warning.isShowing());
        assertSame(login.get(), ((ContextWrapper) warning.getContext()).getBaseContext());
    }

    @Test
    public void loginRunningWhileTheScreenTurnsUnlocksTheTurnedScreen() {
        StubServer.addAccount("ana@clix.pt", "segredo", true);
        List<Runnable> background = new ArrayList<>();
        // Tasks are queued here instead of run, so the first login is still pending when the
        // screen is recreated, and the click on the rebuilt screen queues a second one. Running
        // both and idling must still leave the new screen's button enabled with the login-error
        // toast.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<AddClixAccountActivity> login = Robolectric.buildActivity(AddClixAccountActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.editTextEmail)).setText("ana");
        ((EditText) login.get().findViewById(R.id.editTextPassword)).setText("errada");
        login.get().findViewById(R.id.buttonLogin).performClick();
        login.recreate();
        login.get().findViewById(R.id.buttonLogin).performClick();
        background.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertToast(R.string.labelLoginError);
        assertTrue(login.get().loginButton.isEnabled());
    }

    /** AddAccountActivity -> "existing account" -> the login type at {@code index}. */
    private <T extends Activity> T chooseLogin(int index, Class<T> type) {
        // goToExistingAccountActivity is called directly with a null view; the latest alert dialog
        // is the choice list it opens.
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        add.goToExistingAccountActivity(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        // getNextStartedActivity only returns the recorded intent; the target is built from it
        // here, and the looper idled so work posted while it was set up has finished.
        Intent intent = shadowOf(add).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T login = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Returns after the submitted login has delivered its result, given the synchronous executor
     * that setUp installs.
     */
    private AddClixAccountActivity clixLogin(String user, String password) {
        AddClixAccountActivity activity = chooseLogin(0, AddClixAccountActivity.class);
        ((EditText) activity.findViewById(R.id.editTextEmail)).setText(user);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void assertToast(int resId) {
        // Only the latest toast is compared, so an earlier toast in the same test goes unchecked.
        assertEquals(app.getString(resId), ShadowToast.getTextOfLatestToast());
    }

    private void assertActive(String email) {
        assertEquals(email, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.prefSettingsChooseActiveAccountKey), ""));
    }

    private void assertOpensSendScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the login screen closed itself after starting SendMessageActivity.
        assertTrue(activity.isFinishing());
    }
}
