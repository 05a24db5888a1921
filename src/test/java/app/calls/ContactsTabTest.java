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
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.adapters.ContactAdapter;
import app.call.CallHistoryModel.ContactFilterType;
import app.call.PhoneDataControl;
import contacts.Contact;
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
		// The boolean marks a favourite, so Bob Dee and Cara Fox are favourites and Anna Bee is
		// not.
		PhoneProviders.addContact(contacts, "Anna Bee", false, "+31 6 1234 5678");
		PhoneProviders.addContact(contacts, "Bob Dee", true, "020 555 1234");
		PhoneProviders.addContact(contacts, "Cara Fox", true, "020 555 4321");
		// not the first start: the Contacts page asks for its permission itself
		AppDriver.startedBefore();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		main.findViewById(R.id.nav_contacts).performClick();
		// Answers the permission request the Contacts page made itself.
		AppDriver.allowPermissions();
		ListView list = main.findViewById(R.id.ListViewMultipleContact);
		// first start: the Favorites filter
		AppDriver.waitUntil(() -> AppDriver.texts(list).equals("B\nBob Dee\nC\nCara Fox\n"));

		main.findViewById(R.id.imagebuttoncontactfilter).performClick();
		AppDriver.click(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				"ALL Contacts");
		// The chosen filter is announced in a toast ending with its label.
		AppDriver.waitUntil(() -> AppDriver.toast().endsWith("\nALL Contacts\n"));
		// the favourites head the list under their one header (the favourite mark), then everyone under their letters
		AppDriver.waitUntil(() -> AppDriver.texts(list).startsWith("Bob Dee\nCara Fox\nA\nAnna Bee\n")
				&& AppDriver.texts(list).contains("Anna Bee\nB\nBob Dee\n"));
		// the fast scroller finds each row's letter
		SectionIndexer indexer = (SectionIndexer) list.getAdapter();
		// For each row the expected letter is empty for a favourite and the name's first letter
		// otherwise; the adapter, as a SectionIndexer, must give the same section row by row.
		StringBuilder letters = new StringBuilder();
		StringBuilder sections = new StringBuilder();
		for (int row = 0; row < list.getCount(); row++) {
			Contact contact = (Contact) list.getItemAtPosition(row);
			letters.append(contact.isFavorite() ? "" : contact.getName().substring(0, 1)).append(';');
			sections.append(indexer.getSections()[indexer.getSectionForPosition(row)]).append(';');
		}
		// Two favourite rows with empty sections come first, then Anna Bee's A.
		assertTrue(letters.toString(), letters.toString().startsWith(";;A;"));
		assertEquals(letters.toString(), sections.toString());

		main.findViewById(R.id.imagebuttonsearch).performClick();
		EditText search = main.findViewById(R.id.edittextsearchinput);
		// "bo" keeps only Bob Dee and drops Anna Bee, so matching ignores case.
		search.setText("bo");
		AppDriver.waitUntil(() -> AppDriver.texts(list).startsWith("B\nBob Dee\n") && !AppDriver.texts(list).contains("Anna"));
		// A search with no match hides the list and shows the empty view with the empty-search
		// text.
		search.setText("zz");
		View empty = main.findViewById(R.id.empty_contact_list);
		AppDriver.waitUntil(() -> empty.getVisibility() == View.VISIBLE && list.getVisibility() != View.VISIBLE);
		assertEquals(main.getString(R.string.empty_search_result), AppDriver.texts(empty).trim());
		// Clearing the search brings back the full list.
		search.setText("");
		AppDriver.waitUntil(() -> list.getVisibility() == View.VISIBLE && AppDriver.texts(list).contains("Anna Bee\nB\nBob Dee\n"));

		// the phone's contacts app takes the new-contact intent
		ResolveInfo contactsApp = new ResolveInfo();
		// A made-up contacts editor registered for the insert intent, so the add button's intent
		// resolves to something.
		contactsApp.activityInfo = new ActivityInfo();
		contactsApp.activityInfo.packageName = "phone.contacts";
		contactsApp.activityInfo.name = "phone.contacts.Editor";
		Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI), contactsApp);
		// Drains the permission requests the test already made, so the next started activity is
		// the add button's.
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
		// While the data is stopped, a request for the Voip view is made; after start, the
		// Favorites request must still load, as the method's doc comment says.
		data.stop();
		data.setContactView(ContactFilterType.Voip);
		data.start(PhoneDataControl.ScreenType.Messages);
		data.setContactView(ContactFilterType.Favorites);
		// Loading runs asynchronously, so the test polls; only Bob Dee is a favourite, hence
		// exactly one contact.
		AppDriver.waitUntil(() -> data.getContacts() != null && data.getContacts().length == 1);
		assertEquals("Bob Dee", data.getContacts()[0].getName());
	}

	@Test
	public void contactRowsTakeContactsWithoutNameOrNumber() {
		// No name and no number at all, while emptyName has an empty name but a number.
		Contact noName = new Contact();
		Contact emptyName = new Contact();
		emptyName.setName("");
		emptyName.addNumber("020 555 1111", "Mobile");
		Contact anna = new Contact();
		anna.setName("Anna Bee");
		anna.addNumber("+31 6 1234 5678", "Mobile");
		Contact bob = new Contact();
		bob.setName("Bob Dee");
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

		// a letter heads the first row of its letter; rows without a name show nothing
		ContactAdapter rows = new ContactAdapter(ContactFilterType.All, RuntimeEnvironment.getApplication(),
				R.layout.listview_row_contacts_item, Arrays.asList(noName, emptyName, anna, bob), false);
		StringBuilder shown = new StringBuilder();
		for (int row = 0; row < rows.getCount(); row++) {
			// Each row's number is written before its texts, so a row showing nothing still leaves
			// its number in the result.
			shown.append(row).append(':').append(AppDriver.texts(rows.getView(row, null, parent)));
		}
		// Rows 0 and 1 show nothing; Anna Bee gets the A header and Bob Dee the B header, since
		// each is the first of its letter.
		assertEquals("0:1:2:A\nAnna Bee\n3:B\nBob Dee\n", shown.toString());

		// a recycled predictive row shows no number of the contact drawn in it before
		ContactAdapter predictive = new ContactAdapter(ContactFilterType.All, RuntimeEnvironment.getApplication(),
				R.layout.listview_row_dialer_predictivecontact_item, Arrays.asList(anna, bob), false);
		// Row 0 draws Anna Bee with her number; the same view is then passed back for row 1, Bob
		// Dee, who has no number.
		View row = predictive.getView(0, null, parent);
		predictive.getView(1, row, parent);
		// Only Bob's name is left, so Anna's number was cleared from the recycled view.
		assertEquals("Bob Dee\n", AppDriver.texts(row));
	}
}
