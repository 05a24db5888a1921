/*
 * Goes through exiting the app and starting it again. The back key's exit prompt is confirmed, and
 * the test waits for the user state to become LoggedOff and the activity to finish. A fresh start
 * then tries a call from the dial pad, which asks to log in first. The Login page is expected to
 * show the remembered user name and logs on again, and the test waits until the shown balance
 * matches the ProviderServer account.
 */
package solredor.MobileVoip.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AppDriver.waitUntil;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import solredor.Jumblo.R;
import standin.server.ProviderServer;
import testsupport.AppDriver;

/** Leaving the app through the exit prompt logs off; the next start logs on again from the dial pad's prompt. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Test
	public void exitLogsOffAndTheNextStartLogsOnAgain() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		// Pressing back on the main screen brings up the exit prompt, which is then the latest
		// dialog Robolectric recorded.
		main.onBackPressed();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppDriver.texts(prompt.getWindow().getDecorView()).contains("Do you want to exit Jumblo?"));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logging off completes outside this step, so waitUntil keeps idling the looper until the
		// state changes or 10 s pass.
		waitUntil(() -> MobileApplication.instance.userControl.getUserState() == UserState.LoggedOff);
		assertTrue(main.isFinishing());

		// start() builds a new splash screen and main screen in the same application, whose
		// userControl the checks below keep reading.
		MainActivity again = AppDriver.start();
		again.findViewById(R.id.fab_dialpad).performClick();
		ShadowLooper.idleMainLooper();
		// imagebutton5 types one digit so that Call has a number; while logged off, pressing Call
		// shows a dialog offering Log In instead of calling.
		again.findViewById(R.id.imagebutton5).performClick();
		again.findViewById(R.id.imagebuttoncall).performClick();
		assertTrue(AppDriver.lastDialog().contains("Log In"));
		AppDriver.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The Login page's views exist only once it is shown, so the wait is for its password
		// field to appear.
		AppDriver.waitUntil(() -> again.findViewById(R.id.EditTextSettingsPassword) != null);
		assertEquals("demo", ((TextView) again.findViewById(R.id.EditTextSettingsName)).getText().toString());
		((TextView) again.findViewById(R.id.EditTextSettingsPassword)).setText("demo");
		again.findViewById(R.id.ButtonSettingsLogin).performClick();
		// balanceMicro is divided by a million to give euros, for example 5000000 becomes "EUR
		// 5.00". Locale.US keeps the decimal separator a dot whatever the machine's locale.
		String balance = String.format(Locale.US, "EUR %.2f", ProviderServer.account("demo").balanceMicro / 1e6);
		waitUntil(() -> balance.equals(((TextView) again.findViewById(R.id.balance)).getText().toString()));
		assertEquals(UserState.LoggedOn, MobileApplication.instance.userControl.getUserState());
	}
}
