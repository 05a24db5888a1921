package app.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;
import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageFragmentTest {

	@Test
	public void sendsAnSmsThroughTheProvider() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		int before = ProviderServer.account("demo").sms.size();
		main.findViewById(R.id.nav_messages).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.new_message_button) != null);
		System.out.println("MESSAGES:\n" + AppDriver.texts(main.getWindow().getDecorView()));
		main.findViewById(R.id.new_message_button).performClick();
		AppDriver.waitUntil(() -> main.findViewById(R.id.layout_history_sms_edittext_recipient) != null);
		TextView recipients = main.findViewById(R.id.layout_history_sms_edittext_recipient);
		EditText text = main.findViewById(R.id.layout_history_sms_edittext_text);
		recipients.requestFocus();
		recipients.setText("0612340000");
		text.requestFocus();
		text.setText("Hello there");
		System.out.println("COMPOSE:\n" + AppDriver.texts(main.getWindow().getDecorView()));
		main.findViewById(R.id.layout_history_sms_button_send).performClick();
		AppDriver.waitUntil(() -> ProviderServer.account("demo").sms.size() > before);
		AppDriver.waitUntil(() -> ((ListView) main.findViewById(R.id.layout_history_sms_listview_sms)).getCount() > 0);
		System.out.println("SENT:\n" + AppDriver.texts(main.getWindow().getDecorView()));
	}
}
