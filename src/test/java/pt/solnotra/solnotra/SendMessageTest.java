/*
 * Drives the send screen end to end in Robolectric against StubServer. Each test opens
 * SendMessageActivity with one stored account, picks recipients through the token field, taps send
 * and runs SendMessageIntentService by hand, then checks what StubServer delivered, the database,
 * the fragment's views and the dialogs that follow. The helpers rely on each other: open sets the
 * controller and fragment the rest use, and settle is what lets background work and broadcasts
 * reach the screen between steps.
 */
package pt.solnotra.solnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import pt.smsptapp.R;
import pt.solnotra.solnotra.account.AddClixFacebookLoginActivity;
import pt.solnotra.solnotra.recipient.Recipient;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    /**
     * Long enough to need two parts: sent to two recipients it makes four SMS, and kept as a draft
     * it survives reopening the screen.
     */
    static final String LONG_MESSAGE = "Olá Ana, amanhã vamos jantar ao restaurante novo da baixa às oito "
            + "e meia, leva o casaco porque vai estar frio. Depois combinamos o resto da noite, pode ser?";

    /**
     * Both set by open and used by every helper, so open must come first; a second open replaces
     * them.
     */
    ActivityController<SendMessageActivity> controller;
    SendMessageFragment fragment;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        TestSupport.storeAccount(RuntimeEnvironment.getApplication(), "ana@clix.pt", "segredo");
    }

    void open() {
        controller = Robolectric.buildActivity(SendMessageActivity.class).setup();
        fragment = (SendMessageFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
        settle();
    }

    /** Lets the app's background tasks finish and their results reach the screen. */
    static void settle() {
        // Ten rounds of running the main looper then sleeping 60 ms give tasks on other threads
        // roughly 600 ms to post back; the last idle runs what the final sleep let in.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of cutting the wait short.
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Types into the recipient field and completes it as the suggestion list would. */
    void pickRecipient(String typed) {
        TokenCompleteTextView view = (TokenCompleteTextView) fragment.phoneNumberView;
        // append types the text as a user would; settle lets the suggestion filtering finish
        // before performCompletion turns the text into a token.
        view.append(typed);
        settle();
        view.performCompletion();
    }

    /** Taps send and runs the service that the tap starts. */
    void send(String message) {
        fragment.messageField.setText(message);
        controller.get().findViewById(R.id.buttonSendMessage).performClick();
        // The click only starts the service; its intent is taken from the application's shadow and
        // the service is built from it by hand.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final SendMessageIntentService service =
                Robolectric.buildIntentService(SendMessageIntentService.class, intent).create().get();
        // The service's worker thread, while the screen takes its broadcasts
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        // Settling while the worker runs lets the fragment's receivers handle the service's
        // broadcasts during the send, not only after it; the last settle catches what came at the
        // very end.
        while (worker.isAlive())
            settle();
        settle();
    }

    String statusText() {
        return fragment.statusView.getText().toString();
    }

    @Test
    public void longMessageReachesContactAndTypedNumberInNumberedParts() {
        // One earlier row counting 6 SMS: with the 4 sent here the total reaches the 10 shown in
        // statistics, enough for the rate prompt.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .addSentHistory("ana@clix.pt", new Recipient("912345678"), "antes", 6);
        open();
        // A typed name resolves to its contact's number, and a typed number is taken as it is.
        pickRecipient("Ana");
        pickRecipient("961234567");
        assertEquals(2, fragment.getRecipients().size());
        send(LONG_MESSAGE);

        List<StubServer.Sms> sms = StubServer.deliveredSms();
        // Two parts to each of two recipients, sent one recipient at a time: index 0 is the first
        // recipient's first part, index 3 the second's last.
        assertEquals(4, sms.size());
        assertEquals("912345678", sms.get(0).number);
        assertEquals("961234567", sms.get(3).number);
        assertTrue(sms.get(0).text.endsWith("\n(1/2)"));
        // The signature comes only on the last part, after its number.
        assertTrue(sms.get(1).text.endsWith("(2/2) SolnoTra App"));
        assertEquals(fragment.getString(R.string.labelSendingMessageOk), fragment.titleView.getText().toString());
        // StubServer's count and the stored count must agree after the send.
        assertEquals(6, StubServer.remaining("ana@clix.pt"));
        assertEquals(6, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getRemainingSms("ana@clix.pt"));
        // The seeded row plus one per recipient.
        assertEquals(3, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getSentHistory().getCount());
        assertEquals("6 SMS restantes", fragment.statisticsItem.getTitle().toString());
        // Statistics are opened through the menu handler; settle lets the dialog fill in before
        // its views are read.
        fragment.onOptionsItemSelected(fragment.statisticsItem);
        settle();
        TextView remaining = (TextView) fragment.statisticsDialog.findViewById(R.id.textViewNSMSRemaining);
        assertEquals(fragment.getString(R.string.textViewNSMSRemainingLabel, 6), remaining.getText().toString());
        assertEquals("10", ((TextView) fragment.statisticsDialog.findViewById(R.id.textViewTotalNSMS)).getText().toString());
        fragment.statisticsDialog.dismiss();

        // Closing the result clears the screen, and with ten SMS sent the rate prompt comes
        fragment.sendingDialog.cancel();
        settle();
        assertEquals(0, fragment.getRecipients().size());
        assertEquals("", fragment.messageField.getText().toString());
        assertTrue(fragment.rateDialog.isShowing());
        // The neutral button stores today's date as the prompt's last-shown date.
        fragment.rateDialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle();
        assertEquals(MessageUtils.getTodayDate(), PreferenceManager.getDefaultSharedPreferences(fragment.getActivity())
                .getString(fragment.getString(R.string.prefRateDialogLastShownDate), null));
        // The first analytics log line must be the success event.
        assertTrue(ShadowLog.getLogsForTag("SolnoTraAnalytics").get(0).msg.contains("successfully sent"));
    }

    /**
     * Native graphics, so text and chip widths are measured, which folding chips into a count
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recipientsFoldedIntoACountAreClearedAfterASend() {
        open();
        TextView view = (TextView) fragment.phoneNumberView;
        // The field holds focus while chips are added; moving focus away afterwards is what folds
        // them.
        view.requestFocus();
        pickRecipient("Ana");
        pickRecipient("Bruno");
        pickRecipient("Carla");
        pickRecipient("961234567");
        // Writing the message takes the focus: the chips that don't fit on a line fold into "+1"
        fragment.messageField.requestFocus();
        assertTrue(view.getText().toString().endsWith("+1"));
        send("Olá");
        fragment.sendingDialog.cancel();
        settle();
        assertEquals(0, fragment.getRecipients().size());
        // Clearing must take the folded chips too, leaving neither tokens nor the count text.
        assertEquals("", view.getText().toString());

        // Only the newly picked contact gets the second send: four one-part SMS before plus this
        // one make 5, and the last goes to that contact.
        pickRecipient("Carla");
        send("Outra");
        List<StubServer.Sms> sms = StubServer.deliveredSms();
        assertEquals(5, sms.size());
        assertEquals("935551234", sms.get(4).number);
    }

    @Test
    public void eachFailureEndsInItsOwnDialog() {
        open();
        pickRecipient("961234567");
        // Whitespace only counts as no message.
        send("   ");
        assertEquals(fragment.getString(R.string.labelInvalidMessage), statusText());
        fragment.sendingDialog.cancel();

        // Cleared first, or the earlier token would be sent to as well.
        fragment.phoneNumberView.clearAllTokens();
        // A number starting with 2 is refused, as extractMobileNumber refuses it in
        // MessageUtilsTest.
        pickRecipient("21 000 0000");
        send("Olá");
        assertEquals(fragment.getString(R.string.labelInvalidPhoneNumber), statusText());
        fragment.sendingDialog.cancel();

        fragment.phoneNumberView.clearAllTokens();
        pickRecipient("961234567");
        // StubServer now expects another password than the stored one, so the login fails.
        StubServer.addAccount("ana@clix.pt", "outra", true, 1);
        send("Olá");
        assertEquals(fragment.getString(R.string.labelLoginError), statusText());
        fragment.sendingDialog.cancel();

        // The stored password again with last argument 1: the two-part message ends in the no-SMS
        // status and nothing is delivered, so the check comes before any part is sent.
        StubServer.addAccount("ana@clix.pt", "segredo", true, 1);
        send(LONG_MESSAGE);
        assertEquals(fragment.getString(R.string.labelNoSMSAvailable), statusText());
        assertEquals(0, StubServer.deliveredSms().size());
        fragment.sendingDialog.cancel();

        // The active account has no stored row
        PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).edit()
                .putString(fragment.getString(R.string.prefSettingsChooseActiveAccountKey), "rui@clix.pt").commit();
        // The active-account preference now names an account without a row, which ends in the
        // empty-login status.
        send("Olá");
        assertEquals(fragment.getString(R.string.labelEmptyLogin), statusText());
    }

    @Test
    public void dialogsCountedAfterTheScreenClosedAreNotShown() {
        // 9 earlier SMS plus the one sent here make the 10 that bring the rate prompt on closing.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .addSentHistory("ana@clix.pt", new Recipient("912345678"), "antes", 9);
        open();
        pickRecipient("961234567");
        send("Olá");
        List<Runnable> background = new ArrayList<>();
        // From here background tasks are captured rather than run, so their results can be
        // delivered only after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        fragment.onOptionsItemSelected(fragment.statisticsItem);
        fragment.onOptionsItemSelected(fragment.accountsItem);
        // Closing the result counts the SMS sent for the rate prompt
        fragment.sendingDialog.cancel();
        ShadowLooper.idleMainLooper();
        // Destroyed before the captured tasks run, which is the case under test.
        controller.pause().stop().destroy();
        background.forEach(Runnable::run);
        settle();
        // Results reaching a destroyed screen must create no dialog, so all three fields stay
        // null.
        assertNull(fragment.statisticsDialog);
        assertNull(fragment.accountChooserDialog);
        assertNull(fragment.rateDialog);
    }

    @Test
    public void nameTypedWithItsAccentsFindsTheContact() {
        open();
        // The typed name carries accented letters and must still match, giving the contact's
        // number as the token's address.
        pickRecipient("João");
        assertEquals("917778899", ((Recipient) fragment.getRecipients().get(0)).getAddress());
    }

    @Test
    public void updateFileDecidesTheUpdateDialogs() {
        open();
        pickRecipient("961234567");
        // This update file lets the SMS go and brings a new-version warning once the result is
        // closed.
        StubServer.setUpdateFile("9.9-w");
        send("Olá");
        assertEquals(1, StubServer.deliveredSms().size());
        fragment.sendingDialog.cancel();
        settle();
        assertTrue(fragment.updateDialog.isShowing());
        assertMessage(fragment.updateDialog, R.string.dialogWarningNewVersion);

        // This value and the next stop sending: the delivered count stays at 1 to the end.
        StubServer.setUpdateFile("9.9-u");
        // Closing the first result cleared the recipients, so one is picked again.
        pickRecipient("961234567");
        send("Olá");
        assertMessage(fragment.updateDialog, R.string.dialogForceUpdate);
        // The sending dialog shows the service's ad that the first login downloaded
        fragment.adImageView.performClick();
        // The ad's click starts an activity whose data is the ad's link.
        assertEquals("http://smsborlix.clix.pt/openx/clique.php?bannerid=12",
                shadowOf(fragment.getActivity()).getNextStartedActivity().getDataString());

        StubServer.setUpdateFile("9.9-o");
        // No cancel since the last send, so the recipient picked before is still there.
        send("Olá");
        assertMessage(fragment.updateDialog, R.string.dialogAppNotSupported);
        assertEquals(1, StubServer.deliveredSms().size());
    }

    @Test
    public void chooserSwitchesTheActiveAccountShownInTheSubtitle() {
        // A second stored account makes the chooser menu item visible.
        TestSupport.storeAccount(RuntimeEnvironment.getApplication(), "rui@clix.pt", "outra");
        open();
        assertTrue(fragment.accountsItem.isVisible());
        // The subtitle shows the active login up to the @.
        assertEquals("ana", fragment.sentFromView.getText().toString());
        fragment.onOptionsItemSelected(fragment.accountsItem);
        settle();
        // Item 1 picks the second entry of the chooser.
        shadowOf(fragment.accountChooserDialog).clickOnItem(1);
        settle();
        assertEquals("rui", fragment.sentFromView.getText().toString());
    }

    @Test
    public void historyListsDeletesOneAndClearsAll() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.addSentHistory("ana@clix.pt", new Recipient("912345678"), "primeira", 1);
        db.addSentHistory("ana@clix.pt", new Recipient("961234567"), "segunda", 1);
        SentMessagesHistoryActivity history = Robolectric.buildActivity(SentMessagesHistoryActivity.class).setup().get();
        settle();
        ListView list = (ListView) history.findViewById(R.id.listViewMessagesHistory);
        assertEquals(2, list.getAdapter().getCount());

        // Long-pressing the first row opens a confirmation whose positive button deletes only that
        // row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getAdapter().getItemId(0));
        history.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, list.getAdapter().getCount());

        // Clearing all asks through the same dialog field, which now holds the new confirmation.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.actionClearHistory));
        history.dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void invalidFacebookTokenLeadsToALoginThatReplacesIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A token StubServer issued, stored as the password of the account named "Facebook", which
        // is then made the active account.
        String old = StubServer.issueFacebookToken();
        DatabaseHelper.getInstance(app).insertAccount("Facebook", old, null, null, null, "Facebook", null, null, null, 10);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefSettingsChooseActiveAccountKey), "Facebook").commit();
        // StubServer stops accepting its tokens, so the send fails the token login and shows
        // facebookErrorDialog.
        StubServer.invalidateFacebookTokens();
        open();
        pickRecipient("961234567");
        send("Olá");
        fragment.facebookErrorDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the error starts the login activity; its intent is then used to build that
        // activity.
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();

        AddClixFacebookLoginActivity login = Robolectric.buildActivity(AddClixFacebookLoginActivity.class, intent).setup().get();
        settle();
        assertEquals(app.getString(R.string.title_activity_facebook_login_invalid_token), login.getTitle().toString());

        // The browser follows the sign-in page to its redirect, which the activity takes
        WebView webView = (WebView) login.findViewById(R.id.webView);
        // Robolectric's WebView loads nothing, so the sign-in URL is fetched directly with
        // redirects off to read the Location header.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        String redirect = signIn.getHeaderField("Location");
        // Handing the redirect to the WebViewClient plays the navigation that the activity
        // intercepts.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        settle();
        Cursor account = DatabaseHelper.getInstance(app).getAccount("Facebook");
        assertTrue(account.moveToNext());
        // The pattern takes the word characters between access_token= and the next &; that new
        // token must now be the stored password.
        assertEquals(redirect.replaceFirst(".*access_token=(\\w+)&.*", "$1"), account.getString(account.getColumnIndex("password")));
        account.close();
    }

    void assertMessage(AlertDialog dialog, int id) {
        // The dialog must be showing and its message view must hold the given string exactly.
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(fragment.getString(id), message.getText().toString());
    }

    @Test
    public void draftAndCharacterCounterFollowTheText() {
        open();
        fragment.messageField.setText(LONG_MESSAGE);
        // The counter view must match getCharCounter on the same split.
        assertEquals(MessageUtils.getCharCounter(MessageUtils.splitMessage(LONG_MESSAGE)),
                fragment.remainingCharsView.getText().toString());
        // Destroying the screen must keep the text, which the next open restores as the draft.
        controller.pause().stop().destroy();

        open();
        assertEquals(LONG_MESSAGE, fragment.messageField.getText().toString());
    }
}
