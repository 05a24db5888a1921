/*
 * Backs the call-log and contacts authorities with in-memory SQLite content providers, so the app
 * reads and writes them as on a device. CallLogProvider keeps one calls table and passes every
 * query straight through. ContactsProvider keeps contacts, raw_contacts and data tables, derives
 * display names and phone flags in the v_contacts view, and maps each URI path to a table or view.
 * After each write it notifies the contacts, raw contacts and data URIs. The static helpers
 * register a provider with Robolectric and add calls, contacts and photos through the same insert
 * and update paths the app uses.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.robolectric.Robolectric;

/** The phone's call-log and contacts providers as a device holds them, on in-memory SQLite tables, for tests. */
public class PhoneProviders {

	/**
	 * Every URI goes to the calls table; the URI only shapes the row URI that insert returns.
	 */
	public static class CallLogProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override public boolean onCreate() {
			// A null path gives a database that lives only in memory and disappears with the
			// provider.
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
					+ " type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, new INTEGER, subscription_id TEXT)");
			return true;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query("calls", projection, selection, args, null, null, sort);
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
			// Returns the given URI with the new row id appended.
			return ContentUris.withAppendedId(uri, db.insert("calls", null, values));
		}
		@Override public int delete(Uri uri, String selection, String[] args) {
			return db.delete("calls", selection, args);
		}
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("calls", values, selection, args);
		}
		@Override public String getType(Uri uri) {
			return null;
		}
	}

	public static CallLogProvider callLog() {
		// Registers the provider with Robolectric under CallLog.AUTHORITY, so ContentResolver
		// calls for that authority reach this instance.
		return Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
	}

	public static void addCall(CallLogProvider provider, String number, String name, int type, long date, long duration) {
		// Only number, cached name, type, date and duration are set; the other columns stay null.
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, duration);
		provider.insert(CallLog.Calls.CONTENT_URI, v);
	}

	/**
	 * The contacts provider: contacts, raw contacts (one contact each until an aggregation exception joins them) and
	 * data rows; the data, phones, phone_lookup (last 7 digits alike) and photo views; notifies its URIs on changes.
	 */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * Joins each data row to its raw contact and contact so selections can use contact_id,
		 * account and display columns; it is a subquery used in place of a table name.
		 */
		private static final String DATA = "(SELECT d.*, r.contact_id, r.account_name, r.account_type, c.display_name,"
				+ " c.starred, c.has_phone_number FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " JOIN v_contacts c ON c._id = r.contact_id)";
		private SQLiteDatabase db;

		@Override public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, starred INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, account_name TEXT,"
					+ " account_type TEXT, deleted INTEGER DEFAULT 0)");
			StringBuilder cols = new StringBuilder();
			// data1 to data14 are text and data15 is a blob, the column Photo.PHOTO uses.
			for (int i = 1; i <= 15; i++) {
				cols.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
			}
			// min_match holds the last seven digits of a phone number, for phone_lookup.
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
					+ " is_primary INTEGER DEFAULT 0, min_match TEXT" + cols + ")");
			String of = " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.contact_id = c._id AND d.mimetype = ";
			// display_name is data1 of the contact's first name row, or of its first phone row
			// when there is no name; has_phone_number is 1 when any phone row exists; photo_id is
			// always NULL.
			db.execSQL("CREATE VIEW v_contacts AS SELECT c._id, c.starred, COALESCE((SELECT d.data1" + of + "'"
					+ StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1), (SELECT d.data1" + of + "'"
					+ Phone.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1)) AS display_name, EXISTS (SELECT 1" + of + "'"
					+ Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number, NULL AS photo_id FROM contacts c");
			return true;
		}

		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> seg = uri.getPathSegments();
			String s0 = seg.get(0);
			// The first path segment picks the source: data goes to the DATA join, raw_contacts to
			// its table, and anything else to v_contacts.
			String table = s0.equals("data") ? DATA : s0.equals("raw_contacts") ? "raw_contacts" : "v_contacts";
			if (s0.equals("phone_lookup")) {
				table = "(SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label, starred,"
						+ " contact_id, min_match FROM " + DATA + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";
				// Matches on the last seven digits, so 0612345678 and +31612345678 both give
				// 2345678; each row's _id is its contact_id.
				selection = and(selection, "min_match = '" + minMatch(seg.get(1)) + "'");
			} else if (s0.equals("data") && seg.size() > 1) {
				// data with a further segment, as in the phones path, is narrowed to phone rows.
				selection = and(selection, "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			} else if (seg.size() > 2) {
				// Any other path with three segments, such as a contact's photo, returns that
				// contact's photo rows and replaces the caller's selection.
				table = DATA;
				selection = "mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND contact_id = " + Long.parseLong(seg.get(1));
			} else if (seg.size() > 1) {
				// A second segment is the row id.
				selection = and(selection, "_id = " + Long.parseLong(seg.get(1)));
			}
			Cursor c = db.query(table, projection, selection, args, null, null, sort);
			// The cursor watches the queried URI, so observers see the notifications changed()
			// sends.
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			String table = uri.getPathSegments().get(0);
			// Copied so that adding contact_id or min_match leaves the caller's values untouched;
			// addContact reuses its values between inserts.
			values = new ContentValues(values);
			if (table.equals("raw_contacts")) {
				// Each new raw contact gets a contact row of its own; "_id" as the null-column
				// hack lets the empty insert succeed.
				values.put("contact_id", db.insert("contacts", "_id", new ContentValues()));
			} else if (table.equals("data") && Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
				values.put("min_match", minMatch(values.getAsString(Phone.NUMBER)));
			} else if (!table.equals("data")) {
				// Any other table, such as settings, is accepted without storing anything, and the
				// URI comes back unchanged.
				return uri; // settings
			}
			long id = db.insert(table, "_id", values);
			changed();
			return ContentUris.withAppendedId(uri, id);
		}

		@Override public int delete(Uri uri, String selection, String[] args) {
			String table = uri.getPathSegments().get(0);
			// Deletes from data go through the DATA join so the selection may use contact columns;
			// any other path deletes raw contacts.
			int n = table.equals("data") ? db.delete("data", "_id IN (SELECT _id FROM " + DATA + where(selection) + ")", args)
					: db.delete("raw_contacts", selection, args);
			// Then data rows whose raw contact is gone, and contacts left with no raw contact, are
			// removed, so no orphans remain.
			db.delete("data", "raw_contact_id NOT IN (SELECT _id FROM raw_contacts)", null);
			db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
			changed();
			return n;
		}

		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			String table = uri.getPathSegments().get(0);
			int n;
			if (table.equals("aggregation_exceptions")) {
				// Only TYPE_KEEP_TOGETHER is handled; any other type changes nothing and reports
				// 0.
				if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE)
						!= ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
					return 0;
				}
				// The second raw contact moves to the first one's contact. For example, with raw 1
				// in contact 1 and raw 2 in contact 2, raw 2 joins contact 1 and the next
				// statement deletes the now empty contact 2.
				db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)"
						+ " WHERE _id = ?", new Object[] { values.getAsLong("raw_contact_id1"), values.getAsLong("raw_contact_id2") });
				db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
				n = 1;
			} else if (table.equals("data")) {
				n = db.update("data", values, "_id IN (SELECT _id FROM " + DATA + where(selection) + ")", args);
			} else {
				// With an id segment the row is picked by that id and the selection is ignored;
				// for a contacts URI this updates the contacts table, which holds starred.
				n = db.update(table, values, uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : selection, args);
			}
			changed();
			return n;
		}

		@Override public String getType(Uri uri) {
			return null;
		}

		/**
		 * Sent after every write, whatever table changed.
		 */
		private void changed() {
			for (Uri u : new Uri[] { ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI,
					ContactsContract.Data.CONTENT_URI }) {
				getContext().getContentResolver().notifyChange(u, null);
			}
		}

		private static String and(String selection, String clause) {
			// The caller's selection stays in parentheses so an OR inside it cannot escape the
			// added clause.
			return selection == null || selection.isEmpty() ? clause : "(" + selection + ") AND " + clause;
		}

		private static String where(String selection) {
			return selection == null || selection.isEmpty() ? "" : " WHERE " + selection;
		}

		private static String minMatch(String number) {
			// Keeps only digits; a number shorter than seven digits is kept whole, and null gives
			// "".
			String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
			return digits.substring(Math.max(0, digits.length() - 7));
		}
	}

	public static ContactsProvider contacts() {
		return Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
	}

	/** A contact as the phone's own contacts app saves it: one raw contact, its name, its numbers (mobile). */
	public static long addContact(ContactsProvider provider, String name, boolean starred, String... numbers) {
		// Inserting into raw_contacts also creates the contact, whose id is read back below.
		long raw = ContentUris.parseId(provider.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		provider.insert(ContactsContract.Data.CONTENT_URI, v);
		for (String number : numbers) {
			// The same ContentValues is reused, so the raw contact id carries over;
			// StructuredName.DISPLAY_NAME and Phone.NUMBER are both data1, so each phone row
			// overwrites the name value.
			v.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			v.put(Phone.NUMBER, number);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			provider.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		// The new raw contact's contact_id is looked up through its raw_contacts item URI.
		Cursor c = provider.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw),
				new String[] { "contact_id" }, null, null, null);
		c.moveToFirst();
		long contact = c.getLong(0);
		c.close();
		ContentValues star = new ContentValues();
		star.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		// Writes starred to the contacts table by contact id.
		provider.update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact), star, null, null);
		return contact;
	}

	/** The contact's picture, as the contacts app stores it (a photo data row of its raw contact). */
	public static void addPhoto(ContactsProvider provider, long contact, Bitmap picture) {
		// Takes the first raw contact of the contact, and the photo row goes on it.
		Cursor c = provider.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id" }, "contact_id = " + contact,
				null, null);
		c.moveToFirst();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The picture is stored as PNG bytes in the photo row's blob column.
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, c.getLong(0));
		v.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		v.put(Photo.PHOTO, png.toByteArray());
		provider.insert(ContactsContract.Data.CONTENT_URI, v);
		c.close();
	}
}
