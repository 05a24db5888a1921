/*
 * Drives the main activity under Robolectric to check the top-up tab from both sides. The first
 * test starts logged off, logs on, navigates to the tab with a number in a Bundle, and reads back
 * the field, the action bar title and the broadcast the app sent. The second test mounts a
 * TabControlFragment by hand, shows the top-up tab, and logs off through UserAccount while holding
 * CLock. It then waits for the user state to change and for the control to fall back to the Call
 * tab.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.AppDriver.waitUntil;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.Jumblo.R;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabControlFragment;
import testsupport.AppDriver;

/** The Mobile Top Up tab: shown to a logged-on user only, and handed the number to top up. */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpTest {

	@Test
	public void topUpTabShowsOnceLoggedOnAndTakesTheNumberHandedOver() throws Exception {
		MainActivity main = AppDriver.start();
		// The item is looked up once and polled later, so the wait below only passes if visibility
		// changes on this same MenuItem object.
		MenuItem topUp = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_topup);
		assertFalse(topUp.isVisible());

		// Log-on completes asynchronously, so the item's visibility is polled rather than asserted
		// right away.
		AppDriver.logOn(main, "demo", "demo");
		waitUntil(topUp::isVisible);

		Bundle number = new Bundle();
		number.putString("phonenumber", "+31612345678");
		// "phonenumber" is the bundle key the top-up page takes its number from, as the next
		// assertions show.
		main.navigateToTab(R.id.nav_topup, number);
		// The page's views appear only after navigation has run, so the field is awaited before
		// its text is read.
		waitUntil(() -> main.findViewById(R.id.topup_phonenumber) != null);
		assertEquals("+31612345678", ((TextView) main.findViewById(R.id.topup_phonenumber)).getText().toString());
		assertEquals("Mobile Top Up", main.getSupportActionBar().getTitle());
		// the number goes to the app's own receivers only
		Intent sent = Shadows.shadowOf(main.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER".equals(i.getAction())).findFirst().get();
		// findFirst().get() throws if no broadcast had that action, which fails the test. A
		// package equal to the app's own means the intent was addressed to this app only.
		assertEquals(main.getPackageName(), sent.getPackage());
	}

	/** The tab control without the Message tab: the top-up tab shown goes at log-off and the Call tab is shown. */
	@Test
	public void tabControlDropsTheShownTopUpTabAtLogOff() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		// commit() writes the setting synchronously, so it is in place before the fragment below
		// is created.
		main.getSharedPreferences("app_settings", 0).edit().putBoolean("sms", false).commit();
		TabControlFragment tabs = new TabControlFragment();
		// commitNow attaches the fragment at once, so goToTab can be called on it immediately.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.detail_pane, tabs).commitNow();
		tabs.goToTab(TabFragmentType.MobileTopUp);
		waitUntil(() -> tabs.getCurrentFragmentType() == TabFragmentType.MobileTopUp);

		// Logoff runs while CLock is held. The unlock is in finally, so an exception from Logoff
		// cannot leave the lock held.
		CLock.getInstance().myLock();
		try {
			UserAccount.getInstance().Logoff();
		} finally {
			CLock.getInstance().myUnlock();
		}
		// The state change is awaited first and the tab switch second, so a timeout shows which of
		// the two stalled.
		waitUntil(() -> MobileApplication.instance.userControl.getUserState() != UserState.LoggedOn);
		waitUntil(() -> tabs.getCurrentFragmentType() == TabFragmentType.Call);
	}
}
