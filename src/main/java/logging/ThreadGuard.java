/*
 * Keeps a nesting counter per thread and starts every trace with the thread's name, a ui mark for
 * the main thread and the current counter. Counting and tracing are independent: the trace, log
 * and info methods only read the depth. enter() and exit() have to be called in pairs on the same
 * thread for the depth to stay meaningful.
 */
package logging;

import android.os.Looper;
import android.util.Log;

import java.util.Locale;

/**
 * Bookkeeping of guarded sections: enter() and exit() bracket a section (normally inside
 * CLock.myLock/myUnlock) and keep a nesting depth per thread; the traces show the thread and that
 * depth. Diagnostics only: nothing here throws, an unbalanced exit() is logged and ignored.
 */
public class ThreadGuard {
    private static final String TAG = "ThreadGuard";

    /**
     * A one-element array per thread lets enter() and exit() change the count in place without
     * calling set(); each thread starts at zero.
     */
    private static final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    private ThreadGuard() {
    }

    public static void enter() {
        depth.get()[0]++;
    }

    public static void exit() {
        int[] d = depth.get();
        // Stopping at zero keeps the depth from going negative, so a stray exit() cannot cancel
        // out a later enter().
        if (d[0] > 0) {
            d[0]--;
        } else {
            Log.w(TAG, prefix() + "exit() without enter()");
        }
    }

    /** printf-style trace (%s, %d ...) on behalf of owner. */
    public static void trace(Object owner, String format, Object... args) {
        Log.d(TAG, prefix() + ownerName(owner) + ": " + format(format, args));
    }

    /** printf-style trace with one text argument and no owner. */
    public static void trace(String format, String arg) {
        Log.d(TAG, prefix() + format(format, new Object[] { arg }));
    }

    public static void log(Object owner, String message) {
        Log.d(TAG, prefix() + ownerName(owner) + ": " + message);
    }

    public static void log(String message) {
        Log.d(TAG, prefix() + message);
    }

    public static void info(String message) {
        Log.i(TAG, prefix() + message);
    }

    private static String prefix() {
        Thread t = Thread.currentThread();
        // The main looper's thread is compared by identity; the null check covers the case where
        // no main looper exists.
        boolean ui = Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == t;
        // Example: a thread named pool-1 inside one enter() gets the prefix "[pool-1 depth 1] ".
        return "[" + t.getName() + (ui ? "/ui" : "") + " depth " + depth.get()[0] + "] ";
    }

    private static String ownerName(Object owner) {
        if (owner == null) {
            return "null";
        }
        // A Class passed as owner is named itself, so static code can pass its class; any other
        // object is named by its runtime class.
        return owner instanceof Class ? ((Class<?>) owner).getSimpleName() : owner.getClass().getSimpleName();
    }

    private static String format(String format, Object[] args) {
        if (format == null) {
            return "null";
        }
        // With no arguments the format is returned as it is, so a literal % in a plain message is
        // never parsed.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps numbers in ASCII digits whatever language the device uses.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // A format that does not fit its arguments is still worth seeing.
            StringBuilder b = new StringBuilder(format);
            for (Object a : args) {
                // Example: format "%d calls" with the argument "x" throws, and the text becomes
                // "%d calls x".
                b.append(' ').append(a);
            }
            return b.toString();
        }
    }
}
