package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.call.AppCallListener;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.ContactsTextView;
import standin.server.ProviderServer;
import testsupport.AppDriver;
import testsupport.PhoneProviders;

/** The Messages tab: the conversations sent through the provider, open one, remove one. */
@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

	@Test
	public void listsOpensAndRemovesConversations() throws Exception {
		PhoneProviders.addContact(PhoneProviders.contacts(), "Anna Jansen", false, "0612340010");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		main.findViewById(R.id.nav_messages).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.empty_conversation_list) != null
				&& main.findViewById(R.id.empty_conversation_list).isShown());

		// Count before sending, so the wait below can spot exactly one new message at the
		// provider.
		int before = ProviderServer.account("demo").sms.size();
		main.findViewById(R.id.new_message_button).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.layout_history_sms_edittext_text) != null);
		main.findViewById(R.id.layout_history_sms_edittext_recipient).requestFocus();
		((ContactsTextView) main.findViewById(R.id.layout_history_sms_edittext_recipient)).setText("0612340010");
		main.findViewById(R.id.layout_history_sms_edittext_text).requestFocus();
		((android.widget.EditText) main.findViewById(R.id.layout_history_sms_edittext_text)).setText("See you at eight");
		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		// The message reaches the provider asynchronously, so the test polls for the count to grow
		// by one.
		AppDriver.waitUntil(() -> ProviderServer.account("demo").sms.size() == before + 1);
		main.onBackPressed();

		ListView list = main.findViewById(R.id.ListViewHistory);
		// The list's adapter is filled asynchronously; one conversation is expected.
		AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, main.findViewById(R.id.empty_conversation_list).getVisibility());
		// The row shows the contact's name found from the number, the text, and today's date in
		// the medium US format.
		assertEquals("Anna Jansen\nSee you at eight\n" + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US).format(new Date()) + "\n",
				AppDriver.texts(list.getAdapter().getView(0, null, list)));

		// Under Robolectric a list is not laid out by itself; without this it has no child views
		// to click.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppDriver.waitUntil(() -> main.findViewById(R.id.layout_history_sms_listview_sms) != null
				&& ((ListView) main.findViewById(R.id.layout_history_sms_listview_sms)).getAdapter() != null
				&& ((ListView) main.findViewById(R.id.layout_history_sms_listview_sms)).getAdapter().getCount() == 1);
		// The recipient field of the opened conversation holds the contact matched to the number,
		// with its name.
		AppCallListener.ContactInfo to = ((ContactsTextView) main.findViewById(R.id.layout_history_sms_edittext_recipient)).getObjects().get(0);
		assertEquals("Anna Jansen 0612340010", to.displayName + " " + to.number);
		main.onBackPressed();

		AppDriver.waitUntil(() -> list.isShown());
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		// A long press opens a menu dialog whose first item removes the conversation.
		assertTrue(list.getChildAt(0).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove conversation", menu.getListView().getAdapter().getItem(0).toString());
		Shadows.shadowOf(menu).clickOnItem(0);
		// After removal the list is empty and the empty view shows again.
		AppDriver.waitUntil(() -> list.getAdapter().getCount() == 0 && main.findViewById(R.id.empty_conversation_list).isShown());
	}
}
