/*
 * Checks the contact details page reached from the Contacts tab, after annaFromContacts starts the
 * app with contacts and call log access. The first test seeds a contact with two numbers and a
 * photo, plus call log entries for it and for another number. It checks the name, numbers and only
 * that contact's calls, then taps a number and the internet-call button. It answers the microphone
 * explanation and permission request, and reads the extras of the CallActivity intent. The second
 * test checks that, as the number list scrolls and reuses row views, only the chosen number's row
 * carries the checked mark.
 */
package app.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import testsupport.AppDriver;
import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class ContactDetailsTest {

	@Test
	public void detailsShowTheContactAndItsCallsAndATappedNumberStartsTheChosenCall() throws Exception {
		PhoneProviders.ContactsProvider contacts = PhoneProviders.contacts();
		long anna = PhoneProviders.addContact(contacts, "Anna Bee", true, "+31 6 1234 5678", "020 555 1234");
		// The odd 7-pixel size lets the avatar check below tell this photo apart by its width.
		PhoneProviders.addPhoto(contacts, anna, Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888));
		PhoneProviders.CallLogProvider log = PhoneProviders.callLog();
		PhoneProviders.addCall(log, "+31 6 1234 5678", "Anna Bee", CallLog.Calls.OUTGOING_TYPE, 1000000L, 30);
		// This number belongs to no contact, so its call must not appear on the details page.
		PhoneProviders.addCall(log, "030 777 8888", null, CallLog.Calls.MISSED_TYPE, 2000000L, 0);
		// the whole call log was allowed at the earlier start (else the Recent tab's own request can drop the microphone's); the microphone was not
		MainActivity main = annaFromContacts();

		AppDriver.waitUntil(() -> main.findViewById(R.id.contact_details_holder) != null);
		View details = main.findViewById(R.id.contact_details_holder);
		// name, both numbers with their type, and the calls of her numbers only
		AppDriver.waitUntil(() -> AppDriver.texts(details).startsWith(
				"Anna Bee\n+31 6 1234 5678\nMobile\n020 555 1234\nMobile\n+31 6 1234 5678\n"));
		assertFalse(AppDriver.texts(details).contains("030 777 8888"));
		ImageView avatar = main.findViewById(R.id.ContactDetailsImageViewAvatar);
		assertEquals(7, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

		// tap a number, choose an internet call; the microphone permission is asked for first
		AppDriver.click(details, "020 555 1234");
		// Choosing the internet call type first shows the explanation for the microphone
		// permission.
		main.findViewById(R.id.fab_voip_type).performClick();
		AppDriver.waitUntil(() -> AppDriver.lastDialog().contains(main.getString(R.string.Permission_Explanation_RecordAudio)));
		// The rationale flag is set before OK is pressed, so the code after the explanation sees
		// it as true.
		Shadows.shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.Global_ButtonTextOk));
		// Grants what was requested, letting the call go ahead.
		AppDriver.allowPermissions();
		Intent call = Shadows.shadowOf(main).getNextStartedActivity();
		// Other activities may have been started first, so started intents are skipped until
		// CallActivity's. If none is left, getNextStartedActivity gives null and the loop throws,
		// which fails the test.
		while (call.getComponent() == null || !CallActivity.class.getName().equals(call.getComponent().getClassName())) {
			call = Shadows.shadowOf(main).getNextStartedActivity();
		}
		// The extra keys are spelled as the app spells them.
		assertEquals("020 555 1234", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
		// The call type extra is the id of the button that was pressed.
		assertEquals(R.id.fab_voip_type, call.getIntExtra("MobibleVoipCallActivity_Call_Type", 0));
		assertEquals("Anna Bee", call.getStringExtra("MobibleVoipCallActivity_Name"));
	}

	@Test
	public void onlyTheChosenNumberIsCheckedWhileTheNumbersScroll() throws Exception {
		PhoneProviders.ContactsProvider contacts = PhoneProviders.contacts();
		PhoneProviders.addContact(contacts, "Anna Bee", true, "+31 6 1234 5678", "020 555 1234", "030 777 8888");
		MainActivity main = annaFromContacts();
		// two of the three numbers fit; the first is the chosen one
		AppDriver.waitUntil(() -> main.findViewById(R.id.ListViewPhoneList) != null
				&& ((ListView) main.findViewById(R.id.ListViewPhoneList)).getChildCount() == 2);
		ListView numbers = main.findViewById(R.id.ListViewPhoneList);
		assertEquals("0:checked 1: ", checkedRows(numbers));
		// scrolled until the first row has left: the third number is drawn in its view
		numbers.scrollListBy(numbers.getChildAt(0).getBottom() + 1);
		// Runs the pending work from the scroll before the rows are inspected.
		ShadowLooper.idleMainLooper();
		// The reused view now shows position 2 and must not keep position 0's mark.
		assertEquals("1: 2: ", checkedRows(numbers));
	}

	/** The rows shown, each with its position and whether it has the checked mark. */
	private static String checkedRows(ListView numbers) {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < numbers.getChildCount(); i++) {
			// A row counts as checked when its phone_row_image has a background.
			boolean checked = numbers.getChildAt(i).findViewById(R.id.phone_row_image).getBackground() != null;
			// First visible position plus child index gives the row's adapter position, e.g. 1 + 1
			// = 2 after the scroll.
			rows.append(numbers.getFirstVisiblePosition() + i).append(checked ? ":checked " : ": ");
		}
		return rows.toString();
	}

	/** Logs on (contacts and the whole call log allowed at an earlier start) and taps Anna Bee in the Contacts tab. */
	private static MainActivity annaFromContacts() throws Exception {
		AppDriver.startedBefore();
		// Both call log permissions are granted up front, so the Recent tab makes no request of
		// its own that could displace the microphone request.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		main.findViewById(R.id.nav_contacts).performClick();
		// Idling the looper lets the Contacts page attach before its list is looked up.
		ShadowLooper.idleMainLooper();
		ListView list = main.findViewById(R.id.ListViewMultipleContact);
		// The contacts load after the page opens, so the name is awaited before it is clicked.
		AppDriver.waitUntil(() -> AppDriver.texts(list).contains("Anna Bee"));
		AppDriver.click(list, "Anna Bee");
		return main;
	}
}
