/*
 * Gives the contact queries the phone's contacts provider: the Phone data URI and its column
 * names, the labels for number types, a change observer and contact pictures. A picture is found
 * by matching a phone number to a contact id through PhoneLookup and then opening that contact's
 * photo stream; decoded pictures are kept in an LRU map by contact id. Every query needs the
 * context set by init(); until then the picture lookups return null and registerObserver throws.
 */
package avatar;

import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import java.io.InputStream;

import logging.Logger;

/**
 * The phone's contacts as the contact queries read them: one row per phone number (the Phone data
 * table), its column names, the labels of the number types, and the contact pictures, which are
 * kept once loaded. init() must run before any query.
 */
public class AvatarCache
{
    /**
     * Created on first use inside the synchronized getInstance, so two threads never build two
     * instances.
     */
    private static AvatarCache instance;

    /**
     * The application context is stored, so the cache never holds on to the activity that called
     * init.
     */
    private Context context;
    // Pictures by contact id. Contacts without a picture are not remembered, so one added later
    // is found.
    private final LruCache<String, Bitmap> pictures = new LruCache<>(100);

    private AvatarCache()
    {
    }

    public static synchronized AvatarCache getInstance()
    {
        if (instance == null)
            instance = new AvatarCache();

        return instance;
    }

    public void init(Context context)
    {
        // A later init replaces the context; cached pictures stay.
        this.context = context.getApplicationContext();
    }

    public Uri contentUri()
    {
        return ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    }

    public String idColumn()
    {
        return ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
    }

    public String nameColumn()
    {
        return ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
    }

    public String numberColumn()
    {
        return ContactsContract.CommonDataKinds.Phone.NUMBER;
    }

    public String typeColumn()
    {
        return ContactsContract.CommonDataKinds.Phone.TYPE;
    }

    public String labelColumn()
    {
        return ContactsContract.CommonDataKinds.Phone.LABEL;
    }

    public String favoriteColumn()
    {
        return ContactsContract.CommonDataKinds.Phone.STARRED;
    }

    /**
     * The rows come sorted by display name; grouping them by contact id keeps two contacts with the
     * same name apart.
     */
    public boolean sortByName()
    {
        return true;
    }

    /**
     * A type whose label is the user's own text in the label column.
     */
    public boolean isCustomType(int type)
    {
        return type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
    }

    /**
     * The phone's own word for a standard number type, e.g. "Mobile".
     */
    public String getTypeLabel(int type, Context context)
    {
        // An unknown type gives the empty default label.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
    }

    /**
     * Tells the observer about every change in the phone's contacts.
     */
    public void registerObserver(ContentObserver observer)
    {
        // Observing descendants as well, so changes to any contact's data also trigger the
        // observer.
        context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
    }

    /**
     * The picture of the contact that has this number, or null.
     */
    public Bitmap getAvatarBitmap(String phoneNr)
    {
        // Null for a missing context or an empty number, before any query runs.
        if (context == null || phoneNr == null || phoneNr.isEmpty())
            return null;

        Cursor cursor = null;
        String contactId = null;
        try
        {
            // The number is URL-encoded into the lookup path; when several contacts match, only
            // the first row is used.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNr));
            cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
            if (cursor != null && cursor.moveToFirst())
                contactId = cursor.getString(0);
        }
        catch (Throwable t)
        {
            // Any failure in the lookup is logged and treated as no contact, so the method returns
            // null.
            Logger.exception("AvatarCache", "getAvatarBitmap", t);
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return contactId == null ? null : getAvatar(contactId);
    }

    /**
     * The contact's picture, the large one when the phone has it, else its thumbnail; null
     * without a picture.
     */
    public Bitmap getAvatar(String contactId)
    {
        if (context == null || contactId == null)
            return null;

        // A cache hit skips the provider; misses are not cached, so each lookup for a contact
        // without a picture queries again.
        Bitmap picture = pictures.get(contactId);
        if (picture != null)
            return picture;

        InputStream in = null;
        try
        {
            // A contact id that is not a number throws here and is caught below, leaving the
            // result null.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
            in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true);
            if (in != null)
                picture = BitmapFactory.decodeStream(in);
        }
        catch (Throwable t)
        {
            Logger.exception("AvatarCache", "getAvatar", t);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    // A failure to close is ignored; the decoded picture is still returned.
                    in.close();
                }
                catch (Throwable ignored)
                {
                }
            }
        }

        if (picture != null)
            pictures.put(contactId, picture);

        return picture;
    }
}
