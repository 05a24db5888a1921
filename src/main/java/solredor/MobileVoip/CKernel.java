/*
 * Bridges the screens that use this class onto the application's user, communication and media
 * controls. The constructor starts the call log and contact resolvers and registers receivers that
 * turn user-state and balance broadcasts into account-info and balance broadcasts, each sent only
 * within this package. getInstance builds a new kernel whenever the application object changes.
 * The tab call starts an activity by explicit intent, the selected number is stored and broadcast,
 * and the other calls read from or forward to MobileApplication.instance's controls.
 */
package solredor.MobileVoip;

import android.content.Context;
import android.content.Intent;

import java.util.Date;

import app.call.MediaState;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.MobileApplication;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.MobileVoip.ui.activities.BaseActivity;

/**
 * The older screens' kernel: a thin bridge onto today's controls (user control, communication
 * control, media control). The older screens were tabs of a tab host; a tab call opens the screen
 * of that tab by explicit intent. Besides CURRENT_USER_STATE and CURRENT_CALLSTATE, which today's
 * controls send, the older screens listen for CURRENT_ACCOUNT_INFO, USERBALANCE_INFORMATION and
 * SELECTED_PHONENUMBER, which are sent from here.
 */
public class CKernel {
	/**
	 * Tied to the context it was built with; getInstance compares that context with
	 * MobileApplication.instance.
	 */
	private static CKernel m_cInstance = null;

	private final Context m_cContext;
	private final BroadcastReceivers m_cReceivers;
	/**
	 * Empty until SetSelectedPhoneNumber runs.
	 */
	private String m_sSelectedPhoneNumber = "";
	private boolean m_bWasLoggedOn = false;
	private boolean m_bContactsTabEnabled = true;
	private boolean m_bFavoritesTabEnabled = true;
	private boolean m_bNumpadTabEnabled = true;
	private boolean m_bWebTabEnabled = true;

	/**
	 * Starts the older resolvers and relays today's user state and balance broadcasts as the
	 * account info and balance broadcasts of the older screens.
	 */
	private CKernel(Context context) {
		m_cContext = context;
		CallLogResolver.instance.Start(context);
		ContactResolver.instance.Start(context);

		m_cReceivers = new BroadcastReceivers(context);
		m_cReceivers.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent intent) {
				// Never null: GetCurrentAccountInfo substitutes an empty account info when the
				// user control has none.
				IUserAccount.UserAccountInfo cUserAccountInfo = GetCurrentAccountInfo();
				Intent cIntent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO");
				cIntent.putExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME", cUserAccountInfo.sUserName);
				// The password travels in the broadcast extras; sendBroadcast limits delivery to
				// this app's package.
				cIntent.putExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD", cUserAccountInfo.sPassword);
				sendBroadcast(cIntent);
			}
		});
		m_cReceivers.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent intent) {
				Intent cIntent = new Intent("solredor.MobileVoip.BroadCastId.USERBALANCE_INFORMATION");
				// The balance is read from the user control when the broadcast arrives, not from
				// the incoming intent.
				cIntent.putExtra("solredor.MobileVoip.Value.USERBALANCE_INFORMATION", GetUserBalanceInformation());
				sendBroadcast(cIntent);
			}
		});
		m_cReceivers.register();
	}

	/** One kernel per application object: a new one (a restarted app) gets a new kernel. */
	public static synchronized CKernel getInstance() {
		// The comparison is by identity: a different application object, as after a restart, gets
		// a new kernel built on it.
		if (m_cInstance == null || m_cInstance.m_cContext != MobileApplication.instance)
			m_cInstance = new CKernel(MobileApplication.instance);
		return m_cInstance;
	}

	/** The older broadcasts stay inside the app. */
	private void sendBroadcast(Intent intent) {
		// setPackage restricts the broadcast to this package, so only this app's receivers get it.
		intent.setPackage(m_cContext.getPackageName());
		m_cContext.sendBroadcast(intent);
	}

	public void SetSelectedPhoneNumber(String sPhoneNumber) {
		// Stored before broadcasting, so a receiver that calls GetSelectedPhoneNumber sees the new
		// value.
		m_sSelectedPhoneNumber = sPhoneNumber;
		Intent cIntent = new Intent("solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER");
		cIntent.putExtra("solredor.MobileVoip.Value.SELECTED_PHONENUMBER", sPhoneNumber);
		sendBroadcast(cIntent);
	}

	public String GetSelectedPhoneNumber() {
		return m_sSelectedPhoneNumber;
	}

	/** Opens the numpad screen, unless its tab is disabled. */
	public void ActivateNumpadTab() {
		if (!m_bNumpadTabEnabled)
			return;
		Intent cIntent = new Intent(m_cContext, NumpadActivity.class);
		// NEW_TASK is required to start an activity from a non-activity context; REORDER_TO_FRONT
		// brings an existing numpad screen forward instead of stacking a new one.
		cIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		m_cContext.startActivity(cIntent);
	}

	public void EnableContactsTab(boolean bEnable) {
		m_bContactsTabEnabled = bEnable;
	}

	public void EnableFavoritesTab(boolean bEnable) {
		m_bFavoritesTabEnabled = bEnable;
	}

	public void EnableNumpadTab(boolean bEnable) {
		m_bNumpadTabEnabled = bEnable;
	}

	public void EnableWebTab(boolean bEnable) {
		m_bWebTabEnabled = bEnable;
	}

	public void SetWasLoggedOn(boolean bWasLoggedOn) {
		m_bWasLoggedOn = bWasLoggedOn;
	}

	public boolean GetWasLoggedOn() {
		return m_bWasLoggedOn;
	}

	public IUserAccount.UserState getCurrentUserState() {
		return MobileApplication.instance.userControl.getUserState();
	}

	public IUserAccount.UserAccountInfo GetCurrentAccountInfo() {
		IUserAccount.UserAccountInfo cUserAccountInfo = MobileApplication.instance.userControl.getUserAccountInfo();
		// Falls back to an empty UserAccountInfo, so callers never get null.
		return cUserAccountInfo != null ? cUserAccountInfo : new IUserAccount.UserAccountInfo();
	}

	/**
	 * Stores the account and starts logging it on. True when the log on started; its outcome
	 * arrives as a CURRENT_USER_STATE broadcast.
	 */
	public boolean SetChangedUserAccount(String sUsername, String sPassword) {
		// Only the username and password are set; the other arguments are passed as empty strings
		// and -1.
		if (!MobileApplication.instance.userControl.setAccount(sUsername, sPassword, "", "", -1, "", -1))
			return false;
		// logOn returning 0 counts as started; any other value gives false.
		return MobileApplication.instance.userControl.logOn(sUsername) == 0;
	}

	public String GetUserBalanceInformation() {
		// Returns the balance's amount text as the user control reports it.
		return MobileApplication.instance.userControl.getBalance().amount;
	}

	/** The call's Dialing state, broadcast as CURRENT_CALLSTATE, opens the call screen. */
	public void StartCall(String sPhoneNumber) {
		// The second argument is null, and BaseActivity.current is passed along as it is.
		MobileApplication.instance.communicationControl.startCall(sPhoneNumber, null, BaseActivity.current);
	}

	public void StopCall() {
		MobileApplication.instance.communicationControl.stopCall();
	}

	public void SendDTMF(String sDtmf) {
		MobileApplication.instance.communicationControl.sendDtmf(sDtmf);
	}

	public VoipCommonApplication.ECallState GetCurrentCallState() {
		// Converts through the numeric code: the control's state code is parsed into an
		// ECallState.
		return VoipCommonApplication.ECallState.parse(MobileApplication.instance.communicationControl.getCurrentCallState().getCode());
	}

	public Date GetCallStartTime() {
		return MobileApplication.instance.communicationControl.getCallStartTime();
	}

	public void ToggleMicrophoneMute() {
		MobileApplication.instance.mediaControl.toggleMute();
	}

	public void ToggleSpeakerPhone() {
		MobileApplication.instance.mediaControl.toggleSpeaker();
	}

	public void setMicrophoneMute(boolean bMute) {
		MobileApplication.instance.mediaControl.setMuted(bMute);
	}

	public void setSpeakerPhone(boolean bOn) {
		MobileApplication.instance.mediaControl.setSpeakerOn(bOn);
	}

	public VoipCommonApplication.CAudioSettings GetAudioSettings() {
		// Only the speaker and mute values are copied from the media state, into a new settings
		// object on each call.
		MediaState cMediaState = MobileApplication.instance.mediaControl.getState();
		VoipCommonApplication.CAudioSettings cAudioSettings = new VoipCommonApplication.CAudioSettings();
		cAudioSettings.bSpeakerPhone = cMediaState.speakerOn;
		cAudioSettings.bMicrophoneMuted = cMediaState.muted;
		return cAudioSettings;
	}
}
