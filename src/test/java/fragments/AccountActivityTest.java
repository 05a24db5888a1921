/*
 * Checks that, after log-on, the balance on the main screen follows the value set on
 * ProviderServer and changes colour when it gets low. It also checks that the More card Account
 * loads the account page inside the app's web view. The balance is stored on the server in
 * micro-units for the shared demo account, so it is set before the test and restored after it.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static testsupport.AppDriver.waitUntil;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;
import testsupport.AppDriver;

/** After log-on: the balance on the main screen follows the provider's, and More, Account opens the product's account page. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

	@After
	public void restoreTheBalance() {
		// Other test classes expect 5000000, shown as "EUR 5.00", so the value is put back even if
		// an assertion failed.
		ProviderServer.setBalance("demo", 5000000);
	}

	@Test
	public void showsTheBalanceAsItChangesAndTheProductsAccountPage() throws Exception {
		ProviderServer.setBalance("demo", 5000000);
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		TextView balance = main.findViewById(R.id.balance);
		waitUntil(() -> "EUR 5.00".equals(balance.getText().toString()));
		assertEquals(main.getColor(R.color.Balance), balance.getCurrentTextColor());
		// 400000 micro-units becomes "EUR 0.40", drawn in the BalanceLow colour, whereas 5.00 used
		// Balance; the threshold between them lies somewhere in that range.
		ProviderServer.setBalance("demo", 400000);
		waitUntil(() -> "EUR 0.40".equals(balance.getText().toString()));
		assertEquals(main.getColor(R.color.BalanceLow), balance.getCurrentTextColor());

		AppDriver.tapMoreCard(main, "Account");
		WebView page = main.findViewById(R.id.WebViewWebBrowser);
		// The page is loaded in the app's own WebView rather than handed to a browser, and the
		// product number travels in the query.
		assertEquals("https://www.callservice.example/mobile/myaccount.php?product=203", Shadows.shadowOf(page).getLastLoadedUrl());
	}
}
