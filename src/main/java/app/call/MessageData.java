/*
 * Stores SMS messages as rows of one SQLite table through a StoreDatabase helper shared per file,
 * and turns rows back into Message objects. Each write method (deleteById, delete, insert, update)
 * only queues a task on a serial worker and returns. The task does the database work, logs any
 * error, and then calls the StoreListener once, still on the worker thread. readMessages instead
 * reads synchronously on the calling thread; execute lets a caller queue such a read behind
 * pending writes.
 */
package app.call;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import logging.Logger;
import phone.SmsBanner;
import helpers.DaemonThreads;

/**
 * The app's own SMS store: every message sent through the provider (and its send result) in an
 * SQLite database of the app. Changes run one after the other on a worker thread and answer
 * through the StoreListener on that thread.
 */
public class MessageData
{
    /**
     * The three result callbacks used here are called from the worker thread, not the main thread.
     * An implementation that touches the UI must switch threads itself.
     */
    public interface StoreListener
    {
        /** deletedCount messages were removed; context is what the request passed. */
        void smsDeleteResult(Object context, int deletedCount);

        /**
         * success is false and smsId is -1 when the row could not be written.
         */
        void smsInserted(Object context, boolean success, long smsId);

        /**
         * success is true only when at least one row changed.
         */
        void smsUpdateResult(Object context, boolean success);

        void smsBannersFetched(Object context, ArrayList banners);
    }

    /**
     * Which fields of a message an update writes.
     */
    public enum UpdateFlag
    {
        result
    }

    /**
     * One SMS. id is negative until the store has it.
     */
    public static class Message
    {
        public enum SendState
        {
            sendRequestSuccess,
            sendRequestFailed,
            sendResponseSuccess,
            sendResponseFailed,
            receiveSuccess,
            unknown
        }

        public enum Direction
        {
            incoming,
            outgoing
        }

        /**
         * Set only from a stored row's _id in readMessages. insert reports the new id through
         * smsInserted but does not write it back into the Message.
         */
        public int id = -1;
        public SmsBanner banner;
        public Date date;
        public String body;
        public SendState result;
        public Direction direction;

        public Message(SmsBanner banner, Date date, String body, SendState result, Direction direction)
        {
            this.banner = banner;
            this.date = date;
            this.body = body;
            this.result = result;
            this.direction = direction;
        }

        @Override
        public String toString()
        {
            return "Message{id=" + id + ", number=" + (banner != null ? banner.getNumber() : null) + ", date=" + date
                    + ", direction=" + direction + ", result=" + result + ", body=" + body + "}";
        }
    }

    private static final String TABLE = "messages";

    /**
     * result and direction are text columns holding the enum's name(). Renaming a SendState or
     * Direction constant therefore makes old rows read back as the fallback values of parse.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT NOT NULL, "
            + "date INTEGER NOT NULL, body TEXT, result TEXT, direction TEXT)";

    final Context context;
    private final StoreListener listener;
    private final StoreDatabase database;
    /**
     * This single executor orders the write tasks, so listener calls come back in request order.
     */
    private final ExecutorService worker = DaemonThreads.serial("MessageData");

    public MessageData(Context context, StoreListener listener)
    {
        // The application context is kept because StoreDatabase reuses a cached helper only for
        // the same context object.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.database = StoreDatabase.get(this.context, "messages.db", CREATE_TABLE);
    }

    /**
     * Runs after every change requested before it.
     */
    void execute(Runnable task)
    {
        worker.execute(task);
    }

    /**
     * Every stored message, oldest first. The messages of one number share one SmsBanner.
     */
    ArrayList<Message> readMessages()
    {
        ArrayList<Message> messages = new ArrayList<>();
        HashMap<String, SmsBanner> banners = new HashMap<>();
        Cursor cursor = null;
        try
        {
            // Sorting by date and then _id keeps messages with equal timestamps in the order they
            // were inserted.
            cursor = database.getReadableDatabase().query(TABLE, new String[] { "_id", "number", "date", "body", "result", "direction" },
                    null, null, null, null, "date ASC, _id ASC");
            while (cursor.moveToNext())
            {
                String number = cursor.getString(1);
                // One SmsBanner per distinct number: later rows of the same number reuse the
                // banner made for its first row, so all messages of a conversation share one
                // object.
                SmsBanner banner = banners.get(number);
                if (banner == null)
                {
                    banner = new SmsBanner(number);
                    banners.put(number, banner);
                }
                Message message = new Message(banner, new Date(cursor.getLong(2)), cursor.getString(3),
                        parse(Message.SendState.class, cursor.getString(4), Message.SendState.unknown),
                        parse(Message.Direction.class, cursor.getString(5), Message.Direction.outgoing));
                message.id = cursor.getInt(0);
                messages.add(message);
            }
        }
        catch (Throwable t)
        {
            // Any failure is logged and the messages read until then are returned. The result is
            // never null but may be partial.
            Logger.exception("MessageData", "readMessages", t);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback)
    {
        try
        {
            // A null column or a name that no constant has gives the fallback. For example, a row
            // with a null direction reads as outgoing.
            return name == null ? fallback : Enum.valueOf(type, name);
        }
        catch (IllegalArgumentException e)
        {
            return fallback;
        }
    }

    /**
     * Removes one message; the count is reported with the banner as context.
     */
    public void deleteById(final SmsBanner banner, final long smsId)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int deleted = 0;
                try
                {
                    // The id is passed as a bound string. SQLite applies the integer column's
                    // affinity to it, so "12" matches row 12.
                    deleted = database.getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(smsId) });
                }
                catch (Throwable t)
                {
                    Logger.exception("MessageData", "deleteById", t);
                }
                // Reached on failure too, with 0, so each request gets exactly one answer.
                listener.smsDeleteResult(banner, deleted);
            }
        });
    }

    /**
     * Removes the whole conversation with the banner's number and marks the banner deleted.
     */
    public void delete(final SmsBanner banner, final Object context)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int deleted = 0;
                try
                {
                    deleted = database.getWritableDatabase().delete(TABLE, "number = ?", new String[] { banner.getNumber() });
                    // The banner is marked only when rows were removed. A number without stored
                    // rows reports 0 and leaves the banner unchanged.
                    if (deleted > 0)
                        banner.markDeleted();
                }
                catch (Throwable t)
                {
                    Logger.exception("MessageData", "delete", t);
                }
                listener.smsDeleteResult(context, deleted);
            }
        });
    }

    /**
     * Stores a new message; the new id comes with smsInserted.
     */
    public void insert(final Message sms, final Object context)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                long id = -1;
                try
                {
                    ContentValues values = new ContentValues();
                    // A null banner throws here and is reported as a failed insert. A null number
                    // is rejected by the NOT NULL column, and insert then returns -1.
                    values.put("number", sms.banner.getNumber());
                    // A missing date is stored as the insert time, because the date column is NOT
                    // NULL.
                    values.put("date", (sms.date != null ? sms.date : new Date()).getTime());
                    values.put("body", sms.body);
                    values.put("result", sms.result != null ? sms.result.name() : null);
                    values.put("direction", sms.direction != null ? sms.direction.name() : null);
                    id = database.getWritableDatabase().insert(TABLE, null, values);
                }
                catch (Throwable t)
                {
                    Logger.exception("MessageData", "insert", t);
                }
                listener.smsInserted(context, id != -1, id);
            }
        });
    }

    /**
     * Writes the fields the flags name for the stored message with sms.id.
     */
    public void update(final Message sms, final Object context, final UpdateFlag[] flags)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int updated = 0;
                try
                {
                    ContentValues values = new ContentValues();
                    // result is the only flag handled. An empty flags array leaves values empty,
                    // skips the write and reports false.
                    for (UpdateFlag flag : flags)
                    {
                        if (flag == UpdateFlag.result)
                            values.put("result", sms.result != null ? sms.result.name() : null);
                    }
                    if (values.size() > 0)
                        updated = database.getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { String.valueOf(sms.id) });
                }
                catch (Throwable t)
                {
                    Logger.exception("MessageData", "update", t);
                }
                listener.smsUpdateResult(context, updated > 0);
            }
        });
    }
}
