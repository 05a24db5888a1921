/*
 * Turns the flat message list of the PhoneDataControl's MessageData store into conversations.
 * Messages are grouped by their banner, each group gets a display name from the phone's contacts,
 * and the groups are optionally filtered by recipients and then sorted. loadHistory answers only
 * through the listener, from a task queued on the store. loadConversationsFrom also builds a list
 * at once on the caller's thread and queues a second build, so the listener sees the state after
 * the store's earlier queued work.
 */
package app.call;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.messaging.Recipient;
import logging.Logger;
import phone.SmsBanner;

/**
 * The stored SMS grouped into conversations, one per number, newest conversation first; the
 * messages of a conversation oldest first. Reads come from the store of the PhoneDataControl.
 */
public class ConversationData
{
    public interface ResultListener
    {
        /** list holds Conversation objects; called on the store's worker thread. */
        void onResult(Object context, boolean result, ArrayList list);
    }

    public static class Conversation
    {
        private final SmsBanner banner;
        private final String name;
        private final ArrayList<MessageData.Message> messages = new ArrayList<>();

        Conversation(SmsBanner banner, String name)
        {
            this.banner = banner;
            this.name = name;
        }

        public ArrayList<MessageData.Message> getMessages()
        {
            return messages;
        }

        /**
         * The newest message; every conversation has one.
         */
        public MessageData.Message getLastMessage()
        {
            // Cannot fail on an empty list: build creates a conversation only when adding a
            // message to it.
            return messages.get(messages.size() - 1);
        }

        /**
         * The name of the phone contact with this number, else the number.
         */
        public String getName()
        {
            return name;
        }

        /**
         * True when the recipient's number is this conversation's number, written either way
         * ("+31 6 1234 5678" and "0612345678" can both match).
         */
        public boolean matchesRecipient(Recipient recipient)
        {
            // PhoneNumberUtils.compare is a loose comparison, so differently formatted numbers can
            // match.
            return recipient != null && recipient.number != null && PhoneNumberUtils.compare(banner.getNumber(), recipient.number);
        }
    }

    private final PhoneDataControl owner;

    public ConversationData(PhoneDataControl owner)
    {
        this.owner = owner;
    }

    /**
     * Every conversation, delivered to the listener after the store's pending changes.
     */
    public void loadHistory(final Object context, final ResultListener listener)
    {
        final MessageData store = owner.getSmsStorage();
        store.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The result flag is always true here.
                listener.onResult(context, true, build(store, null));
            }
        });
    }

    /**
     * Every conversation as stored now; the listener gets the list again after the store's
     * pending changes.
     */
    public ArrayList loadConversations(Object context, ResultListener listener)
    {
        return loadConversationsFrom(context, listener, null);
    }

    /**
     * The conversations with any of these recipients (all when recipients is null), as stored
     * now; the listener gets them again after the store's pending changes.
     */
    public ArrayList loadConversationsFrom(final Object context, final ResultListener listener, final ArrayList recipients)
    {
        final MessageData store = owner.getSmsStorage();
        // Built synchronously, so the caller's thread reads the store and queries the contacts
        // provider.
        ArrayList<Conversation> now = build(store, recipients);
        store.execute(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onResult(context, true, build(store, recipients));
            }
        });
        return now;
    }

    private ArrayList<Conversation> build(MessageData store, ArrayList recipients)
    {
        LinkedHashMap<SmsBanner, Conversation> conversations = new LinkedHashMap<>();
        // Caches contact lookups for this build only, so banners sharing a number cost one query.
        HashMap<String, String> names = new HashMap<>();

        for (MessageData.Message message : store.readMessages())
        {
            // Messages with equal banners share one conversation; the linked map keeps first-seen
            // order until the sort.
            Conversation conversation = conversations.get(message.banner);
            if (conversation == null)
            {
                String number = message.banner.getNumber();
                if (!names.containsKey(number))
                    names.put(number, lookupName(store, number));
                conversation = new Conversation(message.banner, names.get(number));
                conversations.put(message.banner, conversation);
            }
            // Messages stay in the order readMessages returns them; getLastMessage takes the final
            // one as the newest.
            conversation.messages.add(message);
        }

        ArrayList<Conversation> list = new ArrayList<>();
        for (Conversation conversation : conversations.values())
        {
            // Filtering happens after grouping, so names are also looked up for conversations that
            // are then dropped. A null recipients list keeps all conversations; an empty one keeps
            // none.
            if (recipients == null || matchesAny(conversation, recipients))
                list.add(conversation);
        }

        Collections.sort(list, new Comparator<Conversation>()
        {
            @Override
            public int compare(Conversation a, Conversation b)
            {
                // Comparing b before a gives newest first: with last messages at 10:00 and 11:00,
                // the 11:00 conversation comes first.
                return b.getLastMessage().date.compareTo(a.getLastMessage().date);
            }
        });
        return list;
    }

    private static boolean matchesAny(Conversation conversation, ArrayList recipients)
    {
        for (Object recipient : recipients)
        {
            // Every element must be a Recipient, or the cast throws ClassCastException; a null
            // element matches nothing.
            if (conversation.matchesRecipient((Recipient) recipient))
                return true;
        }
        return false;
    }

    private static String lookupName(MessageData store, String number)
    {
        Cursor cursor = null;
        try
        {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            cursor = store.context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
            // A contact whose display name is null counts as no match.
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
                return cursor.getString(0);
        }
        catch (Throwable t)
        {
            Logger.exception("ConversationData", "lookupName " + number, t);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        // The number itself is the name when no contact matches or the query fails.
        return number;
    }
}
