/*
 * Tests CallActivity and the in-call keypad CallNumpadActivity on a real call placed from the
 * numpad to ProviderServer. The helper call logs on, dials, and waits until the server records the
 * call as connected and CKernel reports Connected. Only then does open build a fresh CallActivity
 * from an intent without extras, which reads the current call. Mute and speaker are checked
 * through MobileApplication's media state. Keypad results are handed back by returnResult, which
 * needs the intent that the most recent openKeypad saved in keypadIntent.
 */
package solredor.MobileVoip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solredor.MobileVoip.NumpadActivityTest.text;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import app.call.MediaState;
import shared.MobileVoip.MobileApplication;
import solredor.Jumblo.R;
import standin.server.ProviderServer;
import testsupport.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

	/** The seeded credit again, for the tests after this one. */
	@After
	public void restoreBalance() {
		ProviderServer.setBalance("demo", 5000000);
	}

	/** Logs on, dials the number on the numpad and opens the call screen the numpad starts, once connected. */
	private static ProviderServer.CallRecord call(String number) throws Exception {
		AppDriver.startLoggedOn("demo", "demo");
		// The numpad is built directly and the digits are typed on its keys, as a user would.
		NumpadActivity numpad = NumpadActivityTest.type(number);
		numpad.findViewById(R.id.imagebuttoncall).performClick();
		AppDriver.waitUntil(() -> NumpadActivityTest.started(CallActivity.class.getName()) != null);
		List<ProviderServer.CallRecord> calls = ProviderServer.account("demo").calls;
		// The account's call list keeps calls from earlier tests, so only the last record is
		// checked, and it must both carry this number and be connected.
		AppDriver.waitUntil(() -> !calls.isEmpty() && calls.get(calls.size() - 1).number.equals(number)
				&& calls.get(calls.size() - 1).connected);
		// the app has the answer too
		AppDriver.waitUntil(() -> CKernel.getInstance().GetCurrentCallState() == VoipCommonApplication.ECallState.Connected);
		// The record is returned so that tests can watch its ended and dtmf fields change.
		return calls.get(calls.size() - 1);
	}

	/**
	 * The call screen is not built from the intent the numpad started; with no extras, it has to
	 * find the call through the app's state.
	 */
	private static CallActivity open() {
		return Robolectric.buildActivity(CallActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)).setup().get();
	}

	/**
	 * Read anew on each use, so every assertion sees the state after the latest click.
	 */
	private static MediaState media() {
		return MobileApplication.instance.mediaControl.getState();
	}

	@Test
	public void showsTheCallWithItsControlsAndBackEndsIt() throws Exception {
		// The proximity sensor is registered before the call screen is created, so the screen can
		// find it; 0 counts as near and 5, the maximum range, as far.
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sensors).addSensor(proximity);
		ProviderServer.CallRecord record = call("+31201111111");
		CallActivity screen = open();
		AppDriver.waitUntil(() -> text(screen, R.id.textviewcallstate).equals("Connected"));
		assertEquals("+31201111111", text(screen, R.id.textviewtelephonenumber));
		Thread.sleep(1100); // the duration counts on the wall clock from the call's start, the ticker on the looper's
		// Advances the main looper by one second so the ticker redraws; the pattern accepts
		// 0:00:01 to 0:00:09 to allow for slack in the wall clock.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(text(screen, R.id.textviewduration), text(screen, R.id.textviewduration).matches("0:00:0[1-9]"));

		screen.findViewById(R.id.imagebuttonmicrophone).performClick();
		screen.findViewById(R.id.imagebuttonspeaker).performClick();
		// One click each turns mute and the speaker on, since both were off on a new call.
		assertTrue(media().muted && media().speakerOn);

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
		// Near hides the call frame, so a cheek cannot press buttons; far shows it again.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.call_frame).getVisibility());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.call_frame).getVisibility());

		// Back ends the call rather than just leaving it running: the screen finishes, the toast
		// appears, and the server marks the record ended.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals("Call ended", ShadowToast.getTextOfLatestToast());
		AppDriver.waitUntil(() -> record.ended);
	}

	@Test
	public void keypadSendsTonesReturnsAndStopEndsTheCall() throws Exception {
		ProviderServer.CallRecord record = call("+31202222222");
		CallActivity screen = open();
		// The speaker is turned on here so that stopping the call can later be seen to turn it
		// off.
		screen.findViewById(R.id.imagebuttonspeaker).performClick();

		CallNumpadActivity keypad = openKeypad(screen);
		// The keypad shows the call's number and state copied from the call screen.
		assertEquals("+31202222222", text(keypad, R.id.textviewcallnumpadtelephonenumber));
		assertEquals("Connected", text(keypad, R.id.textviewcallnumpadcallstate));
		keypad.findViewById(R.id.imagebutton1).performClick();
		keypad.findViewById(R.id.imagebuttonpound).performClick();
		// Tones reach the server in the order pressed and collect as one DTMF string.
		AppDriver.waitUntil(() -> record.dtmf.toString().equals("1#"));
		keypad.findViewById(R.id.imagebuttonreturn).performClick();
		returnResult(screen, keypad);
		// The return button's result keeps the call going.
		assertFalse(screen.isFinishing());

		keypad = openKeypad(screen);
		keypad.findViewById(R.id.imagebuttonstop).performClick();
		returnResult(screen, keypad);
		// The stop button's result ends the call: the screen finishes, the speaker is switched off
		// and the server sees the end.
		assertTrue(screen.isFinishing());
		assertFalse(media().speakerOn);
		AppDriver.waitUntil(() -> record.ended);
	}

	@Test
	public void farEndHangingUpClosesCallScreenAndKeypad() throws Exception {
		call("+31203333333");
		CallActivity screen = open();
		CallNumpadActivity keypad = openKeypad(screen);
		// The server ends the call from the far side, which must close both screens without any
		// tap; the keypad still finishes with RESULT_OK.
		ProviderServer.hangUpCall("demo");
		AppDriver.waitUntil(() -> screen.isFinishing() && keypad.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(keypad).getResultCode());
		assertEquals("Call ended", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Holds the intent of the last keypad opened, so returnResult can match the request it
	 * answers; each openKeypad overwrites it.
	 */
	private Intent keypadIntent;

	private CallNumpadActivity openKeypad(CallActivity screen) {
		screen.findViewById(R.id.imagebuttondialer).performClick();
		// The dialer button starts the keypad for a result, and the intent is taken from that
		// request.
		keypadIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CallNumpadActivity.class.getName(), keypadIntent.getComponent().getClassName());
		return Robolectric.buildActivity(CallNumpadActivity.class, keypadIntent).setup().get();
	}

	/** Hands the keypad's result back to the call screen, as the system does when the keypad finishes. */
	private void returnResult(CallActivity screen, CallNumpadActivity keypad) {
		assertTrue(keypad.isFinishing());
		// Only the result code matters to the call screen, so no data intent is passed.
		shadowOf(screen).receiveResult(keypadIntent, shadowOf(keypad).getResultCode(), null);
	}
}
