/*
 * Exercises the notifications inbox by feeding provider messages straight into the app's push
 * service, the way the push host would deliver them. pushed builds each message as a Bundle with
 * the host's own keys plus the given data pairs, and hands it to a freshly built service.
 * Depending on the data and on the page shown, a message either pops up a dialog, lands quietly in
 * the open inbox list, or, with no title at all, only reconfigures the call engine. Tests then
 * check the dialog text, the inbox rows, the status the provider records and the page or intent
 * the message leads to.
 */
package app.callerid;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import com.google.firebase.messaging.RemoteMessage;

import solredor.JavaVoipCommonCodebaseItf.Vtp.VtpProxies;
import solredor.Jumblo.R;
import solredor.MobileVoip.services.PushMessagingService;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;

/** The notifications inbox and the push messages (handed to the app's push service as the push host does). */
@RunWith(RobolectricTestRunner.class)
public class NotiBoxFragmentTest {

	/**
	 * Taken once when the class loads and shared by every test, so message times and the token are
	 * all relative to the same moment.
	 */
	private static final long NOW = System.currentTimeMillis();

	/** The push host hands the app's push service a message the provider sent; its data as key, value, ... */
	private static void pushed(String... data) {
		// The from, message id and sent time entries imitate what the push host adds itself before
		// the provider's data.
		Bundle message = new Bundle();
		message.putString("from", "provider");
		// nanoTime makes every pushed message's id different, even for two pushes in the same
		// millisecond.
		message.putString("google.message_id", "0:" + System.nanoTime());
		message.putLong("google.sent_time", System.currentTimeMillis());
		// Data comes as key, value pairs; an odd count would read past the end of the array at
		// data[i + 1].
		for (int i = 0; i < data.length; i += 2) {
			message.putString(data[i], data[i + 1]);
		}
		// A new service instance is created for each push, so nothing carries over in the service
		// object between messages.
		Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage(message));
		ShadowLooper.idleMainLooper();
	}

	private static void openInbox(MainActivity main) {
		Shadows.shadowOf(main).clickMenuItem(R.id.nav_notifications);
		ShadowLooper.idleMainLooper();
		assertEquals(NotiBoxFragment.class, page(main, R.id.main_pane).getClass());
	}

	@Test
	public void pushedMessagesAreListedOpenedAndLeadToTheNamedView() throws Exception {
		MainActivity main = start();
		// the push host gave the app's push service a token: the provider gets it with the account at log-on
		String token = "token-" + NOW;
		Robolectric.buildService(PushMessagingService.class).create().get().onNewToken(token);
		logOn(main, "demo", "demo");
		// The token goes to the provider in the background with the log-on, so the test polls the
		// account until it shows up.
		waitUntil(() -> token.equals(ProviderServer.account("demo").pushToken));

		// MessageStatusCreated is a time in milliseconds: NOW - 120000 is two minutes back, which
		// the inbox later shows as 2m ago.
		pushed("MessageStatusId", "1001", "MessageStatusCreated", String.valueOf(NOW - 120000), "ViewType", "4",
				"Title", "We listen", "Content", "Tell us what you think", "Button", "Write to us");
		// The dialog shows title, content, a Cancel button and the message's own button text, one
		// per line.
		assertEquals("We listen\nTell us what you think\nCancel\nWrite to us\n", lastDialog());
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		// NOW - 7200000 is two hours back, shown as 2h ago; this message has no Button entry, yet
		// it still pops a dialog that must be dismissed.
		pushed("MessageStatusId", "1002", "MessageStatusCreated", String.valueOf(NOW - 7200000), "Subject", "Welcome",
				"Content", "Thanks for joining");
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		openInbox(main);
		ExpandableListView list = main.findViewById(R.id.notibox_list);
		// The inbox loads its rows asynchronously, so the test waits for both messages before
		// reading them.
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("We listen\nTell us what you think\n2m ago\nWelcome\nThanks for joining\n2h ago\n", texts(list));

		// Opening the first row expands it and makes the app report to the provider, which records
		// 2 for message 1001 in its outbox; the test polls for that value.
		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		waitUntil(() -> Integer.valueOf(2).equals(ProviderServer.account("demo").outbox.get(1001)));
		// The action button exists only in the expanded row and, for this message's ViewType,
		// leads to FeedbackActivity.
		View action = list.findViewById(R.id.btAction);
		assertTrue(action.isShown());
		action.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(FeedbackActivity.class, page(main, R.id.main_pane).getClass());
	}

	@Test
	public void pushDialogLeadsToTheNamedViewOrIntoTheShownInbox() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		// Key order in a push does not matter, since every pair simply goes into the Bundle.
		pushed("Title", "Your caller ID", "Content", "Show who is calling", "Button", "Set it", "ViewType", "6",
				"MessageStatusId", "2001", "MessageStatusCreated", String.valueOf(NOW - 60000));
		assertEquals("Your caller ID\nShow who is calling\nCancel\nSet it\n", lastDialog());
		// The positive button is the message's own button; with this ViewType it opens
		// CallerIdFragment.
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CallerIdFragment.class, page(main, R.id.main_pane).getClass());
		waitUntil(() -> Integer.valueOf(2).equals(ProviderServer.account("demo").outbox.get(2001)));

		// while the inbox is shown a push goes into its list, without a dialog
		openInbox(main);
		ExpandableListView list = main.findViewById(R.id.notibox_list);
		waitUntil(() -> list.getChildCount() == 1);
		// Pushed while the inbox is shown: the message is added to the list without popping a
		// dialog.
		pushed("Title", "Top up", "Content", "Double credit today", "MessageStatusId", "2002", "MessageStatusCreated", String.valueOf(NOW));
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("", lastDialog());
		// The newest message heads the list.
		assertTrue(texts(list).startsWith("Top up\nDouble credit today\n"));
	}

	@Test
	public void pushDialogOpensItsWebAddress() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		installApp("browser", Intent.ACTION_VIEW, "https", null);
		// Empties the queue of started activities, so the checks below see only what the push
		// dialog starts.
		while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
			// the permission requests of the start
		}
		// a web push without its address opens nothing
		pushed("Title", "Offer", "Content", "See it", "Button", "Open", "ViewType", "12", "MessageStatusId", "4001",
				"MessageStatusCreated", String.valueOf(NOW - 60000));
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Without a Url entry the positive button starts nothing.
		assertNull(Shadows.shadowOf(main).getNextStartedActivity());
		pushed("Title", "Offer", "Content", "See it", "Button", "Open", "ViewType", "12", "Url", "https://example.com/?off=50%25",
				"MessageStatusId", "4002", "MessageStatusCreated", String.valueOf(NOW));
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent web = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The address reaches the browser intent exactly as pushed, with its percent escape
		// unchanged.
		assertEquals("https://example.com/?off=50%25", web.getDataString());
	}

	@Test
	public void silentPushHandsProxiesAndHostsToTheEngine() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		// a proxy on a closed port of this machine: the engine keeps it for later tests, whose line drops try it first
		pushed("ViewType", "50", "MessageStatusId", "3001", "MessageStatusCreated", String.valueOf(NOW - 60000),
				"proxies", "127.0.0.1,vtp,9", "dns", "sip.example.net,192.0.2.8", "settings", "KeepAliveSeconds,30");
		// This message has no title or content: its proxies entry is split into address, kind and
		// port, dns into host name and address, and settings into key and value, and all of them
		// are handed to the VtpProxies singleton.
		assertEquals("127.0.0.1", VtpProxies.getInstance().GetProxies().get(0).getIPAddress());
		assertEquals("192.0.2.8", VtpProxies.getInstance().LookupHost("sip.example.net"));
		assertEquals(30, VtpProxies.getInstance().GetSetting("KeepAliveSeconds", 0));
		// The empty dialog text shows that a push like this pops nothing up.
		assertEquals("", lastDialog());
		// a message pushed after it is stored after it: the inbox lists that one alone
		pushed("Title", "Top up", "Content", "Double credit today", "MessageStatusId", "3002", "MessageStatusCreated", String.valueOf(NOW));
		tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
		openInbox(main);
		ExpandableListView list = main.findViewById(R.id.notibox_list);
		waitUntil(() -> texts(list).contains("Top up"));
		// Exactly one row: the engine message pushed earlier never reaches the inbox.
		assertEquals(1, list.getChildCount());
	}
}
