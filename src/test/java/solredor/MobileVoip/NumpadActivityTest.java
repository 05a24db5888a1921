/*
 * Tests the numpad's editing keys and placing a call, and holds helpers that the other screen
 * tests share. type builds a numpad and clicks its keys, started drains the application's queue of
 * started intents up to the first match, and text reads a TextView. Because started consumes
 * intents, tests that call it see each started activity once and lose any they pass over.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import solredor.Jumblo.R;
import standin.server.ProviderServer;
import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class NumpadActivityTest {
	/**
	 * Indexed by digit, so DIGITS[c - '0'] is the key for that digit.
	 */
	private static final int[] DIGITS = {R.id.imagebutton0, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3,
			R.id.imagebutton4, R.id.imagebutton5, R.id.imagebutton6, R.id.imagebutton7, R.id.imagebutton8, R.id.imagebutton9};

	/** Opens the numpad (as the log-on screen does) and types the digits of the number on its keys. */
	static NumpadActivity type(String number) {
		NumpadActivity numpad = Robolectric.buildActivity(NumpadActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NumpadActivity.class)).setup().get();
		for (char c : number.toCharArray())
			numpad.findViewById(c == '+' ? R.id.imagebuttonplus : DIGITS[c - '0']).performClick();
		return numpad;
	}

	/** The next activity started for the class (an Intent's class name, else its data), passing over others. */
	static Intent started(String screen) {
		// Compares the component's class name, or the data string when there is no component, so a
		// URL can be looked for too; non-matching intents are discarded.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			if (screen.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getDataString()))
				return i;
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void typesTheNumberAndPlacesTheCall() throws Exception {
		ProviderServer.setBalance("demo", 5000000);
		AppDriver.startLoggedOn("demo", "demo");
		NumpadActivity numpad = type("0");
		// 5000000 micro-units shows as "EUR 5.00".
		assertEquals("EUR 5.00", text(numpad, R.id.balanceinfo));
		// "0" is deleted to empty, a long press on 0 gives "+", then star and pound give "+*#".
		numpad.findViewById(R.id.imagebuttondelete).performClick();
		numpad.findViewById(R.id.imagebutton0).performLongClick();
		numpad.findViewById(R.id.imagebuttonstar).performClick();
		numpad.findViewById(R.id.imagebuttonpound).performClick();
		assertEquals("+*#", text(numpad, R.id.number));
		// Two deletes leave "+", and the digits then build "+31201234567".
		numpad.findViewById(R.id.imagebuttondelete).performClick();
		numpad.findViewById(R.id.imagebuttondelete).performClick();
		for (char c : "31201234567".toCharArray())
			numpad.findViewById(DIGITS[c - '0']).performClick();

		numpad.findViewById(R.id.imagebuttoncall).performClick();
		// The call button both starts CallActivity and places the call, which the server records
		// with the full number.
		AppDriver.waitUntil(() -> started(CallActivity.class.getName()) != null);
		List<ProviderServer.CallRecord> calls = ProviderServer.account("demo").calls;
		AppDriver.waitUntil(() -> !calls.isEmpty() && calls.get(calls.size() - 1).number.equals("+31201234567"));
	}

	@Test
	public void theOlderScreensOpenWhereTheirReceiversMustBeMarkedAppOnly() throws Exception {
		AppDriver.start();
		// Android 14 refuses a receiver of the app's own broadcasts registered without an export flag.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		// setup creates, starts and resumes each screen, which is when receivers are registered;
		// the finally clears the property so that other tests are not checked this way.
		try {
			for (Class<? extends Activity> screen : List.of(LogonActivity.class, SettingsActivity.class,
					NumpadActivity.class, CallActivity.class, CallNumpadActivity.class))
				Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
		} finally {
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
	}
}
