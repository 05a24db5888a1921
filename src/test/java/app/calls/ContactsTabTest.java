package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.call.CallHistoryModel;
import app.call.PhoneDataControl;
import shared.MobileVoip.MobileApplication;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import testsupport.AppDriver;
import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

	@Test
	public void contactsTabListsFiltersSearchesAndAdds() throws Exception {
		PhoneProviders.ContactsProvider contacts = PhoneProviders.contacts();
		PhoneProviders.addContact(contacts, "Anna Bee", false, "+31 6 1234 5678");
		PhoneProviders.addContact(contacts, "Bob Dee", true, "020 555 1234");
		// not the first start: the Contacts page asks for its permission itself
		AppDriver.startedBefore();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		main.findViewById(R.id.nav_contacts).performClick();
		AppDriver.allowPermissions();
		ListView list = main.findViewById(R.id.ListViewMultipleContact);
		// first start: the Favorites filter
		AppDriver.waitUntil(() -> AppDriver.texts(list).equals("B\nBob Dee\n"));

		main.findViewById(R.id.imagebuttoncontactfilter).performClick();
		AppDriver.click(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				"ALL Contacts");
		AppDriver.waitUntil(() -> AppDriver.toast().endsWith("\nALL Contacts\n"));
		// the favourites head the list under their one header (the favourite mark), then everyone under their letters
		AppDriver.waitUntil(() -> AppDriver.texts(list).startsWith("Bob Dee\nA\nAnna Bee\n")
				&& AppDriver.texts(list).contains("Anna Bee\nB\nBob Dee\n"));

		main.findViewById(R.id.imagebuttonsearch).performClick();
		EditText search = main.findViewById(R.id.edittextsearchinput);
		search.setText("bo");
		AppDriver.waitUntil(() -> AppDriver.texts(list).startsWith("B\nBob Dee\n") && !AppDriver.texts(list).contains("Anna"));
		search.setText("zz");
		View empty = main.findViewById(R.id.empty_contact_list);
		AppDriver.waitUntil(() -> empty.getVisibility() == View.VISIBLE && list.getVisibility() != View.VISIBLE);
		assertEquals(main.getString(R.string.empty_search_result), AppDriver.texts(empty).trim());
		search.setText("");
		AppDriver.waitUntil(() -> list.getVisibility() == View.VISIBLE && AppDriver.texts(list).contains("Anna Bee\nB\nBob Dee\n"));

		// the phone's contacts app takes the new-contact intent
		ResolveInfo contactsApp = new ResolveInfo();
		contactsApp.activityInfo = new ActivityInfo();
		contactsApp.activityInfo.packageName = "phone.contacts";
		contactsApp.activityInfo.name = "phone.contacts.Editor";
		Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), contactsApp);
		while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
			// the permission requests before
		}
		main.findViewById(R.id.imagebuttoncontactadd).performClick();
		Intent editor = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, editor.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, editor.getData());
	}

	/** Contacts asked for while the contact data is stopped do not keep later loads from running once it is started again. */
	@Test
	public void contactsLoadAfterARestart() throws Exception {
		PhoneProviders.ContactsProvider contacts = PhoneProviders.contacts();
		PhoneProviders.addContact(contacts, "Anna Bee", false, "+31 6 1234 5678");
		PhoneProviders.addContact(contacts, "Bob Dee", true, "020 555 1234");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		AppDriver.start();
		PhoneDataControl data = MobileApplication.instance.phoneDataControl;
		data.stop();
		data.setContactView2(CallHistoryModel.ContactFilterType.Voip);
		data.start(PhoneDataControl.ScreenType.Messages);
		data.setContactView2(CallHistoryModel.ContactFilterType.Favorites);
		AppDriver.waitUntil(() -> data.getContacts2() != null && data.getContacts2().length == 1);
		assertEquals("Bob Dee", data.getContacts2()[0].getName());
	}
}
