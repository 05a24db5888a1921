package app.adapters;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackActivity;
import app.callerid.LocalAccessFragment;
import app.callerid.RegistrationFragment;
import app.sms.ui.VolumeControlFragment;
import audio.EchoCancellerControl;
import fragments.AccountActivity;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;

/** The More sheet: each card of SettingsGridAdapter does what the adapter says. */
@RunWith(RobolectricTestRunner.class)
public class SettingsGridAdapterTest {

	@Test
	public void loggedOnCardsOpenTheirPagesAndToggleTheProximitySensor() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		Object[][] cards = {{"Caller ID", CallerIdFragment.class}, {"Account", AccountActivity.class},
				{"Local Access", LocalAccessFragment.class}, {"Volume Control", VolumeControlFragment.class},
				{"Diagnose", DiagnoseFragment.class}, {"Customer Service", FeedbackActivity.class}};
		for (Object[] card : cards) {
			tapMoreCard(main, (String) card[0]);
			assertEquals((String) card[0], card[1], page(main, R.id.main_pane).getClass());
			assertNull(page(main, R.id.bottom_sheet_pane));
		}

		boolean before = EchoCancellerControl.getInstance().isProximityEnabled();
		tapMoreCard(main, "Proximity Sensor");
		assertEquals(!before, EchoCancellerControl.getInstance().isProximityEnabled());
		assertTrue(toast(), toast().contains("Proximity Sensor is " + (before ? "disabled" : "enabled")));
	}

	@Test
	public void loggedOffCardsRegisterOrRecoverTheAccount() throws Exception {
		MainActivity main = start();
		installApp("browser", Intent.ACTION_VIEW, "https", null);
		tapMoreCard(main, "Forgot Username");
		Intent browse = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		tapMoreCard(main, "Forgot Password");
		assertEquals(browse.getData(), Shadows.shadowOf(main).getNextStartedActivity().getData());

		tapMoreCard(main, "Register");
		assertEquals(RegistrationFragment.class, page(main, R.id.main_pane).getClass());

		// without a network only the message shows
		main.onBackPressed();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(null);
		tapMoreCard(main, "Register");
		assertTrue(lastDialog(), lastDialog().contains("You need an internet connection"));
		assertNull(page(main, R.id.main_pane));
	}
}
