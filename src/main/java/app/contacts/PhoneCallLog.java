/*
 * A single front for the Android call log provider. Each public method only queues a Runnable on
 * one serial executor, so it returns at once and the provider work runs later, in call order. An
 * insert queued before a read is therefore seen by that read. Reads and deletes report to the
 * listener on the worker thread, so listeners must move any UI work to the main thread. Failures
 * are caught and logged, never thrown to the caller.
 */
package app.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import logging.Logger;
import phone.CallLogListener;
import shared.MobileVoip.MobileApplication;
import helpers.DaemonThreads;

/**
 * The phone's call log. Reads, deletes and inserts run one after the other on a worker thread;
 * reads and deletes answer through the CallLogListener on that thread.
 */
public class PhoneCallLog
{
    /**
     * The only instance; the private constructor prevents others.
     */
    public static final PhoneCallLog instance = new PhoneCallLog();

    /**
     * Outcome of a read.
     */
    public enum Status
    {
        Success,
        Failed
    }

    /**
     * One call as the phone logged it.
     */
    public static class CallLogEntry implements Comparable<CallLogEntry>
    {
        /** The number, "" when it was hidden. */
        public String number;
        /** The contact name the phone stored with the call, may be null. */
        public String name;
        public Calendar date;
        /** CallLog.Calls.TYPE: 1 incoming, 2 outgoing, 3 missed ... */
        public int callType;
        /** Duration in seconds. */
        public long duration;

        /** Newest call first, as the phone's call log lists them. */
        @Override
        public int compareTo(CallLogEntry other)
        {
            // The arguments are swapped from the usual order, so sorting puts later dates first.
            return other.date.compareTo(date);
        }
    }

    /**
     * The calls a deleteRange removed: this number, between from and to (both included).
     */
    public static class DeleteCriteria
    {
        public final String number;
        public final Date from;
        public final Date to;

        public DeleteCriteria(String number, Date from, Date to)
        {
            this.number = number;
            this.from = from;
            this.to = to;
        }
    }

    /**
     * One worker for all three operations; running jobs one at a time keeps a read from
     * overlapping a delete or an insert.
     */
    private final ExecutorService worker = DaemonThreads.serial("PhoneCallLog");

    private PhoneCallLog()
    {
    }

    /**
     * Fetched on every use through the application singleton, so MobileApplication.instance must
     * be set before any job runs.
     */
    private ContentResolver resolver()
    {
        return MobileApplication.instance.getContentResolver();
    }

    /**
     * Reads the newest maxCalls calls, newest first.
     */
    public void requestResolve(final CallLogListener listener, final int maxCalls)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<CallLogEntry> entries = new ArrayList<>();
                Status status = Status.Success;
                Cursor cursor = null;
                try
                {
                    // The column order here fixes the indexes 0 to 4 read in the loop below.
                    String[] projection = { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION };
                    // The provider sorts newest first, so stopping after maxCalls rows keeps the
                    // newest. For example, maxCalls 50 on a 200-call log reads only the first 50
                    // rows.
                    cursor = resolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DATE + " DESC");
                    // A null cursor, or a maxCalls of 0 or less, ends the loop at once and reports
                    // Success with an empty array.
                    while (cursor != null && entries.size() < maxCalls && cursor.moveToNext())
                    {
                        CallLogEntry entry = new CallLogEntry();
                        entry.number = cursor.isNull(0) ? "" : cursor.getString(0);
                        entry.name = cursor.getString(1);
                        // Each entry gets its own Calendar in the default time zone, set to the
                        // stored epoch milliseconds.
                        entry.date = Calendar.getInstance();
                        entry.date.setTimeInMillis(cursor.getLong(2));
                        entry.callType = cursor.getInt(3);
                        entry.duration = cursor.getLong(4);
                        entries.add(entry);
                    }
                }
                catch (Throwable t)
                {
                    // Any failure, such as a SecurityException without call log permission,
                    // discards the rows read so far.
                    Logger.exception("PhoneCallLog", "requestResolve", t);
                    status = Status.Failed;
                }
                finally
                {
                    // Closed on both paths before the listener is told.
                    if (cursor != null)
                        cursor.close();
                }

                // On Failed the listener gets null, not an empty array. The call sits outside the
                // try, so an exception thrown by the listener is not caught here.
                listener.onCallLogResolved(status, status == Status.Success ? entries.toArray(new CallLogEntry[entries.size()]) : null);
            }
        });
    }

    /**
     * Removes the calls with this number made between from and to, both included.
     */
    public void deleteRange(final CallLogListener listener, final String number, final Date from, final Date to)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int deleted = 0;
                try
                {
                    // The number and both bounds go in as selection arguments; the dates are epoch
                    // milliseconds as strings, and both ends are inclusive. A null from or to
                    // throws here, is caught below, and leaves deleted at 0.
                    deleted = resolver().delete(CallLog.Calls.CONTENT_URI,
                            CallLog.Calls.NUMBER + " = ? AND " + CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " <= ?",
                            new String[] { number == null ? "" : number, String.valueOf(from.getTime()), String.valueOf(to.getTime()) });
                }
                catch (Throwable t)
                {
                    Logger.exception("PhoneCallLog", "deleteRange", t);
                }
                // Always called, even after a failure. The criteria are echoed back so the
                // listener can tell which request finished.
                listener.onCallLogDeleted(new DeleteCriteria(number, from, to), deleted);
            }
        });
    }

    /**
     * Logs a call the phone itself did not log (VoIP and call-back calls, local access calls).
     * type is CallLog.Calls.TYPE; accountId is stored as the call's phone account. The phone's
     * log has no place for the charge, so it is not stored; a null duration counts as 0 seconds.
     */
    public void insert(final Date date, final int type, final String accountId, final String number, final String name, final Long charge, final Long duration)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    ContentValues values = new ContentValues();
                    // A null date throws inside the try, so the call is only logged and never
                    // inserted.
                    values.put(CallLog.Calls.DATE, date.getTime());
                    values.put(CallLog.Calls.TYPE, type);
                    values.put(CallLog.Calls.NUMBER, number);
                    values.put(CallLog.Calls.CACHED_NAME, name);
                    values.put(CallLog.Calls.DURATION, duration == null ? 0L : duration);
                    values.put(CallLog.Calls.PHONE_ACCOUNT_ID, accountId);
                    // NEW 1 marks the entry as not yet acknowledged, as the phone does for fresh
                    // calls.
                    values.put(CallLog.Calls.NEW, 1);
                    // There is no listener, so a failed insert shows only in the log.
                    resolver().insert(CallLog.Calls.CONTENT_URI, values);
                }
                catch (Throwable t)
                {
                    Logger.exception("PhoneCallLog", "insert " + number, t);
                }
            }
        });
    }
}
