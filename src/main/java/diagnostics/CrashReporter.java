/*
 * Sends breadcrumbs and recovered-from problems to logcat under one tag. Only report() also writes
 * to AppLog's event log, as an Application entry.
 */
package diagnostics;

import android.util.Log;

import shared.MobileVoip.AppLog;

/**
 * Crash breadcrumbs and non-fatal reports. There is no crash service: breadcrumbs go to logcat,
 * non-fatal reports to logcat and to the app's event log, which the diagnose mail carries.
 */
public class CrashReporter {
    private static final String TAG = "CrashReporter";

    private CrashReporter() {
    }

    /** A breadcrumb: what the app was doing. */
    public static void log(String message) {
        // String.valueOf logs a null message as the text "null".
        Log.i(TAG, String.valueOf(message));
    }

    /** A breadcrumb under a key naming its subject. */
    public static void log(String key, String message) {
        Log.i(TAG, key + ": " + message);
    }

    /** A non-fatal problem the app recovered from. */
    public static void report(String message) {
        Log.w(TAG, "Non-fatal: " + message);
        // The same prefixed text goes to both logs, so the two entries match.
        AppLog.EventLog.log(AppLog.LogSource.Application, "Non-fatal: " + message);
    }
}
