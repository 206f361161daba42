/*
 * Builds SendMessageActivity in Robolectric from a fresh start and checks which fragment fills its
 * container: the sad screen without an account, whose button starts AddAccountActivity, and the
 * send screen with one, whose menu items start the history and settings screens. One test checks
 * reportException through the reporting library's log.
 */
package pt.solnotra.solnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

import pt.smsptapp.R;
import pt.solnotra.solnotra.account.AddAccountActivity;
import pt.solnotra.solnotra.settings.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SendMessageActivityTest {
    @Before
    public void setUp() {
        // Runs before each test, so every test starts from freshStart's state and adds any account
        // itself.
        TestSupport.freshStart();
    }

    @Test
    public void withoutAccountTheSadScreenLeadsToAddingOne() {
        // setup() creates, starts, resumes and shows the activity, so its fragment is attached by
        // the time it is looked up.
        SendMessageActivity activity = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SadFragment);

        activity.findViewById(R.id.buttonAddAccount).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each later call sees
        // only the next start.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void errorReportsAreWrittenByAcra() {
        SolnoTraApplication.reportException(new Exception("teste"));
        boolean written = false;
        // A report counts as written when any ACRA-tagged log line starts with that message.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("ACRA"))
            written |= log.msg.startsWith("Writing crash report file");
        assertTrue(written);
    }

    @Test
    public void withAccountTheSendScreenAndItsMenuShow() {
        // Storing the account before building the activity is what makes it pick the send
        // fragment.
        TestSupport.storeAccount(RuntimeEnvironment.getApplication(), "ana@clix.pt", "segredo");
        SendMessageActivity activity = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof SendMessageFragment);

        // The handler is called with a fake item, so the menu itself is never inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionHistory));
        assertEquals(SentMessagesHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.actionSettings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
