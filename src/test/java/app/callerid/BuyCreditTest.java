/*
 * Robolectric tests that drive the buy-credit page through the running app and check what it shows
 * and what reaches ProviderServer. Each test logs on as demo, opens GooglePayFragment in one of
 * three ways and reads its views through the static helpers at the bottom. The helpers find the
 * page by its class-name tag, pick an amount the way a tap would, and wait for a named alert. The
 * demo balance and the wallet's ready flag live in shared static state, so they are saved before
 * and reset after every test.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppDriver.waitUntil;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.net.URLDecoder;

import com.google.android.gms.wallet.PaymentsClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentMethod;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;
import testsupport.AppDriver;

/** The buy-credit page: the route to it, a redirect payment and Google Pay, against the provider stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditTest {
	/**
	 * The demo account's balance as it was before the test, so changes made on ProviderServer
	 * (such as the zero set below) do not leak into other tests.
	 */
	private long balance;

	@Before
	public void keepBalance() {
		balance = ProviderServer.account("demo").balanceMicro;
	}

	@After
	public void restore() {
		ProviderServer.setBalance("demo", balance);
		// The wallet's ready flag is static, so it is switched off again for tests that expect
		// Google Pay to be unavailable.
		PaymentsClient.setReadyToPay(false);
	}

	@Test
	public void smsWithoutCreditOffersTheBuyCreditPage() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		// The balance drops to zero only after log-on, so sending the message below is what runs
		// into the missing credit.
		ProviderServer.setBalance("demo", 0);
		Bundle sms = new Bundle();
		sms.putBoolean("new", true);
		sms.putString("number", "+31201234567");
		// The bundle opens the messages tab on a new conversation with this number already filled
		// in.
		main.navigateToTab(R.id.nav_messages, sms);
		waitUntil(() -> main.findViewById(R.id.layout_history_sms_edittext_text) != null);
		((TextView) main.findViewById(R.id.layout_history_sms_edittext_text)).setText("Hello");
		main.findViewById(R.id.layout_history_sms_button_send).performClick();

		// Confirming the out-of-credit question is what opens the buy-credit page.
		clickOk(dialog("Your credit has run out. Do you want to buy credit now?"));
		GooglePayFragment page = page(main);
		// the first method the provider allows, with its amounts in the account's currency
		assertEquals("PayPal", text(page, R.id.txtPaymentMethodValue));
		assertEquals("Buy with PayPal", text(page, R.id.idealButton));
		AutoCompleteTextView amounts = page.getView().findViewById(R.id.dropdown_field_google_pay_products);
		// Four amounts are listed, and the first is shown with the euro sign as text, not as a
		// bare number.
		assertEquals(4, amounts.getAdapter().getCount());
		assertEquals("€ 5.00", amounts.getAdapter().getItem(0));
	}

	@Test
	public void redirectPaymentShowsCostsAndTheResult() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		// buyCredit is called only once the allowed payment methods have arrived from the
		// provider, so the page has a method to open with.
		waitUntil(() -> !MobileApplication.instance.phoneDataControl.getAllowedPaymentMethods().isEmpty());
		MobileApplication.instance.userControl.buyCredit();
		GooglePayFragment page = page(main);

		page.getView().findViewById(R.id.idealButton).performClick();
		// A buy tap before any amount is picked only raises this toast.
		assertEquals("Please select credit amount.", ShadowToast.getTextOfLatestToast());

		AutoCompleteTextView amounts = page.getView().findViewById(R.id.dropdown_field_google_pay_products);
		pick(amounts, 1);
		// Picking the second entry is done once its received amount shows; the costs are then
		// checked. For example, 10.00 + 0.35 fee = 10.35, 21% of that is 2.1735 and shows as 2.17,
		// and 10.00 + 0.35 + 2.17 = 12.52.
		waitUntil(() -> text(page, R.id.txtAmountReceiveValue).equals("10.00"));
		assertEquals("0.35", text(page, R.id.txtHandlingFeeValue));
		assertEquals("VAT (21%)", text(page, R.id.txtVatLabel));
		assertEquals("2.17", text(page, R.id.txtVatValue));
		assertEquals("12.52", text(page, R.id.txtTotalCostsValue));
		// amounts are listed: no note that there are none, no Google Pay bar over the PayPal button, the costs fit
		assertEquals("", text(page, R.id.google_pay_status));
		assertFalse(page.getView().findViewById(R.id.googlePayButton).isShown());
		View total = page.getView().findViewById(R.id.txtTotalCostsValue);
		// The total's text, less its right padding, must end inside its parent's width, so the
		// figure is not cut off.
		assertTrue(total.getRight() - total.getPaddingRight() <= ((View) total.getParent()).getWidth());

		page.getView().findViewById(R.id.idealButton).performClick();
		WebView web = page.getView().findViewById(R.id.webViewGooglePay);
		// the page posts the provider's redirect (turning DOM storage on first) once all its parameters are in
		waitUntil(() -> web.getSettings().getDomStorageEnabled());
		String post = MobileApplication.instance.phoneDataControl.getPaymentRedirectPostData();
		// Pulls the digits after paymentid= out of the posted form, e.g. "a=1&paymentid=17&b=2"
		// gives 17; the payment then exists on the provider at 1000 cents and status 0.
		long id = Long.parseLong(post.replaceAll(".*paymentid=(\\d+).*", "$1"));
		assertEquals(1000, ProviderServer.payment(id).cents);
		assertEquals(0, ProviderServer.payment(id).status);

		// the provider's page takes the payment (the test says so), then the browser goes to the success address
		ProviderServer.settlePayment(id, true);
		WebViewClient browser = Shadows.shadowOf(web).getWebViewClient();
		// The browser first reports the redirect page itself, then the return address taken from
		// the posted form; only that second, URL-decoded address leads to the result alert.
		browser.onPageStarted(web, MobileApplication.instance.phoneDataControl.getPaymentRedirectUrl(), null);
		browser.onPageStarted(web, URLDecoder.decode(post.replaceAll(".*returnurl=([^&]*).*", "$1"), "UTF-8"), null);
		clickOk(dialog("Payment Result: Success"));
		// After OK on the result the page is removed, so its tag is no longer found.
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(GooglePayFragment.class.getName()) == null);
	}

	@Test
	public void googlePayIsUnavailableUntilTheWalletIsReadyThenTheTokenReachesTheProvider() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		Bundle googlePay = new Bundle();
		googlePay.putInt("PaymentMethod", PaymentMethod.eGooglePay.getId());
		// as AppUserControl.buyCredit opens the page
		main.showFragment(GooglePayFragment.class, null, null, "Buy Credits", googlePay);
		GooglePayFragment page = page(main);
		assertEquals("Google Pay is not available.", text(page, R.id.google_pay_status));
		AutoCompleteTextView amounts = page.getView().findViewById(R.id.dropdown_field_google_pay_products);
		// The adapter is set only once the amounts arrive, so both null and its count are checked.
		waitUntil(() -> amounts.getAdapter() != null && amounts.getAdapter().getCount() == 4);
		pick(amounts, 1);
		// The same 10.00 amount totals 12.46 here against 12.52 with PayPal, so the costs depend
		// on the payment method.
		waitUntil(() -> text(page, R.id.txtTotalCostsValue).equals("12.46"));

		long before = lastPaymentId();
		page.getView().findViewById(R.id.googlePayButton).performClick();
		// While the wallet is not ready the tap only toasts this error, and no payment is created
		// on the provider.
		waitUntil(() -> "Payment Request Failed -> Error code: 402".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before, lastPaymentId());

		PaymentsClient.setReadyToPay(true);
		page.getView().findViewById(R.id.googlePayButton).performClick();
		// Once the wallet is ready, the same tap creates a new payment, which is then checked for
		// method, cents and status.
		waitUntil(() -> lastPaymentId() > before);
		ProviderServer.Payment payment = ProviderServer.payment(lastPaymentId());
		assertEquals(PaymentMethod.eGooglePay.getId(), payment.method);
		assertEquals(1000, payment.cents);
		assertEquals(0, payment.status);
	}

	/**
	 * Counts up from 1 while ProviderServer knows payment id + 1, so it returns the highest id
	 * when ids run 1, 2, 3 and so on without gaps. With payments 1 to 3 it returns 3, and with
	 * none it returns 0.
	 */
	private static long lastPaymentId() {
		long id = 0;
		while (ProviderServer.payment(id + 1) != null) {
			id++;
		}
		return id;
	}

	/**
	 * Waits first for the fragment tagged with the class name and then for its view, because the
	 * view is created after the fragment is added; the views read below exist only then.
	 */
	static GooglePayFragment page(MainActivity main) {
		waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag(GooglePayFragment.class.getName()) != null);
		GooglePayFragment page = (GooglePayFragment) main.getSupportFragmentManager().findFragmentByTag(GooglePayFragment.class.getName());
		waitUntil(() -> page.getView() != null);
		return page;
	}

	/** A tap on an entry of the amount list: its text goes into the field, then the list's click listener runs. */
	static void pick(AutoCompleteTextView amounts, int position) {
		// The false argument keeps the field from filtering and dropping down its list on the new
		// text.
		amounts.setText(amounts.getAdapter().getItem(position).toString(), false);
		// The listener gets null for the parent and the row view, and the position as the id as
		// well, so it must rely on the position alone.
		amounts.getOnItemClickListener().onItemClick(null, null, position, position);
	}

	/**
	 * Assumes the view with this id is a TextView; any other type fails with ClassCastException.
	 */
	static String text(GooglePayFragment page, int id) {
		return ((TextView) page.getView().findViewById(id)).getText().toString();
	}

	/** The alert in front once it shows this message. */
	static Dialog dialog(String message) {
		// Waits until the latest dialog is both showing and carries exactly this message, so an
		// older or hidden alert is never returned.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Assumes the dialog is an androidx AlertDialog, and taps its positive button as the user
	 * would.
	 */
	static void clickOk(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
