package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.call.AppUserControl;
import shared.MobileVoip.MobileApplication;

/** The app-wide toast and alert requests (POPUP_TOAST, ALERTDIALOG) shown by the activity in front. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void toastAndAlertRequestsFromAnyThreadShowOnTheScreenInFront() throws Exception {
		MainActivity main = start();
		AppUserControl users = MobileApplication.instance.userControl;
		boolean[] tapped = {false};
		Thread engine = new Thread(() -> {
			users.showMessage("Balance", "EUR 5.00 left", 0, Gravity.TOP);
			users.showAlert("Call ended", "The number is not valid",
					new AppUserControl.AlertInfo.DialogButton("OK", (dialog, which) -> tapped[0] = true), null);
		});
		engine.start();
		engine.join();
		ShadowLooper.idleMainLooper();
		assertEquals("Balance\nEUR 5.00 left\n", toast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
		assertEquals("Call ended\nThe number is not valid\nOK\n", lastDialog());
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tapped[0]);

		// the label's own dialog layout
		main.getSharedPreferences("app_settings", 0).edit().putBoolean("show_customdialog", true).commit();
		users.showAlert("Welcome", "Your account is ready", null, null);
		ShadowLooper.idleMainLooper();
		assertEquals("Welcome\nYour account is ready\n", lastDialog());
	}
}
