/*
 * Coordinates starting and ending calls on the Android side. Every start method records the
 * calling activity in the shared static state and hands the call to MobileApplication's
 * communicationControl. startVoipCall and startCallBack also count the call, and stopCall later
 * undoes that through cleanUp, which stops the call service's foreground state, unbinds it and
 * lowers the count under CLock. startCall routes a screen's call-type button to the system dialer,
 * the engine, a tab change or nothing, and records analytics. Each count change is broadcast with
 * the new value, and setProximityLock manages a screen-off wake lock on its own.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;

import tracking.CallTracker;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;

import java.lang.reflect.Field;

import shared.MobileVoip.MobileApplication;
import app.util.ResourceUtils;

/**
 * All call state is held in static fields, so every instance shares one tracked activity, call
 * count and wake lock. Parameters named currentActivity shadow the field; this.currentActivity is
 * the static field.
 */
public class AppCallControl {

    /**
     * Replaced by every start method before the start is tried and never cleared here.
     * decreaseActiveCalls sends through it, and stopCall cleans it up when it differs from the
     * activity passed in.
     */
    private static BaseActivity currentActivity;
    /**
     * Raised by increaseActiveCalls and lowered by decreaseActiveCalls, with a floor of zero. Both
     * methods broadcast the new value, so receivers always get the absolute count rather than a
     * delta.
     */
    private static int activeCallCount;
    /**
     * Created lazily by getInstance. Because every field is static, a subclass instance built
     * through the protected constructor still shares this state.
     */
    private static AppCallControl instance;
    private static MainActivity mainActivity;
    /**
     * Created once by setProximityLock and reused afterwards, so the level and tag chosen on the
     * first call stay fixed for the process.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Looked up from the first activity passed to setProximityLock and kept; later activities are
     * not asked again.
     */
    private static PowerManager powerManager;

    protected AppCallControl() {
    }

    /**
     * Returns the shared instance and creates it on first use. Since all state is static, which
     * instance is used makes no difference to the data seen.
     */
    public static AppCallControl getInstance() {
        if(instance == null) {
            instance = new AppCallControl();
        }
        return instance;
    }

    /**
     * Runs entirely under CLock. The order matters: the service leaves foreground while still
     * bound, then it is unbound, then the call activity stops, and only then is the call count
     * lowered. ThreadGuard exits before the lock is released, in reverse of entry.
     */
    private void cleanUp(BaseActivity activity) {
        // The lock is taken before ThreadGuard.enter and both are undone in finally, so CLock is
        // freed even if a step throws. In that case decreaseActiveCalls is skipped and the count
        // stays as it was.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // stopForeground(true) is the Android call that also removes the service's
            // notification. It is attempted only while isServiceBound reports the service bound.
            if (activity != null && activity.getVoipApplication().isServiceBound()) {
                activity.getVoipApplication().getCallService().stopForeground(true);
            }
            if (activity != null) {
                activity.getVoipApplication().unbindCallService();
            }
            // Only a CallActivity has stopCallActivity; any other activity is unbound above and
            // left as it is.
            if (activity!= null && activity instanceof CallActivity) {
                ((CallActivity) activity).stopCallActivity();
            }
            // Runs even for a null activity, so the count still drops by one when it is above
            // zero.
            decreaseActiveCalls(activity);
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The wake-lock level is read by reflection. If the field is absent, the Throwable is caught
     * and logged, and no lock is created or changed. The lock is created once and reused. The
     * isHeld checks make repeated calls with the same flag harmless: acquire happens only when not
     * held, and release only when held.
     */
    public void setProximityLock(BaseActivity baseActivity, Boolean lock_on) {
        try {

            Class powerManagerClass = PowerManager.class;
            Field f = null;
            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0;

            f = powerManagerClass.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            // The field is static, so getInt takes null as its receiver. The value read here is
            // the level passed to newWakeLock.
            PROXIMITY_SCREEN_OFF_WAKE_LOCK =  f.getInt(null);

            if( powerManager == null ) {
                powerManager = (PowerManager) baseActivity.getSystemService(Context.POWER_SERVICE);
            }
            if ( wakeLock == null ) {
                if( powerManager != null ) {
                    // The string resource is used as the wake-lock tag, with the class name as the
                    // fallback when it is null or empty.
                    String szAppName = baseActivity.getResources().getString(R.string.hello);
                    if( (szAppName == null) || (szAppName.isEmpty()) )
                        szAppName = this.getClass().getName();
                    wakeLock = this.powerManager.newWakeLock(
                            PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            szAppName);
                }
            }
            if ((wakeLock != null) && (powerManager != null)) {
                // lock_on is a boxed Boolean. A null value throws on unboxing here, and the
                // Throwable catch below logs it without touching the lock.
                if (lock_on) {
                    if( !wakeLock.isHeld() )
                        wakeLock.acquire();
                } else {
                    if(wakeLock.isHeld() )
                        wakeLock.release();
                }
            }
        } catch (Throwable ex) {
            // Every failure, from the reflection lookup to acquire, ends here with a log entry
            // only; the caller receives no signal either way.
            Logger.error("MobileVoip", "", ex);
        }
    }

    public boolean callVoip(String destNumber, String destApi, String destName,
                            BaseActivity currentActivity) {
        // The application is cast to MobileVoipApplication, so the activity must belong to that
        // application class or the cast throws before anything is recorded.
        MobileApplication mobileApplication = (MobileVoipApplication) currentActivity.getApplication();
        // Writes the static field, so this activity becomes the tracked one for every instance,
        // even when the start below fails.
        this.currentActivity = currentActivity;
        // startCall's result is returned as it is, and the active-call count is not raised by this
        // method.
        return mobileApplication.communicationControl.startCall(destNumber, destName, currentActivity);

    }

    /**
     * Does the same steps as callVoip: the activity is tracked and the start result is returned
     * without counting the call.
     */
    public boolean callLocal(String destNumber, String destName,
                             BaseActivity currentActivity) {
        MobileApplication mobileApplication = (MobileVoipApplication) currentActivity.getApplication();
        this.currentActivity = currentActivity;
        return mobileApplication.communicationControl.startCall(destNumber, destName, currentActivity);
    }

    /**
     * Starts the VoIP call of the call screen; the screen is tracked and the call counted once it
     * started.
     */
    public boolean startVoipCall(String destNumber, String destName, BaseActivity currentActivity) {
        MobileApplication mobileApplication = (MobileVoipApplication) currentActivity.getApplication();
        this.currentActivity = currentActivity;
        // A failed start returns false without counting, but the tracked activity was already
        // replaced above.
        if (!mobileApplication.communicationControl.startCall(destNumber, destName, currentActivity)) {
            return false;
        }
        // Counting only after success keeps the count equal to the calls that started. The
        // broadcast goes through this activity.
        increaseActiveCalls(currentActivity);
        return true;
    }

    /**
     * Starts the phone-to-phone call of the call screen: callbackNumber is rung first, then
     * destNumber. Counted like a VoIP call once started.
     */
    public boolean startCallBack(String destNumber, String destName, String callbackNumber, BaseActivity currentActivity) {
        MobileApplication mobileApplication = (MobileVoipApplication) currentActivity.getApplication();
        this.currentActivity = currentActivity;
        // startCallBackChecked takes the activity first and the callback number last, unlike the
        // startCallBack call in the switch of startCall.
        if (!mobileApplication.communicationControl.startCallBackChecked(currentActivity, destNumber, destName, callbackNumber)) {
            return false;
        }
        increaseActiveCalls(currentActivity);
        return true;
    }

    /**
     * The main activity a started call returns to.
     */
    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * The given activity is cleaned first, then the tracked one only if it is a different object,
     * so one activity is never cleaned twice. Each cleanUp lowers the count once, so two distinct
     * activities lower it by two, stopping at zero.
     */
    public void stopCall(BaseActivity activity) {
        Logger.info("CALLCONTROL", "@@@@@@@@@@@@@ StopCallActivity @@@@@@" + activity + "(" + this.currentActivity + ")");
        // A null activity is skipped here, but the tracked one may still be cleaned below.
        if (activity != null) {
            cleanUp(activity);
        }
        // Reference comparison: with A passed and A tracked, only one cleanUp runs (count 3
        // becomes 2). The tracked field is not cleared afterwards, so a later stopCall(null)
        // cleans that same activity again and lowers the count once more.
        if ((this.currentActivity != null) && (this.currentActivity != activity)) {
            cleanUp(this.currentActivity);
        }
    }

    /**
     * The count never goes below zero. The broadcast still carries the current value when nothing
     * was decremented, and it is sent only when an activity is tracked.
     */
    public  void decreaseActiveCalls(BaseActivity activity) {
        // The guard means repeated stops, such as both passes of stopCall, leave 0 rather than a
        // negative count. For example, a count of 1 followed by two cleanUps gives 0.
        if (activeCallCount > 0) {
            activeCallCount -= 1;
        }
        // The action and the extra key form the contract with the count's receivers and must match
        // the strings in increaseActiveCalls.
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Logger.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT"
                + " {" + Integer.toString(activeCallCount) + "}");
        if( this.currentActivity != null )
            this.currentActivity.sendBroadcast(intent);
    }

    /**
     * Reads the shared static count directly, without taking CLock.
     */
    public int getActiveCallCount() {
        return activeCallCount;
    }

    /**
     * No upper bound applies. The broadcast goes through the given activity, which must not be
     * null.
     */
    public  void increaseActiveCalls(BaseActivity currentActivity) {
        // Each counted start adds one, so two starts with no stop in between give 2 and a
        // broadcast carrying 2.
        activeCallCount += 1;
        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.ACTIVE_CALL_COUNT");
        intent.putExtra("solredor.MobileVoip.Value.ACTIVE_CALL_COUNT", activeCallCount);
        Logger.info("APPCOMMUNICATIONCONTROL", "SENDING BROADCASTID_ACTIVE_CALL_COUNT" +
                " {" + Integer.toString(activeCallCount) + "}");
        // Unlike decreaseActiveCalls, this sends through the parameter and not through the tracked
        // field.
        currentActivity.sendBroadcast(intent);
    }

    /**
     * gaLabel is passed unchanged as the first trackEvent argument. iCallType is the id of the
     * pressed view, and baseActivityContext receives any navigation or not-started callback.
     */
    public void startCall(String gaLabel, int iCallType, String strNumber, String contactName, BaseActivity baseActivityContext) {
        MobileApplication mobileApplication = (MobileVoipApplication) baseActivityContext.getApplication();

        // Tracked before any check, so an emergency or empty number also replaces the tracked
        // activity.
        this.currentActivity = baseActivityContext;

        // Lacking READ_PHONE_STATE only logs a warning, and the flow continues below. Because of
        // the else-if, the emergency check runs only when the permission is granted.
        if (this.currentActivity != null
                && ResourceUtils.checkSelfPermission(this.currentActivity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] startCall() -> We've not been granted the READ_PHONE_STATE permission");
        } else if (PhoneNumberUtils.isEmergencyNumber(strNumber)) {
            // The number goes to the system telephony app as a tel: URI through ACTION_CALL. The
            // return skips call tracking, counting and analytics for it.
            Intent dialer = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + strNumber));
            baseActivityContext.startActivity(dialer);
            return;
        }

        // An empty number does nothing. Any non-empty number is tracked, even when the call type
        // matches no case.
        if (strNumber.length() > 0) {
            // Recorded for every non-empty number before the type is examined, so a tracked call
            // does not mean that anything was dialled.
            CallTracker.getInstance().trackCall();
            // The call type is a view id, and each branch sends one analytics click for its type.
            switch (iCallType) {
                // The VoIP branch passes the view id to checkCallerIdBeforeCall. On false, the
                // activity's onCallNotStarted receives the same type, number and name.
                case R.id.fab_voip_type:
                    // The click is recorded even when the VoIP call could not start;
                    // onCallNotStarted handles that case.
                    if (!mobileApplication.communicationControl.checkCallerIdBeforeCall(iCallType, strNumber, contactName)) {
                        baseActivityContext.onCallNotStarted(iCallType, strNumber, contactName);
                    }
                    // Every branch sends a value of 1 under its own action string and the shared
                    // TotalClicks label, so counts add up per call type.
                    mobileApplication
                            .getAnalytics()
                            .trackEvent(
                                    gaLabel,
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventAction_CallTypeVoip),
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventLabel_TotalClicks),
                                    1l);
                    break;
                case R.id.fab_local_access_type:
                    // Local access and the call-back branch below start through
                    // communicationControl and record the click without checking how the start
                    // went.
                    mobileApplication.communicationControl.startLocalAccess(baseActivityContext, strNumber, contactName);
                    mobileApplication
                            .getAnalytics()
                            .trackEvent(
                                    gaLabel,
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventAction_CallTypeLocalAccess),
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventLabel_TotalClicks),
                                    1l);
                    break;
                case R.id.fab_topup_type:
                    // Top-up and SMS place no call; they switch tabs and pass the number in a
                    // Bundle, under "phonenumber" for top-up and under "number" (with "new" and
                    // "name") for messages.
                    Bundle topupBundle = new Bundle();
                    topupBundle.putString("phonenumber", strNumber);
                    baseActivityContext.navigateToTab(R.id.nav_topup, topupBundle);
                    mobileApplication
                            .getAnalytics()
                            .trackEvent(
                                    gaLabel,
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventAction_CallTypeTopUp),
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventLabel_TotalClicks),
                                    1l);
                    break;
                case R.id.fab_call_back_type:
                    mobileApplication.communicationControl.startCallBack(baseActivityContext, strNumber, contactName);
                    mobileApplication
                            .getAnalytics()
                            .trackEvent(
                                    gaLabel,
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventAction_CallTypeCallBack),
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventLabel_TotalClicks),
                                    1l);
                    break;
                case R.id.fab_sms_type:
                    Bundle sendSmsBundle = new Bundle();
                    sendSmsBundle.putBoolean("new", true);
                    sendSmsBundle.putString("number", strNumber);
                    // A null contact name is sent as an empty name so the bundle always carries
                    // the key.
                    sendSmsBundle.putString("name", (contactName == null) ? "" : contactName);
                    baseActivityContext.navigateToTab(R.id.nav_messages, sendSmsBundle);
                    mobileApplication
                            .getAnalytics()
                            .trackEvent(
                                    gaLabel,
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventAction_CallTypeMessage),
                                    baseActivityContext
                                            .getResources()
                                            .getString(
                                                    R.string.AnalyticsEventLabel_TotalClicks),
                                    1l);
                    break;

            }
        }
    }
}
