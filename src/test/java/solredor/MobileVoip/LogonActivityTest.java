/*
 * Tests the older LogonActivity: sign-in through a progress dialog to a result dialog or toast,
 * the redirect to the numpad, the ChangeUser extra, the site buttons, recreation, and offline
 * refusal. The signIn helper fills both fields and taps the sign-in button. resultDialog waits
 * until the latest AlertDialog is no longer the ProgressDialog and returns "title|message", so one
 * assertion checks both parts.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import solredor.Jumblo.R;
import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class LogonActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Without ChangeUser, an already logged-on user makes the screen finish at once.
	 */
	private LogonActivity open(boolean changeUser) {
		Intent intent = new Intent(app, LogonActivity.class);
		if (changeUser)
			intent.putExtra("ChangeUser", true);
		return Robolectric.buildActivity(LogonActivity.class, intent).setup().get();
	}

	private static void signIn(LogonActivity logon, String user, String password) {
		((TextView) logon.findViewById(R.id.LogonEditTextUsername)).setText(user);
		((TextView) logon.findViewById(R.id.LogonEditTextPassword)).setText(password);
		logon.findViewById(R.id.LogonButtonSignin).performClick();
	}

	/** Waits for the result dialog (the progress dialog is an AlertDialog too) and returns "title|message". */
	private static String resultDialog() {
		// ProgressDialog is itself an AlertDialog, so the wait has to skip it to reach the result.
		AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void signsInAfterAWrongPasswordAndOpensTheNumpad() throws Exception {
		AppDriver.start();
		LogonActivity logon = open(false);
		signIn(logon, "demo", "wrong");
		// The progress dialog appears as soon as sign-in is tapped, before the server answers.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertEquals("Log on failure|The given username or password was incorrect.", resultDialog());

		signIn(logon, "demo", "demo");
		// A successful sign-in finishes the screen, shows a toast and starts the numpad.
		AppDriver.waitUntil(logon::isFinishing);
		assertEquals("Log on success", ShadowToast.getTextOfLatestToast());
		assertNotNull(NumpadActivityTest.started(NumpadActivity.class.getName()));
	}

	@Test
	public void closesWhenLoggedOnUnlessChangingUserAndOpensTheSitesPages() throws Exception {
		AppDriver.startLoggedOn("demo", "demo");
		// When already logged on, the screen closes immediately.
		assertTrue(open(false).isFinishing());

		LogonActivity logon = open(true);
		assertFalse(logon.isFinishing());
		// In change-user mode the fields are prefilled, and signing in with the prefilled values
		// is refused with a toast.
		assertEquals("demo", ((TextView) logon.findViewById(R.id.LogonEditTextUsername)).getText().toString());
		assertEquals("1234", ((TextView) logon.findViewById(R.id.LogonEditTextPassword)).getText().toString());
		signIn(logon, "demo", "1234");
		assertEquals("Please enter a different account", ShadowToast.getTextOfLatestToast());

		logon.findViewById(R.id.LogonButtonForgotPassword).performClick();
		// These pages are matched by their data string, because their intents carry no component.
		assertEquals(Intent.ACTION_VIEW, NumpadActivityTest.started("https://www.callservice.example/mobile/forgotpassword/index.php").getAction());
		logon.findViewById(R.id.LogonButtonNewUser).performClick();
		assertNotNull(NumpadActivityTest.started("https://www.callservice.example/mobile/signup/?site=jumblo"));
	}

	@Test
	public void theScreenTurnsWithoutClosing() throws Exception {
		AppDriver.start();
		ActivityController<LogonActivity> logon = Robolectric.buildActivity(LogonActivity.class, new Intent(app, LogonActivity.class)).setup();
		// recreate runs the destroy-and-create sequence of a rotation; the screen must stay open
		// and rebuild its views.
		logon.recreate();
		assertFalse(logon.get().isFinishing());
		assertNotNull(logon.get().findViewById(R.id.LogonEditTextUsername));
	}

	@Test
	public void reportsNoInternetWhenOffline() throws Exception {
		AppDriver.start();
		// The phone loses its data connection and the signalling line with it.
		ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
		network.setActiveNetworkInfo(null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		// Every network type is cleared, so no connection can be found by type either.
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// Engine is restarted under the lock so that it detects the lost network; the unlock in
		// finally keeps later tests from blocking if Stop or Start throws.
		CLock.getInstance().myLock();
		try {
			Engine.getInstance().Stop();
			Engine.getInstance().Start();
		} finally {
			CLock.getInstance().myUnlock();
		}
		// Waits for NoInternet before signing in, so the dialog reports that and not a server
		// reply.
		AppDriver.waitUntil(() -> MobileApplication.instance.userControl.getUserState() == UserState.NoInternet);

		LogonActivity logon = open(false);
		signIn(logon, "demo", "demo");
		assertEquals("Log on failure|No internet connection.", resultDialog());
	}
}
