/*
 * Robolectric tests of two ways the app sends mail, each checked through the chooser intent it
 * starts. The first drives the Customer Service page through an empty message, a missing mail app
 * and a sent message. The second has ProviderServer ask for a mail and checks that the engine
 * reports the result and starts a chooser with the given address and text. mailThroughChooser
 * asserts the chooser and returns the mail wrapped in it.
 */
package app.callerid;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;

/** Mails from the phone: the Customer Service page, and the mail the provider asks the engine for. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	private static Intent mailThroughChooser(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void feedbackIsMailedThroughTheChooser() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		tapMoreCard(main, "Customer Service");
		main.findViewById(R.id.feedback_send).performClick();
		ShadowLooper.idleMainLooper();
		// An empty message is refused with a toast, and nothing is started.
		assertEquals("Please enter a message.\n", toast());

		((TextView) main.findViewById(R.id.feedback_text)).setText("Calls to Spain break up");
		main.findViewById(R.id.feedback_send).performClick();
		ShadowLooper.idleMainLooper();
		// Without an app taking ACTION_SEND the app toasts instead of starting the chooser.
		assertEquals("No mail app is installed.\n", toast());

		installApp("mail", Intent.ACTION_SEND, null, "*/*");
		main.findViewById(R.id.feedback_send).performClick();
		ShadowLooper.idleMainLooper();
		String text = mailThroughChooser(Shadows.shadowOf(main).getNextStartedActivity()).getStringExtra(Intent.EXTRA_TEXT);
		// The mail body starts with the typed message and adds the user name.
		assertTrue(text, text.startsWith("Calls to Spain break up\n") && text.contains("User: demo"));
		assertNull(page(main, R.id.main_pane));
	}

	@Test
	public void mailTheProviderAsksForGoesThroughTheChooser() throws Exception {
		startLoggedOn("demo", "demo");
		// Apps that take the chooser and ACTION_SEND are installed, so the requested mail can be
		// started.
		installApp("chooser", Intent.ACTION_CHOOSER, null, null);
		installApp("mail", Intent.ACTION_SEND, null, "*/*");
		ProviderServer.requestMail("demo", "support@example.org", "Call quality", "Please describe the problem");
		// The engine reports its result to the provider, which keeps it in mailResults; "ok" is
		// expected.
		waitUntil(() -> ProviderServer.account("demo").mailResults.size() > 0);
		assertEquals("ok", ProviderServer.account("demo").mailResults.get(0));
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Other activities may be started before it, so started intents are skipped until the
		// chooser is found.
		while (!Intent.ACTION_CHOOSER.equals(started.getAction())) {
			started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		Intent mail = mailThroughChooser(started);
		assertEquals("support@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Please describe the problem", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
