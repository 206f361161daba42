/*
 * Checks SettingsActivity and AccountSettingsActivity against a database seeded with two accounts,
 * the first one active. AsyncTasks go to a PausedExecutorService, so nothing runs until settle,
 * which alternates running queued tasks and idling the main looper until no task is left.
 * Preferences are looked up in the fragment held in R.id.container, clicked by finding their row
 * in the fragment's list, and dialogs are answered with the positive button. runService plays the
 * system for a started IntentService. StubServer's received e-mails and the database's pending
 * recipient rows show what sending the details did.
 */
package pt.solnotra.solnotra.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pt.smsptapp.R;
import pt.solnotra.solnotra.SendMessageActivity;
import pt.solnotra.solnotra.TestSupport;
import pt.solnotra.solnotra.account.CreateClixAccountIntentService;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.solnotra.web.SendAccountDetailsPeriodicService;
import pt.solnotra.stubs.StubServer;

/** Settings (job 15) and account settings (job 16), from SettingsActivity on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Holds every submitted AsyncTask until settle runs it; JUnit builds a new test instance per
     * test, so no task carries over between tests.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private Application app;
    private DatabaseHelper db;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(background);
        db = DatabaseHelper.getInstance(app);
        // The two phone numbers differ, so the list titles asserted below, built from number and
        // type, tell the rows apart.
        db.insertAccount("ana@clix.pt", "segredo1", null, null, "912345678", "Clix", "Ana", null, null, 10);
        db.insertAccount("rui@clix.pt", "segredo2", null, null, "913333333", "Clix", "Rui", null, null, 10);
        // commit, not apply, so the active account is saved before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.prefSettingsChooseActiveAccountKey), "ana@clix.pt").commit();
    }

    @Test
    public void listsAccountsAndChangesTheActiveOne() {
        Activity settings = settings();
        PreferenceGroup accounts = (PreferenceGroup) pref(settings, R.string.prefCategoryBorlixAccountsKey);
        // Rows 0 and 1 are the two accounts in seeded order; the group holds one more preference
        // after them.
        assertEquals(3, accounts.getPreferenceCount());
        assertEquals("912345678 (Clix)", accounts.getPreference(0).getTitle());
        assertEquals("913333333 (Clix)", accounts.getPreference(1).getTitle());
        Preference active = pref(settings, R.string.prefSettingsChooseActiveAccountKey);
        // The active-account entry shows the account's phone number, not its address.
        assertEquals("912345678", active.getSummary());

        click(settings, active);
        // Item 1 of the chooser is the second account; settle lets the choice be saved and the
        // summary refreshed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals("rui@clix.pt", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.prefSettingsChooseActiveAccountKey), ""));
        assertEquals("913333333", active.getSummary());
        // A newly built send screen reads the active account too and must show the new one's
        // number.
        Activity send = Robolectric.buildActivity(SendMessageActivity.class).setup().get();
        settle();
        assertEquals("913333333", ((TextView) send.findViewById(R.id.textViewSentFromAccount)).getText().toString());
    }

    @Test
    public void accountOpensAndItsPasswordChanges() {
        Activity account = openAccount(0);
        assertEquals("ana@clix.pt", pref(account, R.string.prefEmailKey).getSummary());
        assertEquals("912345678", pref(account, R.string.prefPhoneNumberKey).getSummary());
        EditTextPreference password = (EditTextPreference) pref(account, R.string.prefPasswordKey);
        // Both this and the later summary are eight asterisks, and both passwords have eight
        // characters.
        assertEquals("********", password.getSummary());

        click(account, password);
        password.getEditText().setText("nova1234");
        // The task runs at once, as a quick worker thread may, before the preference is saved
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        positive();
        // The database row, not the preference, must hold the new password.
        assertEquals("nova1234", column(db.getAccount("ana@clix.pt"), "password"));
        assertEquals("********", password.getSummary());
    }

    @Test
    public void activeAccountIsKeptAndAnotherIsRemoved() {
        Activity account = openAccount(0);
        click(account, pref(account, R.string.prefSettingsRemoveAccountKey));
        // Removing the active account is refused with a toast and its screen stays open; removing
        // the other one deletes its row and closes its screen.
        positive();
        assertEquals(app.getString(R.string.prefSettingsRemoveActiveAccountMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(db.accountExists("ana@clix.pt"));
        assertFalse(account.isFinishing());

        account = openAccount(1);
        click(account, pref(account, R.string.prefSettingsRemoveAccountKey));
        positive();
        assertEquals(app.getString(R.string.prefSettingsRemoveAccountSuccessful), ShadowToast.getTextOfLatestToast());
        assertFalse(db.accountExists("rui@clix.pt"));
        assertTrue(account.isFinishing());
    }

    @Test
    public void emailDialogRefusesAnInvalidAddressAndSendsTheDetails() {
        Activity account = openAccount(0);
        sendDetailsTo(account, "ana.amiga");
        assertEquals(app.getString(R.string.toastInvalidEmail), ShadowToast.getTextOfLatestToast());
        // The intent service has already been run by sendDetailsTo, so null here means it started
        // nothing further for the invalid address.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(pref(account, R.string.prefSettingsEmailLoginKey).isEnabled());

        sendDetailsTo(account, "amiga@example.com");
        assertEquals(app.getString(R.string.toastSendEmailLoginInfoSchedule), ShadowToast.getTextOfLatestToast());
        // For a valid address the intent service starts SendAccountDetailsPeriodicService, which
        // sends to the backend; afterwards nothing is pending and no retry alarm is set.
        runService(SendAccountDetailsPeriodicService.class);
        assertEquals("[amiga@example.com ana@clix.pt segredo1]", emails());
        assertEquals(0, pending());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void detailsTheBackendRefusesWaitForTheNextRun() {
        // A recipient without @ fails the backend's address check with code 1, so the row stays
        // pending.
        db.addRecipientEmail("sem-arroba", "rui@clix.pt");
        Robolectric.buildIntentService(SendAccountDetailsPeriodicService.class,
                new Intent(app, SendAccountDetailsPeriodicService.class)).handleIntent();
        assertEquals("[]", emails());
        assertEquals(1, pending());
        Intent next = shadowOf(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SendAccountDetailsPeriodicService.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void contactAndRateEntriesCarryTheirIntents() {
        Activity settings = settings();
        click(settings, pref(settings, R.string.prefSettingsContactKey));
        // The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, as a chooser does.
        Intent contact = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, contact.getAction());
        assertEquals(app.getString(R.string.supportEmail), contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        click(settings, pref(settings, R.string.prefSettingsRateAppKey));
        Intent rate = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=pt.smsptapp", rate.getDataString());
    }

    private Activity settings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle();
        return settings;
    }

    /** Opens the account row at this index of the settings' account list. */
    private Activity openAccount(int index) {
        Activity settings = settings();
        click(settings, ((PreferenceGroup) pref(settings, R.string.prefCategoryBorlixAccountsKey)).getPreference(index));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AccountSettingsActivity.class.getName(), intent.getComponent().getClassName());
        Activity account = Robolectric.buildActivity(AccountSettingsActivity.class, intent).setup().get();
        settle();
        return account;
    }

    private void sendDetailsTo(Activity account, String address) {
        click(account, pref(account, R.string.prefSettingsEmailLoginKey));
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextEmail)).setText(address);
        positive();
        // Checked after OK but before the service runs: the entry stays disabled while the request
        // is outstanding.
        assertFalse(pref(account, R.string.prefSettingsEmailLoginKey).isEnabled());
        runService(CreateClixAccountIntentService.class);
    }

    /** Runs the next started service, which must be of this class. */
    private void runService(Class<? extends android.app.IntentService> service) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).handleIntent();
        settle();
    }

    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private static ListView list(Activity activity) {
        // android.R.id.list is the ListView that PreferenceFragment's own layout provides.
        return (ListView) fragment(activity).getView().findViewById(android.R.id.list);
    }

    private static Preference pref(Activity activity, int keyId) {
        Preference pref = fragment(activity).findPreference(activity.getString(keyId));
        assertNotNull(pref);
        return pref;
    }

    /** Clicks the row that shows this preference in the screen's list. */
    private void click(Activity activity, Preference pref) {
        // getRootAdapter lists every row of the screen in display order, with the rows of nested
        // groups flattened in, and the row is matched by identity; a preference not on the screen
        // runs past the end and getItem throws.
        ListAdapter rows = fragment(activity).getPreferenceScreen().getRootAdapter();
        int position = 0;
        while (rows.getItem(position) != pref) position++;
        // performItemClick goes through the list's item-click listener, the path a tap takes, so
        // the preference's own click handling runs.
        list(activity).performItemClick(null, position, position);
        settle();
    }

    private void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets the background tasks and the main looper run until both are quiet. */
    private void settle() {
        // A task's result posted to the looper can queue another task, so the loop repeats until a
        // looper pass leaves nothing queued; do-while idles the looper at least once even with no
        // task.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    private static String column(Cursor cursor, String name) {
        // Reads the first row only and closes the cursor, so the caller gets just the value.
        cursor.moveToNext();
        String value = cursor.getString(cursor.getColumnIndex(name));
        cursor.close();
        return value;
    }

    private int pending() {
        Cursor rows = db.getRecipientEmails();
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private static String emails() {
        StringBuilder text = new StringBuilder();
        // Entries are joined with a comma and space inside brackets: one mail gives [recipient
        // email password], none gives [].
        for (StubServer.Email e : StubServer.backendEmails())
            text.append(text.length() > 0 ? ", " : "").append(e.recipient + " " + e.email + " " + e.password);
        return "[" + text + "]";
    }
}
