package pt.solnotra.solnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import pt.smsptapp.R;
import pt.solnotra.solnotra.recipient.Recipient;
import pt.solnotra.solnotra.recipient.RecipientsCompletionView;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SendMessageTest {
    static final String LONG_MESSAGE = "Olá Ana, amanhã vamos jantar ao restaurante novo da baixa às oito "
            + "e meia, leva o casaco porque vai estar frio. Depois combinamos o resto da noite, pode ser?";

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
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Types into the recipient field and completes it as the suggestion list would. */
    void pickRecipient(String typed) {
        RecipientsCompletionView view = (RecipientsCompletionView) fragment.phoneNumberView;
        view.append(typed);
        settle();
        view.performCompletion();
    }

    /** Taps send and runs the service that the tap starts. */
    void send(String message) {
        fragment.messageField.setText(message);
        controller.get().findViewById(R.id.buttonSendMessage).performClick();
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final SendMessageIntentService service =
                Robolectric.buildIntentService(SendMessageIntentService.class, intent).create().get();
        // The service's worker thread, while the screen takes its broadcasts
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        while (worker.isAlive())
            settle();
        settle();
    }

    String statusText() {
        return fragment.statusView.getText().toString();
    }

    @Test
    public void longMessageReachesContactAndTypedNumberInNumberedParts() {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .addSentHistory("ana@clix.pt", new Recipient("912345678"), "antes", 6);
        open();
        pickRecipient("Ana");
        pickRecipient("961234567");
        assertEquals(2, fragment.getRecipients().size());
        send(LONG_MESSAGE);

        List<StubServer.Sms> sms = StubServer.deliveredSms();
        assertEquals(4, sms.size());
        assertEquals("912345678", sms.get(0).number);
        assertEquals("961234567", sms.get(3).number);
        assertTrue(sms.get(0).text.endsWith("\n(1/2)"));
        assertTrue(sms.get(1).text.endsWith("(2/2) SolnoTra App"));
        assertEquals(fragment.getString(R.string.labelSendingMessageOk), fragment.titleView.getText().toString());
        assertEquals(6, StubServer.remaining("ana@clix.pt"));
        assertEquals(6, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getRemainingSms("ana@clix.pt"));
        assertEquals(2, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getSentHistory().getCount() - 1);

        // Closing the result clears the screen, and with ten SMS sent the rate prompt comes
        fragment.sendingDialog.cancel();
        settle();
        assertEquals(0, fragment.getRecipients().size());
        assertEquals("", fragment.messageField.getText().toString());
        assertTrue(fragment.rateDialog.isShowing());
    }

    @Test
    public void eachFailureEndsInItsOwnDialog() {
        open();
        pickRecipient("961234567");
        send("   ");
        assertEquals(fragment.getString(R.string.labelInvalidMessage), statusText());
        fragment.sendingDialog.cancel();

        fragment.phoneNumberView.clearAllTokens();
        pickRecipient("21 000 0000");
        send("Olá");
        assertEquals(fragment.getString(R.string.labelInvalidPhoneNumber), statusText());
        fragment.sendingDialog.cancel();

        fragment.phoneNumberView.clearAllTokens();
        pickRecipient("961234567");
        StubServer.addAccount("ana@clix.pt", "outra", true, 1);
        send("Olá");
        assertEquals(fragment.getString(R.string.labelLoginError), statusText());
        fragment.sendingDialog.cancel();

        StubServer.addAccount("ana@clix.pt", "segredo", true, 1);
        send(LONG_MESSAGE);
        assertEquals(fragment.getString(R.string.labelNoSMSAvailable), statusText());
        assertEquals(0, StubServer.deliveredSms().size());
        fragment.sendingDialog.cancel();
    }

    @Test
    public void updateFileDecidesTheUpdateDialogs() {
        open();
        pickRecipient("961234567");
        StubServer.setUpdateFile("9.9-w");
        send("Olá");
        assertEquals(1, StubServer.deliveredSms().size());
        fragment.sendingDialog.cancel();
        settle();
        assertTrue(fragment.updateDialog.isShowing());
        assertMessage(fragment.updateDialog, R.string.dialogWarningNewVersion);

        StubServer.setUpdateFile("9.9-u");
        pickRecipient("961234567");
        send("Olá");
        assertMessage(fragment.updateDialog, R.string.dialogForceUpdate);

        StubServer.setUpdateFile("9.9-o");
        send("Olá");
        assertMessage(fragment.updateDialog, R.string.dialogAppNotSupported);
        assertEquals(1, StubServer.deliveredSms().size());
    }

    void assertMessage(AlertDialog dialog, int id) {
        assertTrue(dialog.isShowing());
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        assertEquals(fragment.getString(id), message.getText().toString());
    }

    @Test
    public void draftAndCharacterCounterFollowTheText() {
        open();
        fragment.messageField.setText(LONG_MESSAGE);
        assertEquals(MessageUtils.getCharCounter(MessageUtils.splitMessage(LONG_MESSAGE)),
                fragment.remainingCharsView.getText().toString());
        controller.pause().stop().destroy();

        open();
        assertEquals(LONG_MESSAGE, fragment.messageField.getText().toString());
    }
}
