/*
 * Formats screen and event hits into log lines under one shared Analytics tag; there is no state,
 * so instances are interchangeable. Null arguments are written as the text null by string
 * concatenation.
 */
package tracking;

import logging.Logger;

/**
 * The app's analytics: screens shown and events. There is no analytics service; each hit is
 * written to the log.
 */
public class ScreenTracker {
    private static final String TAG = "Analytics";

    public void trackScreen(String screenName) {
        Logger.info(TAG, "screen: " + screenName);
    }

    public void trackEvent(String category, String action, String label, long value) {
        Logger.info(TAG, "event: category=" + category + ", action=" + action + ", label=" + label + ", value=" + value);
    }

    public void logEvent(String event, String action) {
        Logger.info(TAG, "event: " + event + ", action=" + action);
    }

    /**
     * Same line as the two-argument form, with the state appended.
     */
    public void logEvent(String event, String action, String state) {
        Logger.info(TAG, "event: " + event + ", action=" + action + ", state=" + state);
    }
}
