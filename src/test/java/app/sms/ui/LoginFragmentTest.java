/*
 * Drives the Login page that MainActivity shows on a first start, acting through AppDriver and
 * ProviderServer. It covers four things: the path from typed credentials to the LoggedOn state and
 * a shown balance, the toasts for refused input, the two recovery-page buttons, and the offline
 * offer. Each test starts its own MainActivity and polls with waitUntil, because log-on, balance
 * and connection changes arrive asynchronously. Assertions about the user's state read the shared
 * MobileApplication.instance.userControl rather than the views.
 */
package app.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testsupport.AppDriver.toast;
import static testsupport.AppDriver.waitUntil;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;
import testsupport.AppDriver;

/** The Login page a first start opens: log on, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	@Test
	public void logsOnWithImeDoneClosesThePageAndShowsTheBalance() throws Exception {
		// AppDriver.start opens the main screen without logging on, so the Login page and its
		// fields are present.
		MainActivity main = AppDriver.start();
		TextView balance = main.findViewById(R.id.balance);
		// The balance starts empty, so a later match can only come from what the provider reports
		// after log-on.
		assertEquals("", balance.getText().toString());
		((TextView) main.findViewById(R.id.EditTextSettingsName)).setText("demo");
		TextView password = main.findViewById(R.id.EditTextSettingsPassword);
		password.setText("demo");
		// The IME Done action on the password field is the path under test, not the login button;
		// the overlay has to be visible at once, before any server reply.
		password.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.LoggingInOverlay).getVisibility());

		// The Login page is removed once log-on succeeds, so its name field leaving the view tree
		// is how the test knows the page closed.
		waitUntil(() -> main.findViewById(R.id.EditTextSettingsName) == null);
		assertEquals(UserState.LoggedOn, MobileApplication.instance.userControl.getUserState());
		// Micro-units are divided by a million and shown with two decimals, and the US locale
		// gives a point as separator; for example, 5000000 becomes "EUR 5.00".
		String shown = String.format(Locale.US, "EUR %.2f", ProviderServer.account("demo").balanceMicro / 1e6);
		waitUntil(() -> shown.equals(balance.getText().toString()));
		assertEquals(View.VISIBLE, balance.getVisibility());
	}

	@Test
	public void refusesMissingCredentialsAndAWrongPassword() throws Exception {
		MainActivity main = AppDriver.start();
		View login = main.findViewById(R.id.ButtonSettingsLogin);
		// With both fields empty, the combined message comes first; with only the name filled, the
		// password-only message follows, so the checks run in that order.
		login.performClick();
		waitUntil(() -> toast().contains("Please enter your user name and password."));
		((TextView) main.findViewById(R.id.EditTextSettingsName)).setText("demo");
		login.performClick();
		waitUntil(() -> toast().contains("Please enter your password."));

		((TextView) main.findViewById(R.id.EditTextSettingsPassword)).setText("wrong");
		// A wrong password gets past the local checks and is refused by the server, which moves
		// the state to LoggedOnFailed.
		login.performClick();
		waitUntil(() -> toast().contains("The user name or password is not correct."));
		assertEquals(UserState.LoggedOnFailed, MobileApplication.instance.userControl.getUserState());
		// The latest toast carries both the general failure text and the server's reason.
		assertTrue(toast().contains("Log on failed"));
		// After a failure, the overlay is gone and the form stays usable; no balance was ever
		// fetched, so its amount is still null.
		assertEquals(View.GONE, main.findViewById(R.id.LoggingInOverlay).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.LinearLayoutLogin).getVisibility());
		assertNull(MobileApplication.instance.userControl.getBalance().amount);
	}

	@Test
	public void forgotUserNameAndPasswordOpenTheAccountRecoveryPage() throws Exception {
		MainActivity main = AppDriver.start();
		main.findViewById(R.id.ButtonForgotPassword).performClick();
		// No app handles https yet, so the button reports the failure in a toast instead of
		// throwing.
		waitUntil(() -> toast().contains("The website could not be opened."));
		// This registers a handler for VIEW intents with the https scheme, so the next clicks can
		// resolve an activity.
		AppDriver.installApp("browser", Intent.ACTION_VIEW, "https", null);
		// Clears intents started earlier, so getNextStartedActivity returns the one from the next
		// click.
		Shadows.shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.ButtonForgotUserName).performClick();
		Intent page = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://www.callservice.example/mobile/forgotpassword/index.php", page.getDataString());
		main.findViewById(R.id.ButtonForgotPassword).performClick();
		// Both forgot buttons open the same recovery page.
		assertEquals(page.getData(), Shadows.shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void withoutInternetOffersDiagnoseAndFeedback() throws Exception {
		MainActivity main = AppDriver.start();
		ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network and the server's lines dropped, the app can stay connected
		// through neither.
		Shadows.shadowOf(network).setActiveNetworkInfo(null);
		ProviderServer.dropLines();
		TextView state = main.findViewById(R.id.LoggingInText);
		// The state text both has to be shown and has to carry the message; text alone could sit
		// in a hidden view.
		waitUntil(() -> state.isShown() && "No internet connection".equals(state.getText().toString()));
		for (int button : new int[] {R.id.LayoutSettings_Diagnose, R.id.LayoutSettings_Feedback, R.id.LayoutSettings_Close}) {
			assertTrue(main.findViewById(button).isShown());
		}
		// Close dismisses the offer; a log-on attempt while still offline then brings back the
		// toast and the state text.
		main.findViewById(R.id.LayoutSettings_Close).performClick();
		((TextView) main.findViewById(R.id.EditTextSettingsName)).setText("demo");
		((TextView) main.findViewById(R.id.EditTextSettingsPassword)).setText("demo");
		main.findViewById(R.id.ButtonSettingsLogin).performClick();
		waitUntil(() -> toast().contains("There is no internet connection.") && state.isShown());
		main.findViewById(R.id.LayoutSettings_Feedback).performClick();
		// Feedback replaces the main pane's page with FeedbackActivity.
		waitUntil(() -> AppDriver.page(main, R.id.main_pane) instanceof app.callerid.FeedbackActivity);
	}
}
