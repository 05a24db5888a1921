/*
 * Thin static wrappers over android.util.Log that map each level to the matching logcat call.
 * Messages pass through String.valueOf, so a null message is logged as the text "null" instead of
 * failing.
 */
package logging;

import android.util.Log;

/**
 * Tagged logcat output of the app. Every method takes the caller's tag and never throws.
 */
public class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    /** An error with no tag of its own: the message names what failed. */
    public static void error(String message, Throwable t) {
        // Uses the fixed tag MobileVoip for callers that have no tag of their own.
        Log.e("MobileVoip", String.valueOf(message), t);
    }

    /** An exception that was caught and handled; logged with its stack trace. */
    public static void exception(String tag, String message, Throwable t) {
        // String concatenation also turns a null message into "null", so the "Exception: " prefix
        // is always written.
        Log.e(tag, "Exception: " + message, t);
    }

    public static void stackTrace(String tag, Throwable t) {
        // Logs only the formatted stack trace, with no message, at error level.
        Log.e(tag, Log.getStackTraceString(t));
    }

    /** Plain verbose trace. */
    public static void log(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
