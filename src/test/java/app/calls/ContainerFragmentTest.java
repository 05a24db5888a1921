/*
 * Opens each debug page in MainActivity's detail pane through sendSwitchDetailsView and checks one
 * line of its text. Back afterwards must return to the page shown before the last one.
 */
package app.calls;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.sms.ui.CallDetailFragment;
import app.sms.ui.DebugSettingsFragment;
import app.sms.ui.EventListFragment;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;

/** The debug pages (settings, call overview, event log) as BaseActivity shows them in the detail pane. */
@RunWith(RobolectricTestRunner.class)
public class ContainerFragmentTest {

	/**
	 * Switches the detail pane to the given page, runs the posted UI work, checks that this page
	 * is now shown and returns all its texts.
	 */
	private static String shown(MainActivity main, Class<?> page) {
		main.sendSwitchDetailsView(page, null);
		ShadowLooper.idleMainLooper();
		assertEquals(page, page(main, R.id.detail_pane).getClass());
		return texts(page(main, R.id.detail_pane).getView());
	}

	@Test
	public void debugPagesShowInTheDetailPane() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		assertTrue(shown(main, DebugSettingsFragment.class).contains("Server: buy_credit = true"));
		assertTrue(shown(main, CallDetailFragment.class).contains("State: Idle"));
		assertTrue(shown(main, EventListFragment.class).contains("User: Log on demo"));
		// Back removes the event log and shows the call overview opened before it.
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(CallDetailFragment.class, page(main, R.id.detail_pane).getClass());
	}
}
