/*
 * Keeps one shared guard, reached through getInstance(). Its public methods are synchronized, so
 * callers and the release timer take turns. Each block replaces any pending timed release with a
 * new one. unblock, whether called directly or fired by the timer, cancels that pending release.
 */
package f2;

import java.util.Timer;
import java.util.TimerTask;

import app.contacts.ContactEnrichment;
import logging.Logger;

/**
 * Holds the background contact enrichment back while a call is set up and runs. block(minutes)
 * blocks the enrichment it guards and lets it go again by itself after that many minutes, so a
 * call end that is never reported cannot stop the enrichment for good; unblock() lets it go at
 * once. The enrichment to guard is handed over once with attach().
 */
public class ContactEnrichmentBlocker {
    private static final ContactEnrichmentBlocker instance = new ContactEnrichmentBlocker();

    private ContactEnrichment enrichment = null;
    private Timer releaseTimer = null;

    private ContactEnrichmentBlocker() {
    }

    public static ContactEnrichmentBlocker getInstance() {
        return instance;
    }

    public synchronized void attach(ContactEnrichment enrichment) {
        this.enrichment = enrichment;
    }

    public synchronized void block(int maxMinutes) {
        Logger.debug("ENRICHMENT", "Block for at most " + maxMinutes + " min");
        // Cancelled before the null check, so a block with nothing attached still drops an earlier
        // pending release.
        cancelRelease();
        if (enrichment == null) {
            return;
        }
        enrichment.block();
        // A daemon timer thread, so a pending release never keeps the process alive.
        releaseTimer = new Timer("EnrichmentRelease", true);
        releaseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.debug("ENRICHMENT", "Block timed out");
                // Runs on the timer thread and waits for the lock like any other caller.
                unblock();
            }
        }, maxMinutes * 60000L);
    }

    public synchronized void unblock() {
        Logger.debug("ENRICHMENT", "Unblock");
        cancelRelease();
        if (enrichment != null) {
            enrichment.unblock();
        }
    }

    private void cancelRelease() {
        if (releaseTimer != null) {
            releaseTimer.cancel();
            releaseTimer = null;
        }
    }
}
