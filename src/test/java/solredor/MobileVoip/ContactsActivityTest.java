/*
 * Checks that ContactsActivity lists only contacts that have both a name and a number, sorted by
 * name, and that tapping a row selects its number for the numpad. The contacts are seeded through
 * PhoneProviders before the app starts, and the list is read through its adapter's views. The
 * selection is checked by opening a numpad afterwards.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static solredor.MobileVoip.NumpadActivityTest.started;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solredor.Jumblo.R;
import testsupport.AppDriver;
import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

	@Test
	public void listsNamedNumbersByNameAndATapSelectsTheNumberForTheNumpad() throws Exception {
		PhoneProviders.ContactsProvider contacts = PhoneProviders.contacts();
		PhoneProviders.addContact(contacts, "Bob", false, "+31202222222");
		PhoneProviders.addContact(contacts, "Ann", false, "+31201111111");
		// A blank name and a missing number are both left out, which gives a count of two.
		PhoneProviders.addContact(contacts, "", false, "+31203333333");
		PhoneProviders.addContact(contacts, "Cy", false);
		AppDriver.start();

		ContactsActivity screen = Robolectric.buildActivity(ContactsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class)).setup().get();
		ListView list = screen.findViewById(R.id.ListViewContactsList);
		assertEquals(2, list.getAdapter().getCount());
		// Ann comes first although Bob was added first, so the list is sorted by name; each text
		// in the row is followed by a newline.
		assertEquals("Ann\n+31201111111\n", AppDriver.texts(list.getAdapter().getView(0, null, list)));
		View bob = list.getAdapter().getView(1, null, list);
		assertEquals("Bob\n+31202222222\n", AppDriver.texts(bob));

		// Passes the row view and its position as a real tap would.
		list.performItemClick(bob, 1, list.getAdapter().getItemId(1));
		assertNotNull(started(NumpadActivity.class.getName()));
		// A fresh numpad with nothing typed shows the number, so the selection outlived the tap.
		assertEquals("+31202222222", NumpadActivityTest.text(NumpadActivityTest.type(""), R.id.number));
	}
}
