/*
 * Checks that HistoryActivity lists the call log newest first, with a name or "Private", the
 * number and a relative time, plus a type icon. It also checks that tapping a row sends the number
 * to a numpad that is already open. The adapter is filled asynchronously, so the test waits for
 * both rows before reading them.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.NumpadActivityTest.started;

import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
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
public class HistoryActivityTest {

	@Test
	public void listsTheCallLogAndATapSelectsTheNumberForTheNumpad() throws Exception {
		// Times are set relative to now so the labels are fixed: 2 hours and 1 minute ago reads "2
		// hours ago", and 1 minute and half a second ago reads "1 min ago".
		long now = System.currentTimeMillis();
		PhoneProviders.CallLogProvider log = PhoneProviders.callLog();
		PhoneProviders.addCall(log, "+31201111111", "Ann", CallLog.Calls.OUTGOING_TYPE, now - 2 * 3600000L - 60000L, 30);
		// This entry has no name and is shown as "Private", with no number line.
		PhoneProviders.addCall(log, "-2", null, CallLog.Calls.MISSED_TYPE, now - 60000L - 500L, 0);
		AppDriver.start();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)).setup().get();
		ListView list = history.findViewById(R.id.ListViewHistory);
		AppDriver.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Row 0 is the missed call, the newer of the two.
		View hidden = list.getAdapter().getView(0, null, list);
		assertEquals("Private\n1 min ago\n", AppDriver.texts(hidden));
		// The type icon comes from the missed-call drawable.
		assertEquals(R.drawable.sym_call_missed, shadowOf(((ImageView) hidden.findViewById(R.id.history_row_icon_type)).getDrawable()).getCreatedFromResId());
		View ann = list.getAdapter().getView(1, null, list);
		assertEquals("Ann\n+31201111111\n2 hours ago\n", AppDriver.texts(ann));

		// The numpad is opened before the tap, so the number has to reach the running numpad,
		// which happens asynchronously.
		NumpadActivity numpad = NumpadActivityTest.type("");
		list.performItemClick(ann, 1, 1);
		assertNotNull(started(NumpadActivity.class.getName()));
		AppDriver.waitUntil(() -> NumpadActivityTest.text(numpad, R.id.number).equals("+31201111111"));
	}
}
