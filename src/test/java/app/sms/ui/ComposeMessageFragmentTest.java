/*
 * Drives the compose screen of the Messages tab and checks results against ProviderServer's
 * per-account list of sent messages and its balance. compose opens a new message and fills
 * recipients and text. bubble and bubbles render conversation rows straight from the list's
 * adapter, and delivered reads a row's status icon. contextMenu lays the list out, long-presses a
 * row and picks a menu item. Each test notes sms().size() first, so it counts only its own sends.
 * Tests that change server state restore it in finally, since the account is shared across tests.
 */
package app.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import androidx.core.graphics.ColorUtils;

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

/** The compose screen of the Messages tab: recipients, counter, send through the provider, results, context menu. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageFragmentTest {

	/** Opens Messages -> "new message" and fills in recipients and text as typed. */
	static void compose(MainActivity main, String recipients, String text) {
		// The Messages page and then the compose page are built after the clicks, so each is
		// awaited before its views are used.
		main.findViewById(R.id.nav_messages).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.new_message_button) != null);
		main.findViewById(R.id.new_message_button).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.layout_history_sms_edittext_recipient) != null);
		TextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
		EditText body = main.findViewById(R.id.layout_history_sms_edittext_text);
		// Each field is focused before its text is set, in the order a user would type.
		to.requestFocus();
		to.setText(recipients);
		body.requestFocus();
		body.setText(text);
	}

	static List<String[]> sms() {
		// Each entry is a String array that the tests join with "|" as recipient, text and the
		// sender's caller ID.
		return ProviderServer.account("demo").sms;
	}

	/** The bubble rows of the conversation as the list draws them. */
	static View bubble(MainActivity main, int i) {
		ListView list = main.findViewById(R.id.layout_history_sms_listview_sms);
		// A null convertView makes the adapter build a fresh row from its current data, whatever
		// the list has laid out.
		return list.getAdapter().getView(i, null, list);
	}

	static int bubbles(MainActivity main) {
		ListView list = main.findViewById(R.id.layout_history_sms_listview_sms);
		// Before the first message the list has no adapter, which counts as zero bubbles.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** The bubble shows the success icon, no longer pulsing: the provider reported delivery. */
	static boolean delivered(View bubble) {
		ImageView status = bubble.findViewById(R.id.history_details_sms_row_imageview_status);
		// No animation means the icon no longer pulses; the drawable's resource id tells success
		// apart from other states.
		return status.getAnimation() == null
				&& Shadows.shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.ic_sms_success_color_24dp;
	}

	/** Long-presses the bubble as it stands in the list and picks the context menu item (0 copy, 1 remove, 2 resend). */
	static void contextMenu(MainActivity main, int bubble, int item) {
		ListView list = main.findViewById(R.id.layout_history_sms_listview_sms);
		// An explicit measure and layout give the list child views, so getChildAt(bubble) returns
		// a row that can be long-pressed.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		// performLongClick returns false when nothing handled the press, and then no menu dialog
		// would exist.
		assertTrue(list.getChildAt(bubble).performLongClick());
		// The menu is the latest dialog; clickOnItem picks the entry by index.
		Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void sendsToTypedNumbersAndShowsDelivery() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		long balance = ProviderServer.account("demo").balanceMicro;
		int before = sms().size();
		// 13 + 297 = 310 characters.
		String text = "Hello there. " + "x".repeat(297);
		compose(main, "0612340001;0612340002", text);
		TextView counter = main.findViewById(R.id.layout_history_sms_textview_counter);
		// Counter trace: 310 characters need two parts of 160 (320), which leaves 10, so it shows
		// "10/2".
		assertEquals("10/2", counter.getText().toString());

		main.findViewById(R.id.layout_history_sms_button_send).performClick();

		// Both recipients must be recorded by the server and both bubbles must show delivery
		// before the checks below run.
		AppDriver.waitUntil(() -> sms().size() == before + 2 && bubbles(main) == 2 && delivered(bubble(main, 0))
				&& delivered(bubble(main, 1)));
		assertEquals("0612340001|" + text + "|+31612345678", String.join("|", sms().get(before)));
		assertEquals("0612340002|" + text + "|+31612345678", String.join("|", sms().get(before + 1)));
		// Cost trace: 75000 micro per part per recipient, with 2 recipients × 2 parts = 300000
		// taken from the balance.
		assertEquals(balance - 2 * 2 * 75000, ProviderServer.account("demo").balanceMicro);
		assertEquals(text, ((TextView) bubble(main, 1).findViewById(R.id.history_details_sms_row_textview_text)).getText().toString());
		assertEquals("", ((TextView) main.findViewById(R.id.layout_history_sms_edittext_text)).getText().toString());
		// After sending, the text field is cleared and the counter is back to a full single part.
		assertEquals("160/1", counter.getText().toString());
	}

	@Test
	public void picksRecipientFromContacts() throws Exception {
		// The contact and READ_CONTACTS are in place before start, so the recipient field's
		// suggestions can read it.
		PhoneProviders.addContact(PhoneProviders.contacts(), "Bert de Vries", false, "0612340011");
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		int before = sms().size();
		compose(main, "", "From the list");
		ContactsTextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
		to.requestFocus();
		// The first text makes the field set up its adapter. Appending "t" once the adapter exists
		// filters again and opens the popup.
		to.setText("Ber");
		to.setSelection(3);
		AppDriver.waitUntil(() -> to.getAdapter() != null);
		to.getText().append("t");
		AppDriver.waitUntil(() -> to.isPopupShowing() && to.getAdapter().getCount() > 0);
		// A throwaway ListView serves only as the parent for rendering the first suggestion row.
		ListView popup = new ListView(main);
		assertEquals("Bert de Vries\nMobile: 0612340011\n", AppDriver.texts(to.getAdapter().getView(0, null, popup)));
		// Commits suggestion position 0 as if picked from the list, which adds the contact as a
		// recipient object.
		to.onCommitCompletion(new CompletionInfo(0, 0, null));
		assertEquals("Bert de Vries", to.getObjects().get(0).displayName);

		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		AppDriver.waitUntil(() -> sms().size() == before + 1 && bubbles(main) == 1 && delivered(bubble(main, 0)));
		// The message goes to the picked contact's number.
		assertEquals("0612340011|From the list|+31612345678", String.join("|", sms().get(before)));
	}

	@Test
	public void refusesEmptyInputAndCutsTextAtTheLimit() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		int before = sms().size();
		compose(main, "", "Hi");
		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		// With no recipient, a toast is shown and nothing is sent.
		AppDriver.waitUntil(() -> AppDriver.toast().equals("Please enter a recipient.\n"));

		EditText text = main.findViewById(R.id.layout_history_sms_edittext_text);
		TextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
		to.requestFocus();
		to.setText("0612340003");
		text.requestFocus();
		text.setText("");
		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		// With a recipient but empty text, a different toast is shown, still without sending.
		AppDriver.waitUntil(() -> AppDriver.toast().equals("Please enter a message.\n"));

		// 161 characters need two parts (320), leaving 159.
		text.setText(new String(new char[161]).replace('\0', 'x'));
		assertEquals("159/2", ((TextView) main.findViewById(R.id.layout_history_sms_textview_counter)).getText().toString());
		// Input is cut at 480 characters, three full parts of 160, so the counter reads "0/3".
		text.setText(new String(new char[500]).replace('\0', 'x'));
		assertEquals(480, text.getText().length());
		assertEquals("0/3", ((TextView) main.findViewById(R.id.layout_history_sms_textview_counter)).getText().toString());
		// None of the refused attempts reached the server.
		assertEquals(before, sms().size());
	}

	@Test
	public void refusedSmsShowsWhyAndFailsTheBubble() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		int before = sms().size();
		compose(main, "12345", "To nowhere");
		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		// The server refuses this recipient, and the app shows why in a dialog titled "SMS not
		// sent".
		AppDriver.waitUntil(() -> AppDriver.lastDialog().startsWith("SMS not sent\nSMS to 12345 is not possible.\n"));
		AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// the bubble turns to the error icon once the store has the refusal
		AppDriver.waitUntil(() -> bubbles(main) == 1 && Shadows.shadowOf(((ImageView) bubble(main, 0)
				.findViewById(R.id.history_details_sms_row_imageview_status)).getDrawable()).getCreatedFromResId() == R.drawable.ic_sms_error_color_24dp);

		long balance = ProviderServer.account("demo").balanceMicro;
		// With a zero balance the send ends in a "Buy credit" dialog instead of a message.
		ProviderServer.setBalance("demo", 0);
		try {
			EditText text = main.findViewById(R.id.layout_history_sms_edittext_text);
			TextView to = main.findViewById(R.id.layout_history_sms_edittext_recipient);
			to.requestFocus();
			to.setText("0612340004");
			text.requestFocus();
			text.setText("No money");
			main.findViewById(R.id.layout_history_sms_button_send).performClick();
			AppDriver.waitUntil(() -> AppDriver.lastDialog().startsWith("Buy credit\n"));
		} finally {
			// The balance is restored even if the wait fails, so later tests on the shared account
			// still have credit.
			ProviderServer.setBalance("demo", balance);
		}
		// Neither the refused nor the unfunded send was recorded.
		assertEquals(before, sms().size());
	}

	@Test
	public void contextMenuCopiesResendsAndRemoves() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		int before = sms().size();
		compose(main, "0612340005", "Copy me");
		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		AppDriver.waitUntil(() -> bubbles(main) == 1 && delivered(bubble(main, 0)));

		// Item 0 copies the bubble's text to the clipboard.
		contextMenu(main, 0, 0);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// Item 2 resends: the server records a second message and a second bubble appears, which
		// must also reach delivery.
		contextMenu(main, 0, 2);
		AppDriver.waitUntil(() -> sms().size() == before + 2 && bubbles(main) == 2 && delivered(bubble(main, 1)));
		assertEquals("0612340005|Copy me|+31612345678", String.join("|", sms().get(before + 1)));
		// Item 1 removes the long-pressed bubble, leaving one.
		contextMenu(main, 0, 1);
		AppDriver.waitUntil(() -> bubbles(main) == 1);
	}

	@Test
	public void warnsOnceWithoutCallerIdThenSendsOnRequest() throws Exception {
		String callerId = ProviderServer.account("demo").callerId;
		// An empty caller ID makes the send stop at a warning first.
		ProviderServer.account("demo").callerId = "";
		try {
			MainActivity main = AppDriver.startLoggedOn("demo", "demo");
			int before = sms().size();
			compose(main, "0612340006", "Anonymous");
			main.findViewById(R.id.layout_history_sms_button_send).performClick();
			AppDriver.waitUntil(() -> AppDriver.lastDialog().startsWith("No caller ID\nTo send text messages you need a verified caller ID."));
			assertEquals(before, sms().size());
			// The negative button does not cancel. It leads to a second dialog whose positive
			// button sends anyway.
			AppDriver.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
			AppDriver.waitUntil(() -> AppDriver.lastDialog().startsWith("Continue without caller ID\n"));
			AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
			AppDriver.waitUntil(() -> sms().size() == before + 1 && bubbles(main) == 1 && delivered(bubble(main, 0)));
			// The trailing empty field shows the message was sent without a caller ID.
			assertEquals("0612340006|Anonymous|", String.join("|", sms().get(before)));
		} finally {
			ProviderServer.account("demo").callerId = callerId;
		}
	}

	@Test
	public void notLoggedOnAsksToLogIn() throws Exception {
		MainActivity main = AppDriver.start();
		// The fragment in the main pane before the attempt; the final wait needs a different
		// LoginFragment instance there.
		Object login = main.getSupportFragmentManager().findFragmentById(R.id.main_pane);
		compose(main, "0612340007", "Hi");
		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		AppDriver.waitUntil(() -> AppDriver.lastDialog().startsWith("Not logged in\nYou need to log in first.\n"));
		// its buttons are drawn: the Log In text stands out from the dialog's background
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		TypedValue background = new TypedValue();
		popup.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// The Log In button text must have a contrast ratio above 3 against the theme's
		// colorBackground.
		assertTrue(ColorUtils.calculateContrast(popup.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor(), background.data) > 3);
		AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Both checks are needed, since an instanceof check alone would also pass if the same
		// fragment was still shown.
		AppDriver.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_pane) instanceof LoginFragment
				&& main.getSupportFragmentManager().findFragmentById(R.id.main_pane) != login);
	}
}
