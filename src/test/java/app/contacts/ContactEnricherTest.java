/*
 * Builds a contacts provider inside the application's onCreate, before the app itself starts, as
 * an earlier run would have left it. The provider holds phone contacts plus app-owned raw contacts
 * whose custom rows no longer match those contacts. After log-on the test waits until the app rows
 * mirror exactly the phone numbers the contacts now have, with stale raw contacts removed. It also
 * checks that the Contacts page's VoIP-user filter lists those contacts. The static contacts field
 * is shared by the application class, the helpers and the test. addAppContact writes the app rows,
 * and rawContacts and appRows read the provider back.
 */
package app.contacts;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;

import solredor.MobileVoip.application.MobileVoipApplication;
import testsupport.AppDriver;
import testsupport.PhoneAccounts;
import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
@Config(application = ContactEnricherTest.PhoneUsedBefore.class, shadows = PhoneAccounts.class)
public class ContactEnricherTest {
	/**
	 * MIME type that marks the app's own data rows; appRows selects on it.
	 */
	private static final String APP_ROWS = "vnd.android.cursor.item/vnd.solredor.Jumblo.profile";
	/**
	 * Static because Robolectric creates the application instance, so onCreate can only hand the
	 * provider to the test this way.
	 */
	static PhoneProviders.ContactsProvider contacts;

	/** The phone as an earlier run of the app left it: the permissions given, the app's rows beside the contacts. */
	public static class PhoneUsedBefore extends MobileVoipApplication {
		@Override
		public void onCreate() {
			// Permissions are granted before super.onCreate, so the app's start-up already runs
			// with contacts access.
			Shadows.shadowOf(this).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
			contacts = PhoneProviders.contacts();
			PhoneProviders.addContact(contacts, "Anna Bee", false, "0611111111");
			PhoneProviders.addContact(contacts, "Carl Dee", false, "0633333333");
			// Anna's second number and Dan's only number have gone since the app's rows were made
			addAppContact("Anna Bee", "0611111111", "0622222222");
			addAppContact("Dan Eck", "0644444444");
			// Eve's own contact, which the app's was joined with, has lost its only number
			ContentValues joined = new ContentValues();
			// The id returned by addContact becomes the CONTACT_ID of the app's raw contact below.
			// That contact was added with no number.
			joined.put(ContactsContract.RawContacts.CONTACT_ID, PhoneProviders.addContact(contacts, "Eve Fox", false));
			// Updating CONTACT_ID joins the app's raw contact to the numberless phone contact, so
			// its app row points at a number the contact no longer has.
			contacts.update(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
					addAppContact("Eve Fox", "0655555555")), joined, null, null);
			// super.onCreate comes last, so the app starts on the provider exactly as prepared.
			super.onCreate();
		}
	}

	@Test
	public void theAppsRowsFollowThePhoneNumbersOfTheContacts() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		// Expected end state: the two contacts that still have numbers each keep one app row for
		// their current number, and the other two app raw contacts are deleted, leaving 2.
		AppDriver.waitUntil(() -> appRows().equals("Anna Bee 0611111111 0611111111\nCarl Dee 0633333333 0633333333\n")
				&& rawContacts("account_type = 'solredor.Jumblo.account'") == 2); // Dan's and Eve's are gone
		// The three phone contacts without an account type all remain, including the one that was
		// joined to a deleted app raw contact.
		assertEquals(3, rawContacts("account_type IS NULL")); // Eve's own stays

		// they are the VoIP users the Contacts page lists
		main.findViewById(R.id.nav_contacts).performClick();
		// Idling the main looper lets the Contacts page attach before its filter button is looked
		// up.
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.imagebuttoncontactfilter).performClick();
		// The filter opens a popup window; its "VOIP Users" entry is clicked by text.
		AppDriver.click(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "VOIP Users");
		ListView list = main.findViewById(R.id.ListViewMultipleContact);
		// Each name is preceded by its section letter in the list's text.
		AppDriver.waitUntil(() -> AppDriver.texts(list).equals("A\nAnna Bee\nC\nCarl Dee\n"));
	}

	private static long addAppContact(String name, String... numbers) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.RawContacts.ACCOUNT_NAME, "Jumblo");
		v.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "solredor.Jumblo.account");
		// The raw contact is inserted first and its id is parsed from the returned URI, so the
		// data rows can refer to it.
		long raw = ContentUris.parseId(contacts.insert(ContactsContract.RawContacts.CONTENT_URI, v));
		// clear() removes the account columns, so they are not written into the data rows that
		// reuse v.
		v.clear();
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		v.put(ContactsContract.Data.DATA1, name);
		contacts.insert(ContactsContract.Data.CONTENT_URI, v);
		// RAW_CONTACT_ID stays in v for every row. MIMETYPE and DATA1 are overwritten each time,
		// so the name row's values do not carry over.
		for (String number : numbers) {
			// DATA1 and DATA3 both hold the number and DATA2 the account label. appRows prints
			// DATA1 and DATA3, so each row shows its number twice.
			v.put(ContactsContract.Data.MIMETYPE, APP_ROWS);
			v.put(ContactsContract.Data.DATA1, number);
			v.put(ContactsContract.Data.DATA2, "Jumblo");
			v.put(ContactsContract.Data.DATA3, number);
			contacts.insert(ContactsContract.Data.CONTENT_URI, v);
		}
		// The raw contact id is returned so a caller can join it to another contact, as onCreate
		// does.
		return raw;
	}

	private static int rawContacts(String selection) {
		// The selection is literal SQL with no arguments, e.g. "account_type IS NULL".
		Cursor c = contacts.query(ContactsContract.RawContacts.CONTENT_URI, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The app's rows: name, number and the number again (DATA1, DATA3), one line each. */
	private static String appRows() {
		StringBuilder rows = new StringBuilder();
		// Rows are ordered by display name and then number, so the expected string has a fixed
		// order.
		Cursor c = contacts.query(ContactsContract.Data.CONTENT_URI, new String[] { "display_name", "data1", "data3" },
				"mimetype = ?", new String[] { APP_ROWS }, "display_name, data1");
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append('\n');
		}
		c.close();
		return rows.toString();
	}
}
