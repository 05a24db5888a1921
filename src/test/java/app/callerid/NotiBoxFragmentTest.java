package app.callerid;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Dns;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Proxy;
import solredor.JavaVoipCommonCodebaseItf.Vtp.VtpProxies;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;

/** The notifications inbox and the push messages (sent here as the push host would). */
@RunWith(RobolectricTestRunner.class)
public class NotiBoxFragmentTest {

	private static final long NOW = System.currentTimeMillis();

	/** The push host keeps what the provider pushed in the inbox store. */
	private static void stored(int id, long created, String json) {
		MobileApplication.instance.phoneDataControl.insertPushMessage2(new NotiboxMessage(created, id, "demo", created, 0, json));
	}

	private static void openInbox(MainActivity main) {
		Shadows.shadowOf(main).clickMenuItem(R.id.nav_notifications);
		ShadowLooper.idleMainLooper();
		assertEquals(NotiBoxFragment.class, page(main, R.id.main_pane).getClass());
	}

	private static Intent push(String action, String... extras) {
		Intent push = new Intent(action);
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		return push;
	}

	@Test
	public void inboxListsOpensAndSwitchesToTheNamedView() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		stored(1001, NOW - 120000, "{\"viewtype\":\"4\",\"title\":\"We listen\",\"content\":\"Tell us what you think\",\"buttontext\":\"Write to us\"}");
		stored(1002, NOW - 7200000, "{\"subject\":\"Welcome\",\"content\":\"Thanks for joining\"}");
		openInbox(main);
		ExpandableListView list = main.findViewById(R.id.notibox_list);
		waitUntil(() -> list.getChildCount() == 2);
		assertEquals("We listen\nTell us what you think\n2m ago\nWelcome\nThanks for joining\n2h ago\n", texts(list));
		// a push stored while the inbox is shown waits in the cache for the next fetch; the list stays as it was drawn
		int cached = MobileApplication.instance.phoneDataControl.getAllCachedPushMessages().size();
		stored(1003, NOW, "{\"title\":\"Later\",\"content\":\"Listed at the next fetch\"}");
		waitUntil(() -> MobileApplication.instance.phoneDataControl.getAllCachedPushMessages().size() == cached + 1);
		list.requestLayout();
		ShadowLooper.idleMainLooper();
		assertEquals(2, list.getChildCount());

		list.performItemClick(list.getChildAt(0), 0, 0);
		ShadowLooper.idleMainLooper();
		waitUntil(() -> Integer.valueOf(2).equals(ProviderServer.account("demo").outbox.get(1001)));
		View action = list.findViewById(R.id.btAction);
		assertTrue(action.isShown());
		action.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(FeedbackActivity.class, page(main, R.id.main_pane).getClass());
	}

	@Test
	public void pushDialogLeadsToTheNamedViewOrIntoTheShownInbox() throws Exception {
		MainActivity main = startLoggedOn("demo", "demo");
		push("MobibleVoipApplication_Broadcast_Push_Notification", "Title", "Your caller ID", "Content", "Show who is calling",
				"Button", "Set it", "ViewType", "6", "MessageStatusId", "2001", "MessageStatusCreated", String.valueOf(NOW));
		assertEquals("Your caller ID\nShow who is calling\nCancel\nSet it\n", lastDialog());
		tapDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CallerIdFragment.class, page(main, R.id.main_pane).getClass());
		waitUntil(() -> Integer.valueOf(2).equals(ProviderServer.account("demo").outbox.get(2001)));

		// while the inbox is shown a push goes into its list, without a dialog
		openInbox(main);
		ExpandableListView list = main.findViewById(R.id.notibox_list);
		stored(2002, NOW, "{\"title\":\"Top up\",\"content\":\"Double credit today\"}");
		push("MobibleVoipApplication_Broadcast_Push_Notification", "Title", "Top up", "Content", "Double credit today",
				"MessageStatusId", "2002", "MessageStatusCreated", String.valueOf(NOW));
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("", lastDialog());
		assertTrue(texts(list).startsWith("Top up\nDouble credit today\n"));
	}

	@Test
	public void silentPushHandsProxiesAndHostsToTheEngine() throws Exception {
		startLoggedOn("demo", "demo");
		// a proxy on a closed port of this machine: the engine keeps it for later tests, whose line drops try it first
		Intent push = new Intent("MobibleVoipApplication_Broadcast_Push_Notification_Proxies").putExtra("ViewType", "50")
				.putParcelableArrayListExtra("proxies", new ArrayList<>(Arrays.asList(new Proxy("127.0.0.1", "vtp", 9))))
				.putParcelableArrayListExtra("dns", new ArrayList<>(Arrays.asList(new Dns("sip.example.net", "192.0.2.8"))));
		RuntimeEnvironment.getApplication().sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		assertEquals("127.0.0.1", VtpProxies.getInstance().GetProxies().get(0).getIPAddress());
		assertEquals("192.0.2.8", VtpProxies.getInstance().LookupHost("sip.example.net"));
	}
}
