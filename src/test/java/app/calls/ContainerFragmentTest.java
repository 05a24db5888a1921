package app.calls;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.sms.ui.CallDetailFragment;
import app.sms.ui.DebugSettingsFragment;
import app.sms.ui.EventListFragment;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;

/** The debug pages (settings, call overview, event log) as BaseActivity and the tab control's ContainerFragment show them. */
@RunWith(RobolectricTestRunner.class)
public class ContainerFragmentTest {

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
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(CallDetailFragment.class, page(main, R.id.detail_pane).getClass());
	}

	@Test
	public void tabContainerKeepsTheDebugChainOnItsBackStack() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		assertTrue(shown(main, TabControlFragment.class).startsWith("Call\nMessage\nMobile Top Up\nRecent\nContacts\n"));
		TabControlFragment tabs = (TabControlFragment) page(main, R.id.detail_pane);
		ContainerFragment call = (ContainerFragment) tabs.getCurrentTabFragment();
		FragmentManager body = call.getChildFragmentManager();
		assertEquals(CallTabControlFragment.class, body.findFragmentById(R.id.body_pane).getClass());

		for (BaseFragment page : new BaseFragment[] {new DebugSettingsFragment(), new CallDetailFragment(), new EventListFragment()}) {
			tabs.setMainFragment(page, null);
			ShadowLooper.idleMainLooper();
			assertSame(page, body.findFragmentById(R.id.body_pane));
		}
		assertEquals(3, body.getBackStackEntryCount());
		assertTrue(texts(call.getView()).contains("User: Log on demo"));

		assertTrue(call.onBackPressed());
		assertEquals(CallDetailFragment.class, body.findFragmentById(R.id.body_pane).getClass());
		// leaving the chain starts a fresh back stack
		tabs.setMainFragment(new DebugSettingsFragment(), null);
		ShadowLooper.idleMainLooper();
		assertEquals(1, body.getBackStackEntryCount());
		assertEquals(DebugSettingsFragment.class, body.findFragmentById(R.id.body_pane).getClass());
	}
}
