/*
 * Drives the app's outgoing VoIP, phone-to-phone, local-access and auto-verify calls, sends SMS,
 * and receives the engines' callbacks for these and for P2P sessions. Callbacks and user actions
 * update shared state (call state, P2P state under stateLock, session references, current
 * contact), and each change goes out as a broadcast Intent; notification and push broadcasts come
 * back through registerBroadcastReceivers. The constructor registers the receivers and the phone
 * listener, and initialize must follow before any call, since it supplies the stores and controls.
 * A GSM call going off hook ends app calls, and an ended call leaves one held call-log record that
 * is written at most once.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.CallControl.CallControl;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import solredor.JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import solredor.JavaVoipCommonCodebaseItf.LocalAccess.ILocalAccess;
import solredor.JavaVoipCommonCodebaseItf.LocalAccess.LocalAccess;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.P2P.IP2P;
import solredor.JavaVoipCommonCodebaseItf.P2P.P2P;
import solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;
import solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl.Phone2PhoneControl;
import solredor.JavaVoipCommonCodebaseItf.Sms.ISms;
import solredor.JavaVoipCommonCodebaseItf.Sms.Sms;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Dns;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Proxy;
import solredor.JavaVoipCommonCodebaseItf.Vtp.Setting;
import solredor.JavaVoipCommonCodebaseItf.Vtp.VtpProxies;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import b2.CallStateCallback;
import b2.VerificationIdGenerator;
import f2.ContactEnrichmentBlocker;
import logging.Logger;
import logging.ThreadGuard;
import solredor.Jumblo.R;
import solredor.MobileVoip.enums.PushNotificationViewType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import audio.AudioFocusController;
import diagnostics.CrashReporter;
import app.sms.ui.CallBackFragment;
import app.sms.ui.LoginFragment;
import app.calls.DialerFragment;
import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackActivity;
import app.callerid.LocalAccessFragment;
import app.callerid.NotiBoxFragment;
import app.callerid.RegistrationFragment;
import app.contacts.PhoneCallLog;
import app.contacts.ContactEnrichment;
import app.contacts.ContactNumber;
import app.contacts.ErrorType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.AppLog.EventLog;
import shared.MobileVoip.AppLog.LogSource;
import shared.MobileVoip.MobileApplication;

/**
 * Receives engine callbacks through AppCallListener and is also driven directly by screens and by
 * its own broadcast receivers. Many engine calls are wrapped in CLock's myLock and myUnlock, and
 * most results leave this class as broadcast Intents rather than direct UI calls.
 */
public class AppCommunicationControl implements AppCallListener {
    /**
     * Told onCallEnded on the end paths of VoIP, phone-to-phone and P2P calls, and onCallStarted
     * when a P2P session leaves idle; the UDP monitor also sets its UDP-disabled flag.
     */
    private NetworkMonitor networkMonitor;
    /**
     * Writes entries into the device call log. The last two insert arguments carry charge and
     * duration; only processPostponedCallLog fills them, and every other insert passes null.
     */
    private PhoneCallLog callLogStore;
    private AppCallListener.Listener listener = null;
    /**
     * Assigned only in setCurrentCallState, which compares this old value with the new one to
     * decide whether to block or unblock enrichment and start or stop the UDP monitor; writing it
     * anywhere else would skip that cleanup.
     */
    private AppCallListener.CallState currentCallState = AppCallListener.CallState.Idle;
    /**
     * Sent as CURRENT_CALLTYPE with every call-state and P2P broadcast. startCall sets it to
     * VoIPOut and an incoming session that is not refused sets it to P2PIncoming; it is not reset
     * when a call ends.
     */
    private AppCallListener.CallDirection callDirection = AppCallListener.CallDirection.None;
    /**
     * Used both as the key-value store for flags, ids and the unique call id, and for country
     * lookups by ISO code.
     */
    private CountryCodes preferenceStore;
    /**
     * Monitor for p2pState: onP2PEvent changes the state and getP2PState reads it while holding
     * this object.
     */
    final private Object stateLock = new Object();
    /**
     * Changed only by onP2PEvent. Any state other than idle counts as a running call in
     * isCallActive, and makes stopAnyCalls, abortAllCalls and onUserStateChanged end or reset the
     * session.
     */
    private AppCallListener.P2PState p2pState = AppCallListener.P2PState.idle;
    /**
     * Plays ringing, ringback, busy and error tones, and is stopped at each call end.
     */
    private CallMediaControl callMediaControl;
    /**
     * Engine reference of the last VoIP call, set when CallControl.StartCall returns 0. EndCall,
     * AudioDeviceStopped and SendDtmf use it, and it is not cleared when the call ends.
     */
    private int callReference;

    /**
     * Overwritten by every P2P callback with the reference the engine reports, so endP2PSession
     * ends the session named by the latest callback.
     */
    private int p2pSessionReference;

    /**
     * Null until Connected and again after processCallLog, so prepareCallLog dates a call that
     * never connected with the time it ends.
     */
    private Date callStartTime; // startzeit des phesenden (callstate connected) anrufs
    /**
     * Last end cause given to setCurrentCallState: setCallState passes -1 and End passes the
     * engine's cause.
     */
    private int endCause;
    /**
     * Caller number and name of the latest incoming P2P session that was not refused as busy.
     */
    private String incomingParty;
    private String incomingName;

    /**
     * Record built by prepareCallLog and held until processCallLog or processPostponedCallLog
     * writes it; null means nothing is waiting.
     */
    private CallLogRecord postponedCallLog = null;
    Timer callTimer = new Timer();
    /**
     * Application id passed to every call-log insert.
     */
    private String appId;
    /**
     * The conversation store from initialize. It receives sent SMS and their results, supplies the
     * SIM network and country codes, and is told when the phone returns to idle.
     */
    private CallHistoryModel messageStore;
    /**
     * Sent SMS waiting for ISmsResult, keyed by the engine reference (an autoboxed Integer). An
     * entry is added only when the send request succeeded and is removed when its result arrives.
     */
    private Hashtable pendingSmsByReference = new Hashtable();
    /**
     * Created by startUdpMonitoring, or null when either delay was zero. setCurrentCallState
     * starts it on entering Dialing and stops it when an active call turns Ended or Idle.
     */
    UdpDisruptionMonitor udpDisruptionMonitor = null;

    /**
     * Non-null from a successful Phone2PhoneControl.StartCall until endPhone2PhoneCall or
     * IPhone2PhoneControlCallEnd clears it. While set, isCallActive is true and a second
     * phone-to-phone call is refused.
     */
    Integer phone2PhoneReference=null;
    /**
     * Reference of the local-access request in flight. requestLocalAccessNumber cancels it before
     * making a new request, and each of the two result callbacks clears it.
     */
    Integer localAccessReference=null;


    /**
     * Set from outside through setCallPending; while true, startCall and startPhone2PhoneCall
     * refuse with the blocked-state toast.
     */
    boolean callPending;
    int counter = 0;

    /**
     * Number and name of the call in progress, set by setCurrentContact and cleared to an empty
     * number and a null name when a call ends. prepareCallLog reads them, so it must run before
     * they are cleared.
     */
    private String currentPhoneNumber = "";
    private String currentContactName = "";
    /**
     * Reset to 0 at each call end in this class; other values arrive only through setLastStatus.
     */
    private int lastStatus = 0;
    /**
     * Cache for getCurrencySymbol. An empty string (unknown currency) fails the cache check, so
     * the account currency is looked up again on the next call.
     */
    private String currencySymbol = null;
    /**
     * Formatted tariff text from the last Charge callback, cleared when the call ends.
     */
    private String callCharge = "";
    private String pendingHint = null;
    /**
     * Number dialled by startAutoVerifyCall, handed to onAutoVerifyCallEnded when the phone
     * returns to idle.
     */
    private String autoVerifyNumber = "";
    /**
     * Set once a listener registration succeeded. It stays false while READ_PHONE_STATE is not
     * granted, so later startPhoneListener calls try again.
     */
    private boolean phoneListenerRegistered = false;
    /**
     * True while the phone reports ringing or off hook; IP2PIncommingSession refuses incoming P2P
     * sessions as busy while it is set.
     */
    private boolean phoneBusy = false;
    /**
     * Private preferences file whose Allowed flag decides whether checkCallerIdBeforeCall stops a
     * call that has no caller id.
     */
    SharedPreferences callerIdPreferences;

    /**
     * Persisted under smswarned and calleridwarned, so each missing-caller-id warning is shown at
     * most once, even across restarts.
     */
    private boolean smsWarned = false;
    private boolean callerIdWarned = false;
    /**
     * Set just before the GSM call to a local-access or auto-verify number is started. The phone
     * listener consumes the flag when the phone returns to idle, and checks local access first.
     */
    private boolean localAccessCallPending = false;
    private boolean autoVerifyCallPending = false;
    /**
     * Receivers registered by the constructor; registerBroadcastReceivers fills it before register
     * is called.
     */
    private BroadcastReceivers broadcastSubscription;
    /**
     * Only one of these two is created, depending on the SDK level: the PhoneStateListener below
     * Android 12 (S) and the CallStateCallback from S on.
     */
    private PhoneStateListener legacyCallStateListener;
    private CallStateCallback callStateCallback;
    /**
     * Set while a record is being written, so processCallLog and processPostponedCallLog do not
     * write the same record twice.
     */
    private boolean callLogInserting = false;

    /**
     * Blocked while a call dials and unblocked when it ends, both through setCurrentCallState.
     */
    private ContactEnrichment contactEnrichment;

    /**
     * Static, and set by every startCall, including calls that are then refused.
     */
    static BaseActivity currentActivity;
    /**
     * Supplies access checks, caller id, alerts, toasts and the buy-credit flows; set by
     * initialize.
     */
    private AppUserControl userControl;
    /**
     * Setup charge text from the last Charge callback, read through getSetupCharge.
     */
    String setupChargeText = "";
    /**
     * Context given to the constructor, used for resources, broadcasts, permission checks and
     * starting activities.
     */
    private Context context;

    // gespeichertes callLog eintragen, mit den Details die von TotalCharge zurückkommen
    private void processPostponedCallLog(long setupCharge, long tariff) {
        // Writes the held record with the total charge and the duration from TotalCharge as the
        // last two insert arguments. A record is written at most once. Whichever of this method
        // and processCallLog runs first writes it and sets postponedCallLog to null, and the other
        // then finds nothing. End, stopCall and onAudioDeviceStopped all run waitForCharge, so a
        // TotalCharge that arrives after them only traces.
        Logger.log("APPCOM", "["+getClass().getName()+"] processPostponedCallLog()");
        if (   (postponedCallLog!=null)
                && !callLogInserting) {
            callLogInserting = true;
            // callStartTime is left untouched here; only processCallLog clears it, and the next
            // Connected overwrites it.
            callLogStore.insert(postponedCallLog.callDate, CallLog.Calls.OUTGOING_TYPE, appId, postponedCallLog.number, postponedCallLog.contactName, setupCharge, tariff);
            postponedCallLog = null;
            callLogInserting = false;
        } else {
            ThreadGuard.trace(this, "processPostponedCallLog - No postponed call log for charge %d and duration %d, m_bInsertingCallLog: %d, mCallLog: %x", setupCharge, tariff, callLogInserting, postponedCallLog);
        }
        return;
    }

    /**
     * Copies the SIM network code held by messageStore into LocalAccess. requestLocalAccessNumber
     * calls it when the stored code is -1 and reads the code again afterwards.
     */
    private void syncSimOperatorCode() {
        LocalAccess.getInstance().SetSIMImsiOperatorCode(messageStore.getSimMobileNetworkCode());
    }

    /**
     * Must run after the constructor and before any call method or engine callback, since
     * messageStore, userControl, networkMonitor, callLogStore, callMediaControl and the preference
     * store stay null until here. It also attaches contactEnrichment to the blocker singleton.
     */
    public void initialize(
            CallMediaControl callMediaControl,
            final AppUserControl userControl,
            final NetworkMonitor networkMonitor,
            PhoneCallLog callLogStore,
            CountryCodes preferenceStore,
            CallHistoryModel conversationStore,
            CallHistoryModel store,
            CallHistoryModel historyModel2,
            ContactEnrichment contactEnrichment,
            AppSettings appSettings
             ) {
        this.callMediaControl = callMediaControl;
        this.networkMonitor= networkMonitor;
        this.callLogStore = callLogStore;
        this.userControl = userControl;
        this.preferenceStore = preferenceStore;
        messageStore = conversationStore;
        this.contactEnrichment= contactEnrichment;
        ContactEnrichmentBlocker.getInstance().attach(contactEnrichment);
        this.smsWarned = preferenceStore.getBoolean("smswarned", false);
        this.callerIdWarned = this.preferenceStore.getBoolean("calleridwarned", false);
        // Needs preferenceStore, so it must stay after the assignments above; a new id is
        // generated and stored on every initialize.
        GenerateVerificationAppId();


    }

    /**
     * Registers the broadcast receivers and the phone-state listener at once. startPhoneListener
     * succeeds only when READ_PHONE_STATE is already granted, so startCall and startLocalAccess
     * try again later.
     */
    public AppCommunicationControl(Context context, String appId) {
        this.context = context;
        this.appId = appId;

        broadcastSubscription = new BroadcastReceivers(context);
        registerBroadcastReceivers(broadcastSubscription);
        broadcastSubscription.register();

        Logger.log("CALLSTATE]","[AppCommunicationControl] -> Setup CallState listeners");

        // Both are called; each builds its listener only on its own SDK range, so
        // startPhoneListener finds exactly the one it registers.
        initPhoneStateListener();

        initTelephonyCallback();
        startPhoneListener();
        callerIdPreferences = context.getSharedPreferences("anonymous_callerid",
                Context.MODE_PRIVATE);

    }

    /**
     * Stores the flag and broadcasts PHONE_BUSY, with the flag under an extra of the same name. It
     * runs on every state the listener reports, even when the value did not change.
     */
    private void setPhoneBusy(boolean busy) {
        ThreadGuard.trace(this, "SetPhoneBusy - ******###### phoneBusy=%s ######******", Boolean.toString(busy));
        EventLog.log(LogSource.Phone, busy ? "Phone is busy" : "Phone is not busy");
        this.phoneBusy = busy;

        // broadcast Intent
        Intent i = new Intent("solredor.MobileVoip.Value.PHONE_BUSY");
        i.putExtra("solredor.MobileVoip.Value.PHONE_BUSY", busy);
        context.sendBroadcast(i);
    }

    /**
     * Starts a phone-to-phone call with sName as the A side and sNumber as the B side, only when
     * both are non-empty and different. From startCallBackChecked, number 123 with return number
     * 456 gives StartCall(A=456, B=123); equal numbers start nothing and show nothing.
     */
    private void startPhone2PhoneCallIfValid(Context ctx, final String sNumber, final String sName)
    {
        if ((sName!=null && sNumber!=null)
                &&(sName.length()!=0 && sNumber.length()!=0 &&!sName.equals(sNumber)))
        {
            startPhone2PhoneCall(sName, sNumber);
        }
    }

    /**
     * Until the local-access wizard is completed, shows LocalAccessFragment in main_pane with the
     * number and name as arguments and puts it on the back stack. Afterwards it stores the number
     * as active and requests a local-access number straight away. A ctx that is not a
     * FragmentActivity only logs and shows nothing.
     */
    private void showLocalAccessDialog(final Context ctx, final String sNumber, final String sName) {
        if (!LocalAccess.getInstance().GetWizardCompleted()) {
            try {
                FragmentActivity fragmentActivity = (FragmentActivity) ctx;
                Fragment currentFragment = new LocalAccessFragment();
                Bundle arguments = new Bundle();
                arguments.putString("phonenumber", sNumber);
                arguments.putString("name", sName);
                currentFragment.setArguments(arguments);

                FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.main_pane, currentFragment, LocalAccessFragment.class.getName());
                ft.addToBackStack(LocalAccessFragment.class.getName());
                ft.commit();
            } catch (ClassCastException e) {
                Logger.log("CONTROL", "Can't get the fragment manager with this");
            }
        } else {
            storeActiveLocalAccessNumber(sNumber, sName);
            requestLocalAccessNumber(sNumber);
        }
    }

    /**
     * Asks Play for a review flow and launches it on the current or fallback activity once the
     * request succeeds. Without an activity, or on failure, nothing is shown, and the outcome of
     * the launched flow is ignored.
     */
    private void requestAppReview() {
        final ReviewManager manager = ReviewManagerFactory.create(context);
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                BaseActivity baseActivity = BaseActivity.current;
                if (baseActivity == null) {
                    baseActivity = BaseActivity.instance;
                }
                if (baseActivity != null) {
                    Task<Void> flow = manager.launchReviewFlow(baseActivity, task.getResult());
                    CrashReporter.log("RatingActivity", "Current Activity: " + baseActivity);
                    flow.addOnCompleteListener(result -> { });
                }
            }
        });
    }

    /**
     * Keeps the number and name under the ActiveLocalAccess keys in the activity's own preferences
     * (getPreferences is tied to that activity class), written synchronously with commit. With no
     * activity, nothing is stored.
     */
    private void storeActiveLocalAccessNumber(String sNumber, String sName) {
        // Store local access number in shared preferences
        BaseActivity baseActivity = BaseActivity.current != null ? BaseActivity.current : BaseActivity.instance;
        if(baseActivity != null) {
            SharedPreferences sp = baseActivity.getPreferences(Context.MODE_PRIVATE);
            if(sp != null) {
                Logger.log("LOCALACCESS", "storeRunningLocalAccessNumber() > number: " + sNumber + ", name: " + sName);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("ActiveLocalAccessNumber", sNumber);
                editor.putString("ActiveLocalAccessName", sName);

                editor.commit();
            }
        }
    }

    private void markSmsWarned() {
        this.smsWarned = true;
        this.preferenceStore.putBoolean("smswarned", this.smsWarned);
    }

    /**
     * Despite its name it does not block: it writes the held record at once through
     * processCallLog, without charge details, under CLock. Passing postponedCallLog itself is what
     * lets processCallLog's identity check accept it.
     */
    private void waitForCharge() {
        if (postponedCallLog!=null) {
            Logger.log("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog: nr: " + postponedCallLog.number + ", date: " + postponedCallLog.callDate.toString());
            CLock.getInstance().myLock();
            try {
                processCallLog(postponedCallLog);
            } finally {
                CLock.getInstance().myUnlock();
            }
        } else {
            Logger.log("APPCOM", "[" + getClass().getName() + "] waitForCharge -> mCallLog is NULL!");
        }

    }

    // Hands the stop request to the fragment that shows the running call, or ends the call directly
    private void stopActiveCall(String fragmentTag) {
        // Acts only while CallActivity.instance is set. In the foreground, the fragment comes from
        // the top of CallActivity's back stack; otherwise it is currentFragment. An
        // ActiveCallFragment is sent Call_Ended and hides itself (the call has already ended
        // here); a CallBackFragment ends the call itself. AppCallControl is asked to
        // end the call only when no fragment is found and the app is in the background.
        // fragmentTag is written to the log only.
        Logger.log("CONTROL", "StopActiveCall -> FragmentTag: " + fragmentTag);
        // Does nothing when no CallActivity exists.
        if (CallActivity.instance != null) {
            BaseActivity baseActivity = BaseActivity.current;
            if (baseActivity == null) {
                baseActivity = BaseActivity.instance;
            }
            try {
                Logger.log("CONTROL", "App is beeing shown");
                final BaseActivity activity = baseActivity;
                // Fragment lookup and UI changes run on the main thread; the Runnable reads the
                // call screen's state when it runs, not when it was posted.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean inForeground = isAppInForeground(activity);
                        BaseFragment fragment = null;
                        Class<?> fragmentClass = null;
                        if (inForeground) {
                            Logger.log("CONTROL", "App is on foreground, show call activity");
                            // Brings up the call screen when another activity is in front and the
                            // call screen is not shown yet.
                            if (!(activity instanceof CallActivity) && !BaseActivity.isCallActivityShown()) {
                                activity.showCallScreen();
                            }
                            FragmentManager fragmentManager = CallActivity.instance.getSupportFragmentManager();
                            if (fragmentManager.getBackStackEntryCount() > 0) {
                                // Takes the fragment tagged with the name of the newest back stack
                                // entry; back stack names double as fragment tags here.
                                fragment = (BaseFragment) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()
                                        - 1).getName());
                                if (fragment != null) {
                                    fragmentClass = fragment.getClass();
                                }
                            }
                        } else {
                            Logger.log("CONTROL", "App is on background, show call activity");
                        }
                        // Background case, or foreground with an empty back stack: falls back to
                        // the fragment CallActivity reports as current.
                        if (fragment == null) {
                            BaseFragment activeFragment = CallActivity.instance.currentFragment;
                            if (activeFragment != null) {
                                fragmentClass = activeFragment.getClass();
                                fragment = activeFragment;
                            }
                        }
                        if (fragment != null) {
                            // Exact class comparison, so a subclass of either fragment is not
                            // handled.
                            if (fragmentClass == ActiveCallFragment.class) {
                                context.sendBroadcast(new Intent("MobibleVoipApplication_Broadcast_Call_Ended"));
                                return;
                            }
                            if (fragmentClass == CallBackFragment.class) {
                                ((CallBackFragment) fragment).endCall();
                                return;
                            }
                        } else if (!inForeground) {
                            Logger.log("CONTROL", "App is not beeing shown, just stop the call");
                            AppCallControl.getInstance().stopCall(activity);
                        }
                    }
                });
            } catch (Throwable t) {
                Logger.exception("MobileVoip", "", t);
            }
        }
    }

    /**
     * Stores a fresh random UUID under UNIQUECALLID. sendKvdmLogging attaches it to every
     * statistics message, so the messages of one call share it until the next startCall replaces
     * it.
     */
    private void generateCallId() {
        String callId = UUID.randomUUID().toString();
        preferenceStore.putString("UNIQUECALLID", callId);
    }

    /**
     * Replaces any record still held, so an unwritten record from an earlier call is dropped.
     */
    private void createCallLog(Date callDate, String number, String contactName) {
        postponedCallLog = new CallLogRecord(callDate, number, contactName);
    }

    /**
     * Stores the first id the generator returns as VerificationAppIdentity; the generator's list
     * must hold at least one id.
     */
    private void GenerateVerificationAppId() {
        ArrayList ids = new VerificationIdGenerator(context).generate();
        Logger.log("APPCOMM",
                "[AppCommunicationControl::GenerateVerificationAppId] VerificationAppId: " + (String) ids.get(0));
        preferenceStore.putString("VerificationAppIdentity", (String) ids.get(0));
    }

    /**
     * Removes the call service's foreground notification with stopForeground(true) when a P2P
     * session ends. If no activity is available or the service is not bound, nothing is removed.
     */
    private void stopCallNotificationService() {
        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.instance;
        }
        if (baseActivity != null && baseActivity.getVoipApplication().isServiceBound()) {
            baseActivity.getVoipApplication().getCallService().stopForeground(true);
        }
    }

    /**
     * Notification for phone-to-phone calls, posted with id 2 as the call service's foreground
     * notification. Its end button broadcasts End_CallBack, which endCallBackSession handles, and
     * tapping it opens CallActivity with activecall set. A null date leaves when at 0 with no
     * chronometer, which is what startPhone2PhoneCall passes.
     */
    private void showOngoingCallNotification(Context context, String sANumber, String sBNumber, Date date) {
        Intent endIntent = new Intent("MobibleVoipApplication_Broadcast_End_CallBack");
        Intent activityIntent = new Intent(context, CallActivity.class);
        activityIntent.putExtra("activecall", true);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int sdk = Build.VERSION.SDK_INT;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there.
        PendingIntent contentIntent = sdk >= Build.VERSION_CODES.S ? PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = sdk >= Build.VERSION_CODES.O ? createNotificationChannel() : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(R.string.hello));
        builder.setContentText(sANumber + " - " + sBNumber);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        if (sdk >= Build.VERSION_CODES.S) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
                    context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
                    context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
        }
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setWhen(0L);
        if (date != null) {
            builder.setWhen(date.getTime());
            builder.setUsesChronometer(true);
        }
        Notification notification = builder.build();
        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.instance;
        }
        if (baseActivity != null && baseActivity.getVoipApplication().isServiceBound()) {
            // From Android 14 startForeground must name a service type; the microphone type is
            // passed.
            if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                baseActivity.getVoipApplication().getCallService().startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                return;
            }
            baseActivity.getVoipApplication().getCallService().startForeground(2, notification);
        }
    }

    /**
     * Notification for VoIP calls, id 1. startCall posts it with a null date while dialing, and
     * Connected posts it again with callStartTime, replacing it under the same id and starting the
     * chronometer at the connect time; setOnlyAlertOnce keeps that update silent. Its end button
     * broadcasts End_Call, which stopCall handles.
     */
    private void showActiveCallNotification(Context context, String sNumber, Date date) {
        Logger.log("APPCOM", "[" + getClass().getName() + "] createActiveCallNotification -> BROADCAST_END_CALL ");
        Intent endIntent = new Intent("MobibleVoipApplication_Broadcast_End_Call");
        Intent activityIntent = new Intent(context, CallActivity.class);
        activityIntent.putExtra("activecall", true);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int sdk = Build.VERSION.SDK_INT;
        PendingIntent contentIntent = sdk >= Build.VERSION_CODES.S ? PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        String channelId = sdk >= Build.VERSION_CODES.O ? createNotificationChannel() : "";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setSmallIcon(R.drawable.ic_stat_notify_logo_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
        builder.setContentTitle(context.getResources().getString(R.string.hello));
        builder.setContentText(sNumber);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        if (sdk >= Build.VERSION_CODES.S) {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
                    context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
        } else {
            builder.addAction(new NotificationCompat.Action(R.drawable.ic_call_end_white_48dp,
                    context.getResources().getString(R.string.LayoutCall_BTN_endcall),
                    PendingIntent.getBroadcast(context, 1, endIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)));
        }
        builder.setContentIntent(contentIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setWhen(0L);
        if (date != null) {
            builder.setWhen(date.getTime());
            builder.setUsesChronometer(true);
        }
        try {
            Notification notification = builder.build();
            BaseActivity baseActivity = BaseActivity.current;
            if (baseActivity == null) {
                baseActivity = BaseActivity.instance;
            }
            if (baseActivity != null && baseActivity.getVoipApplication().isServiceBound()) {
                if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    baseActivity.getVoipApplication().getCallService().startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                    return;
                }
                baseActivity.getVoipApplication().getCallService().startForeground(1, notification);
                return;
            }
            // Reached when no activity is available or the service is not bound; then no
            // notification is posted.
            Logger.error("APPCOM", "[" + getClass().getName() + "] > createActiveCallNotification() ->  Activity: "
                    + (baseActivity == null ? "NULL" : baseActivity) + " or Service is not bound!");
        } catch (Throwable t) {
            Logger.exception("MobileVoip", "", t);
        }
    }

    /**
     * Called only from Android 8 (O) on, where notification channels exist. Creating the same id
     * again keeps a single call_service channel.
     */
    private String createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("call_service", "My Background Service", NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return "call_service";
    }

    /**
     * Maps the account currency, ignoring case, to a symbol: EUR, GBP and USD get their signs, so
     * usd gives $. Any other currency gives an empty string, which the cache check treats as not
     * yet known.
     */
    private String getCurrencySymbol() {
        if (currencySymbol == null || currencySymbol.length() == 0) {
            String currency = UserAccount.getInstance().GetCurrency();
            ThreadGuard.trace(this, "GetCurrency = %s", currency);
            if (currency.compareToIgnoreCase("EUR") == 0) {
                currencySymbol = "\u20ac";
            } else if (currency.compareToIgnoreCase("GBP") == 0) {
                currencySymbol = "\u00a3";
            } else if (currency.compareToIgnoreCase("USD") == 0) {
                currencySymbol = "$";
            } else {
                currencySymbol = "";
            }
        }
        return currencySymbol;
    }

    /**
     * From Android 12 (S). Off hook ends any app call through stopAnyCalls; ringing only marks the
     * phone busy; idle clears busy, resets the call-log state and finishes a pending local-access
     * call or, failing that, a pending auto-verify call. setPhoneBusy broadcasts after every
     * state.
     */
    private void initTelephonyCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callStateCallback = new CallStateCallback() {
                public void onCallStateChanged(int state) {
                    Logger.log("CALLSTATE", "[CallStateListener:onCallStateChanged] state: " + state);
                    if (state != TelephonyManager.CALL_STATE_IDLE) {
                        if (state != TelephonyManager.CALL_STATE_RINGING) {
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                phoneBusy = true;
                                stopAnyCalls();
                            }
                        } else {
                            phoneBusy = true;
                        }
                    } else {
                        phoneBusy = false;
                        messageStore.resetCallLogState(true);
                        if (localAccessCallPending) {
                            messageStore.updateLocalAccessCall();
                            localAccessCallPending = false;
                        } else if (autoVerifyCallPending) {
                            Logger.log("CALLSTATE", ">>>>>>> Auto Verify Call ended <<<<<<");
                            CLock.getInstance().myLock();
                            try {
                                userControl.onAutoVerifyCallEnded(autoVerifyNumber);
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                            autoVerifyCallPending = false;
                        }
                    }
                    setPhoneBusy(phoneBusy);
                }
            };
        }
    }

    /**
     * Same handling as initTelephonyCallback for devices below Android 12, where TelephonyCallback
     * does not exist; this listener also gets the incoming number, which is only traced.
     */
    private void initPhoneStateListener() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            legacyCallStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    Logger.log("APPCOMCTRL]", "[PhoneStateListener:onCallStateChanged] state: " + state);
                    if (state != TelephonyManager.CALL_STATE_IDLE) {
                        if (state != TelephonyManager.CALL_STATE_RINGING) {
                            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                phoneBusy = true;
                                stopAnyCalls();
                            }
                        } else {
                            phoneBusy = true;
                        }
                    } else {
                        phoneBusy = false;
                        messageStore.resetCallLogState(true);
                        if (localAccessCallPending) {
                            messageStore.updateLocalAccessCall();
                            localAccessCallPending = false;
                        } else if (autoVerifyCallPending) {
                            Logger.log("APPCOMCTRL", ">>>>>>> Auto Verify Call ended <<<<<<");
                            CLock.getInstance().myLock();
                            try {
                                userControl.onAutoVerifyCallEnded(autoVerifyNumber);
                            } finally {
                                CLock.getInstance().myUnlock();
                            }
                            autoVerifyCallPending = false;
                        }
                    }
                    setPhoneBusy(phoneBusy);
                    ThreadGuard.trace(this, "PhoneStateListener.onCallStateChanged - state=%d, incomingNumber=%s, mPhoneBusy=%s",
                            state, incomingNumber, Boolean.toString(phoneBusy));
                }
            };
        }
    }

    /**
     * A missing call log permission only triggers a request; the insert below runs anyway. Only
     * call sessions are logged: Accepted and AcceptedOtherDevice are incoming, Missed and Reject
     * missed, and other results write nothing.
     */
    private void insertCallLog(IP2P.SessionType eSessionType, String sOtherPartyNr, String sOtherPartyName, IP2P.SessionResult eSessionResult) {
        Logger.log("APPCOM", "[" + getClass().getName() + "] insertCallLog()");
        BaseActivity baseActivity = BaseActivity.current;
        if (baseActivity == null) {
            baseActivity = BaseActivity.instance;
        }
        if (context != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED)) {
            Logger.error("PERMISSION",
                    "[" + getClass().getName()
                    + "] insertCallLog() -> We've not been granted the WRITE_CALL_LOG permission");
            if (baseActivity != null) {
                ActivityCompat.requestPermissions(baseActivity,
                        new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
            }
        }
        // Non-call sessions write nothing. Example: an accepted call from 123 is logged as
        // incoming at the current time and a rejected one as missed; neither carries charge
        // values.
        if (eSessionType == IP2P.SessionType.sessionTypeCall) {
            switch (eSessionResult) {
                case Accepted:
                case AcceptedOtherDevice:
                    callLogStore.insert(new Date(), CallLog.Calls.INCOMING_TYPE, appId, sOtherPartyNr, sOtherPartyName, null, null);
                    break;
                case Missed:
                    callLogStore.insert(new Date(), CallLog.Calls.MISSED_TYPE, appId, sOtherPartyNr, sOtherPartyName, null, null);
                    return;
                case Reject:
                    callLogStore.insert(new Date(), CallLog.Calls.MISSED_TYPE, appId, sOtherPartyNr, sOtherPartyName, null, null);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * True only when a process whose name equals the package name runs at foreground importance. A
     * null process list counts as background, and processes named with a suffix after the package
     * name do not match.
     */
    private boolean isAppInForeground(Context ctx) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        String packageName = ctx.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && info.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one media-connection statistics message from resource-named keys, adds the platform
     * value 3 and the current call id (Missing Call Id when none was generated), sends it and
     * releases the builder. Every caller here wraps it in CLock.
     */
    private void sendKvdmLogging(String ipAddress, int port, String protocol, String status, String reason) {
        Logger.log("APPCOMM", "SendKvdmLogging > sReason: " + reason);
        KeyValueDataMessageBuilder builder = KeyValueDataMessageBuilder.Create(context.getResources()
                .getString(R.string.StatisticsBuilderCategorie_MediaConnection));
        String callId = preferenceStore.getString("UNIQUECALLID", "Missing Call Id");
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_IpAddress), ipAddress);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Port), port);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Protocol), protocol);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Status), status);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Reason), reason);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Platform), 3);
        builder.Add(context.getResources().getString(R.string.StatisticsBuilderKey_UniqueId), callId);
        builder.Send();
        builder.Release();
    }

    /**
     * Takes the date from callStartTime when the call connected, otherwise the current time. The
     * number must still be set: after setCurrentContact clears it the number is an empty string,
     * so a record is still built and processCallLog then refuses it as invalid; a null number
     * builds no record.
     */
    private void prepareCallLog() {
        Logger.log("APPCOM", "[" + getClass().getName() + "] > prepareCallLog() -> mCallStartTime: " + callStartTime);
        if (callStartTime != null) {
            createCallLog(callStartTime, getPhoneNumber(), getContactName());
            return;
        }
        String number = getPhoneNumber();
        if (number != null) {
            createCallLog(new Date(), number, getContactName());
        }
    }

    /**
     * Writes the record only if it is the same object as the one held and no write is running. An
     * empty number clears the held record without writing; either way postponedCallLog ends up
     * null, so a later TotalCharge finds nothing.
     */
    private void processCallLog(CallLogRecord callLog) {
        Logger.log("APPCOM", "[" + getClass().getName() + "] processCallLog");
        if (callLog != postponedCallLog || callLogInserting) {
            ThreadGuard.trace(this, "processCallLog - No Call log to insert");
        } else {
            callLogInserting = true;

            if (postponedCallLog == null || postponedCallLog.number.isEmpty()) {
                Logger.log("APPCOM", "[" + getClass().getName() + "] mCallLog is not valid!");
            } else {
                callLogStore.insert(postponedCallLog.callDate, CallLog.Calls.OUTGOING_TYPE, appId, postponedCallLog.number, postponedCallLog.contactName, null, null);
            }
            postponedCallLog = null;
            // Clearing callStartTime makes the next call's prepareCallLog use the current time
            // until Connected sets a new one.
            callStartTime = null;
            callLogInserting = false;
        }
    }


    // Sends the text to every contact; without a caller id the user is warned once before sending
    public ErrorType sendSms(ArrayList<ContactInfo> contacts, String text, BaseActivity baseActivity) {
        ThreadGuard.trace(this, "SendSms - Number of recipients[%d] text[%s] ", contacts.size(), text);
        Logger.log("APPCOM", "["+getClass().getName()+"] > SendSms() ->  - Number of recipients: " + contacts.size() + " text: " + text);
        // Refused without any message when the user lacks send-message access.
        if (userControl.hasAccess(AppUserControl.AccessView.SendMessage)==false) {
            EventLog.log(LogSource.VCCB, "Sms not permitted");
            return ErrorType.eUnknownError;
        }
        ErrorType result = ErrorType.eUnknownError;
        CLock.getInstance().myLock();
        try {
            String anr = userControl.GetCallerId();
            // First send without a caller id: shows the warning, marks it shown and returns
            // without sending. Select now broadcasts CALLERID_REQUESTED; Later shows a second note
            // whose OK broadcasts SEND_SMS_NO_CALLERID, leaving any resend to a receiver of that
            // broadcast.
            if ((anr == null || anr.contentEquals(""))
                    && !smsWarned) {
                markSmsWarned();
                userControl.showAlert(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForSMS),
                        new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(i);
                                    }
                                }), new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                CLock.getInstance().myLock();
                                                try {
                                                    userControl.showAlert(context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogTitle),
                                                            String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_ContinueWithNoSelectedCallerIdDialogMessage), userControl.getUserAccountInfo().sUserName),
                                                            new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk),
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {
                                                                            Intent i = new Intent("solredor.MobileVoip.BroadCastId.SEND_SMS_NO_CALLERID");
                                                                            context.sendBroadcast(i);
                                                                        }
                                                                    }), null);
                                                }finally{
                                                    CLock.getInstance().myUnlock();
                                                }
                                            }
                                        }));
                return result;
            }

            // Each contact is sent separately, and result ends up as the outcome of the last
            // contact, so an earlier failure is hidden by a later success.
            for ( final ContactInfo contact :contacts) {
                ThreadGuard.trace(this, "SendSms - contact.PhoneNumber=%s, contact.Name=%s, text=%s", contact.number, contact.displayName, text);
                EventLog.log(LogSource.User, String.format(Locale.US, "SendSms to %s (%s): %s", contact.number, contact.displayName, text));

                // One-element array the engine fills with this send's reference.
                int[] reference = {0};
                Logger.log("APPCOM", "["+getClass().getName()+"] > SendSms() -> nummer: " + contact.number + " text: " + text);
                result = ErrorType.fromInt(Sms.getInstance().SendSms(reference, contact.number, text));
                MessageData.Message message = new MessageData.Message(
                        new ContactNumber(contact.number),
                        new Date(),
                        text,
                        (result== ErrorType.eNoError)?
                                MessageData.Message.SendState.sendRequestSuccess:MessageData.Message.SendState.sendRequestFailed,
                        MessageData.Message.Direction.outgoing);
                // Every message is stored, marked request-succeeded or request-failed; only
                // succeeded ones are kept in pendingSmsByReference for ISmsResult to update.
                messageStore.insertSms(message);
                if (result== ErrorType.eNoError) {
                    pendingSmsByReference.put(reference[0], message);
                } else {
                    EventLog.log(LogSource.VCCB, String.format(Locale.US, "Sms send error %s", result.toString()));
                }
            }
            return result;
        } finally {
                    CLock.getInstance().myUnlock();
        }
    }

    /**
     * Maps app-internal broadcast actions to handlers: a call without caller id, the end buttons
     * of both notifications, push dialogs, silent proxy pushes, view switches and the
     * wait-for-charge request.
     */
    public void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // start call with specified number
                int type = intent.getIntExtra("CallType", R.id.fab_voip_type);
                // The call type defaults to the VoIP button id when the broadcast carries none.
                String number = intent.getStringExtra("PhoneNumber");
                String name = intent.getStringExtra("ContactName");
                // Sent by the Later button in checkCallerIdBeforeCall, so the call goes ahead
                // without a caller id through AppCallControl.
                AppCallControl.getInstance().startCall("Dialer", type, number, name, BaseActivity.current);
            }
        });
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_End_Call", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.log("APPCOM", "["+getClass().getName()+"] BROADCAST_END_CALL -> StopCall ");

                // Sent by the end button of the VoIP notification.
                stopCall();
            }
        });
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_End_CallBack", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Sent by the end button of the phone-to-phone notification.
                endCallBackSession();
            }
        });
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.log("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION] -> SHOW DIALOG");
                showPushNotificationDialog(intent);
            }
        });
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_Proxies", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.log("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_PROXIES] -> HANDLE SILENTLY");
                // Analytics is counted only while the application instance exists; the proxies are
                // applied regardless.
                if (MobileApplication.instance != null) {
                    MobileApplication.instance.getAnalytics()
                            .trackEvent(context.getResources().getString(R.string.AnalyticsCategories_PushRequest),
                                    context.getResources().getString(R.string.AnalyticsEventAction_PushRequestUpdateProxies),
                                    context.getResources().getString(R.string.AnalyticsEventLabel_Triggered), 1L);
                }

                handleSilentPush(intent);
            }
        });
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Push_Notification_StartTest", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.log("APPCOMM", ">>> [AppCommunicationControl:receive -> BROADCAST_PUSH_NOTIFICATION_STARTTEST] -> HANDLE SILENTLY");
            }
        });
        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Switch_to_View", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Handles the view a push asks for, both from a tapped push dialog and from a
                // direct broadcast. A missing ViewType means Unknown and falls to the default
                // branch, which opens the notification box.
                String url = intent.getStringExtra("Url");
                String currentViewType = intent.getStringExtra("ViewType");
                PushNotificationViewType eViewType = PushNotificationViewType.Unknown;

                Logger.log("APPCOMM", "[BROADCAST_SWITCH_TO_VIEW] Switch to View: " + currentViewType);

                if(currentViewType != null) {
                    eViewType = PushNotificationViewType.fromInt(Integer.parseInt(currentViewType));
                }

                switch(eViewType) {
                    case Login:
                        BaseActivity.current.showFragment(LoginFragment.class, null, null, "Log In", null);
                        break;
                    case Register:
                        BaseActivity.current.showFragment(RegistrationFragment.class, null, null, "Register", null);
                        break;
                    case TopUp:
                        // Top-up and buy-credit need a logged-on user; otherwise the login screen
                        // is shown instead.
                        if (userControl.getUserState() != IUserAccount.UserState.LoggedOn)
                            BaseActivity.current.showFragment(LoginFragment.class,null,null,"Log In",null);
                        else
                            BaseActivity.current.navigateToTab(R.id.nav_topup,null);
                        break;
                    case Feedback:
                        BaseActivity.current.showFragment(FeedbackActivity.class,null,null,"Feedback",null);
                        break;
                    case Diagnose:
                        BaseActivity.current.showFragment(DiagnoseFragment.class,null,null,"Diagnose",null);
                        break;
                    case CallerId:
                        BaseActivity.current.showFragment(CallerIdFragment.class,null,null,"CallerID",null);
                        break;
                    case Notibox:
                        BaseActivity.current.showFragment(NotiBoxFragment.class,null,null,"Notifications",null);
                        break;
                    case Contacts:
                        BaseActivity.current.navigateToTab(R.id.nav_contacts,null);
                        break;
                    case Dialpad:
                        BaseActivity.current.showFragment(DialerFragment.class,null,null,"Dialer",null);
                        break;
                    case History:
                        BaseActivity.current.navigateToTab(R.id.nav_history,null);
                        break;
                    case BuyCredit:
                        if(userControl.getUserState() != IUserAccount.UserState.LoggedOn)
                            BaseActivity.current.showFragment(LoginFragment.class,null,null,"Log In",null);
                        else if(MobileApplication.instance.settings.isEnabled(AppSettings.SettingKey.buy_credit)){
                            CLock.getInstance().myLock();
                            ThreadGuard.enter();
                            try {
                                userControl.buyCredit();
                            } finally {
                                ThreadGuard.exit();
                                CLock.getInstance().myUnlock(); }
                            }
                        break;
                    case Url:
                        // A missing Url extra ends the handling without feedback.
                        Uri uri = url == null ? null : Uri.parse(url);
                        if(uri == null) break;


                        Intent explicitIntent = new Intent(Intent.ACTION_VIEW, uri);
                        // Checked first so a link that no app can open shows the failure toast;
                        // the catch still covers the start failing afterwards.
                        boolean resolvable = BaseActivity.isIntentResolvable(BaseActivity.current, explicitIntent);
                        if(resolvable) {
                            try {
                                explicitIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                BaseActivity.current.startActivity(explicitIntent);
                            }catch (ActivityNotFoundException ex) {
                                userControl.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                            }
                        }else{
                            userControl.showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                        }
                        break;
                    default:
                        Logger.log("PUSH", "NOT SUPPORTED PUSH NOTIFICATION RECEIVED!(eViewType: "+eViewType+")");
                        BaseActivity.current.showFragment(NotiBoxFragment.class,null,null,"Notifications",null);
                        break;
                }
            }
        });

        broadcastSubscription.subscribe("MobibleVoipApplication_Broadcast_Wait_For_Charge", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.log("APPCOMM", "[BROADCAST_WAIT_FOR_CHARGE] -> waitForCharge()");
                waitForCharge();
            }
        });
    }


    /**
     * Only a non-idle P2P session is reset; the reset event returns it to idle from any such state
     * and removes the call notification.
     */
    @Override
    public void onUserStateChanged() {
        if (p2pState != P2PState.idle) {
            onP2PEvent(new ResetEvent("CurrentUserState is changed. Resetting P2P statemachine"));
        }
    }


    /**
     * Shortcut that records -1 as the end cause.
     */
    public void setCallState(CallState state) {
        setCurrentCallState(state, -1);
    }

    /**
     * Formats the tariff and setup charge and broadcasts both texts. Micro-cent values are divided
     * by one million, so a tariff of 12345 becomes 0.012345 and a setup charge of 500000 becomes
     * 0.500.
     */
    @Override
    public void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval) {
        ThreadGuard.trace(this, "Charge - systemReference=%d lSetupCharge=%d lTariff=%d iTariffInterval=%d", iSystemReference, lSetupCharge, lTariff, iTariffInterval);
        EventLog.log(LogSource.VoipOut, String.format(Locale.US, "Charge - lSetupCharge=%d lTariff=%d iTariffInterval=%d", lSetupCharge, lTariff, iTariffInterval));
        callCharge = formatCharge(lTariff, iTariffInterval);
        setupChargeText = formatSetupCharge(lSetupCharge);

        // broadcast Intent
        Intent i = new Intent("finerae.MobileVoip.BroadcastId.CHARGE");
        i.putExtra("solredor.MobileVoip.Value.CHARGE", callCharge);
        i.putExtra("solredor.MobileVoip.Value.SETUP_CHARGE", setupChargeText);
        context.sendBroadcast(i);

    }

    /**
     * Sets the start time first, because the notification below and prepareCallLog later both read
     * callStartTime; the VoIP notification is then reposted with a running chronometer.
     */
    @Override
    public void Connected(int iSystemReference) {
        ThreadGuard.trace(this, "Connected - iSystemReference=%d", iSystemReference);
        EventLog.log(LogSource.VCCB, "Call connected");

        callStartTime = new Date();
        setCallState(CallState.Connected);

        showActiveCallNotification(context, currentPhoneNumber,callStartTime);  // notification anzeigen und starten
    }

    /**
     * Completes the local-access wizard, after which showLocalAccessDialog requests numbers
     * directly instead of showing the wizard.
     */
    public void setWizardCompleted() {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetWizardCompleted();
        CLock.getInstance().myUnlock();
    }

    /**
     * Central call-state change. Dialing, Ringing and Connected call BaseActivity.setActive(true)
     * and every other state setActive(false). Leaving an active state for Ended or Idle unblocks
     * contact enrichment, stops the UDP monitor and asks the call screen to close; a later Ended
     * to Idle step does not repeat it. Example: stopCall goes Connected to Ended (cleanup runs),
     * then Ended to Idle (no cleanup).
     */
    public void setCurrentCallState(CallState eCurrentCallState, int endCause) {
        ThreadGuard.trace(this, "setCurrentCallState - ********** m_eCurrentCallState=%s, eCurrentCallState=%s, endCause=%d *********", currentCallState, eCurrentCallState, endCause);
        Logger.log("MobileVoip", String.format(Locale.US, "Call is %s (%d)", eCurrentCallState, endCause));
        EventLog.log(LogSource.VoipOut, "Call is " + eCurrentCallState.toString());

        if (eCurrentCallState==CallState.Dialing || eCurrentCallState==CallState.Ringing || eCurrentCallState == CallState.Connected) {
            BaseActivity.setActive(true);
        } else {
            BaseActivity.setActive(false);
        }
        if (eCurrentCallState==CallState.Ended || eCurrentCallState==CallState.Idle)
            if (currentCallState!=CallState.Ended && currentCallState!=CallState.Idle) {
                ContactEnrichmentBlocker.getInstance().unblock();
                EventLog.log(LogSource.Connectivity, "Unblock Contact Enrichment ");
                contactEnrichment.unblock();
                if (udpDisruptionMonitor != null) {
                    udpDisruptionMonitor.stop();
                }
                Logger.log("CONTROLER", "["+getClass().getName()+"] > setCurrentCallState() > state: " + eCurrentCallState + " -> Stop active call");
                stopActiveCall(ActiveCallFragment.class.getName());

            }
        // Entering Dialing from any other state calls block(5) on the blocker, blocks contact
        // enrichment and starts the UDP monitor; the guard keeps start from running twice in a row
        // for one call.
        if (currentCallState != CallState.Dialing && eCurrentCallState==CallState.Dialing) {
            ContactEnrichmentBlocker.getInstance().block(5);
            EventLog.log(LogSource.Connectivity, "Block Contact Enrichment ");
            contactEnrichment.block();
            if( udpDisruptionMonitor != null) {
                udpDisruptionMonitor.start();
            }
        }
        // The old state may be replaced only after both checks above, since they compare it with
        // the new one.
        currentCallState = eCurrentCallState;
        this.endCause = endCause;
        // broadcast state
        Intent i = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        // Receivers get the state code, the number being called and the call direction code.
        i.putExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", eCurrentCallState.getCode());
        i.putExtra("solredor.MobileVoip.Value.CURRENT_PHONENUMBER", currentPhoneNumber);
        i.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallDirection().getCode());

        ThreadGuard.trace(this, "SENDING BROADCASTID_CURRENT_CALLSTATE{%s}", eCurrentCallState.toString());
        context.sendBroadcast(i);
    }

    public void setCallDirection(CallDirection eCallDirection) {
        callDirection = eCallDirection;
    }

    /**
     * Engine report that a VoIP call ended. Cause 2 plays the busy tone and any other cause stops
     * the media. Each listed cause except 1 sets a message; cause 7 sets one only when no
     * buy-credit dialog was shown, and unlisted causes show nothing.
     */
    @Override
    public void End(int iSystemReference, int iEndCause, String sInfo) {
        ThreadGuard.trace(this, "End - iSystemReference=%d, iEndCause=%d, sInfo='%s'", iSystemReference, iEndCause, sInfo);

        // Must run before setCurrentContact below, which clears the number prepareCallLog reads.
        prepareCallLog();
        String sErrorInfo = null;
        String sEndCause = "";
        String sEventLabel = "";

        setCurrentContact("", null);
        setLastStatus(0);


        EventLog.log(LogSource.VCCB, "Call end, cause=" + iEndCause);
        callCharge = "";
        if (iEndCause == 2) {
            callMediaControl.playBusyTone();
        } else {
            callMediaControl.stop();
        }
        switch (iEndCause) {
            case 1:
                sEndCause = "Normal (" + iEndCause + ")";
                break;
            case 2:
                sEndCause = "Busy (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                break;
            case 3:
                sEndCause = "NoAnswer (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                break;
            case 4:
                sEndCause = "SystemFailure (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 5:
                sEndCause = "ExternalProtocolCause (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 7:
                sEndCause = "BalanceTooLow (" + iEndCause + ")";
                if ( userControl.showBuyCredit()==false) {
                    sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle));
                }
                break;
            case 8:
            case 9:
                sEndCause = "InvalidNumber (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                break;
            case 10:
                sEndCause = "ServiceNotAllowdForThisLabel (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 11:
                sEndCause = "SIP_Unauthorized (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unauthorized));
                break;
            case 12:
                sEndCause = "SIP_PaymentRequired (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_PaymentRequired));
                break;
            case 13:
                sEndCause = "SIP_Unspecified_Error (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_SIP_Unspecified_Error));
                break;
            case 16:
                sEndCause = "Timeout (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;
            case 17:
                sEndCause = "NetworkFailure (" + iEndCause + ")";
                sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                break;

            default:
                sEndCause = "Unknown (" + iEndCause + ")";
                break;
        }
        if (sErrorInfo != null) {
            userControl.showMessage(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed)), sErrorInfo, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        // Statistics
        if (MobileApplication.instance != null) {

            String sManufacturer = Build.MANUFACTURER;
            String sModel = Build.MODEL;

            // For cause 4 the analytics label names the device maker and model instead of the
            // generic total-clicks label.
            if (iEndCause == 4) {
                sEventLabel = "Device: " + sManufacturer.toUpperCase() + " " + sModel;
            } else {
                sEventLabel = context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks);
            }

            MobileApplication.instance.getAnalytics()
                    .trackEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
                            sEventLabel,
                            1l);
            MobileApplication.instance.getAnalytics()
                    .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause);

            ThreadGuard.trace(this, "End -> sEndCause = %s, sEventLabel = %s", sEndCause, sEventLabel);
            EventLog.log(LogSource.Phone, String.format(Locale.US, "End -> sEndCause = %s, sEventLabel = %s", sEndCause.toString(), sEventLabel.toString()));

        }
        CrashReporter.log("CallEnded", "[End] Call ended -> sEndCause: "+ sEndCause+", Reason: "+ sErrorInfo);

        CLock.getInstance().myLock();
        // The statistics message carries the engine's own info text as the reason.
        sendKvdmLogging("", 0, "Call", "Call Ended", "Remote call ended -> sEndCause: " + sEndCause + ", Reason: " + sInfo);
        CLock.getInstance().myUnlock();

        // The order matters. Ended triggers the cleanup in setCurrentCallState, the network
        // monitor is told next, and waitForCharge runs last to write the record built at the top.
        setCurrentCallState(CallState.Ended, iEndCause);
        networkMonitor.onCallEnded();
        Logger.log("APPCOM", "["+getClass().getName()+"] End() > Remote Call is ended -> waitForCharge()");

        waitForCharge();

    }

    public void setOwnNumber(String number) {
        CLock.getInstance().myLock();
        LocalAccess.getInstance().SetOwnNumber(number);
        CLock.getInstance().myUnlock();
    }

    public void setLastStatus(int status) {
        lastStatus = status;
    }

    /**
     * Shows a push message as a dialog after cancelling the notification with id 112. The title
     * falls back to the Subject extra and the button text to OK. Login and register pushes are
     * dropped for a logged-on user and top-up pushes when top-up is off. While the notification
     * box is in front, the push extras plus Hide=true go to it as Hide_Empty_List instead of a
     * dialog.
     */
    public void showPushNotificationDialog(Intent intent) {
        String sTitle = intent.getStringExtra("Title");
        String sContent = intent.getStringExtra("Content");
        String sButtonText = intent.getStringExtra("Button");
        String currentViewType = intent.getStringExtra("ViewType");
        String sMessageStatusId = intent.getStringExtra("MessageStatusId");
        String sMessageStatusCreated = intent.getStringExtra("MessageStatusCreated");
        int messageStatusId = 0;
        long messageStatusCreated;
        PushNotificationViewType eViewType = PushNotificationViewType.Unknown;
        final BaseActivity currentActivity;

        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(112);

        if(null == sTitle || sTitle.isEmpty()) {
            sTitle = intent.getStringExtra("Subject");
        }

        if(null == sButtonText || sButtonText.isEmpty()) {
            sButtonText = "OK";
        }

        if(currentViewType != null) {
            eViewType = PushNotificationViewType.fromInt(Integer.parseInt(currentViewType));
        }

        // The status id is parsed before the timestamp, so if only the timestamp fails the id is
        // kept and the timestamp becomes 0. Example: id 17 with timestamp abc gives 17 and 0; a
        // missing id leaves 0, so OK skips the status update.
        try {
            messageStatusId = Integer.parseInt(sMessageStatusId);
            messageStatusCreated = Long.parseLong(sMessageStatusCreated);
        }
        catch (Throwable tx){
            Logger.warn("APPCOM", "Failed to convert message status info, error: " + tx);
            messageStatusCreated = 0;
        }
        final int nMessageStatusId = messageStatusId;
        final long lMessageStatusCreated = messageStatusCreated;

        switch(eViewType) {
            case Login:
            case Register:
                if (userControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                    Logger.log("APPCOMM", ">>> SHOW DIALOG -> DENIED!!");
                    return;
                }
                break;
            case TopUp:
                boolean isTopUpAllowed = MobileApplication.instance.settings.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
                if(isTopUpAllowed == false) {
                    Logger.log("APPCOMM", ">>> SHOW DIALOG -> DENIED!! -> isTopUpAllowed: " + isTopUpAllowed);
                    return;
                }
                break;
        }

        currentActivity = BaseActivity.current!=null?BaseActivity.current:BaseActivity.instance;
        Logger.log("APPCOMM", ">>> SHOW DIALOG -> sTitle: " + sTitle.replace("%", "%%") + ", sButtonText: " + sButtonText +
                ", sContent: " + sContent.replace("%", "%%") + ", eViewType: " + eViewType + " <<<");

        if(currentActivity != null && MobileApplication.instance != null) {
            try {
                // A failure to read the fragment tag is only logged, and the dialog is shown as
                // usual.
                String sCurrentFragment = currentActivity.getCurrentFragmentTag();
                Logger.log("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] current fragment: " + sCurrentFragment);

                if(sCurrentFragment.contentEquals(NotiBoxFragment.class.getName())) {
                    Intent i = new Intent("MobibleVoipApplication_Broadcast_Push_Hide_Empty_List");
                    // The Hide flag is put on the incoming intent, and all its extras are then
                    // copied to the new broadcast.
                    intent.putExtra("Hide", true);
                    i.putExtras(intent);
                    context.sendBroadcast(i);

                    return;
                }
            }
            catch (Exception txEx) {
                Logger.error("APPCOMM", "[AppCommunicationControl::showPushNotificationAlertDialog] PushMessages Task error: " + txEx.getMessage());
            }
        }

        userControl.showAlert(sTitle, sContent,
                new AppUserControl.AlertInfo.DialogButton(sButtonText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (MobileApplication.instance != null) {
                                    // Marks the message as Opened through userControl only when a
                                    // positive status id came with the push.
                                    if (nMessageStatusId > 0) {
                                        NotiboxMessage notiboxMessage = new NotiboxMessage(
                                                lMessageStatusCreated,
                                                nMessageStatusId,
                                                "",
                                                System.currentTimeMillis(),
                                                IUserAccount.OutboxStatus.New.getId(),
                                                "");
                                        MobileApplication.instance.userControl.updateMessageStatus(notiboxMessage, IUserAccount.OutboxStatus.Opened);
                                    }

                                    MobileApplication.instance.getAnalytics()
                                            .trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened),
                                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                    1l);
                                    MobileApplication.instance.getAnalytics()
                                            .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyOpened));
                                }

                                // Forwards all push extras, so the Switch_to_View receiver reads
                                // the same ViewType and Url.
                                Intent i = new Intent("MobibleVoipApplication_Broadcast_Switch_to_View");
                                i.putExtras(intent);
                                context.sendBroadcast(i);
                            }
                        }),
                new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (MobileApplication.instance != null) {
                                    MobileApplication.instance.getAnalytics()
                                            .trackEvent(context.getResources().getString(R.string.AnalyticsCategories_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored),
                                                    context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                                                    1l);
                                    MobileApplication.instance.getAnalytics()
                                            .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Notifications),
                                                    context.getResources().getString(R.string.AnalyticsEventAction_PushNotifyIgnored));
                                }
                            }
                        }));
    }

    /**
     * Replaces the monitor: the old one is reset and dropped first, then a new one is made only
     * when both delays are non-zero. Example: (3000, 5000) gives a monitor that flags a disruption
     * 3000 ms after dialing starts; (0, 5000) leaves none, so calls run without UDP monitoring.
     */
    public void startUdpMonitoring(int disruptionDelay, int recoveryDelay) {
        CLock.getInstance().myLock();
        try {
            if (udpDisruptionMonitor != null) {
                udpDisruptionMonitor.reset();
                udpDisruptionMonitor = null;
            }
            if( disruptionDelay == 0 || recoveryDelay == 0) {
                return;
            }
            udpDisruptionMonitor = new UdpDisruptionMonitor(disruptionDelay, recoveryDelay);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The engine fills one-element arrays, and their values are copied into smsInfo. number holds
     * the text being written (as the compose screen passes it); its length gives the parts it
     * needs, maxTextLength characters each, and the characters they hold.
     */
    public void fillSmsInfo(String number, int iInfoLevel, SmsInfo smsInfo) {
        int [] maxTextLength = new int[1];
        int [] maxTextParts = new int[1];
        int [] maxSendsPerDay = new int[1];
        int [] sendsLeftToday = new int[1];
        Sms.getInstance().SmsInfo(
                number,
                maxTextLength,
                maxTextParts,
                maxSendsPerDay,
                sendsLeftToday);
        smsInfo.maxTextLength = maxTextLength[0];
        smsInfo.maxTextParts = maxTextParts[0];
        smsInfo.maxSendsPerDay = maxSendsPerDay[0];
        smsInfo.sendsLeftToday = sendsLeftToday[0];
        smsInfo.charCount = number.length();
        // Parts are the character count divided by the part length, rounded up, with at least one.
        // Example: 200 characters at 160 per part gives (200+159)/160 = 2 parts and charLimit 320;
        // 0 characters gives 1 part; a part length of 0 gives 1 part and charLimit 0.
        smsInfo.partCount = smsInfo.maxTextLength > 0 ? Math.max(1, (smsInfo.charCount + smsInfo.maxTextLength - 1) / smsInfo.maxTextLength) : 1;
        smsInfo.charLimit = smsInfo.partCount * smsInfo.maxTextLength;
        // A maxTextParts of 0 counts as 1, so maxLength is then the length of one part.
        smsInfo.maxLength = smsInfo.maxTextLength * Math.max(1, smsInfo.maxTextParts);
    }

    /**
     * This and IChargeInfoSuccess below do nothing.
     */
    @Override
    public void IChargeInfoFailed(int iSystemReference) {
    }

    @Override
    public void IChargeInfoSuccess(int iSystemReference, long lPreCallInfo, long lTariff, int iInfoInterval) {

    }

    /**
     * Clears the pending reference, then maps the result to a toast. LowBalance opens the
     * buy-credit flow with no toast, GeoNumberNotRecognized and InvalidNumber share one text, and
     * any result not listed shows nothing.
     */
    @Override
    public void ILocalAccessResultError(int iSystemReference, ILocalAccess.ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription) {
        ThreadGuard.trace(this, "ILocalAccessResultError - iSystemReference=%d, eLocalAccessResult=%s, sLocalAccessResultDescription=%s", iSystemReference, eLocalAccessResult.toString(), sLocalAccessResultDescription);
        localAccessReference = null;
        String sErrorInfo = null;
        switch (eLocalAccessResult) {
            case ServiceNotAllowdForThisLabel:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_ServiceNotAllowdForThisLabel);
                break;
            case GeoCallServerNotAvailable:
            case GeoCallServerRespTimeout:
            case LoginFailed:
            case QueryServerTimeout:
            case Unspecified:
            case DecodeError:
            case DecodeErrorFromQs:
            case EncodeErrorToQs:
            case MissingIE:
            case MissingMessageType:
            case NoQueryServerAvailable:
            case Unknown:
            case UnsupportedMessageType:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageFailureOccurred);
                break;
            case AllGeoNumbersInUseForThisSource:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_AllGeoNumbersInUseForThisSource);
                break;
            case MaxFreeCallsReached:
            case MaxTariffReached:
            case NotFree:
            case Blocked:
            case ConditionRed:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageBlocked);
                break;
            case DestinationNotSupported:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageDestinationNotSupported);
                break;
            case GeoNumberNotRecognized:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case InvalidNumber:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageInvalidNumber);
                break;
            case NoGeoNumberForThisArea:
                sErrorInfo = context.getResources().getString(R.string.AppCommunicationControl_LocalAccessMessageNoGeoNumber);
                break;
            case LowBalance:
                userControl.showBuyCredit();
                break;
        }
        if (sErrorInfo != null) {
            userControl.showToast(sErrorInfo, Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Dials the local-access number from the result through the phone app. Without CALL_PHONE it
     * only requests the permission (code 7) and returns, so this callback does not dial the
     * number. localAccessCallPending is set just before dialing, so the phone listener calls
     * updateLocalAccessCall when the phone returns to idle.
     */
    @Override
    public void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse) {
        ThreadGuard.trace(this, "ILocalAccessResultOk - iSystemReference=%d, sLocalAccessNumberToUse=%s", iSystemReference, sLocalAccessNumberToUse);
        EventLog.log(LogSource.Phone, String.format(Locale.US, "Action call %s", sLocalAccessNumberToUse));
        localAccessReference = null;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sLocalAccessNumberToUse)));
        // Checks that some app handles tel: calls before trying; otherwise a short toast is shown.
        if (BaseActivity.isIntentResolvable(context, callIntent)) {
            try {
                if (context != null
                        && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                    Logger.error("PERMISSION", "[" + getClass().getName() + "] ILocalAccessResultOk() -> We've not been granted the CALL_PHONE permission");
                    ActivityCompat.requestPermissions(BaseActivity.current, new String[]{Manifest.permission.CALL_PHONE}, 7);
                    return;
                }
                localAccessCallPending = true;
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException ex) {
                userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        } else {
            userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Same dial flow as ILocalAccessResultOk, for the number used to verify the SIM; the number
     * and flag set here are consumed when the phone returns to idle, which calls
     * onAutoVerifyCallEnded.
     */
    public void startAutoVerifyCall(String sAutoVerifyNumber) {
        Intent callIntent =
                new Intent(Intent.ACTION_CALL);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // add flag to our intent
        callIntent.setData(Uri.parse(String.format(Locale.US, "tel:%s", sAutoVerifyNumber)));
        if( BaseActivity.isIntentResolvable(context, callIntent)) {
            try {

                if( context!= null&&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED) {
                    Logger.error("PERMISSION", "[" + getClass().getName() + "] startAutoVerify() -> We've not been granted the CALL_PHONE permission");
                    ActivityCompat.requestPermissions(BaseActivity.current, new String[]{Manifest.permission.CALL_PHONE}, 7);
                    return;
                }

                Logger.log("APPCOMCTRL", "[StartAutoVerificationCall] Start Call, using " + sAutoVerifyNumber + " to verify SIM number");
                autoVerifyCallPending = true;
                autoVerifyNumber = sAutoVerifyNumber;
                context.startActivity(callIntent);
            }catch (ActivityNotFoundException ex) {
                userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }else{
            userControl.showToast(context.getResources().getString(R.string.AppUserControl_StartCallFailed), Toast.LENGTH_SHORT, Gravity.NO_GRAVITY);
        }
    }

    /**
     * Callback for showCallerIdSelection; the dialog in this class reports only existing numbers,
     * with bNewlyAdded false.
     */
    private interface NumberSelectionListener {
        void onNumberSelected(String s, boolean bNewlyAdded);
    }


    /**
     * Lets the user pick a caller id from sNumbers. With a null or empty list it shows
     * sInformation with an Add now button that broadcasts CALLERID_REQUESTED.
     */
    void showCallerIdSelection(ArrayList sNumbers, NumberSelectionListener listener, String sInformation, String dialogTitle,Context ctx, String sHint)
    {
        if (sNumbers==null || sNumbers.size() <= 0) {
            userControl.showAlert(context.getResources().getString(R.string.Global_DialogTitleHint),
                    sInformation,
                    new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(i);
                                }
                            }), new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater),
                            null));
            return;
        }

        if( sNumbers.size() == 0) {
            userControl.showAlert(context.getResources().getString(R.string.AppCommunicationControl_hintToNumberSameAsFromNumber), sHint, new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                        context.sendBroadcast(i);
                        }
                    }), new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater), null));
            return;
        }

        // wir haben 1 oder mehr caller Ids
        sNumbers.add("Not listed");
        // A Not listed entry has been appended to the list passed in before it is copied to the
        // item array. Example: 111 and 222 give three items; tapping index 0 or 1 reports that
        // number, tapping index 2 (the last) shows the add-caller-id hint.
        final String[] items = new String[sNumbers.size()];
        sNumbers.toArray(items);

        // dialog bauen
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ctx,
                R.style.AlertDialogCustom));
        // The dialog is built on ctx, themed with AlertDialogCustom, not on the stored context.
        builder.setTitle(dialogTitle);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which<items.length-1){
                    if( listener!=null) listener.onNumberSelected(items[which], false);
                } else  {
                    // hint zeigen und dann user zu addCallerId schicken
                    userControl.showAlert(context.getResources().getString(R.string.Global_DialogTitleHint),  sInformation, new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextAddNow),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                    context.sendBroadcast(i);
                                }
                            }), new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater), null));
                }
            };
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Starts an outgoing VoIP call. Returns false when the user lacks VoIP access (silently), or
     * when a call is pending or any call is active (each with a toast). Otherwise it returns true
     * once the engine was asked, even if StartCall failed, which only shows a toast.
     */
    public boolean startCall(final String sNumber, final String sName, BaseActivity baseActivity) {
        // Registers the phone listener first, in case READ_PHONE_STATE was granted since the
        // constructor ran.
        startPhoneListener();
        CLock.getInstance().myLock();
        currentActivity = baseActivity;
        try {

            // prüfen, ob user diese anruf-art erlaubt ist
            if( userControl.hasAccess(AppUserControl.AccessView.CallVoip) == false) {
                return false;
            }
            if (callPending) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                return false;
            }
            if( isCallActive()) {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress), Toast.LENGTH_LONG, Gravity.CENTER);
                EventLog.log(LogSource.P2P, "Call block - already calling");
                return false;
            }

            // Set before StartCall so the Dialing broadcast and the notification carry the number.
            setCurrentContact( sNumber, sName);

            int [] reference = {0};
            // A new call id is made before this call's first statistics message.
            generateCallId();
            CLock.getInstance().myLock();
            try {
                sendKvdmLogging("", 0, "Call", "Call Requested", "Start Call requested");
            }finally {
                CLock.getInstance().myUnlock();
            }

            int iResult = CallControl.getInstance().StartCall(reference, sNumber);
            // Only a zero result counts as started: the reference, direction, Dialing state and
            // dialing notification are set in that order.
            if (iResult == 0) {
                callReference = reference[0];
                setCallDirection(CallDirection.VoIPOut);
                setCallState(CallState.Dialing);
                showActiveCallNotification(context, currentPhoneNumber, null);
                Logger.log("MobileVOIP", "Notification sent!");
            } else {
                userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                String information = String.format(Locale.US, "StartCall - FAILED with errorcode{%d}", iResult);
                ThreadGuard.trace(this, information);
                Logger.error("VPO", information);
            }
            return true;
        }
        finally {
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * Asks for a caller id, then starts a callback call through the current activity with the
     * chosen id as the return number; nothing starts when no activity exists.
     */
    public void startCallBack(Context ctx, final String callerNumber, final String callerName) {
        showCallerIdSelection(
                userControl.getCallerIds(),
                new NumberSelectionListener() {
                    @Override
                    public void onNumberSelected(String s, boolean bNewlyAdded) {
                        BaseActivity baseActivity = BaseActivity.current != null ? BaseActivity.current : BaseActivity.instance;
                        if (baseActivity != null) {
                            baseActivity.startCallWithCallBack(R.id.fab_call_back_type, callerNumber, callerName, s);
                        }
                    }
                },
                ctx.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdMessage),
                ctx.getResources().getString(R.string.AppCommunicationControl_StartCallBackNoCallerIdAction),
                ctx,
                ctx.getResources().getString(R.string.AppCommunicationControl_ToNumberSameAsFromNumber)
        );
    }


    /**
     * Called when the phone goes off hook. Any VoIP state but Idle, including Ended, runs
     * stopCall, and any non-idle P2P session is ended with the reason Phone off hook.
     */
    protected void stopAnyCalls() { // endet p2p call oder lokalen anruf, falls nötig
        Logger.log("APPCOM", "["+getClass().getName()+"] stopAnyCalls() > state: " + getCurrentCallState());
        if (getCurrentCallState() != CallState.Idle) {
            stopCall();
        }
        if (getP2PState() != P2PState.idle) {
            endP2PSession("Phone off hook");
        }
    }

    public void startLocalAccess(final Context ctx, final String sNumber, final String sName) {
        // As in startCall: the phone's state tells when the GSM call ends (it is logged then).
        startPhoneListener();
        if (userControl.hasAccess(AppUserControl.AccessView.LocalAccess)) {
            showLocalAccessDialog(ctx, sNumber, sName);
        }
    }


    /**
     * Cancels a request still in flight, then, with local-access access, asks LocalAccess for a
     * number using the SIM codes; a network code of -1 is refreshed from the SIM once first.
     * Result 0 keeps the reference for the result callbacks, 9001 shows a dialog naming the
     * number, and 9000 or any other value shows the failure toast.
     */
    public void requestLocalAccessNumber(String sNumber) {
        CLock.getInstance().myLock();
        try {
            if (localAccessReference != null) {
                LocalAccess.getInstance().CancelRequest(localAccessReference);
                localAccessReference = null;
            }
            if (userControl.hasAccess(AppUserControl.AccessView.LocalAccess)) {
                int localAccessCountry = messageStore.getSimMobileNetworkCode();
                if( localAccessCountry == -1) {
                    syncSimOperatorCode();
                    localAccessCountry = messageStore.getSimMobileNetworkCode();
                }
                int country = messageStore.getSimMobileCountryCode();
                EventLog.log(LogSource.User,String.format(Locale.US, "LocalAccess to %s (%d)", sNumber, country));
                int [] reference = new int[1];
                int result = LocalAccess.getInstance().RequestLocalAccessNumber(reference, sNumber, country, localAccessCountry);
                switch (result) {
                    case 0:
                        localAccessReference = reference[0];
                        break;
                    case 9000:
                        userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                    case 9001:
                        userControl.showAlert(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogTitle),
                                String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallDialogMessage), sNumber),
                                new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        break;
                    default:
                        userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartLocalAccessCallFailed), Toast.LENGTH_LONG, Gravity.CENTER);
                        break;
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }


    public void setCallerIdWarned(boolean bCallerIdWarned) {
        this.callerIdWarned = bCallerIdWarned;
        this.preferenceStore.putBoolean("calleridwarned", this.callerIdWarned);
    }


    /**
     * Starts a callback call between sANumber and sBNumber. It refuses with the blocked toast
     * while a call is pending or another phone-to-phone call holds a reference, and does nothing
     * without callback access. A non-zero engine result is shown to the user inside the failure
     * text.
     */
    public void startPhone2PhoneCall(String sANumber, String sBNumber) {
        CLock.getInstance().myLock();
        try {
            if ( userControl.hasAccess(AppUserControl.AccessView.CallBack)) {
                if (callPending==true) {
                    userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                } else {
                    if (phone2PhoneReference != null) {
                        userControl.showToast(context.getResources().getString(R.string.AppCommunicationControl_StartCallBlockedState), Toast.LENGTH_LONG, Gravity.CENTER);
                    } else {
                        int[] reference = new int[1];
                        int result = Phone2PhoneControl.getInstance().StartCall(reference, sANumber, sBNumber);
                        if (result == 0) {
                            phone2PhoneReference = reference[0];
                            showOngoingCallNotification(context, sANumber, sBNumber, null);
                        } else {
                            userControl.showToast(String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_StartCallFailedSupportCode), result),
                                    Toast.LENGTH_LONG, Gravity.CENTER);
                        }
                    }
                }
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Returns true whenever callback access exists, even if the number check below starts nothing;
     * the contact is set before that check, so it stays set when nothing starts.
     */
    public boolean startCallBackChecked(Context ctx, final String sNumber, final String sName, final String sReturnNumber) {
        if (this.userControl.hasAccess(AppUserControl.AccessView.CallBack)) {
            setCurrentContact(sNumber, sName);
            startPhone2PhoneCallIfValid(ctx, sNumber, sReturnNumber);
            return true;
        }
        return false;
    }


    /**
     * Returns true when it showed a dialog and the caller must not start the call now. In order: a
     * Callmi application marks the warning shown and allows the call; a set caller id allows it;
     * when anonymous calls are not Allowed, the anonymous warning is shown every time; otherwise,
     * with the caller_id setting on, the one-time warning is shown, and its Later button restarts
     * the call through START_CALL_NO_CALLERID.
     */
    public boolean checkCallerIdBeforeCall(final int type, final String sNumber, final String sName) {
        CLock.getInstance().myLock();
        String anr = userControl.GetCallerId();
        CLock.getInstance().myUnlock();
        if(userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi) {
            setCallerIdWarned(true);
            return false;
        }

        if (anr != null && !anr.equals("")) {
            return false;
        }

        if (callerIdPreferences != null && !callerIdPreferences.getBoolean("Allowed", false)) {
            if( anr == null || anr.isEmpty()) {
                userControl.showAlert(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCallAnonymous),
                        new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(i);
                                    }
                                }), new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel selected => do nothing
                                            }
                                        }));
                return true;
            } else {
                return false;
            }
        }

        // Example: no caller id, Allowed true, setting on and not yet warned gives the dialog and
        // true; the next attempt finds callerIdWarned set and returns false.
        if (MobileApplication.instance.settings.isEnabled(AppSettings.SettingKey.caller_id)
                && (anr == null || anr.contentEquals(""))
                && !callerIdWarned) {
            setCallerIdWarned(true);
            CLock.getInstance().myLock();
            try {
                userControl.showAlert(
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogTitle),
                        context.getResources().getString(R.string.AppCommunicationControl_MissingCallerIdDialogMessageForCall),
                        new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextSelectNow),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED");
                                        context.sendBroadcast(i);
                                    }
                                }), new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextLater),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent i = new Intent("solredor.MobileVoip.BroadCastId.START_CALL_NO_CALLERID");
                                                i.putExtra("CallType", type);
                                                i.putExtra("PhoneNumber", sNumber);
                                                i.putExtra("ContactName", sName);
                                                context.sendBroadcast(i);
                                            }
                                        }));
            } finally {
                CLock.getInstance().myUnlock();
            }
            return true;
        }
        return false;
    }

    /**
     * Registers at most one listener for this object's lifetime, on the main executor from Android
     * 12; failures are logged, not thrown.
     */
    public void startPhoneListener() {
        try {
            if (!phoneListenerRegistered) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        Logger.log("CALLSTATE]","[startPhoneListener] -> registerTelephonyCallback: "+callStateCallback);
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(),callStateCallback);
                        phoneListenerRegistered = true;
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        telephonyManager.listen(legacyCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                        phoneListenerRegistered = true;
                    }
                }
            }
        }catch (Exception ex) {
            Logger.exception("MobileVoip","",ex);
        }
    }


    /**
     * Only changes the state to Ringing; setCurrentCallState broadcasts it.
     */
    @Override
    public void Ringing(int iSystemReference) {
        ThreadGuard.trace(this, "Ringing - iSystemReference=%d", iSystemReference);
        EventLog.log(LogSource.VCCB, "Call ringing");
        setCallState(CallState.Ringing);
    }


    /**
     * User-initiated end of a VoIP call. Ended is set before the engine is asked, so the cleanup
     * in setCurrentCallState runs first. The record is prepared before the contact is cleared and
     * written without charge by waitForCharge. On an engine error the contact, status and media
     * are left as they were and the state stays Ended.
     */
    public void stopCall() {
        Logger.log("APPCOM", "["+getClass().getName()+"] > StopCall()");
        CLock.getInstance().myLock();
        try {
            EventLog.log(LogSource.VoipOut, "User ends call");
            setCallState(CallState.Ended);
            int result = CallControl.getInstance().EndCall(callReference);
            callCharge = "";

            prepareCallLog();

            if (result == 0) {
                setCurrentContact("", null);
                setLastStatus(0);
                setCallState(CallState.Idle);
                networkMonitor.onCallEnded();
                callMediaControl.stop();
                MobileApplication.instance.getAnalytics()
                        .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                                context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
            }else {
                Logger.error("VPO", "StopCall failed, result=" + result);
            }
            Logger.log("APPCOM", "["+getClass().getName()+"] > StopCall() -> waitForCharge()");


            waitForCharge();
        }finally{
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the phone-to-phone call, then asks the call screen to close.
     */
    public void endCallBackSession() {
        endPhone2PhoneCall();
        stopActiveCall(CallBackFragment.class.getName());
    }

    /**
     * An invalid total charge changes nothing. A valid one writes the held record with charge and
     * duration if it is still held, and asks for an app review when iDurationMs is above 30 and
     * the charge limit has a positive review rating.
     */
    @Override
    public void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs) {
        ThreadGuard.trace(this, "TotalCharge - iSystemReference=%d, bValidTotalCharge=%s, lChargeMicroCents=%d, iDurationMs=%d", iSystemReference, bValidTotalCharge ? "true" : "false", lChargeMicroCents, iDurationMs);
        EventLog.log(LogSource.VCCB, String.format(Locale.US, "TotalCharge - %d mc %d ms", lChargeMicroCents, iDurationMs));
        if (bValidTotalCharge) {
            processPostponedCallLog(lChargeMicroCents, iDurationMs);

            AppUserControl.ChargeLimit chargeLimit = userControl.getChargeLimit();
            if (iDurationMs>30 && chargeLimit!=null &&chargeLimit.reviewRating!=null && chargeLimit.reviewRating > 0.0) {
                requestAppReview();
            }
        }
    }

    // zu tun, wenn ein lokaler (kein p2p) anruf beendet wurde
    public void onAudioDeviceStopped(String sOptions) {
        // No record is built here. waitForCharge at the end only writes a record that an earlier
        // End or stopCall left held. The engine is told first, then local state is reset to Idle.
        Logger.log("APPCOM", "["+getClass().getName()+"] > AudioDeviceStopped() -> error: " + sOptions);
        CLock.getInstance().myLock();
        try {
            EventLog.log(LogSource.VoipOut, "Audio Device stoppped, error: " + sOptions);
            CallControl.getInstance().AudioDeviceStopped(callReference, sOptions);
            callCharge = "";
            setCurrentContact("", null);
            setLastStatus(0);
            setCallState(CallState.Idle);
            networkMonitor.onCallEnded();
            callMediaControl.stop();

            Logger.log("APPCOM", "["+getClass().getName()+"] AudioDeviceStopped() > waitForCharge()");
            waitForCharge();

        }finally{
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void setCallPending(boolean callPending) {
        this.callPending = callPending;
    }


    /**
     * Does nothing without a reference; otherwise clears the contact and tells the engine and the
     * network monitor before dropping the reference.
     */
    public void endPhone2PhoneCall() {
        CLock.getInstance().myLock();
        try {
            if (phone2PhoneReference != null) {
                setCurrentContact("", null);
                setLastStatus(0);
                Phone2PhoneControl.getInstance().EndCall(phone2PhoneReference);
                networkMonitor.onCallEnded();
                this.phone2PhoneReference = null;
            }
        } finally{
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Ends the session named by the latest P2P callback. On success the media stops and an end
     * event brings any non-idle state back to idle; on failure the state machine is left
     * unchanged. Returns the engine result, 0 meaning success.
     */
    public int endP2PSession(String sInformation) {
        EventLog.log(LogSource.P2P, "EndSession");
        CLock.getInstance().myLock();
        int iResult = P2P.getInstance().EndSession(p2pSessionReference, sInformation);
        CLock.getInstance().myUnlock();

        ThreadGuard.trace(this, "EndSession - <<< mP2PSessionSystemReference=%d, sInformation=%s, result=%d", p2pSessionReference, sInformation, iResult);
        if (iResult == 0) {
            callMediaControl.stop();
            onP2PEvent(new EndEvent(sInformation));
        } else {
            Logger.error("P2P", "EndSession failed, result=" + iResult);
        }
        return iResult;
    }

    /**
     * Writes the session's outcome to the device call log through insertCallLog.
     */
    @Override
    public void IP2PCallStatistics(IP2P.SessionType eSessionType, String sOtherPartyNr, String sOtherPartyName, IP2P.SessionResult eSessionResult) {
        ThreadGuard.trace(this, "IP2PCallStatistics - >>> sessionType=%s sOtherParty=%s, sOtherPartyName=%s eSessionResult=%s", eSessionType.toString(), sOtherPartyNr, sOtherPartyName, eSessionResult.toString());
        EventLog.log(LogSource.VCCB, "IP2PCallStatistics");
        insertCallLog(eSessionType, sOtherPartyNr, sOtherPartyName, eSessionResult);
    }


    /**
     * A non-empty info text is toasted; info equal to busy, ignoring case, plays the busy tone,
     * and anything else stops the media. The ended event then returns any non-idle state to idle.
     */
    @Override
    public void IP2PEndSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, IP2P.SessionResult eSessionResult, String sInformation) {
        ThreadGuard.trace(this, "IP2PEnSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s eSessionResult=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, eSessionResult.toString(), sInformation);
        EventLog.log(LogSource.VCCB, "IP2PEndSession");

        if (sInformation.compareTo("")!=0) {
            userControl.showToast(sInformation, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        if (sInformation.equalsIgnoreCase("busy")) {
            callMediaControl.playBusyTone();
        } else {
            callMediaControl.stop();
        }

        p2pSessionReference = iSystemReference;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.ended));

    }


    /**
     * While the phone is busy, the session is refused with the busy result and the state machine
     * is not touched. Otherwise the direction, reference and caller are recorded, and the incoming
     * event starts ringing when the state machine is idle.
     */
    @Override
    public void IP2PIncommingSession(int iSystemReference, IP2P.SessionType eSessionType, String sOtherPartyNr, String sOtherPartyName, String sInformation) {
        ThreadGuard.trace(this, "IP2PIncommingSession - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sOtherPartyName=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherPartyNr, sOtherPartyName, sInformation);
        EventLog.log(LogSource.VCCB, "IP2PIncommingSession");

        if (phoneBusy) {
            EventLog.log(LogSource.VCCB, "EndSession because Busy");
            ThreadGuard.trace(this, "IP2PIncommingSession - ******###### Ending incoming session because phone is BUSY #####*****");
            CLock.getInstance().myLock();
            P2P.getInstance().EndSession(iSystemReference, IP2P.CallResult.callResultBusy, "Busy");
            CLock.getInstance().myUnlock();
        } else {
            setCallDirection(CallDirection.P2PIncoming);
            p2pSessionReference = iSystemReference;
            incomingParty = sOtherPartyNr;
            incomingName = sOtherPartyName;
            onP2PEvent(new IncomingSessionEvent(eSessionType,sOtherPartyNr, sOtherPartyName, sInformation, P2PEventType.incomming));
        }
    }

    /**
     * Logs the session as outgoing, as the VoIP paths do, and with no contact name.
     */
    @Override
    public void IP2PSessionAccepted(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) {
        ThreadGuard.trace(this, "IP2PSessionAccepted - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventLog.log(LogSource.VCCB, "IP2PSessionAccepted");
        p2pSessionReference = iSystemReference;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.accepted));

        callLogStore.insert(new Date(), CallLog.Calls.OUTGOING_TYPE, appId, sOtherParty, null, null, null);
    }

    /**
     * Alerting moves a dialing or waking-up session to ringing and starts the ringback tone; in
     * other states it is ignored.
     */
    @Override
    public void IP2PSessionAlerting(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) {
        ThreadGuard.trace(this, "IP2PSessionAlerting - >>> iSystemReference=%d sessionType=%s sOtherParty=%s sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventLog.log(LogSource.VCCB, "IP2PSessionAlerting");
        p2pSessionReference = iSystemReference;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.alterting));

    }

    /**
     * The error tone plays in every state, and the error event returns any non-idle session to
     * idle.
     */
    @Override
    public void IP2PSessionError(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, int iError, String sErrorString) {
        ThreadGuard.trace(this, "IP2PSessionError - >>> iSystemReference=%d sessionType=%s sOtherParty=%s iError=%d, sErrorString=%s", iSystemReference, eSessionType.toString(), sOtherParty, sErrorString);
        EventLog.log(LogSource.VCCB, "IP2PSessionError");
        callMediaControl.playErrorTone();
        p2pSessionReference = iSystemReference;
        onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sErrorString, P2PEventType.error));
    }

    /**
     * wakingupdevices, ignoring case, becomes a wakeup event, which moves a dialing session to
     * wakingupdevice. Any other text becomes an info event, which no state acts on but which is
     * still broadcast.
     */
    @Override
    public void IP2PSessionServerInformation(int iSystemReference, IP2P.SessionType eSessionType, String sOtherParty, String sInformation) {
        ThreadGuard.trace(this, "IP2PSessionServerInformation - >>> iSystemReference=%d, sessionType=%s, sOtherParty=%s, sInformation=%s", iSystemReference, eSessionType.toString(), sOtherParty, sInformation);
        EventLog.log(LogSource.VCCB, "IP2PSessionServerInformation");
        p2pSessionReference = iSystemReference;
        if (sInformation != null && sInformation.equalsIgnoreCase("wakingupdevices")) {
            onP2PEvent(new WakeupEvent(eSessionType,sOtherParty));
        } else {
            onP2PEvent(new SessionEvent(eSessionType, sOtherParty, sInformation, P2PEventType.info));
        }
    }

    /**
     * Phone-to-phone call ended by the engine. After the record is written, the reference and
     * contact are cleared and END is broadcast with cause and location ids. BalanceTooLow opens
     * the buy-credit flow; the listed causes show a message, Normal included; any other cause sets
     * only a header and so shows nothing.
     */
    @Override
    public void IPhone2PhoneControlCallEnd(int iSystemReference, IPhone2PhoneControl.EndCause eEndCause, IPhone2PhoneControl.EndLocation eEndLocation) {
        ThreadGuard.trace(this, "IPhone2PhoneControlCallEnd - iSystemReference=%d, endCause=%s, endLocation=%s", iSystemReference, eEndCause, eEndLocation);
        // The record is built before setCurrentContact clears the contact, and the next line
        // writes it at once without charge details (not when a cancel already cleared the number).
        prepareCallLog();
        processCallLog(postponedCallLog);
        networkMonitor.onCallEnded();

        String sErrorInfo = null;
        String sErrorHeader = null;

        this.phone2PhoneReference = null;

        eEndCause.getId();

        setCurrentContact("", null);
        setLastStatus(0);

        Intent i = new Intent("solredor.MobileVoip.Phone2Phone.END");
        i.putExtra("solredor.MobileVoip.Phone2Phone.ENDCAUSE", eEndCause.getId());
        i.putExtra("solredor.MobileVoip.Phone2Phone.ENDLOCATION", eEndLocation.getId());
        context.sendBroadcast(i);

        if (eEndCause==IPhone2PhoneControl.EndCause.BalanceTooLow) {
            userControl.showBuyCredit();
        } else  {
            switch (eEndCause) {
                case Busy:
                    sErrorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageBuzy));
                    break;
                case Normal:
                    sErrorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNormal));
                    break;
                case NoAnswer:
                    sErrorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.CallActivity_CallEnded));
                    sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageNoAnswer));
                    break;
                case ServiceNotAllowdForThisLabel:
                    sErrorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceNotAllowed));
                    break;
                case SystemFailure:
                case ExternalProtocolCause:
                case Unknown:
                case NotFound:
                    sErrorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageServiceUnavailable));
                    break;
                case InvalidNumber:
                    sErrorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    sErrorInfo = ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.AppCommunicationControl_CallEndMessageInvalidNumber));
                    break;
                default:
                    sErrorHeader = ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.AppCommunicationControl_Call_Failed));
                    break;

            }
        }
        if( sErrorInfo!=null) {
            userControl.showMessage( sErrorHeader,sErrorInfo, Toast.LENGTH_LONG, Gravity.CENTER);
        }

        // The analytics text is the cause name followed by its id in parentheses.
        String sEndCause = eEndCause.toString()+"("+eEndCause.getId()+")";

        // Statistics
        if (MobileApplication.instance != null) {
            MobileApplication.instance.getAnalytics()
                    .trackEvent(context.getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause,
                            context.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1l);
            MobileApplication.instance.getAnalytics()
                    .logEvent(context.getResources().getString(R.string.FirebaseAnalyticsEvent_Call),
                            context.getResources().getString(R.string.AnalyticsEventAction_EndCause) + sEndCause);
        }

        stopActiveCall(CallBackFragment.class.getName());
    }


    /**
     * Flattens both sides' number, state, connected seconds and charge into one UPDATE broadcast.
     * A side without charge gets its CHARGEVALID flag false and no charge extras, so receivers
     * must check that flag first.
     */
    @Override
    public void IPhone2PhoneControlCallUpdate(int iSystemReference, IPhone2PhoneControl.CallInformation eCallInformation) {
        Intent i = new Intent("solredor.MobileVoip.Phone2Phone.UPDATE");
        i.putExtra("solredor.MobileVoip.Phone2Phone.ANR", eCallInformation.ASideInfo.Nr);
        i.putExtra("solredor.MobileVoip.Phone2Phone.ASTATE", eCallInformation.ASideInfo.State.getId());
        i.putExtra("solredor.MobileVoip.Phone2Phone.ACONNECTEDSECS", eCallInformation.ASideInfo.ConnectedSecs);
        if (eCallInformation.ASideInfo.Charge !=null) {
            i.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", true);
            i.putExtra("solredor.MobileVoip.Phone2Phone.ASETUP", eCallInformation.ASideInfo.Charge.SetupCharge);
            i.putExtra("solredor.MobileVoip.Phone2Phone.ATARIF", eCallInformation.ASideInfo.Charge.Tariff);
            i.putExtra("solredor.MobileVoip.Phone2Phone.AINTERVAL", eCallInformation.ASideInfo.Charge.Interval);
        } else {
            i.putExtra("solredor.MobileVoip.Phone2Phone.ACHARGEVALID", false);
        }

        i.putExtra("solredor.MobileVoip.Phone2Phone.BNR", eCallInformation.BSideInfo.Nr);
        i.putExtra("solredor.MobileVoip.Phone2Phone.BSTATE", eCallInformation.BSideInfo.State.getId());
        i.putExtra("solredor.MobileVoip.Phone2Phone.BCONNECTEDSECS", eCallInformation.BSideInfo.ConnectedSecs);
        if (eCallInformation.BSideInfo.Charge !=null) {
            i.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", true);
            i.putExtra("solredor.MobileVoip.Phone2Phone.BSETUP", eCallInformation.BSideInfo.Charge.SetupCharge);
            i.putExtra("solredor.MobileVoip.Phone2Phone.BTARIF", eCallInformation.BSideInfo.Charge.Tariff);
            i.putExtra("solredor.MobileVoip.Phone2Phone.BINTERVAL", eCallInformation.BSideInfo.Charge.Interval);
        } else {
            i.putExtra("solredor.MobileVoip.Phone2Phone.BCHARGEVALID", false);
        }
        context.sendBroadcast(i);
    }

    /**
     * Takes the pending message out by reference and records the response state. On failure, low
     * balance opens the buy-credit flow and any other failure shows a generic error alert.
     */
    @Override
    public void ISmsResult(int systemReference, ISms.SmsResult smsResult, String optionsResultString) {
        ThreadGuard.trace(this, "ISmsResult - iSystemReference=%d, smsResult=%s sOptionsResultString=%s", systemReference, smsResult.toString(), optionsResultString);
        EventLog.log(LogSource.VCCB, String.format(Locale.US, "Sms result: %s", smsResult.toString()));

        MessageData.Message message = (MessageData.Message)pendingSmsByReference.remove(systemReference);
        if (smsResult== ISms.SmsResult.Success) {
            message.result = MessageData.Message.SendState.sendResponseSuccess;
            messageStore.smsUpdated(message);
        } else {
            message.result = MessageData.Message.SendState.sendResponseFailed;
            messageStore.smsUpdated(message);
            if( smsResult == ISms.SmsResult.BalanceTooLow) {
                userControl.showBuyCredit();
            } else {
                userControl.showAlert(ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.VCCBError_title))
                        , ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.VCCBError_default)),
                        new AppUserControl.AlertInfo.DialogButton(context.getResources().getString(R.string.close), null), null);
            }
        }
    }



    /**
     * Divides micro-cents by one million and prints at least three and at most seven decimals,
     * with the decimal separator of the default locale; 12345 gives 0.012345 and 2000000 gives
     * 2.000, placed with the currency symbol into the resource format.
     */
    public String formatCharge(long microCents, int duration) {
        String currency = getCurrencySymbol();
        NumberFormat formatter = new DecimalFormat("0.000####");
        return String.format(Locale.US, context.getResources().getString(R.string.AppCommunicationControl_FormatCharge), currency, formatter.format(microCents / 1e6));
    }

    /**
     * Same amount format joined to the symbol by a space: for EUR, 500000 gives € 0.500, and an
     * unknown currency leaves a leading space.
     */
    public String formatSetupCharge(long lSetupCharge) {
        String currency = getCurrencySymbol();
        NumberFormat formatter = new DecimalFormat("0.000####");
        return currency + " " + formatter.format(lSetupCharge / 1e6);
    }


    /**
     * Looks up the call's ISO country code in the preference store's country table; no match gives
     * Unknown.
     */
    public String getCallCountryName() {
        CLock.getInstance().myLock();
        int isoCountryCode = LocalAccess.getInstance().GetCallIsoCountryCode();
        CLock.getInstance().myUnlock();
        CountryCodes.Country country = this.preferenceStore.getCountry(isoCountryCode);
        return (country == null) ? "Unknown" : country.name;

    }

    public Date getCallStartTime() {
        return callStartTime;
    }

    /**
     * Ends everything that runs, in this order: a non-idle P2P session with the reason Exit, a
     * VoIP call that is neither Idle nor Ended, and a phone-to-phone call. Unlike stopAnyCalls, an
     * Ended VoIP call is not stopped again.
     */
    @Override
    public void abortAllCalls() {
        Logger.log("APPCOM","["+getClass().getName()+"] AbortAllCalls() > state: "+ currentCallState);

        CLock.getInstance().myLock();
        try {
            if (p2pState != P2PState.idle) {
                endP2PSession("Exit");
            }

            if (currentCallState != CallState.Idle && currentCallState != CallState.Ended) {
                stopCall();
            }

            if (phone2PhoneReference != null) {
                endPhone2PhoneCall();
            }
        }finally {
            CLock.getInstance().myUnlock();
        }

    }

    public CallState getCallState() {
        return getCurrentCallState();
    }

    public CallDirection getCallDirection() {
        return callDirection;
    }

    public CallState getCurrentCallState() {
        return currentCallState;
    }

    public String getOwnNumber() {
        CLock.getInstance().myLock();
        String ownNumber = LocalAccess.getInstance().GetOwnNumber();
        CLock.getInstance().myUnlock();
        return ownNumber;
    }

    public String getCallCharge() {
        return callCharge;
    }

    /**
     * Null when no phone-to-phone call holds a reference; otherwise the engine's current
     * information for that call.
     */
    public IPhone2PhoneControl.CallInformation getPhone2PhoneInfo() {
        CLock.getInstance().myLock();
        try {
            if (phone2PhoneReference == null) {
                return null;
            }
            return Phone2PhoneControl.getInstance().GetInformation(phone2PhoneReference);
        }finally{
            CLock.getInstance().myUnlock();
        }
    }

    public String getSetupCharge() {
        return setupChargeText;
    }

    public int getLastStatus() {
        return lastStatus;
    }

    public AppCallListener.P2PState getP2PState() {
        synchronized (stateLock) {
            return p2pState;
        }
    }

    /**
     * Same lookup as getCallCountryName, for the SIM's country.
     */
    public String getSimCountryName() {
        CLock.getInstance().myLock();
        int isoCountryCode = LocalAccess.getInstance().GetSIMIsoCountryCode();
        CLock.getInstance().myUnlock();
        CountryCodes.Country country = this.preferenceStore.getCountry(isoCountryCode);
        return (country == null) ? "Unknown" : country.name;

    }

    /**
     * Only view type 50 is handled: proxies, well-known hosts and client settings from the extras
     * go to VtpProxies, each only when its list is present and not empty; other types do nothing.
     * A ViewType that is missing or not a number, or an exception from VtpProxies, lands in the
     * catch, which only logs the proxies.
     */
    public void handleSilentPush(Intent intent) {
        String viewType = intent.getStringExtra("ViewType");

        try {
            int iViewType = Integer.parseInt(viewType);
            switch (iViewType) {
                case 50:
                    ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
                    ArrayList<Dns> dns = intent.getParcelableArrayListExtra("dns");
                    ArrayList<Setting> settings = intent.getParcelableArrayListExtra("settings");

                    if (proxies != null && proxies.size() > 0) {
                        Proxy[] allProxies = proxies.toArray(new Proxy[proxies.size()]);
                        VtpProxies.getInstance().AddProxies(allProxies);
                    }
                    if (dns != null && dns.size() > 0) {
                        Dns[] allDns = dns.toArray(new Dns[dns.size()]);
                        VtpProxies.getInstance().AddWellKnownHosts(allDns);
                    }
                    if (settings != null && settings.size() > 0) {
                        Setting[] allSettings = settings.toArray(new Setting[settings.size()]);
                        VtpProxies.getInstance().SetClientSettings(allSettings);
                    }
                    return;
                default:
                    break;
            }
        } catch (Exception ex) {
            Logger.log("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] missing viewType: " + viewType);

            ArrayList<Proxy> proxies = intent.getParcelableArrayListExtra("proxies");
            if (proxies != null) {
                for (Proxy p : proxies) {
                    Logger.log("SILENT_PUSH", "[AppCommunicationControl::handleSilentPushNotification] proxy => address: " + p.getIPAddress() + ", name: " + p.getServiceName() + ", port: " + p.getPort());
                }
            }
        }
    }

    public String getContactName() {
        return currentContactName;
    }

    public String getPhoneNumber() {
        return currentPhoneNumber;
    }

    /**
     * Null when startUdpMonitoring got a zero delay or was never called.
     */
    public AppCallListener.UdpMonitor getUdpMonitor() {
        CLock.getInstance().myLock();
        try {
            return udpDisruptionMonitor;
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * False only when P2P is idle, the VoIP call is Idle or Ended and no phone-to-phone call holds
     * a reference. Example: a VoIP call that has Ended while a P2P session is still ringing gives
     * true.
     */
    public boolean isCallActive() {
        if (p2pState == P2PState.idle) {
            if (currentCallState==CallState.Idle || currentCallState==CallState.Ended) {
                if (phone2PhoneReference==null) return false;
            }
        }
        return true;
    }


    /**
     * Sends the digits to the call named by callReference.
     */
    public void sendDtmf(String sDtmf) {
        ThreadGuard.trace(this, "SendDTMF - sDtmf=%s", sDtmf);
        CLock.getInstance().myLock();
        CallControl.getInstance().SendDtmf(callReference, sDtmf);
        CLock.getInstance().myUnlock();
    }




    /**
     * Runs the P2P state machine. Each state reacts only to the events listed for it, and anything
     * else leaves the state as it was. The ending events (error, ended, reset, end) in any
     * non-idle state report the end to the network monitor, remove the call notification and go to
     * idle. Every event, handled or not, is broadcast with the from and to states. Example: an
     * incoming session goes idle to incomming (ringing starts), then accept to connected (ringing
     * stops).
     */
    public synchronized void onP2PEvent(P2PEvent p2pEvent) {
        synchronized (stateLock) {
            ThreadGuard.trace(this, "onP2PEvent - p2pEvent=%s while mP2PState=%s", p2pEvent, p2pState);
            P2PState currentState = p2pState;
            switch (currentState) {
                // In idle only a new outgoing or incoming session is taken up; ending events do
                // nothing here.
                case idle:
                    switch (p2pEvent.getType()) {
                        case start:
                            networkMonitor.onCallStarted();
                            p2pState = P2PState.dialing;
                            break;
                        case incomming:
                            networkMonitor.onCallStarted();
                            callMediaControl.startRinging();
                            p2pState = P2PState.incomming;
                            break;
                    }
                    break;
                case dialing:
                // A device being woken up is treated like dialing, so alerting, a further wakeup
                // or an ending event apply the same way.
                case wakingupdevice:
                    switch (p2pEvent.getType()) {
                        case alterting:
                            callMediaControl.startRingback();
                            p2pState = P2PState.ringing;
                            break;
                        case wakeup:
                            p2pState = P2PState.wakingupdevice;
                            break;
                        case error:
                        case ended:
                        case reset:
                        case end:
                            networkMonitor.onCallEnded();
                            stopCallNotificationService();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;
                case ringing:
                    switch (p2pEvent.getType()) {
                        // Ringback stops when the other side accepts.
                        case accepted:
                            callMediaControl.stopRingback();
                            p2pState = P2PState.connected;
                            break;
                        case error:
                        case ended:
                        case reset:
                        case end:
                            networkMonitor.onCallEnded();
                            callMediaControl.stopRingback();
                            stopCallNotificationService();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;
                case incomming:
                    switch (p2pEvent.getType()) {
                        case accept:
                            callMediaControl.stopRinging();
                            p2pState = P2PState.connected;
                            break;
                        case reject:
                        case error:
                        case ended:
                        case reset:
                        case end:
                            networkMonitor.onCallEnded();
                            stopCallNotificationService();
                            callMediaControl.stopRinging();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;
                case connected:
                    switch (p2pEvent.getType()) {
                        case error:
                        case ended:
                        case reset:
                        case end:
                            networkMonitor.onCallEnded();
                            stopCallNotificationService();
                            p2pState = P2PState.idle;
                            break;
                    }
                    break;
            }
            ThreadGuard.trace(this, "onP2PEvent - transition from %s to %s", currentState, p2pState);
            EventLog.log(LogSource.P2P, "P2P is "+p2pState.toString());
            Logger.log("MobileVoip", String.format(Locale.US, "P2P is %s", p2pState));

            Intent i = new Intent("solredor.MobileVoip.BroadCastId.P2P");
            i.putExtra("solredor.MobileVoip.Value.P2P_TO_STATE", p2pState.getCode());
            i.putExtra("solredor.MobileVoip.Value.P2P_FROM_STATE", currentState.getCode());
            i.putExtra("solredor.MobileVoip.Value.CURRENT_CALLTYPE", getCallDirection().getCode());
            // The event's own extras are added last, after type, states and direction.
            p2pEvent.putExtras(i);
            context.sendBroadcast(i);
        }
    }


    @Override
    public void setCurrentContact(String number, String name) {
        currentPhoneNumber= number;
        currentContactName= name;
    }

    /**
     * The codes go into the P2P_EVENT_TYPE extra, so changing a number changes what receivers of
     * the P2P broadcast get.
     */
    enum P2PEventType {
        incomming(0),
        ended(1),
        alterting(2),
        accepted(3),
        error(4),
        info(5),
        stats(6),
        start(7),
        end(8),
        accept(9),
        reject(10),
        reset(11),
        wakeup(12);

        private final int code;

        private P2PEventType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Base of the events fed to onP2PEvent. putExtras writes the type and then calls addExtras,
     * which subclasses extend by calling super first, so each level adds its own extras.
     */
    private abstract class P2PEvent {
        private P2PEventType eventType;

        public P2PEvent(P2PEventType eventType) {
            this.eventType = eventType;
        }

        public P2PEventType getType() {
            return this.eventType;
        }


        protected void addExtras(Intent intent) {
        }


        public void putExtras(Intent intent) {
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_TYPE", this.eventType.getCode());
            addExtras(intent);
        }
    }

    /**
     * Adds a free text as P2P_EVENT_INFO.
     */
    private abstract class InfoEvent extends P2PEvent {

        public String info;

        public InfoEvent(String info, P2PEventType eventType) {
            super(eventType);
            this.info = info;
        }


        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_EVENT_INFO", this.info);
        }
    }

    /**
     * Adds the other party's number and the session type id.
     */
    private class SessionEvent extends InfoEvent {
        public String otherPartyNr;
        public IP2P.SessionType sessionType;

        public SessionEvent(IP2P.SessionType sessionType, String otherPartyNr, String info, P2PEventType eventType) {
            super(info, eventType);
            this.otherPartyNr = otherPartyNr;
            this.sessionType = sessionType;
        }


        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", this.otherPartyNr);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", this.sessionType.getId());
        }
    }

    /**
     * Adds the caller's name for incoming sessions.
     */
    private class IncomingSessionEvent extends SessionEvent {
        public String otherPartyName;

        public IncomingSessionEvent(IP2P.SessionType sessionType, String otherPartyNr, String otherPartyName, String info, P2PEventType eventType) {
            super(sessionType,otherPartyNr, info, eventType);
            this.otherPartyName = otherPartyName;
        }

        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NAME", this.otherPartyName);
        }

    }

    /**
     * Local end request made by endP2PSession; its info is the reason given there.
     */
    private class EndEvent extends InfoEvent {
        public EndEvent(String info) {
            super(info, P2PEventType.end);
        }
    }

    /**
     * Carries no info text, so no P2P_EVENT_INFO extra is sent.
     */
    private class WakeupEvent extends P2PEvent {
        public String otherPartyNr;
        public IP2P.SessionType sessionType;

        public WakeupEvent(IP2P.SessionType sessionType, String otherPartyNr) {
            super(P2PEventType.wakeup);
            this.otherPartyNr = otherPartyNr;
            this.sessionType = sessionType;
        }


        @Override
        protected void addExtras(Intent intent) {
            super.addExtras(intent);
            intent.putExtra("solredor.MobileVoip.Value.P2P_OTHER_PARTY_NR", this.otherPartyNr);
            intent.putExtra("solredor.MobileVoip.Value.P2P_SESSION_TYPE", this.sessionType.getId());
        }
    }

    // Resets the P2P state machine, e.g. when the user state changes
    private class ResetEvent extends InfoEvent {
        public ResetEvent(String info) {
            super(info, P2PEventType.reset);
        }
    }


    /**
     * Plain holder of what the call log needs; processCallLog matches it by identity, so an equal
     * copy would be refused.
     */
    private static class CallLogRecord {
        public Date callDate;
        public String number;
        public String contactName;

        public CallLogRecord(Date callDate, String number, String contactName) {
            this.callDate = callDate;
            this.number = number;
            this.contactName = contactName;
        }
    }

    /**
     * Each method returns the next state. A call that a state does not allow throws
     * IllegalStateException, for example start twice without stop, or stop on an idle monitor.
     */
    private interface UdpState {

        UdpState reset();

        UdpState start();

        UdpState stop();

        UdpState timeout();
    }

    /**
     * Watches for UDP disruption during a call. IdleState moves to ArmedState on start. After
     * disruptionDelayMs, ArmedState reports a disruption and becomes DisruptedState. After
     * recoveryDelayMs more, it reports the end and becomes RecoveringState until stop. Example
     * with delays 3000 and 5000: a call dialled at t=0 is flagged disrupted at 3000 ms and cleared
     * at 8000 ms, unless stop or reset comes first.
     */
    private class UdpDisruptionMonitor implements UdpMonitor {

        /**
         * Current state object, changed only while the timer monitor is held, by start, stop,
         * reset or a firing timeout.
         */
        UdpState timeoutState = new IdleState();
        /**
         * A java.util.Timer runs its tasks on one background thread, so timeouts, and with them
         * networkMonitor.setUdpDisabled, run off the main thread.
         */
        private final Timer timer = new Timer();
        /**
         * The only task allowed to move the state; replaced on each scheduling and cleared on
         * cancel.
         */
        private TimerTask timeoutTask = null;
        private int disruptionDelayMs;
        private int recoveryDelayMs;


        /**
         * Waiting for the disruption delay after start.
         */
        private class ArmedState implements UdpState {

            @Override
            public UdpState reset() {
                cancelTimeout();
                return new IdleState();
            }

            @Override
            public UdpState start() {
                throw new IllegalStateException();
            }

            @Override
            public UdpState stop() {
                cancelTimeout();
                return new IdleState();
            }

            /**
             * The first timer firing reports the disruption and arms the recovery timer.
             */
            @Override
            public UdpState timeout() {
                onDisruptionStarted();
                scheduleTimeout(recoveryDelayMs);
                return new DisruptedState();
            }

        }

        /**
         * Disruption reported; every way out of this state first reports it stopped.
         */
        private class DisruptedState implements UdpState {

            @Override
            public UdpState reset() {
                onDisruptionStopped();
                cancelTimeout();
                return new IdleState();
            }

            @Override
            public UdpState start() {
                throw new IllegalStateException();
            }

            @Override
            public UdpState stop() {
                onDisruptionStopped();
                cancelTimeout();
                return new IdleState();
            }

            /**
             * The recovery timer fired, so the disruption ends, but the monitor stays out of idle
             * until stop.
             */
            @Override
            public UdpState timeout() {
                onDisruptionStopped();
                return new RecoveringState();
            }

        }

        /**
         * Initial state; start arms the first timer.
         */
        private class IdleState implements UdpState {

            @Override
            public UdpState reset() {
                return this;
            }

            @Override
            public UdpState start() {
                scheduleTimeout(disruptionDelayMs);
                return new ArmedState();
            }

            @Override
            public UdpState stop() {
                throw new IllegalStateException();
            }

            @Override
            public UdpState timeout() {
                throw new IllegalStateException();
            }

        }

        /**
         * The disruption has already been reported as stopped. reset keeps this state, and only
         * stop returns to idle.
         */
        private class RecoveringState implements UdpState {

            @Override
            public UdpState reset() {
                return this;
            }

            @Override
            public UdpState start() {
                throw new IllegalStateException();
            }

            @Override
            public UdpState stop() {
                return new IdleState();
            }

            @Override
            public UdpState timeout() {
                throw new IllegalStateException();
            }

        }

        UdpDisruptionMonitor(int disruptionDelayMs, int recoveryDelayMs) {
            // delay to start and delay to end the disruption timer
            this.disruptionDelayMs = disruptionDelayMs;
            this.recoveryDelayMs = recoveryDelayMs;
        }

        /**
         * Runs on the timer thread, with the timer monitor already held by the task.
         */
        private void onTimeout() {
            timeoutState = timeoutState.timeout();
        }

        /**
         * Tells the network monitor to treat UDP as disabled until onDisruptionStopped.
         */
        private void onDisruptionStarted() {
            Logger.log("MV", "** UDP DISRUPTION STARTED **");
            networkMonitor.setUdpDisabled(true);
        }

        /**
         * Each call replaces timeoutTask. A task that fires after it has been replaced or cleared
         * sees timeoutTask != this and does nothing, so only the latest timeout moves the state.
         * The check and onTimeout run under the same timer monitor that reset, stop and start
         * hold, so state changes never overlap.
         */
        private void scheduleTimeout(int delayMs) {
            synchronized (timer) {
                timeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (timer) {
                            if (timeoutTask == this) {
                                onTimeout();
                            }
                        }
                    }
                };
                timer.schedule(timeoutTask, delayMs);
            }
        }

        private void onDisruptionStopped() {
            Logger.log("MV", "## UDP DISRUPTION STOPPED ##");
            networkMonitor.setUdpDisabled(false);
        }

        /**
         * Cancelling keeps a queued task from running, and clearing the field makes a task that is
         * already running see a mismatch and skip onTimeout.
         */
        private void cancelTimeout() {
            synchronized (timer) {
                if (timeoutTask != null) {
                    timeoutTask.cancel();
                }
                timeoutTask = null;
            }
        }

        @Override
        public int getDisruptionDelay() {
            return disruptionDelayMs;
        }

        @Override
        public int getRecoveryDelay() {
            return recoveryDelayMs;
        }


        /**
         * Called by startUdpMonitoring before the monitor is dropped; in Armed or Disrupted it
         * cancels the timer and reports any disruption as stopped.
         */
        public void reset() {
            synchronized (timer) {
                timeoutState = timeoutState.reset();
            }
        }

        /**
         * AudioFocusController is stopped before the state change, so it runs even when the state
         * then throws.
         */
        public void stop() {
            AudioFocusController.getInstance().stop();
            synchronized (timer) {
                timeoutState = timeoutState.stop();
            }
        }


        /**
         * Called when a call enters Dialing; from IdleState it arms the disruption timer.
         */
        public void start() {
            synchronized (timer) {
                timeoutState = timeoutState.start();
            }
        }
    }
}
