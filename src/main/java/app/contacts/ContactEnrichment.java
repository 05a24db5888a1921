/*
 * Contract for the background contact sync. Callers start it with a context, trigger passes with
 * update, pause and resume it with block and unblock, and stop it with cancel.
 */
package app.contacts;

import android.content.Context;

/**
 * Background work that keeps the app's own entries in the phone's contacts in step with the phone
 * contacts. It runs on its own thread from start() until cancel(), does one pass per update(), and
 * holds still between block() and unblock() (e.g. during a call).
 */
public abstract class ContactEnrichment
{
    public abstract void start(Context context);

    public abstract void cancel();

    /**
     * The phone contacts changed: run a pass.
     */
    public abstract void update();

    public abstract void block();

    public abstract void unblock();
}
