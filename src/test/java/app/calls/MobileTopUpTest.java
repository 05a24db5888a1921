package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.AppDriver.waitUntil;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import testsupport.AppDriver;

/** The Mobile Top Up tab: shown to a logged-on user only, and handed the number to top up. */
@RunWith(RobolectricTestRunner.class)
public class MobileTopUpTest {

	@Test
	public void topUpTabShowsOnceLoggedOnAndTakesTheNumberHandedOver() throws Exception {
		MainActivity main = AppDriver.start();
		MenuItem topUp = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_topup);
		assertFalse(topUp.isVisible());

		AppDriver.logOn(main, "demo", "demo");
		waitUntil(topUp::isVisible);

		Bundle number = new Bundle();
		number.putString("phonenumber", "+31612345678");
		main.navigateToTab(R.id.nav_topup, number);
		waitUntil(() -> main.findViewById(R.id.topup_phonenumber) != null);
		assertEquals("+31612345678", ((TextView) main.findViewById(R.id.topup_phonenumber)).getText().toString());
		assertEquals("Mobile Top Up", main.getSupportActionBar().getTitle());
	}
}
