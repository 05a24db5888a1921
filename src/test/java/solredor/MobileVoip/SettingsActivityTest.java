/*
 * Tests SettingsActivity for a logged-on user, including the account name, the live balance and
 * the version, and the buttons that open the account page, the signup page and LogonActivity in
 * change-user mode. It also tests WebActivity's default page and the redirect to LogonActivity
 * when logged off. The open helper builds any activity with a bare intent. started drains intents
 * in order, so each check consumes what the previous actions started.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.NumpadActivityTest.started;
import static solredor.MobileVoip.NumpadActivityTest.text;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import solredor.Jumblo.R;
import standin.server.ProviderServer;
import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/** The seeded credit again, for the tests after this one. */
	@After
	public void restoreBalance() {
		ProviderServer.setBalance("demo", 5000000);
	}

	/**
	 * The intent carries no extras, so each screen runs with its defaults.
	 */
	private static <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	@Test
	public void showsTheAccountAndOpensItsPages() throws Exception {
		ProviderServer.setBalance("demo", 5000000);
		AppDriver.startLoggedOn("demo", "demo");
		SettingsActivity settings = open(SettingsActivity.class);
		// A logged-on user is not sent to log on; this also drains the intents started so far.
		assertNull(started(LogonActivity.class.getName()));
		assertEquals("demo", text(settings, R.id.EditTextSettingsName));
		assertEquals("EUR 5.00", text(settings, R.id.TextViewSettingsBalance));
		assertEquals("v.1.0", text(settings, R.id.TextViewSettingsVersion));
		// 4500000 micro-units becomes "EUR 4.50" while the screen is open, so the balance updates
		// live.
		ProviderServer.setBalance("demo", 4500000);
		AppDriver.waitUntil(() -> text(settings, R.id.TextViewSettingsBalance).equals("EUR 4.50"));

		settings.findViewById(R.id.ButtonSettingsBuyCredit).performClick();
		assertNotNull(started("https://www.callservice.example/mobile/myaccount.php?product=203"));
		settings.findViewById(R.id.ButtonSettingsCreateUser).performClick();
		assertNotNull(started("https://www.callservice.example/mobile/signup/?site=jumblo"));
		settings.findViewById(R.id.ButtonSettingsChangeUser).performClick();
		// ChangeUser is set, which keeps LogonActivity open for a user who is already logged on.
		assertTrue(started(LogonActivity.class.getName()).getBooleanExtra("ChangeUser", false));

		// With no extras, WebActivity loads the account page by default.
		ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)).setup();
		assertEquals("https://www.callservice.example/mobile/myaccount.php?product=203",
				shadowOf((WebView) web.get().findViewById(R.id.WebViewWebBrowser)).getLastLoadedUrl());
		// Runs the rest of the lifecycle so that the web view is torn down within this test.
		web.pause().stop().destroy();
	}

	@Test
	public void asksToLogOnWhenLoggedOff() throws Exception {
		AppDriver.start();
		open(SettingsActivity.class);
		// With no one logged on, opening settings sends the user to LogonActivity.
		assertNotNull(started(LogonActivity.class.getName()));
	}
}
