/*
 * Checks that toast and alert requests made through the application's AppUserControl reach the
 * screen in front, even when they come from a background thread. It also checks that the More
 * sheet's state survives a full save, parcel and restore of MainActivity. Both tests drive the app
 * through AppDriver, whose static main field holds the current MainActivity controller. After each
 * step they run the main looper so posted UI work happens before the assertions.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppDriver.*;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.call.AppUserControl;
import app.callerid.NotiBoxFragment;
import shared.MobileVoip.MobileApplication;
import solredor.Jumblo.R;

/** The app-wide toast and alert requests (POPUP_TOAST, ALERTDIALOG) shown by the activity in front. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void toastAndAlertRequestsFromAnyThreadShowOnTheScreenInFront() throws Exception {
		MainActivity main = start();
		AppUserControl users = MobileApplication.instance.userControl;
		boolean[] tapped = {false};
		// The requests come from a separate thread that is joined before the looper runs, so the
		// toast and dialog can only appear if the requests were handed over to the main thread.
		Thread engine = new Thread(() -> {
			users.showMessage("Balance", "EUR 5.00 left", 0, Gravity.TOP);
			users.showAlert("Call ended", "The number is not valid",
					new AppUserControl.AlertInfo.DialogButton("OK", (dialog, which) -> tapped[0] = true), null);
		});
		engine.start();
		engine.join();
		// Runs the work the requests posted to the main looper; before this neither the toast nor
		// the dialog exists.
		ShadowLooper.idleMainLooper();
		// toast() joins the visible texts of the toast's view one per line, so both the title and
		// the message end with a newline.
		assertEquals("Balance\nEUR 5.00 left\n", toast());
		// The duration 0 passed to showMessage shows up as Toast.LENGTH_SHORT, whose value is also
		// 0.
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
		assertEquals("Call ended\nThe number is not valid\nOK\n", lastDialog());
		// Tapping the positive button runs the listener given with the OK DialogButton, which sets
		// the flag checked next.
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tapped[0]);

		// the label's own dialog layout
		main.getSharedPreferences("app_settings", 0).edit().putBoolean("show_customdialog", true).commit();
		// With show_customdialog stored as true, the alert is asked for with no buttons, and the
		// dialog's visible texts are just the title and the message.
		users.showAlert("Welcome", "Your account is ready", null, null);
		ShadowLooper.idleMainLooper();
		assertEquals("Welcome\nYour account is ready\n", lastDialog());
	}

	/**
	 * The More sheet kept over a recreated screen (its state parcelled as the system does) closes to the tab it was
	 * opened from when the notifications open.
	 */
	@Test
	public void notificationsOverTheMoreSheetOfARecreatedScreenCloseTheSheet() throws Exception {
		// Starts logged on, then opens the More sheet from the bottom bar so that it is part of
		// the state saved below.
		startLoggedOn("demo", "demo");
		main.get().findViewById(R.id.nav_settings).performClick();
		ShadowLooper.idleMainLooper();
		Bundle state = new Bundle();
		// Takes MainActivity through pause, stop and state saving before destroying it, as the
		// system does; the Bundle collects the saved state.
		main.pause().stop().saveInstanceState(state).destroy();
		// Writing the Bundle to a Parcel and reading it back from the raw bytes makes every saved
		// value go through real parcelling, so state that cannot be parcelled fails here instead
		// of passing as in-memory objects.
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		parcel = Parcel.obtain();
		parcel.unmarshall(bytes, 0, bytes.length);
		// Reading must start at offset 0 again after unmarshall has filled the parcel.
		parcel.setDataPosition(0);
		Bundle restored = Bundle.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// A new MainActivity is built from the same intent and set up with the restored Bundle, as
		// the system recreates a screen.
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(restored).get();
		ShadowLooper.idleMainLooper();

		shadowOf(again).clickMenuItem(R.id.nav_notifications);
		ShadowLooper.idleMainLooper();
		// Once the notifications open, NotiBoxFragment fills main_pane, the bottom bar is back on
		// nav_history (the tab the sheet was opened from), and exactly one back stack entry
		// exists.
		assertEquals(NotiBoxFragment.class, page(again, R.id.main_pane).getClass());
		assertEquals(R.id.nav_history, ((BottomNavigationView) again.findViewById(R.id.bottom_navigation)).getSelectedItemId());
		assertEquals(1, again.getSupportFragmentManager().getBackStackEntryCount());
	}
}
