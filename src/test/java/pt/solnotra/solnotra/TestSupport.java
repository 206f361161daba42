/*
 * Prepares the process-wide state that the Robolectric tests share, so each test starts as on a
 * fresh phone. freshStart belongs in every test's @Before: it nulls static fields that would
 * otherwise outlive the previous test, then starts and empties StubServer, installs PhoneContacts
 * and reports telephony as present. storeAccount, called after freshStart, puts one account on
 * StubServer and in the app's database at once.
 */
package pt.solnotra.solnotra;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import pt.smsptapp.R;
import pt.solnotra.solnotra.account.AddClixFacebookLoginActivity;
import pt.solnotra.solnotra.store.DatabaseHelper;
import pt.solnotra.solnotra.web.SMSBorlixHTTPConnector;
import pt.solnotra.stubs.PhoneContacts;
import pt.solnotra.stubs.StubServer;

/** What a fresh phone gives the app: no singletons left from the last run, the outside web, contacts. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void freshStart() {
        clearStatic(DatabaseHelper.class, "instance");
        clearStatic(SMSBorlixHTTPConnector.class, "instance");
        clearStatic(MessageUtils.class, "api");
        clearStatic(AddClixFacebookLoginActivity.class, "facebookWarningDialog");
        StubServer.start();
        StubServer.reset();
        PhoneContacts.install();
        // A phone: the platform lists its features
        FeatureInfo telephony = new FeatureInfo();
        telephony.name = PackageManager.FEATURE_TELEPHONY;
        // After this, hasSystemFeature(FEATURE_TELEPHONY) on the application's package manager
        // answers true for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(telephony);
    }

    /** An account known to the SMS service and stored in the app, made active when it is the first. */
    public static void storeAccount(Context context, String email, String password) {
        StubServer.addAccount(email, password, true);
        DatabaseHelper.getInstance(context).insertAccount(email, password, null, null, null,
                "Clix", null, null, null, null);
        String key = context.getString(R.string.prefSettingsChooseActiveAccountKey);
        // Only an empty active-account preference is filled, so when several accounts are stored
        // the first one stays active; commit writes before this method returns.
        if (PreferenceManager.getDefaultSharedPreferences(context).getString(key, "").isEmpty())
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, email).commit();
    }

    /**
     * A field name that does not exist, or a static final field, makes the reflection throw; that
     * becomes an AssertionError so setup fails instead of letting the test run on leftover state.
     * A null target works only because the fields are static.
     */
    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
