/*
 * Keeps one process-wide count of call attempts and logs the running total under the Analytics tag
 * each time it grows; the count starts at zero and is never reset.
 */
package tracking;

import logging.Logger;

/**
 * Counts the call attempts the user made in this run of the app.
 */
public class CallTracker {
    private static final CallTracker instance = new CallTracker();
    private int callAttempts = 0;

    private CallTracker() {
    }

    public static CallTracker getInstance() {
        return instance;
    }

    /**
     * Synchronized so two threads cannot lose an increment, and each log line carries the number
     * its own increment produced.
     */
    public synchronized void trackCall() {
        callAttempts++;
        Logger.info("Analytics", "call attempt " + callAttempts);
    }
}
