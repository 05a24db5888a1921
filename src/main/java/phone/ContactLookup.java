/*
 * Runs avatar look-ups for phone numbers one at a time on a single daemon thread and reports each
 * result to the caller's listener on that thread. The one shared instance puts all requests in a
 * single queue, so a slow cache read delays the ones behind it.
 */
package phone;

import android.graphics.Bitmap;

import java.util.concurrent.ExecutorService;

import app.call.ContactSource;
import avatar.AvatarCache;
import logging.Logger;
import helpers.DaemonThreads;

/**
 * Looks up the picture of the contact that has a number, one request after the other on its own
 * thread. Every request is answered, with an empty result when no picture is found.
 */
public class ContactLookup
{
    public static final ContactLookup instance = new ContactLookup();

    private final ExecutorService worker = DaemonThreads.serial("ContactLookup");

    private ContactLookup()
    {
    }

    public void lookup(final ContactSource.AvatarListener listener, final String number)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Starts as an empty array, so a failed or missing look-up still reaches the
                // listener, with zero results.
                ContactSource.AvatarResult[] results = new ContactSource.AvatarResult[0];
                try
                {
                    Bitmap picture = AvatarCache.getInstance().getAvatarBitmap(number);
                    if (picture != null)
                        results = new ContactSource.AvatarResult[] { new ContactSource.AvatarResult(picture) };
                }
                catch (Throwable t)
                {
                    // Any Throwable is logged, not rethrown, so the worker thread survives and the
                    // listener below is still called.
                    Logger.exception("ContactLookup", "lookup " + number, t);
                }
                // Called on the worker thread, not the main thread; a listener that touches views
                // has to switch threads itself.
                listener.onAvatarLoaded(new ContactSource.AvatarRequest(number), results);
            }
        });
    }
}
