package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import org.robolectric.Robolectric;

/** The phone's call-log provider as a device holds it, on an in-memory SQLite table, for tests. */
public class PhoneProviders {

	public static class CallLogProvider extends ContentProvider {
		private SQLiteDatabase db;

		@Override public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER,"
					+ " type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, new INTEGER, subscription_id TEXT)");
			return true;
		}
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			return db.query("calls", projection, selection, args, null, null, sort);
		}
		@Override public Uri insert(Uri uri, ContentValues values) {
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
		return Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
	}

	public static void addCall(CallLogProvider provider, String number, String name, int type, long date, long duration) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.CACHED_NAME, name);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, duration);
		provider.insert(CallLog.Calls.CONTENT_URI, v);
	}
}
