/*
 * Opens the dial pad from two tabs, then uses the recent-call suggestion under it and the keys to
 * set a number and place a call. The call log holds one outgoing call that serves as the
 * suggestion, and the needed permissions are granted up front so no request gets in the way.
 */
package app.calls;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import testsupport.AppDriver;
import testsupport.PhoneProviders;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone's screen: the pad leaves room for the recent calls
public class DialPadTest {

	@Test
	public void dialPadFromRecentAndContactsSuggestsRecentCallsAndDials() throws Exception {
		PhoneProviders.CallLogProvider log = PhoneProviders.callLog();
		// One outgoing call to Anna Bee, which becomes the suggestion under the pad.
		PhoneProviders.addCall(log, "0612345678", "Anna Bee", CallLog.Calls.OUTGOING_TYPE, 1000000L, 30);
		AppDriver.startedBefore();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
				Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");

		main.findViewById(R.id.nav_contacts).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.fab_dialpad).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.number) != null);
		// Back closes the pad opened from Contacts, so the second pad is opened from the History
		// tab.
		main.onBackPressed();
		main.findViewById(R.id.nav_history).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.fab_dialpad).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.number) != null);

		// the recent calls under the pad; a tap takes the number, the keys change it
		ListView suggestions = AppDriver.page(main, R.id.main_pane).getView().findViewById(R.id.ListViewHistory);
		AppDriver.waitUntil(() -> AppDriver.texts(suggestions).startsWith("Anna Bee\n0612345678\n"));
		// Tapping the suggestion puts 0612345678 in the number field.
		AppDriver.click(suggestions, "Anna Bee");
		main.findViewById(R.id.imagebuttondelete).performClick();
		main.findViewById(R.id.imagebutton9).performClick();
		TextView number = main.findViewById(R.id.number);
		// Delete removes the last digit, leaving 061234567, and key 9 appends one, giving
		// 0612345679.
		assertEquals("0612345679", number.getText().toString());

		main.findViewById(R.id.imagebuttoncall).performClick();
		// The call button offers call types, and the VoIP type is chosen.
		main.findViewById(R.id.fab_voip_type).performClick();
		ShadowLooper.idleMainLooper();
		Intent call = Shadows.shadowOf(main).getNextStartedActivity();
		// Other activities may have been started before, so the queue is read until the
		// CallActivity intent; the loop has no other way out.
		while (call.getComponent() == null || !CallActivity.class.getName().equals(call.getComponent().getClassName())) {
			call = Shadows.shadowOf(main).getNextStartedActivity();
		}
		assertEquals("0612345679", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
	}
}
