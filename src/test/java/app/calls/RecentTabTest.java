/*
 * Seeds the Robolectric call log with three calls and checks the Recent tab's history list. Calls
 * are grouped per number, newest first, with a count for repeats. The list reloads once the
 * requested call log permissions are granted. A row opens contact details and back returns to the
 * list. A long-press dialog removes one number's calls from the provider. Finally, after a removal
 * through PhoneDataControl and a forced refresh, a long-pressed row still offers its own number.
 * Expected rows are the newline-joined texts from AppDriver.texts, with dates formatted by at.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.provider.CallLog;
import android.widget.ListView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.call.PhoneDataControl;
import shared.MobileVoip.MobileApplication;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import testsupport.AppDriver;
import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
public class RecentTabTest {

	@Test
	public void recentCallsAreGroupedPerNumberOpenTheirDetailsAndCanBeRemoved() throws Exception {
		PhoneProviders.CallLogProvider log = PhoneProviders.callLog();
		PhoneProviders.addCall(log, "0612345678", "Anna Bee", CallLog.Calls.OUTGOING_TYPE, 1000000L, 30);
		PhoneProviders.addCall(log, "0612345678", "Anna Bee", CallLog.Calls.INCOMING_TYPE, 2000000L, 60);
		PhoneProviders.addCall(log, "0301112222", null, CallLog.Calls.MISSED_TYPE, 3000000L, 0);
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		ListView list = main.findViewById(R.id.ListViewHistory);
		// Trace: the missed call at 3000000 is newest, so it comes first, shown by number only.
		// The two calls to the other number merge into one row with the name, "(2)", the number,
		// and the date at(1000000L), the older of its two calls.
		AppDriver.waitUntil(() -> AppDriver.texts(list).equals(
				"0301112222\n" + at(3000000L) + "\nAnna Bee (2)\n0612345678\n" + at(1000000L) + "\n"));

		// the first start asks for the permissions (the call log among them); once given, the page reads the log again
		assertTrue(Arrays.asList(Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions)
				.containsAll(Arrays.asList(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)));
		// The call is added before the permissions are granted, so it can only show up if granting
		// makes the page read the log again.
		PhoneProviders.addCall(log, "0209998888", "Carl", CallLog.Calls.INCOMING_TYPE, 4000000L, 10);
		AppDriver.allowPermissions();
		AppDriver.waitUntil(() -> AppDriver.texts(list).startsWith("Carl\n0209998888\n"));

		AppDriver.click(list, "Anna Bee (2)");
		AppDriver.waitUntil(() -> main.findViewById(R.id.contact_details_holder) != null
				&& AppDriver.texts(main.findViewById(R.id.contact_details_holder)).startsWith("Anna Bee\n0612345678\n"));
		main.onBackPressed();
		AppDriver.waitUntil(() -> main.findViewById(R.id.contact_details_holder) == null);
		// The list is looked up again after returning from the details page, and its three rows
		// are awaited before one is long-pressed.
		ListView shown = main.findViewById(R.id.ListViewHistory);
		AppDriver.waitUntil(() -> shown.getChildCount() == 3);

		// Child 2 is the grouped row, after the newest call and the missed call.
		shown.getChildAt(2).performLongClick();
		AppDriver.waitUntil(() -> AppDriver.lastDialog().equals("Remove call history: 0612345678\n"));
		AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove call history: 0612345678");
		AppDriver.waitUntil(() -> AppDriver.texts(shown).equals(
				"Carl\n0209998888\n" + at(4000000L) + "\n0301112222\n" + at(3000000L) + "\n"));
		// Removing the group deletes both of its calls from the provider: four calls minus two
		// leaves two.
		assertEquals(2, log.query(CallLog.Calls.CONTENT_URI, null, null, null, null).getCount());

		// Carl's call is removed (as the Remove item does it) and the page reads the log again before its rows are redrawn
		PhoneDataControl data = MobileApplication.instance.phoneDataControl;
		// Start and end are the same instant, so the range covers only the call at 4000000.
		data.deleteCallLogRange("0209998888", new Date(4000000L), new Date(4000000L));
		// Polls up to 1000 times, 10 ms apart (about 10 s), until the data holds a single
		// sequence. On timeout the loop just ends and the dialog wait below fails instead.
		for (int i = 0; i < 1000 && (data.getHistorySequenceCalls() == null || data.getHistorySequenceCalls().size() != 1); i++) {
			Thread.sleep(10);
		}
		((CallHistoryFragment) AppDriver.page(main, R.id.fragment_container)).refreshPage(true);
		// a row still shown is pressed: its own entry is offered
		shown.getChildAt(1).performLongClick();
		AppDriver.waitUntil(() -> AppDriver.lastDialog().equals("Remove call history: 0301112222\n"));
	}

	/** A call's date as the list shows it (in the phone's time zone). */
	private static String at(long date) {
		// MEDIUM date and SHORT time in the default locale and zone, matching the list's format so
		// the expected strings compare equal.
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(date));
	}
}
