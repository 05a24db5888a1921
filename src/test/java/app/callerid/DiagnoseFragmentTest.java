package app.callerid;

import static org.junit.Assert.*;
import static testsupport.AppDriver.*;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import shared.MobileVoip.MobileApplication;
import testsupport.PhoneAudio;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

/** Diagnose (More > Diagnose): the test runs over the network, the provider log-on and the microphone; the report is mailed. */
@RunWith(RobolectricTestRunner.class)
public class DiagnoseFragmentTest {

	private static String shown(MainActivity main) {
		return ((TextView) main.findViewById(R.id.LayoutDiagnoseTextViewDiagnose)).getText().toString();
	}

	private static Intent mailed(MainActivity main) {
		Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void testRunsAndItsReportIsMailed() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivity main = startLoggedOn("demo", "demo");
		PhoneAudio.speak();
		installApp("mail", Intent.ACTION_SEND_MULTIPLE, null, "*/*");
		tapMoreCard(main, "Diagnose");
		waitUntil(() -> main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).isShown());
		assertTrue(shown(main), shown(main).contains("Provider: Logged on") && shown(main).contains("Test passed"));
		assertFalse(main.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose).isShown());

		main.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway).performClick();
		ShadowLooper.idleMainLooper();
		String text = mailed(main).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Diagnose OK") && text.contains("Test passed") && text.contains("LAST "));
		assertNull(page(main, R.id.main_pane));
	}

	@Test
	public void cancellingTheProgressStopsTheTest() throws Exception {
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		MainActivity main = startLoggedOn("demo", "demo");
		// the microphone has not given its first samples yet
		CountDownLatch microphone = new CountDownLatch(1);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try {
					microphone.await();
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		tapMoreCard(main, "Diagnose");
		assertTrue(lastDialog(), lastDialog().contains("Please wait"));
		ShadowDialog.getLatestDialog().cancel();
		waitUntil(() -> toast().contains("The diagnose was cancelled."));
		assertFalse(MobileApplication.instance.testController.isTestRunning());
		assertNull(page(main, R.id.main_pane));
		microphone.countDown();
	}

	@Test
	public void refusedDuringACall() throws Exception {
		grantCallPermissions();
		MainActivity home = startLoggedOn("demo", "demo");
		CallActivity call = dialVoip(home, "0201234567");
		call.findViewById(R.id.fab_hide_active_call).performClick();
		main.pause().resume();
		tapMoreCard(home, "Diagnose");
		assertEquals("Diagnose is not possible during a call.\n", toast());
		assertNull(page(home, R.id.main_pane));
		call.findViewById(R.id.fab_end_call).performClick();
		waitUntil(call::isFinishing);
	}
}
