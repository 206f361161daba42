/*
 * Starts ACRA when the process starts; the static helpers then attach key-value data to reports or
 * record caught exceptions. Events go to the Android log under one tag.
 */
package pt.solnotra.solnotra;

import android.app.Application;
import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Sets up ACRA for error reports; no report server is named, so no report leaves the device.
 * Analytics events are written to the Android log.
 */
@ReportsCrashes(formKey = "")
public class SolnoTraApplication extends Application {
    private static final String LOG_TAG = "SolnoTraAnalytics";

    /** True for the shipped app: the update check runs and no test devices are named. */
    public static boolean isRelease = true;
    /** Points the cloud backend at a local development server; never on here. */
    public static boolean useLocalGae = false;
    public static final String[] testDeviceIds = {
            "TEST_DEVICE_ID_1", "TEST_DEVICE_ID_2", "TEST_DEVICE_ID_3", "TEST_DEVICE_ID_4"};

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before putCustomReportData or reportException, which both go through
        // ACRA.getErrorReporter().
        ACRA.init(this);
    }

    public static void putCustomReportData(String key, String value) {
        ACRA.getErrorReporter().putCustomData(key, value);
    }

    public static void reportException(Exception e) {
        // Records a caught exception as a report without ending the app.
        ACRA.getErrorReporter().handleSilentException(e);
    }

    public void sendEvent(String category, String action) {
        // For example, sendEvent("send", "ok") logs "send: ok", and sendEventWithValue("send",
        // "ok", 3) logs "send: ok (3)".
        Log.i(LOG_TAG, category + ": " + action);
    }

    public void sendEventWithValue(String category, String action, int value) {
        Log.i(LOG_TAG, category + ": " + action + " (" + value + ")");
    }
}
