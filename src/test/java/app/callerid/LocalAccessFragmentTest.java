package app.callerid;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;
import standin.server.ProviderServer;

/** The Local Access wizard (More > Local Access, or a Local Access call before the wizard was done). */
@RunWith(RobolectricTestRunner.class)
public class LocalAccessFragmentTest {
	/**
	 * Snapshot of the demo account taken before each test; the tests change its number list,
	 * wizard flag and own number, and restore writes these back.
	 */
	private ProviderServer.Account demo;
	private List<ProviderServer.Number> numbers;
	private boolean wizardCompleted;
	private String ownNumber;

	@Before
	public void keepTheAccount() {
		demo = ProviderServer.account("demo");
		// A copy rather than the list itself: restore clears demo.numbers, which would also empty
		// a saved reference to that same list.
		numbers = new ArrayList<>(demo.numbers);
		wizardCompleted = demo.wizardCompleted;
		ownNumber = demo.ownNumber;
	}

	/** Later test classes find the account's numbers and wizard as they were. */
	@After
	public void restore() {
		// Clearing and refilling keeps the very list object the server's account holds, instead of
		// putting a new list in its place.
		demo.numbers.clear();
		demo.numbers.addAll(numbers);
		demo.wizardCompleted = wizardCompleted;
		demo.ownNumber = ownNumber;
	}

	/**
	 * Robolectric's shadow of the application's TelephonyManager, through which the tests set what
	 * the SIM and the network report.
	 */
	private static ShadowTelephonyManager sim() {
		return Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
	}

	/** A Dutch SIM; the account at the provider has not done the wizard yet. */
	private static void insertDutchSim() {
		// Reset on the provider side so the app meets an account that still needs the wizard and
		// has no own number on record.
		ProviderServer.account("demo").wizardCompleted = false;
		ProviderServer.account("demo").ownNumber = "";
		// With these set, the wizard's first page offers Get started; before them it only asks for
		// a SIM card, as the first test shows.
		sim().setSimCountryIso("nl");
		sim().setNetworkCountryIso("nl");
		sim().setSimOperator("20408");
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static void tap(MainActivity main, int id) {
		main.findViewById(id).performClick();
		// Runs the UI work the click posted, so the next page or toast exists before the caller
		// looks at it.
		ShadowLooper.idleMainLooper();
	}

	/** Get started, the own number (too short is refused), the SIM and calling countries. */
	private static void walkToTheEnd(MainActivity main, String ownNumber) {
		tap(main, R.id.layout_local_access_button_get_started_f1);
		assertTrue(main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3).isShown());
		((TextView) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText("12");
		// The two digits typed just before are refused with a toast and the page stays put, so the
		// valid number is then typed over them in the same field.
		tap(main, R.id.layout_local_access_button_next_f3);
		assertEquals("Please enter a valid phone number.", toast());
		((TextView) main.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3)).setText(ownNumber);
		tap(main, R.id.layout_local_access_button_next_f3);
		// A valid number moves on to the SIM country page, which shows the country taken from the
		// SIM the test set up.
		assertTrue(main.findViewById(R.id.layout_local_access_text_view_simcard_country_f4).isShown());
		assertEquals("Netherlands", text(main, R.id.layout_local_access_text_view_simcard_country_f4));
		tap(main, R.id.layout_local_access_button_next_f4);
		assertEquals("Netherlands", text(main, R.id.layout_local_access_text_view_calling_country_f5));
		tap(main, R.id.layout_local_access_button_next_f5);
		// The summary page repeats the own number that was typed.
		assertEquals(ownNumber, text(main, R.id.layout_local_access_text_view_phonenumber_value_f6));
	}

	@Test
	public void wizardAddsTheOwnNumberToTheAccount() throws Exception {
		// Set before the start and with no SIM inserted yet: the More card must then say a SIM is
		// needed and hide Get started.
		ProviderServer.account("demo").wizardCompleted = false;
		MainActivity main = startLoggedOn("demo", "demo");
		tapMoreCard(main, "Local Access");
		assertEquals("Local Access needs a SIM card. Please insert one and try again.", text(main, R.id.layout_local_access_text_view_how_description_f1));
		assertFalse(main.findViewById(R.id.layout_local_access_button_get_started_f1).isShown());
		tap(main, R.id.close_subview);

		insertDutchSim();
		tapMoreCard(main, "Local Access");
		assertTrue(text(main, R.id.layout_local_access_text_view_how_description_f1).startsWith("Local Access lets you call"));
		walkToTheEnd(main, "0612345678");
		// Previous on the summary goes back to the calling-country page, where Finish completes
		// the wizard, so the test finishes from there.
		tap(main, R.id.layout_local_access_button_previous_f6);
		tap(main, R.id.layout_local_access_button_finish_f5);
		assertEquals("Thank you. Local Access is set up.\n", toast());
		// Once the wizard is done, no page is left in the main pane.
		assertNull(page(main, R.id.main_pane));
		// The app tells the provider in the background, so the test polls until the account is
		// marked done.
		waitUntil(() -> ProviderServer.account("demo").wizardCompleted);
		// The newest number is the last in the account's list, and it must be the own number the
		// wizard sent.
		ProviderServer.Number added = ProviderServer.account("demo").numbers.get(ProviderServer.account("demo").numbers.size() - 1);
		assertEquals("0612345678", added.nr);
		assertEquals("0612345678", ProviderServer.account("demo").ownNumber);
	}

	@Test
	public void withAReceiverTheLocalAccessCallIsPlaced() throws Exception {
		insertDutchSim();
		// the phone ran the app before and allowed its call log (the dial pad asks for nothing now)
		startedBefore();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
		MainActivity main = startLoggedOn("demo", "demo");
		installPhoneDialer();
		// Choosing the Local Access call type on a recent call opens the wizard, because
		// insertDutchSim left the account with the wizard not done.
		dialFromRecent(main, "00442071234567", R.id.fab_local_access_type);
		allowPermissions();
		assertEquals(LocalAccessFragment.class, page(main, R.id.main_pane).getClass());
		walkToTheEnd(main, "0687654321");
		// The summary page also names the number the call was for.
		assertEquals("00442071234567", text(main, R.id.layout_local_access_text_view_receiver_value_f6));

		tap(main, R.id.layout_local_access_image_view_call_f6);
		// Polls because the provider request and the call start happen after the tap returns; peek
		// leaves the intent queued so it can be read again below.
		waitUntil(() -> {
			Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return call != null && Intent.ACTION_CALL.equals(call.getAction());
		});
		List<Line> requests = ProviderServer.account("demo").localAccessRequests;
		// The last Local Access request holds the dialled number under nr and the provider's
		// answer under access; the phone call must go to tel: followed by that access value.
		assertEquals("00442071234567", requests.get(requests.size() - 1).get("nr"));
		assertEquals("tel:" + requests.get(requests.size() - 1).get("access"),
				Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}
}
