/*
 * Reads the VoIP contacts from the contacts provider's data rows: rows of the app's account type
 * that are either structured names or the app's MIME type are merged per raw contact into
 * ContactEntry objects. Separately, a number is looked up to its phone contact to read that
 * contact's small and large photos. A single ContentObserver on raw contacts is shared by all
 * registered listeners. The listener list guards both itself and the observer field, and the
 * observer lives only while at least one listener is registered.
 */
package app.call;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;

/**
 * The VoIP contacts: the contacts kept in the app's own account in the phone's contacts (the
 * numbers the contact enricher stores there under the app's MIME type), and the pictures of the
 * contact behind a called number. Listeners hear about every change in the phone's contacts.
 */
public class ContactSource
{
    public interface ContactChangeListener
    {
        void onContactsChanged(ContactSource source);
    }

    public interface AvatarListener
    {
        void onAvatarLoaded(AvatarRequest request, AvatarResult[] results);
    }

    /**
     * One VoIP contact. Name parts are never null.
     */
    public static class ContactEntry
    {
        /**
         * Empty rather than null so getDisplayName and callers can use the parts without null
         * checks.
         */
        public String firstName = "";
        public String middleName = "";
        public String lastName = "";
        /**
         * Empty by default; getPhoneNumber relies on this array never being null.
         */
        public ContactAddress[] addresses = new ContactAddress[0];

        public static class ContactAddress
        {
            /**
             * What kind of address it is; its name is shown as the number's label.
             */
            public enum Type
            {
                Voip
            }

            public String value;
            public Type type;

            public ContactAddress(String value, Type type)
            {
                this.value = value;
                this.type = type;
            }
        }

        /**
         * First, middle and last name joined by single spaces, empty parts left out.
         */
        public String getDisplayName()
        {
            StringBuilder name = new StringBuilder();
            for (String part : new String[] { firstName, middleName, lastName })
            {
                // Example: first "Anna", middle "" and last "Vries" give "Anna Vries"; the empty
                // middle part adds no extra space.
                if (part != null && !part.isEmpty())
                {
                    if (name.length() > 0)
                        name.append(' ');
                    name.append(part);
                }
            }
            return name.toString();
        }

        /**
         * The first address, "" without one.
         */
        public String getPhoneNumber()
        {
            return addresses.length > 0 ? addresses[0].value : "";
        }
    }

    /**
     * A picture request for a number.
     */
    public static class AvatarRequest
    {
        private final String number;

        public AvatarRequest(String number)
        {
            this.number = number;
        }

        public String getNumber()
        {
            return number;
        }
    }

    public static class AvatarResult
    {
        public Bitmap image;

        public AvatarResult(Bitmap image)
        {
            this.image = image;
        }
    }

    /**
     * The pictures of the contact behind a number; null fields when it has none.
     */
    public static class ContactInfo
    {
        public Bitmap smallAvatar;
        public Bitmap largeAvatar;
    }

    private final Context context;
    private final ArrayList<ContactChangeListener> listeners = new ArrayList<>();
    private ContentObserver observer;
    private String dialedDigits = "";

    public ContactSource(Context context)
    {
        // The application context is kept, not the caller's, since this object and its observer
        // may outlive a screen.
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the VoIP contacts now. Never throws: without access to the contacts the list is empty.
     */
    public ContactEntry[] loadEntries()
    {
        // These two resource strings decide which account's rows and which MIME type count as VoIP
        // numbers.
        String accountType = context.getString(R.string.AccountType);
        String mimeType = context.getString(R.string.MimeType);
        String nameType = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;

        // Column order matters because the loop reads by index: 0 raw contact id, 1 MIME type, 2
        // display name, 3 to 5 name parts, 6 the number.
        String[] projection = {
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                ContactsContract.Data.DATA3 };
        // The placeholders take, in order, the name MIME type, the VoIP MIME type and the account
        // type, matching the argument array below.
        String selection = "(" + ContactsContract.Data.MIMETYPE + " = ? OR " + ContactsContract.Data.MIMETYPE + " = ?) AND "
                + ContactsContract.RawContacts.ACCOUNT_TYPE + " = ?";

        // Rows of one raw contact: its name row and one row per VoIP number.
        Map<String, ContactEntry> entries = new LinkedHashMap<>();
        // Linked maps keep the cursor's order, which is ascending display name, for the result.
        Map<String, ArrayList<ContactEntry.ContactAddress>> addresses = new LinkedHashMap<>();
        Cursor cursor = null;
        try
        {
            cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
                    new String[] { nameType, mimeType, accountType }, ContactsContract.Data.DISPLAY_NAME + " ASC");
            // A null cursor, when the provider gives none, ends with an empty list.
            while (cursor != null && cursor.moveToNext())
            {
                String rawId = cursor.getString(0);
                ContactEntry entry = entries.get(rawId);
                // The first row seen for a raw contact seeds its name from the display name, so a
                // contact whose name row is missing still gets a name; a later name row overwrites
                // it.
                if (entry == null)
                {
                    entry = new ContactEntry();
                    entries.put(rawId, entry);
                    addresses.put(rawId, new ArrayList<ContactEntry.ContactAddress>());
                    setName(entry, cursor.getString(2), null, null, null);
                }

                // Any other row is a VoIP row, whose number sits in DATA3; rows with a null or
                // empty number are skipped.
                if (nameType.equals(cursor.getString(1)))
                    setName(entry, cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                else if (cursor.getString(6) != null && !cursor.getString(6).isEmpty())
                    addresses.get(rawId).add(new ContactEntry.ContactAddress(cursor.getString(6), ContactEntry.ContactAddress.Type.Voip));
            }
        }
        catch (Throwable t)
        {
            // A failure, such as missing contacts permission, is only logged; rows read before it
            // are still returned.
            Logger.exception("ContactSource", "loadEntries", t);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // Only contacts with at least one number can be called.
        ArrayList<ContactEntry> result = new ArrayList<>();
        for (Map.Entry<String, ContactEntry> item : entries.entrySet())
        {
            ArrayList<ContactEntry.ContactAddress> numbers = addresses.get(item.getKey());
            // A raw contact that had only a name row is dropped here.
            if (!numbers.isEmpty())
            {
                item.getValue().addresses = numbers.toArray(new ContactEntry.ContactAddress[numbers.size()]);
                result.add(item.getValue());
            }
        }
        return result.toArray(new ContactEntry[result.size()]);
    }

    /**
     * Given, middle and family name when the phone split the name, else the display name split
     * at its last space ("Anna de Vries" gives "Anna de" and "Vries").
     */
    private static void setName(ContactEntry entry, String displayName, String given, String middle, String family)
    {
        // Structured parts win when given or family is non-empty; a middle name alone does not
        // count. A null part becomes empty. When neither source applies, the entry keeps its
        // earlier name. Example: display name "Cher" with no parts gives first "Cher" and an empty
        // last name.
        if ((given != null && !given.isEmpty()) || (family != null && !family.isEmpty()))
        {
            entry.firstName = given == null ? "" : given;
            entry.middleName = middle == null ? "" : middle;
            entry.lastName = family == null ? "" : family;
        }
        else if (displayName != null)
        {
            int space = displayName.trim().lastIndexOf(' ');
            entry.firstName = space < 0 ? displayName.trim() : displayName.trim().substring(0, space);
            entry.middleName = "";
            entry.lastName = space < 0 ? "" : displayName.trim().substring(space + 1);
        }
    }

    /**
     * The first listener starts watching the phone's contacts; the last one to leave stops it.
     */
    public void register(ContactChangeListener listener)
    {
        synchronized (listeners)
        {
            // Duplicates are ignored, so one unregister call always removes the listener.
            if (listeners.contains(listener))
                return;

            listeners.add(listener);
            if (observer == null)
            {
                // Created without a Handler, so onChange is not posted to the main thread and
                // listeners are called on whatever thread delivers the change.
                observer = new ContentObserver(null)
                {
                    @Override
                    public void onChange(boolean selfChange)
                    {
                        notifyListeners();
                    }
                };
                try
                {
                    // With notifyForDescendants true, changes under any raw contact's own URI also
                    // trigger the observer.
                    context.getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
                }
                catch (Throwable t)
                {
                    Logger.exception("ContactSource", "register", t);
                }
            }
        }
    }

    public void unregister(ContactChangeListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
            // Removing a listener that was never registered is harmless; the observer is dropped
            // only when the list becomes empty.
            if (listeners.isEmpty() && observer != null)
            {
                context.getContentResolver().unregisterContentObserver(observer);
                observer = null;
            }
        }
    }

    private void notifyListeners()
    {
        ArrayList<ContactChangeListener> current;
        synchronized (listeners)
        {
            // Listeners are called on a copy, outside the lock, so a callback may register or
            // unregister without a ConcurrentModificationException and without holding up other
            // threads.
            current = new ArrayList<>(listeners);
        }
        for (ContactChangeListener listener : current)
            listener.onContactsChanged(this);
    }

    /**
     * The pictures of the phone contact that has this number; null when no contact has it.
     */
    public ContactInfo getContactInfo(String phoneNumber)
    {
        if (phoneNumber == null || phoneNumber.isEmpty())
            return null;

        Cursor cursor = null;
        long contactId = -1;
        try
        {
            // Uri.encode keeps characters such as '+' and '#' intact in the path, and the provider
            // can then match the number against stored numbers written in other formats.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
            // Only the first matching contact is used when several share the number.
            if (cursor != null && cursor.moveToFirst())
                contactId = cursor.getLong(0);
        }
        catch (Throwable t)
        {
            Logger.exception("ContactSource", "getContactInfo", t);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        // contactId stays -1 when the lookup found nothing or failed.
        if (contactId < 0)
            return null;

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        ContactInfo info = new ContactInfo();
        // Each size is read separately and may be null on its own, for a contact with no photo or
        // an unreadable one.
        info.smallAvatar = readPicture(contactUri, false);
        info.largeAvatar = readPicture(contactUri, true);
        return info;
    }

    private Bitmap readPicture(Uri contactUri, boolean large)
    {
        InputStream in = null;
        try
        {
            in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, large);
            // decodeStream gives null for data it cannot decode, so a null bitmap also means an
            // unreadable photo.
            return in == null ? null : BitmapFactory.decodeStream(in);
        }
        catch (Throwable t)
        {
            Logger.exception("ContactSource", "readPicture", t);
            return null;
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    // A failing close is ignored; the bitmap, if any, is already decoded.
                    in.close();
                }
                catch (Throwable ignored)
                {
                }
            }
        }
    }

    /**
     * The digits typed on the keypad during the current call, as the call screen shows them.
     */
    public void onDialedDigits(String text)
    {
        // Stored never null: a null text becomes empty.
        dialedDigits = text == null ? "" : text;
        ThreadGuard.trace(this, "onDialedDigits - %s", dialedDigits);
    }
}
