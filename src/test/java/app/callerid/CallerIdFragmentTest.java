/*
 * Robolectric tests of the caller ID list and of adding a number through the verification wizard,
 * checked against the demo account on ProviderServer. openCallerIdPage logs on, opens the page,
 * checks the starting list and starts the wizard; each test then takes a different verification
 * path. These are checked through the provider's record of numbers and caller ID and through the
 * rows on screen. The After step brings the shared account back to its single mobile number, so
 * the tests can run in any order.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.AppDriver.click;
import static testsupport.AppDriver.toast;
import static testsupport.AppDriver.waitUntil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.call.AppUserControl;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;
import testsupport.AppDriver;

/** The caller ID page (More, Caller ID): the account's numbers, choosing one, and adding one through the verification wizard. */
@RunWith(RobolectricTestRunner.class)
public class CallerIdFragmentTest {

	/**
	 * Keeps only the account's original mobile number and makes it the caller ID again, whatever
	 * the test added or chose.
	 */
	@After
	public void restoreTheDemoAccount() {
		ProviderServer.Account demo = ProviderServer.account("demo");
		demo.numbers.removeIf(number -> !number.nr.equals("+31612345678"));
		demo.callerId = "+31612345678";
	}

	private static boolean hasNumber(String nr) {
		// Only verified entries count, and the match is on the exact text, so "31611112222" and
		// "+31611112222" are different numbers.
		return ProviderServer.account("demo").numbers.stream().anyMatch(number -> number.nr.equals(nr) && number.verified);
	}

	private static MainActivity openCallerIdPage() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.tapMoreCard(main, "Caller ID");
		String list = AppDriver.texts(main.findViewById(R.id.pnListViewPhoneList));
		// Only the start and end of the list are fixed: the inbound VoIP number and the verified
		// mobile first, then the two action rows last.
		assertTrue(list, list.startsWith("VoIP in\n+31850000100\nMobile\n+31612345678\nVerified\n") && list.endsWith("No caller ID\nAdd caller ID\n"));
		click(main.findViewById(R.id.pnListViewPhoneList), "Add caller ID");
		return main;
	}

	@Test
	public void addsANumberVerifiedByCodeChoosesNoneAndRemovesIt() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// With no SIM the wizard cannot offer this phone's own number, so the number is typed in
		// and the choice of verification type is awaited.
		Shadows.shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		MainActivity main = openCallerIdPage();
		((TextView) main.findViewById(R.id.add_callerid_number)).setText("+31611112222");
		main.findViewById(R.id.add_callerid_next).performClick();
		waitUntil(() -> main.findViewById(R.id.RelLayoutVerificationTypeSelectionText) != null
				&& main.findViewById(R.id.RelLayoutVerificationTypeSelectionText).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.RelLayoutVerificationTypeSelectionText).performClick();
		// The provider keys the issued code by the number without its plus sign, and the code
		// field appears only after the request.
		waitUntil(() -> ProviderServer.verificationCode("demo", "31611112222") != null && main.findViewById(R.id.entercode_code) != null);

		((TextView) main.findViewById(R.id.entercode_code)).setText("1");
		main.findViewById(R.id.entercode_verify).performClick();
		// A wrong code only toasts; the number stays off the account.
		waitUntil(() -> toast().contains("The code for 31611112222 is not correct."));
		assertFalse(hasNumber("31611112222"));
		((TextView) main.findViewById(R.id.entercode_code)).setText(String.valueOf(ProviderServer.verificationCode("demo", "31611112222")));
		main.findViewById(R.id.entercode_verify).performClick();
		// The right code both adds the number and makes it the caller ID on the provider, and the
		// wizard closes.
		waitUntil(() -> "31611112222".equals(ProviderServer.account("demo").callerId) && main.findViewById(R.id.verification_wizard) == null);
		assertTrue(hasNumber("31611112222"));

		ListView list = main.findViewById(R.id.pnListViewPhoneList);
		click(list, "No caller ID");
		// Choosing the No caller ID row changes the caller ID on the provider, and the wait ends
		// when it has been blanked.
		waitUntil(() -> "".equals(ProviderServer.account("demo").callerId));

		AppDriver.find(list, "31611112222").performLongClick();
		// Lets the long-press menu appear before its items are looked up.
		ShadowLooper.idleMainLooper();
		// The menu item to remove the number carries this label.
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove call history");
		waitUntil(() -> ProviderServer.account("demo").numbers.size() == 1 && AppDriver.find(list, "31611112222") == null);
		// With the added number gone, the list is back to exactly its starting rows.
		assertEquals("VoIP in\n+31850000100\nMobile\n+31612345678\nVerified\nNo caller ID\nAdd caller ID\n", AppDriver.texts(list));
	}

	@Test
	public void verifiesThisPhonesNumberWithTheSim() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM now reports this phone's number, so the wizard offers it for verification with a
		// proceed button.
		Shadows.shadowOf(phone).setLine1Number("+31622223333");
		MainActivity main = openCallerIdPage();
		waitUntil(() -> main.findViewById(R.id.button_proceed) != null);
		assertTrue(AppDriver.texts(main.findViewById(R.id.verification_wizard)).contains("+31622223333"));
		main.findViewById(R.id.button_proceed).performClick();
		// the provider's short call carries the code; the app keeps the result until the call has left the screen
		waitUntil(() -> hasNumber("+31622223333")
				&& RuntimeEnvironment.getApplication().getSharedPreferences("autoverify_prefs", 0).getBoolean("Success", false));
		// Pausing and resuming the screen, then letting three seconds of main-looper time pass, is
		// what lets the kept result be applied: the number becomes the caller ID and the wizard
		// closes.
		AppDriver.main.pause().resume();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		waitUntil(() -> "+31622223333".equals(ProviderServer.account("demo").callerId) && main.findViewById(R.id.verification_wizard) == null);
	}

	@Test
	public void reportsTheSimVerificationRefusedForTooManyAttemptsWithItsNumber() throws Exception {
		// the result of an earlier SIM verification of this phone's number, kept for the SIM step
		RuntimeEnvironment.getApplication().getSharedPreferences("autoverify_prefs", 0).edit().putBoolean("Available", true)
				.putInt("ResultCode", AppUserControl.VerificationInfo.ResultCode.rcAccountUsernameVelocityExceeded.getValue())
				.putString("AutoVerifyNumber", "+31622223333").putInt("PhoneType", UserAccount.PhoneNumberType.Mobile.getId())
				.putString("Title", "Verification").putString("Alert", "Too many attempts").commit();
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(phone).setLine1Number("+31622223333");
		// The kept result is found on opening, so its alert shows before any verification is
		// started.
		openCallerIdPage();
		waitUntil(() -> AppDriver.lastDialog().contains("Too many attempts"));
		// Confirming the alert sends the Verification_Done broadcast carrying the kept number and
		// its type.
		AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Takes the first broadcast with this action; get() throws if none was sent.
		Intent done = sent.stream().filter(i -> "MobibleVoipApplication_Broadcast_Verification_Done".equals(i.getAction())).findFirst().get();
		assertEquals("+31622223333", done.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber"));
		assertEquals(UserAccount.PhoneNumberType.Mobile.getId(), done.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
	}
}
