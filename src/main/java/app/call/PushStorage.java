/*
 * Keeps push messages in one SQLite table, one row per message keyed by its status id and creation
 * time, with the owning user name and read state beside it. Each public method queues one task on
 * a serial worker. The task runs the query or write, logs any failure, and posts exactly one
 * answer through a main-thread Handler, so listener code runs on the UI thread in request order.
 * Read state uses IUserAccount.OutboxStatus ids: Removed rows stay in the table but
 * requestMessages hides them, and New or Unread rows make up the unread count.
 */
package app.call;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import logging.Logger;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import helpers.DaemonThreads;

/**
 * The push inbox: the push messages of each user in an SQLite database of the app, with their
 * read state. A message is known by its status id and creation time. Requests run one after the
 * other on a worker thread and answer through the StoreListener on the main thread, where the
 * inbox list shows the cached messages.
 */
public class PushStorage
{
    public interface StoreListener
    {
        /** The user's messages, newest first. */
        void pushMessagesFetched(ArrayList messages);

        void pushMessageInserted(NotiboxMessage message, boolean success);

        void pushMessageUpdated(boolean success);

        /** result = number of messages removed. */
        void pushMessageDeleted(int result);

        void onUnreadPushCount(int unreadCount);
    }

    private static final String TABLE = "push_messages";

    /**
     * UNIQUE (status_id, created) makes that pair identify at most one row in the whole table.
     * That is why update and delete match on it without the user, and why insert can replace a
     * row.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT NOT NULL, "
            + "status_id INTEGER NOT NULL, created INTEGER NOT NULL, message_time INTEGER, outbox_status INTEGER, "
            + "content TEXT, UNIQUE (status_id, created))";

    private final StoreListener listener;
    private final StoreDatabase database;
    private final ExecutorService worker = DaemonThreads.serial("PushStorage");
    /**
     * Bound to the main looper, so posted answers run on the main thread whichever thread built
     * this object.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public PushStorage(Context context, StoreListener listener)
    {
        this.listener = listener;
        this.database = StoreDatabase.get(context.getApplicationContext(), "push_messages.db", CREATE_TABLE);
    }

    public void requestMessages(final String userName)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<NotiboxMessage> messages = new ArrayList<>();
                Cursor cursor = null;
                try
                {
                    cursor = database.getReadableDatabase().query(TABLE,
                            new String[] { "created", "status_id", "user", "message_time", "outbox_status", "content" },
                            "user = ? AND outbox_status != ?",
                            new String[] { nameOf(userName), String.valueOf(IUserAccount.OutboxStatus.Removed.getId()) },
                            null, null, "created DESC");
                    while (cursor.moveToNext())
                    {
                        // Cursor indices follow the projection above: 0 created, 1 status_id, 2
                        // user, 3 message_time, 4 outbox_status, 5 content. Reordering either side
                        // changes which value each constructor argument gets.
                        messages.add(new NotiboxMessage(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
                                cursor.getLong(3), cursor.getInt(4), cursor.getString(5)));
                    }
                }
                catch (Throwable t)
                {
                    Logger.exception("PushStorage", "requestMessages", t);
                }
                finally
                {
                    if (cursor != null)
                        cursor.close();
                }
                // Posted even after a failure, with whatever rows were read (possibly none), so
                // the listener always hears back.
                main.post(() -> listener.pushMessagesFetched(messages));
            }
        });
    }

    /**
     * Counts the user's messages not opened yet (New or Unread).
     */
    public void requestUnreadCount(final String userName)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int count = 0;
                try
                {
                    // queryNumEntries runs a COUNT query, and its long result is narrowed to int.
                    // An error is reported as a count of 0.
                    count = (int) DatabaseUtils.queryNumEntries(database.getReadableDatabase(), TABLE,
                            "user = ? AND (outbox_status = ? OR outbox_status = ?)",
                            new String[] { nameOf(userName), String.valueOf(IUserAccount.OutboxStatus.New.getId()),
                                    String.valueOf(IUserAccount.OutboxStatus.Unread.getId()) });
                }
                catch (Throwable t)
                {
                    Logger.exception("PushStorage", "requestUnreadCount", t);
                }
                // The copy is needed because the lambda cannot capture count, which is assigned
                // twice.
                final int unread = count;
                main.post(() -> listener.onUnreadPushCount(unread));
            }
        });
    }

    /**
     * Stores the new read state, also on the message object itself.
     */
    public void update(final NotiboxMessage message, final IUserAccount.OutboxStatus status)
    {
        // The object changes at once on the caller's thread, before the database write and whether
        // or not that write succeeds.
        message.m_OutboxStatus = status.getId();
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int updated = 0;
                try
                {
                    ContentValues values = new ContentValues();
                    values.put("outbox_status", status.getId());
                    // Success means a row with this status id and creation time existed. A message
                    // that was never inserted gives false.
                    updated = database.getWritableDatabase().update(TABLE, values, "status_id = ? AND created = ?",
                            new String[] { String.valueOf(message.m_MessageSatusID), String.valueOf(message.m_MessageStatusCreatedTimestamp) });
                }
                catch (Throwable t)
                {
                    Logger.exception("PushStorage", "update", t);
                }
                final boolean success = updated > 0;
                main.post(() -> listener.pushMessageUpdated(success));
            }
        });
    }

    public void delete(final NotiboxMessage message)
    {
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                int deleted = 0;
                try
                {
                    // Because the key pair is unique, the reported count is 0 or 1.
                    deleted = database.getWritableDatabase().delete(TABLE, "status_id = ? AND created = ?",
                            new String[] { String.valueOf(message.m_MessageSatusID), String.valueOf(message.m_MessageStatusCreatedTimestamp) });
                }
                catch (Throwable t)
                {
                    Logger.exception("PushStorage", "delete", t);
                }
                final int removed = deleted;
                main.post(() -> listener.pushMessageDeleted(removed));
            }
        });
    }

    /**
     * Stores a message; one already stored (same status id and creation time) is replaced.
     */
    public void insert(final NotiboxMessage message)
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
                    values.put("user", nameOf(message.m_sUserName));
                    values.put("status_id", message.m_MessageSatusID);
                    values.put("created", message.m_MessageStatusCreatedTimestamp);
                    values.put("message_time", message.m_MessageTimestamp);
                    values.put("outbox_status", message.m_OutboxStatus);
                    values.put("content", message.m_MessageContent);
                    // CONFLICT_REPLACE deletes the row with the same status id and creation time
                    // and inserts the new one. A repeated push therefore overwrites content and
                    // read state and gets a new _id, and -1 comes back only on failure.
                    id = database.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                catch (Throwable t)
                {
                    Logger.exception("PushStorage", "insert", t);
                }
                final boolean success = id != -1;
                main.post(() -> listener.pushMessageInserted(message, success));
            }
        });
    }

    /**
     * Maps null to an empty name so the NOT NULL user column accepts it, and a request made with
     * null finds the rows stored with null.
     */
    private static String nameOf(String userName)
    {
        return userName == null ? "" : userName;
    }
}
