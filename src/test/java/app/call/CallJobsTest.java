/*
 * End-to-end Robolectric tests of calling. Each test starts the app through AppDriver, usually
 * logged on as demo, and often follows real time with PhoneAudio producing voice. The tests place
 * or receive calls against ProviderServer and then check the call screen, the call service's
 * foreground notification, the provider's call records and balance, the phone's call log, and
 * Android's audio and connectivity state. All tests share the demo account, so any field a test
 * changes on it is restored in a finally block, and followRealTime is switched off after every
 * test.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import audio.AudioFocusController;
import audio.EchoCancellerControl;
import shared.MobileVoip.MobileApplication;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import standin.server.ProviderServer;
import testsupport.AppDriver;
import testsupport.PhoneAudio;
import testsupport.PhoneProviders;

/**
 * PhoneAudio is installed as a Robolectric shadow for every test in the class, which is what lets
 * played() and playedVoice() be sampled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneAudio.class)
public class CallJobsTest {

	@After
	public void ownClock() {
		// Runs after every test, so the next one starts on the simulated clock again whether or
		// not the last one followed real time.
		AppDriver.followRealTime(false);
	}

	/** Dials from the Recent tab's dial pad, follows the call on the call screen (voice loops back) and hangs up with End. */
	@Test
	public void voipCallFromTheDialer() throws Exception {
		PhoneProviders.CallLogProvider callLog = PhoneProviders.callLog();
		AppDriver.grantCallPermissions();
		PhoneAudio.speak();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.followRealTime(true);
		// The balance is captured before the call so the charge can be checked afterwards.
		long balance = ProviderServer.account("demo").balanceMicro;

		// Sampled before dialing, so voice heard during the call can be told apart from earlier
		// sound.
		long heard = PhoneAudio.playedVoice();
		CallActivity call = AppDriver.dialVoip(main, "0201234567");
		String screen = AppDriver.texts(call.getWindow().getDecorView());
		assertTrue(screen, screen.contains("0201234567"));
		// The call service's shadow exposes the last foreground notification and whether the
		// foreground state was stopped.
		ShadowService service = Shadows.shadowOf(((MobileVoipApplication) MobileApplication.instance).getCallService());
		Notification notification = service.getLastForegroundNotification();
		assertEquals("0201234567", notification.extras.getString(Notification.EXTRA_TEXT));
		AppDriver.waitUntil(() -> AppDriver.texts(call.getWindow().getDecorView()).contains("Connected"));
		AppDriver.waitUntil(() -> AppDriver.texts(call.getWindow().getDecorView()).contains("0:00:01"));
		screen = AppDriver.texts(call.getWindow().getDecorView());
		// By the first second, the screen must show a charge of 0.010.
		assertTrue(screen, screen.contains("\u20ac 0.010"));
		AppDriver.waitUntil(() -> PhoneAudio.playedVoice() > heard);

		call.findViewById(R.id.fab_end_call).performClick();
		AppDriver.waitUntil(call::isFinishing);
		assertTrue(service.isForegroundStopped());
		// No sound may be played in the 300 ms after hang-up.
		long played = PhoneAudio.played();
		Thread.sleep(300);
		assertEquals(played, PhoneAudio.played());
		// The newest record on the provider belongs to this call.
		ProviderServer.CallRecord record = ProviderServer.account("demo").calls.get(ProviderServer.account("demo").calls.size() - 1);
		AppDriver.waitUntil(() -> record.ended);
		assertEquals(1, record.endCause);
		// The account is charged exactly 10000 in balanceMicro for this one call.
		assertEquals(balance - 10000, ProviderServer.account("demo").balanceMicro);
		AppDriver.waitUntil(() -> count(callLog, "0201234567") == 1);
		assertEquals(0, playReviewRequests()); // the provider gives this account no rating
	}

	/** After a paid call longer than the app's limit, an account the provider gives a review rating is asked to rate the app. */
	@Test
	public void ratingPromptAfterAPaidCall() throws Exception {
		// Giving the account a rating is what lets the prompt appear; the finally block sets it
		// back to null for the other tests.
		ProviderServer.account("demo").reviewRating = 4.0;
		try {
			AppDriver.grantCallPermissions();
			PhoneAudio.speak();
			MainActivity main = AppDriver.startLoggedOn("demo", "demo");
			AppDriver.followRealTime(true);
			CallActivity call = AppDriver.dialVoip(main, "0201234567");
			AppDriver.waitUntil(() -> AppDriver.texts(call.getWindow().getDecorView()).contains("0:00:01"));
			call.findViewById(R.id.fab_end_call).performClick();
			AppDriver.waitUntil(() -> playReviewRequests() == 1);
		} finally {
			ProviderServer.account("demo").reviewRating = null;
		}
	}

	/** The requests for the in-app review flow the Play library made of the phone (it notes each in the phone's log). */
	private static long playReviewRequests() {
		// Counts PlayCore log lines that contain requestInAppReview. The count covers the whole
		// test, which is why a call on an account without a rating expects 0.
		return ShadowLog.getLogsForTag("PlayCore").stream().filter(log -> log.msg.contains("requestInAppReview")).count();
	}

	/** Keypad, mute, speaker and Bluetooth during a call; hide, back through the notification, hang up from it. */
	@Test
	public void inCallControls() throws Exception {
		AppDriver.grantCallPermissions();
		PhoneAudio.speak();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.followRealTime(true);
		long heard = PhoneAudio.playedVoice();
		CallActivity call = AppDriver.dialVoip(main, "0201234567");
		// Waits on the engine's call state, not the screen text, before using the controls.
		AppDriver.waitUntil(() -> MobileApplication.instance.communicationControl.getCallState() == AppCallListener.CallState.Connected);
		AppDriver.waitUntil(() -> PhoneAudio.playedVoice() > heard);

		// Opens the in-call keypad and presses 1 and then 2; the provider must receive the tones
		// in that order as the string 12.
		call.findViewById(R.id.imagebuttondialer2).performClick();
		call.findViewById(R.id.imagebutton1).performClick();
		call.findViewById(R.id.imagebutton2).performClick();
		ProviderServer.CallRecord record = ProviderServer.account("demo").calls.get(ProviderServer.account("demo").calls.size() - 1);
		AppDriver.waitUntil(() -> record.dtmf.toString().equals("12"));

		call.findViewById(R.id.imagebuttonmicrophone).performClick();
		assertTrue(call.findViewById(R.id.imagebuttonmicrophone).isSelected());
		// Mute check: once played has grown by 16000, the voice count is sampled. While played
		// grows by another 16000, the voice count must not move. Unmuting must then let it grow
		// again.
		long played = PhoneAudio.played();
		AppDriver.waitUntil(() -> PhoneAudio.played() > played + 16000);
		long voice = PhoneAudio.playedVoice();
		AppDriver.waitUntil(() -> PhoneAudio.played() > played + 32000);
		assertEquals(voice, PhoneAudio.playedVoice());
		call.findViewById(R.id.imagebuttonmicrophone).performClick();
		AppDriver.waitUntil(() -> PhoneAudio.playedVoice() > voice);

		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		call.findViewById(R.id.imagebuttonspeaker).performClick();
		assertTrue(call.findViewById(R.id.imagebuttonspeaker).isSelected());
		assertTrue(audio.isSpeakerphoneOn());
		// No headset is connected in this test, so the Bluetooth button leads to the open-failed
		// toast, whose expected text ends with a newline.
		call.findViewById(R.id.imagebuttonbluetooth).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(call.getString(R.string.AppUserControl_OpenBluetoothFailed) + "\n", AppDriver.toast());

		call.findViewById(R.id.fab_hide_active_call).performClick();
		// Hiding the call must start MainActivity.
		assertEquals(MainActivity.class.getName(), Shadows.shadowOf(call).getNextStartedActivity().getComponent().getClassName());
		Notification notification = Shadows.shadowOf(((MobileVoipApplication) MobileApplication.instance).getCallService())
				.getLastForegroundNotification();
		// The notification's content intent reopens the call screen, which must still show the
		// number and Connected.
		CallActivity back = AppDriver.openCallActivity(Shadows.shadowOf(notification.contentIntent).getSavedIntent());
		String screen = AppDriver.texts(back.getWindow().getDecorView());
		assertTrue(screen, screen.contains("0201234567") && screen.contains("Connected"));
		// The notification's first action hangs up; the screen then closes and the provider marks
		// the record ended.
		notification.actions[0].actionIntent.send();
		AppDriver.waitUntil(back::isFinishing);
		AppDriver.waitUntil(() -> record.ended);
	}

	/**
	 * A Bluetooth headset in a call: an Android 13 phone asks for the Bluetooth permission at the Bluetooth button; once
	 * allowed, the headset connecting takes the call audio in communication mode.
	 */
	@Test
	public void bluetoothHeadsetTakesTheCallAudio() throws Exception {
		AppDriver.grantCallPermissions();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.followRealTime(true);
		CallActivity call = AppDriver.dialVoip(main, "0201234567");
		AppDriver.waitUntil(() -> MobileApplication.instance.communicationControl.getCallState() == AppCallListener.CallState.Connected);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// An enabled adapter with A2DP connected is how the test presents a headset.
		Shadows.shadowOf(adapter).setEnabled(true);
		Shadows.shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is raised to 33 only around the click, so the Android 13 permission path is
		// taken; the finally block restores the real value for all later code.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
		try {
			call.findViewById(R.id.imagebuttonbluetooth).performClick();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// The permission request goes out as an activity started for result, with the names in the
		// platform's REQUEST_PERMISSIONS_NAMES extra; BLUETOOTH_CONNECT must be the only one asked
		// for.
		Intent ask = Shadows.shadowOf(call).getNextStartedActivityForResult().intent;
		assertEquals(List.of(Manifest.permission.BLUETOOTH_CONNECT),
				List.of(ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));

		// Granting the permission before the broadcast means the connection change is handled with
		// the permission already held.
		Shadows.shadowOf(call.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		call.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		ShadowLooper.idleMainLooper();
		// Once the main looper has run the broadcast, audio must be in communication mode and the
		// Bluetooth button selected.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, call.getSystemService(AudioManager.class).getMode());
		assertTrue(call.findViewById(R.id.imagebuttonbluetooth).isSelected());
		call.findViewById(R.id.fab_end_call).performClick();
		AppDriver.waitUntil(call::isFinishing);
	}

	/** Call back with the chosen caller ID: cancelled at once, then run until the called side hangs up. */
	@Test
	public void callBack() throws Exception {
		PhoneProviders.CallLogProvider callLog = PhoneProviders.callLog();
		AppDriver.grantCallPermissions();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.followRealTime(true);
		List<ProviderServer.CallRecord> calls = ProviderServer.account("demo").calls;

		// The first call-back is ended at once from the call screen, and the test waits until the
		// provider marks the newest record ended before starting the second.
		CallActivity call = AppDriver.openCallActivity(callBackFromTheDialer(main));
		call.findViewById(R.id.fab_end_call).performClick();
		AppDriver.waitUntil(call::isFinishing);
		AppDriver.waitUntil(() -> calls.get(calls.size() - 1).ended);

		CallActivity second = AppDriver.openCallActivity(callBackFromTheDialer(main));
		ProviderServer.CallRecord record = calls.get(calls.size() - 1);
		// The provider sees the caller ID chosen in the dialog as number and the dialled number as
		// bNumber.
		assertEquals("+31612345678", record.number);
		assertEquals("0201234567", record.bNumber);
		AppDriver.waitUntil(() -> ((TextView) second.findViewById(R.id.callback_b_status)).getText().toString().startsWith("Connected"));
		assertTrue(((TextView) second.findViewById(R.id.callback_a_status)).getText().toString().startsWith("Connected"));
		// The provider ends the call-back from its side, and the call screen must close by itself.
		ProviderServer.hangUpCallBack("demo", 2);
		AppDriver.waitUntil(second::isFinishing);
		AppDriver.waitUntil(() -> count(callLog, "0201234567") == 1);
		// Exactly one outgoing entry may exist for the two call-backs, counting entries logged
		// with an empty number as well.
		assertEquals(1, count(callLog, "0201234567") + count(callLog, ""));
	}

	/**
	 * Chooses call-back on the Recent dial pad, expects the caller-ID list to offer the account's
	 * number first, picks it and returns the CallActivity intent that was started.
	 */
	private static Intent callBackFromTheDialer(MainActivity main) {
		AppDriver.dialFromRecent(main, "0201234567", R.id.fab_call_back_type);
		AlertDialog callerIds = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("+31612345678", callerIds.getListView().getAdapter().getItem(0));
		Shadows.shadowOf(callerIds).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		return AppDriver.nextStarted(main, CallActivity.class);
	}

	private static int count(PhoneProviders.CallLogProvider callLog, String number) {
		// Type 2 is CallLog.Calls.OUTGOING_TYPE, so only outgoing entries for this exact number
		// are counted; try-with-resources closes the cursor.
		try (Cursor c = callLog.query(CallLog.Calls.CONTENT_URI, null, "number = ? AND type = 2", new String[] {number}, null)) {
			return c.getCount();
		}
	}

	/** Local Access from the dialer: the provider's access number is dialed by the phone, its end is logged; abroad refused. */
	@Test
	public void localAccessCall() throws Exception {
		PhoneProviders.CallLogProvider callLog = PhoneProviders.callLog();
		AppDriver.grantCallPermissions();
		AppDriver.installPhoneDialer();
		ShadowTelephonyManager phone = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		// A SIM with country nl is the case in which Local Access dials the provider's access
		// number.
		phone.setSimOperator("20408");
		phone.setSimCountryIso("nl");
		// Local Access needs the account's wizard completed; the finally block resets the flag.
		ProviderServer.account("demo").wizardCompleted = true;
		try {
			MainActivity main = AppDriver.startLoggedOn("demo", "demo");
			AppDriver.dialFromRecent(main, "0201234567", R.id.fab_local_access_type);
			Intent[] dial = new Intent[1];
			AppDriver.waitUntil(() -> (dial[0] = nextPhoneCall()) != null);
			assertEquals("tel:+31208080100", dial[0].getDataString());
			// OFFHOOK followed by IDLE plays out the phone call from start to end, and the end is
			// what the app logs.
			phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
			phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
			AppDriver.waitUntil(() -> count(callLog, "0201234567") == 1);

			// With a SIM from country us, Local Access is refused: the no-geo-number toast shows
			// and no call intent is started.
			phone.setSimOperator("31000");
			phone.setSimCountryIso("us");
			AppDriver.dialFromRecent(main, "0201234567", R.id.fab_local_access_type);
			String refused = main.getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
			AppDriver.waitUntil(() -> AppDriver.toast().equals(refused + "\n"));
			assertEquals(null, nextPhoneCall());
		} finally {
			ProviderServer.account("demo").wizardCompleted = false;
		}
	}

	private static Intent nextPhoneCall() {
		// Drains the application's queue of started activities and returns the first ACTION_CALL.
		// Anything before it is discarded, and null means the queue emptied without finding one.
		for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_CALL.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	/** An app-to-app call offered by the provider rings until the caller gives up; it is logged as missed. */
	@Test
	public void incomingAppToAppSession() throws Exception {
		PhoneProviders.CallLogProvider callLog = PhoneProviders.callLog();
		AppDriver.grantCallPermissions();
		AppDriver.startLoggedOn("demo", "demo");
		AppCommunicationControl calls = MobileApplication.instance.communicationControl;

		// The returned session id is used to end this same session as missed.
		String session = ProviderServer.startIncomingSession("demo", "+31201112233", "Anna");
		AppDriver.waitUntil(() -> calls.getP2PState() == AppCallListener.P2PState.incomming);
		assertEquals(AppCallListener.CallDirection.P2PIncoming, calls.getCallDirection());
		ProviderServer.endIncomingSession(session, "Missed");
		AppDriver.waitUntil(() -> calls.getP2PState() == AppCallListener.P2PState.idle);
		AppDriver.waitUntil(() -> {
			// Type 3 is CallLog.Calls.MISSED_TYPE; the entry must carry both the caller's number
			// and the name the provider sent.
			try (Cursor c = callLog.query(CallLog.Calls.CONTENT_URI, null, "number = ? AND type = 3 AND name = ?",
					new String[] {"+31201112233", "Anna"}, null)) {
				return c.getCount() == 1;
			}
		});
		// Only the P2P broadcasts are kept: exactly two, first to the incoming state and then back
		// to idle; -1 is the default when the extra is missing.
		List<Intent> states = new ArrayList<>();
		for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ("solredor.MobileVoip.BroadCastId.P2P".equals(i.getAction())) {
				states.add(i);
			}
		}
		assertEquals(2, states.size());
		assertEquals(AppCallListener.P2PState.incomming.getCode(), states.get(0).getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", -1));
		assertEquals(AppCallListener.P2PState.idle.getCode(), states.get(1).getIntExtra("solredor.MobileVoip.Value.P2P_TO_STATE", -1));

		// aborting all calls while the next one rings ends the session
		ProviderServer.startIncomingSession("demo", "+31201112233", "Anna");
		AppDriver.waitUntil(() -> calls.getP2PState() == AppCallListener.P2PState.incomming);
		// Calling abortAllCalls while a session rings must bring the P2P state back to idle.
		calls.abortAllCalls();
		AppDriver.waitUntil(() -> calls.getP2PState() == AppCallListener.P2PState.idle);
	}

	/** A phone number of the emergency services is handed to the phone to call. */
	@Test
	public void emergencyNumberIsCalledByThePhone() throws Exception {
		AppDriver.grantCallPermissions();
		AppDriver.installPhoneDialer();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		// The emergency number is dialled as a VoIP call, yet it must be handed to the phone as
		// tel:112.
		AppDriver.dialFromRecent(main, "112", R.id.fab_voip_type);
		Intent[] dial = new Intent[1];
		AppDriver.waitUntil(() -> (dial[0] = nextPhoneCall()) != null);
		assertEquals("tel:112", dial[0].getDataString());
	}

	/** With the UDP disruption test on, a second call after an ended one gets through as well. */
	@Test
	public void secondCallWithUdpMonitoring() throws Exception {
		AppDriver.grantCallPermissions();
		PhoneAudio.speak();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.followRealTime(true);
		AppCommunicationControl calls = MobileApplication.instance.communicationControl;
		// UDP monitoring is started once and a call is placed twice; each call must reach
		// Connected and close after End.
		calls.startUdpMonitoring(60000, 60000);
		for (int i = 0; i < 2; i++) {
			CallActivity call = AppDriver.dialVoip(main, "0201234567");
			AppDriver.waitUntil(() -> calls.getCallState() == AppCallListener.CallState.Connected);
			call.findViewById(R.id.fab_end_call).performClick();
			AppDriver.waitUntil(call::isFinishing);
		}
	}

	/** Without a caller ID a call first asks: "Select now" opens the caller IDs; once calls without one are allowed, "Later" calls. */
	@Test
	public void callerIdCheckBeforeACall() throws Exception {
		AppDriver.grantCallPermissions();
		// An empty callerId on the account is what triggers the check; the finally block restores
		// the number for the other tests.
		ProviderServer.account("demo").callerId = "";
		try {
			MainActivity main = AppDriver.startLoggedOn("demo", "demo");
			AppDriver.dialFromRecent(main, "0201234567", R.id.fab_voip_type);
			String text = AppDriver.lastDialog();
			assertTrue(text, text.contains(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous)));
			// Select now (the positive button) opens the caller ID page, where No caller ID is
			// chosen; closing that page must not start a call.
			AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
			AppDriver.click(main.findViewById(R.id.main_pane), "No caller ID");
			main.findViewById(R.id.close_subview).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(null, AppDriver.nextStarted(main, CallActivity.class));

			AppDriver.dialFromRecent(main, "0201234567", R.id.fab_voip_type);
			text = AppDriver.lastDialog();
			assertTrue(text, text.contains(main.getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall)));
			// The second dialog shows the other message, and Later (the negative button) starts
			// the call screen with the number in its extra.
			AppDriver.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
			Intent call = AppDriver.nextStarted(main, CallActivity.class);
			assertEquals("0201234567", call.getStringExtra("MobibleVoipCallActivity_Phone_Number"));
		} finally {
			ProviderServer.account("demo").callerId = "+31612345678";
		}
	}

	/** With the microphone level at 0 (set under More), Mute in a call opens the volume control there; it sets the levels and Close returns to the call. */
	@Test
	public void volumeControlInACall() throws Exception {
		AppDriver.grantCallPermissions();
		PhoneAudio.speak();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.followRealTime(true);
		main.findViewById(R.id.nav_settings).performClick();
		ShadowLooper.idleMainLooper();
		AppDriver.click(main.getWindow().getDecorView(), "Volume Control");
		((SeekBar) main.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(0);
		main.findViewById(R.id.close_subview).performClick();
		ShadowLooper.idleMainLooper();

		CallActivity call = AppDriver.dialVoip(main, "0201234567");
		AppDriver.waitUntil(() -> MobileApplication.instance.communicationControl.getCallState() == AppCallListener.CallState.Connected);
		call.findViewById(R.id.imagebuttonmicrophone).performClick();
		ShadowLooper.idleMainLooper();
		// The Mute tap opens the panel instead of selecting the mute button.
		assertEquals(false, call.findViewById(R.id.imagebuttonmicrophone).isSelected());
		((SeekBar) call.findViewById(R.id.MicrophoneVolumeSeekbar)).setProgress(100);
		((CheckBox) call.findViewById(R.id.CheckBox_BoostMicrophoneVolume)).setChecked(true);
		assertEquals(400, EchoCancellerControl.getInstance().getMicrophoneVolume(true));
		AudioManager audio = (AudioManager) call.getSystemService(Context.AUDIO_SERVICE);
		((SeekBar) call.findViewById(R.id.SpeakerVolumeSeekbar)).setProgress(50);
		// Setting the speaker bar to 50 sets the call stream to half its maximum by integer
		// division, e.g. a maximum of 7 gives 3.
		assertEquals(audio.getStreamMaxVolume(AudioFocusController.getInstance().getAudioStreamType()) / 2,
				audio.getStreamVolume(AudioFocusController.getInstance().getAudioStreamType()));
		((CheckBox) call.findViewById(R.id.CheckBox_BoostSpeakerVolume)).setChecked(true);
		assertTrue(EchoCancellerControl.getInstance().isSpeakerBoostEnabled(true));
		// Close goes back to the call controls, not to the main screen
		call.findViewById(R.id.close_subview).performClick();
		ShadowLooper.idleMainLooper();
		// After Close, the panel's bar is gone from the call screen and no MainActivity was
		// started.
		assertEquals(null, call.findViewById(R.id.MicrophoneVolumeSeekbar));
		assertEquals(null, AppDriver.nextStarted(call, MainActivity.class));
		call.findViewById(R.id.fab_end_call).performClick();
		AppDriver.waitUntil(call::isFinishing);
	}

	/** An empty number places nothing; a second call shows the running one; no rate or no credit ends with the reason. */
	@Test
	public void callsRefused() throws Exception {
		AppDriver.grantCallPermissions();
		PhoneAudio.speak();
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		AppDriver.followRealTime(true);
		List<ProviderServer.CallRecord> calls = ProviderServer.account("demo").calls;
		main.findViewById(R.id.fab_dialpad).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.imagebuttoncall).performClick();
		ShadowLooper.idleMainLooper();
		// Pressing call with an empty dial pad leaves the action selector hidden and places
		// nothing.
		assertEquals(View.GONE, main.findViewById(R.id.bottom_action_selector).getVisibility());

		// The first call must add exactly one provider record; dialing again while it runs must
		// not add another.
		int placed = calls.size() + 1;
		CallActivity call = AppDriver.dialVoip(main, "0201234567");
		AppDriver.waitUntil(() -> calls.size() == placed);
		// Hiding the call leaves it running, and dialing another number then shows the running
		// call instead.
		call.findViewById(R.id.fab_hide_active_call).performClick();
		CallActivity shown = AppDriver.dialVoip(main, "0301234567");
		String screen = AppDriver.texts(shown.getWindow().getDecorView());
		assertTrue(screen, screen.contains("0201234567") && !screen.contains("0301234567"));
		assertEquals(placed, calls.size());
		shown.findViewById(R.id.fab_end_call).performClick();
		AppDriver.waitUntil(shown::isFinishing);

		CallActivity invalid = AppDriver.dialVoip(main, "12345");
		// A number without a rate fails with the provider's reason in a toast, and the call screen
		// closes.
		AppDriver.waitUntil(() -> AppDriver.toast().equals("Invalid number\nThere is no rate for 12345.\n"));
		AppDriver.waitUntil(invalid::isFinishing);

		long balance = ProviderServer.account("demo").balanceMicro;
		// A balance of 0 leads to the buy-credit dialog; the finally block restores the balance.
		ProviderServer.setBalance("demo", 0);
		try {
			AppDriver.dialVoip(main, "0201234567");
			String buy = main.getString(R.string.AppUserControl_ShowBuyCreditDialogMessage);
			AppDriver.waitUntil(() -> AppDriver.lastDialog().contains(buy));
			// the user closes the dialog: the call screen goes (no call is left counted for the next test)
			AppDriver.tapDialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
			// Dismissing the dialog must leave no active call counted, since the next test would
			// otherwise see it.
			AppDriver.waitUntil(() -> AppCallControl.getInstance().getActiveCallCount() == 0);
		} finally {
			ProviderServer.setBalance("demo", balance);
		}
	}

	/** The network goes and the line breaks: the app shows it is offline; when Wi-Fi is back it connects and logs on again. */
	@Test
	public void reconnectsWhenTheNetworkComesBack() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		ShadowConnectivityManager network = Shadows.shadowOf(main.getSystemService(ConnectivityManager.class));
		// Each broadcast is paired with the same active network on the ConnectivityManager, so the
		// intent and the manager agree.
		network.setActiveNetworkInfo(wifi(true));
		main.sendBroadcast(wifiChanged(wifi(true)));
		network.setActiveNetworkInfo(wifi(false));
		// A noConnectivity broadcast together with the provider dropping its lines takes the user
		// state to NoInternet.
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
		ProviderServer.dropLines();
		AppDriver.waitUntil(() -> MobileApplication.instance.userControl.getUserState() == IUserAccount.UserState.NoInternet);

		// Wi-Fi coming back must lead to LoggedOn again without any other action.
		network.setActiveNetworkInfo(wifi(true));
		main.sendBroadcast(wifiChanged(wifi(true)));
		AppDriver.waitUntil(() -> MobileApplication.instance.userControl.getUserState() == IUserAccount.UserState.LoggedOn);
	}

	/** The engine's check for a data connection on Wi-Fi does not make the next Wi-Fi report ask for a reconnect. */
	@Test
	public void noReconnectForWifiAlreadyUp() throws Exception {
		MainActivity main = AppDriver.startLoggedOn("demo", "demo");
		Shadows.shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi(true));
		main.sendBroadcast(wifiChanged(wifi(true)));
		ShadowLooper.idleMainLooper();
		// Reconnect requests are counted before the data-connection check; the check must not
		// change how the second, identical Wi-Fi report is handled.
		long asked = reconnectRequests();
		assertTrue(MobileApplication.instance.connectionMonitor.IConnectionsIsDataConnectionAvailable());
		main.sendBroadcast(wifiChanged(wifi(true)));
		ShadowLooper.idleMainLooper();
		assertEquals(asked, reconnectRequests());
	}

	private static long reconnectRequests() {
		// Counts the CONNECTION log lines containing Try to ReConnect over the whole test, so only
		// the difference between two counts matters.
		return ShadowLog.getLogsForTag("CONNECTION").stream().filter(log -> log.msg.contains("Try to ReConnect")).count();
	}

	/** Android's report of a change of the Wi-Fi network. */
	private static Intent wifiChanged(NetworkInfo wifi) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", ConnectivityManager.TYPE_WIFI).putExtra("networkInfo", wifi);
	}

	/** The phone's Wi-Fi network as Android describes it. */
	private static NetworkInfo wifi(boolean connected) {
		// The type is TYPE_WIFI with subtype 0; connected chooses CONNECTED or DISCONNECTED for
		// both the detailed and the plain state, and it also sets the available flag.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// The type name is set through reflection so that code reading it gets WIFI.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		return wifi;
	}
}
