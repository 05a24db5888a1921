/*
 * Keeps the app-side state around the engine's UserAccount singleton and connects the two through
 * broadcasts. Log-on data sits in the app_settings preferences (shared with AppSettings), which
 * logOn reads back and the create-account callback fills. The verification fields
 * (verificationNumber, verificationType, verificationWasVerified, autoVerifyNumber,
 * verificationInfo) are set by the request methods before the engine is asked, and the engine
 * callbacks read them to decide what to broadcast or store. Dialogs are two-step: showAlert parks
 * an Alert under an id, and the receiver of the broadcast fetches it once with getAlert. Engine
 * calls take CLock and release it in finally.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.ErrorServerInfo.ErrorServerInfo;
import solredor.JavaVoipCommonCodebaseItf.Notibox.NotiboxMessage;
import solredor.JavaVoipCommonCodebaseItf.Payment.Payment;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentAllowedMethod;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentMethod;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.VerificationType;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import b2.VerificationIdGenerator;
import logging.Logger;
import provider.ProviderCatalog;
import provider.ProviderEntry;
import shared.MobileVoip.AppLog;
import shared.MobileVoip.MobileApplication;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import app.callerid.GooglePayFragment;

/**
 * The user's account as the app sees it: the stored log-on, log on and off, the access rights of
 * the app's features, the caller IDs and their verification, the balance, buying credit, creating
 * an account, the push inbox status, and the toasts and dialogs shown on the activity in front
 * (sent as POPUP_TOAST / ALERTDIALOG broadcasts, so they can be asked for from any thread). It is
 * the engine's IUserAccount: log-on states come back as CURRENT_USER_STATE broadcasts, the balance
 * as BROADCASTID_USERBALANCE_INFORMATION_DRAWER, a created account as REGISTRATION, and
 * verification steps as VERIFICATION_REQUEST_UPDATE / VALIDATION_REQUEST_UPDATE /
 * PHONE_VERIFICATION_UPDATE. Calls into the engine are made under CLock.
 */
public class AppUserControl implements IUserAccount {

    /** The app's features whose use depends on the account. */
    public enum AccessView {
        LogIn,
        CallVoip,
        CallBack,
        LocalAccess,
        SendMessage,
        MobileTopUp,
        ViewVOIPContacts
    }

    /** Why an access check said no. */
    public static class AccessResult {
        /**
         * Null after an allowed check. hasAccess rewrites it on every call.
         */
        public String reason;

        public AccessResult() {
        }
    }

    /** A dialog waiting to be shown by the activity in front (getAlert). */
    public static class Alert {
        public static class Button {
            public CharSequence text;
            public DialogInterface.OnClickListener listener;
        }

        public CharSequence title;
        public CharSequence message;
        public Button positiveButton;
        public Button negativeButton;
    }

    public static class AlertInfo {
        /** A dialog button: its text and what a tap does (null: only close). */
        public static class DialogButton extends Alert.Button {
            /**
             * The text is kept as the CharSequence of the base Button. A null listener is allowed.
             */
            public DialogButton(String text, DialogInterface.OnClickListener listener) {
                this.text = text;
                this.listener = listener;
            }
        }
    }

    /** The outcome of the last caller-ID verification. */
    public static class VerificationInfo {
        /**
         * Each constant's value is the code sent as VERIFICATION_RESULT_CODE. Receivers turn it
         * back with fromValue, which falls back to rcUnknown.
         */
        public enum ResultCode {
            rcUnknown(0),
            rcSuccess(1),
            rcAlreadyVerified(2),
            rcValidateInvalidCode(3),
            rcAccountLockVelocityExceeded(4),
            rcAccountUsernameVelocityExceeded(5),
            rcAccountCliVelocityExceeded(6);

            private final int value;

            ResultCode(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /** rcUnknown for a value that is not listed. */
            public static ResultCode fromValue(int value) {
                for (ResultCode code : values()) {
                    if (code.value == value) {
                        return code;
                    }
                }
                return rcUnknown;
            }
        }

        /** How the user verifies a number; the id travels in the verification broadcasts. */
        public enum VerificationType {
            /**
             * The id is what goes into the VALUE_VERIFICATIONTYPE extra. Unspecified also means
             * that no verification is running.
             */
            Unspecified(0),
            Text(1),
            PhoneCall(2),
            Validate(3),
            AutoVerify(4);

            private final int id;

            VerificationType(int id) {
                this.id = id;
            }

            public int getId() {
                return id;
            }

            /** Unspecified for an id that is not listed. */
            public static VerificationType parse(int id) {
                for (VerificationType type : values()) {
                    if (type.id == id) {
                        return type;
                    }
                }
                return Unspecified;
            }
        }

        /**
         * Set once in the package-private constructor, so only code in app.call builds these and
         * nothing can change them afterwards.
         */
        private final boolean available;
        private final boolean success;
        private final ResultCode resultCode;
        private final String message;

        VerificationInfo(boolean available, boolean success, ResultCode resultCode, String message) {
            this.available = available;
            this.success = success;
            this.resultCode = resultCode;
            this.message = message;
        }

        public boolean isAvailable() {
            return available;
        }

        public boolean isSuccess() {
            return success;
        }

        public ResultCode getResultCode() {
            return resultCode;
        }

        public String getMessage() {
            return message;
        }
    }

    /** A provider (label) an account can be created for. */
    public static class ProviderItem {
        /**
         * Copied from a ProviderEntry. brand, product and wxxProduct are the three ids that
         * createMvUser expects.
         */
        public int brand;
        public int product;
        public int wxxProduct;
        public String label;

        ProviderItem(int brand, int product, int wxxProduct, String label) {
            this.brand = brand;
            this.product = product;
            this.wxxProduct = wxxProduct;
            this.label = label;
        }

        /**
         * Returns only the label, so any list that shows items through toString shows the
         * provider's name.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    /** Where the provider list is; the value travels as PROVIDER_LIST_STATE. */
    public enum ProviderListState {
        Idle(0),
        Receiving(1),
        Received(2);

        /**
         * Sent as the PROVIDER_LIST_STATE extra; fromValue maps it back.
         */
        private final int value;

        ProviderListState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** Idle for a value that is not listed. */
        public static ProviderListState fromValue(int value) {
            for (ProviderListState state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return Idle;
        }
    }

    /** Gets a web page address the user control looked up. */
    public interface UrlCallback {
        void onGetUrlFailed();

        void onGetUrlSuccess(String url);
    }

    /** Limits the provider puts on charges; reviewRating > 0 invites a rating after a paid call. */
    public static class ChargeLimit {
        /**
         * Null means the provider gave no rating; getChargeLimit then returns no limit object at
         * all.
         */
        public Double reviewRating;
    }

    /** The balance as shown: its text (null while unknown) and whether it is low. */
    public static class Balance {
        /**
         * amount stays null and isLow false while the engine returns no balance text.
         */
        public String amount;
        public boolean isLow;
    }

    /** The product of this app, used when no other is chosen. */
    private static final int DEFAULT_WXX_PRODUCT = 203;
    /** A balance below this many currency units counts as low. */
    private static final double LOW_BALANCE = 1.0;

    /**
     * Keys of the stored log-on in the shared app_settings file, so AppSettings.userSettings lists
     * them as well.
     */
    private static final String KEY_USER_NAME = "UserName";
    private static final String KEY_PASSWORD = "Password";
    private static final String KEY_SIP_SERVER = "SipServer";
    private static final String KEY_SIP_PROXY = "SipProxy";
    private static final String KEY_SIP_PORT = "SipPort";
    private static final String KEY_SIP_PROVIDER = "SipProvider";
    private static final String KEY_WXX_PRODUCT = "WxxProduct";
    private static final String KEY_PUSH_TOKEN = "PushToken";

    /**
     * Extra keys of the verification broadcasts; receivers must use the same strings.
     */
    private static final String VALUE_PHONENUMBER = "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber";
    private static final String VALUE_PHONENUMBERTYPE = "MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype";
    private static final String VALUE_VERIFICATIONTYPE = "MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype";
    private static final String VALUE_SUCCESS = "MobibleVoipApplication_Broadcast_Verification_Success";
    private static final String VALUE_RESULT_CODE = "solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE";

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Dialogs waiting for pickup, keyed by id. Access is synchronized on the map itself because
     * showAlert may run on any thread.
     */
    private final HashMap<Integer, Alert> alerts = new HashMap<Integer, Alert>();
    /**
     * Starts at 1 and only grows, so an id is not handed out twice in one process. It is changed
     * only inside the alerts lock.
     */
    private int nextAlertId = 1;
    /**
     * The reason from the most recent refused hasAccess, kept for showNoAccess. An allowed check
     * does not clear it.
     */
    private String lastRefusal = null;

    /**
     * One object for the object's lifetime, handed out by getRegistrationState and updated by
     * createMvUser and the create-account callback.
     */
    private final RegistrationResult registrationState = new RegistrationResult();
    /**
     * Kept from createMvUser until the engine reports the result. They are stored and logged on
     * only if it succeeded.
     */
    private String registrationUser = null;
    private String registrationPassword = null;
    /**
     * Built once on the first request and cached afterwards. Null means no one has asked with
     * request true yet.
     */
    private ArrayList<ProviderItem> providers = null;
    private ProviderListState providerListState = ProviderListState.Idle;

    /** The number a verification is running for, and how. */
    private String verificationNumber = null;
    /**
     * Decides how engine callbacks are handled. Text or PhoneCall announces code requests,
     * AutoVerify sends results to the SIM store, and Validate or Unspecified keeps them in
     * verificationInfo.
     */
    private VerificationInfo.VerificationType verificationType = VerificationInfo.VerificationType.Unspecified;
    /**
     * Shows whether the number was verified before the current check, so a success can be reported
     * as rcAlreadyVerified.
     */
    private boolean verificationWasVerified = false;
    /**
     * The last outcome; requestCode and startAutoVerify reset it to null, which
     * onAutoVerifyCallEnded relies on.
     */
    private VerificationInfo verificationInfo = null;
    /** The number of the SIM verification under way, or null. */
    private String autoVerifyNumber = null;

    /**
     * Set by exit and not reset anywhere here.
     */
    private boolean exiting = false;

    public AppUserControl(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(AppSettings.PREFERENCES, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------------ log on / off

    public IUserAccount.UserState getUserState() {
        // All engine access in this class follows this pattern: lock, call, unlock in finally, so
        // an exception never leaves CLock held.
        CLock.getInstance().myLock();
        try {
            return UserAccount.getInstance().GetUserState();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Stores the log-on (and, for the SIP flavour, the SIP server, proxy, port and provider; empty
     * or -1 when not used). false when the user name or password is empty.
     */
    public boolean setAccount(String userName, String password, String sipServer, String sipProxy, int sipPort, String sipProvider, int wxxProduct) {
        // The check runs before anything is written, so a rejected call leaves the stored log-on
        // untouched.
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return false;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USER_NAME, userName);
        editor.putString(KEY_PASSWORD, password);
        // Null SIP values are stored as "", so later reads return "" rather than null.
        editor.putString(KEY_SIP_SERVER, sipServer == null ? "" : sipServer);
        editor.putString(KEY_SIP_PROXY, sipProxy == null ? "" : sipProxy);
        editor.putInt(KEY_SIP_PORT, sipPort);
        editor.putString(KEY_SIP_PROVIDER, sipProvider == null ? "" : sipProvider);
        // A negative product, such as the -1 passed by logOnSip and after account creation, keeps
        // the product stored earlier.
        if (wxxProduct >= 0) {
            editor.putInt(KEY_WXX_PRODUCT, wxxProduct);
        }
        // commit writes to disk before returning, so the new log-on survives even if the process
        // ends right after.
        editor.commit();
        return true;
    }

    /**
     * Logs the stored account on; 0 = started, the states follow as CURRENT_USER_STATE.
     */
    public int logOn(String userName) {
        // The password always comes from storage. The name passed in must equal the stored name
        // exactly, and null is refused.
        String password = preferences.getString(KEY_PASSWORD, "");
        if (userName == null || !userName.equals(preferences.getString(KEY_USER_NAME, ""))) {
            Logger.warn("USERCONTROL", "logOn() for an account that is not stored: " + userName);
            // 1 is returned without contacting the engine. Other non-zero values come from Logon
            // itself.
            return 1;
        }
        AppLog.EventLog.log(AppLog.LogSource.User, "Log on " + userName);
        CLock.getInstance().myLock();
        try {
            return UserAccount.getInstance().Logon(userName, password);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The SIP flavour's log-on: at a provider from the list (sipServer, sipProxy null, port -1) or
     * at an own SIP server (provider null).
     */
    public void logOnSip(String userName, String password, String provider, String sipServer, String sipProxy, int sipPort) {
        // Passing -1 keeps the stored product. logOn runs only when setAccount accepted a
        // non-empty name and password.
        if (setAccount(userName, password, sipServer, sipProxy, sipPort, provider, -1)) {
            logOn(userName);
        }
    }

    /**
     * The stored log-on, or null when there is none.
     */
    public IUserAccount.UserAccountInfo getUserAccountInfo() {
        // With "" as the default, both a name never stored and an empty one read as no log-on.
        String userName = preferences.getString(KEY_USER_NAME, "");
        if (userName.isEmpty()) {
            return null;
        }
        IUserAccount.UserAccountInfo info = new IUserAccount.UserAccountInfo();
        info.sUserName = userName;
        info.sPassword = preferences.getString(KEY_PASSWORD, "");
        return info;
    }

    /**
     * True while the user has to log on: not logged on and no log-on under way (after a lost line
     * the engine logs on again by itself).
     */
    public boolean isLoginRequired() {
        // Any state not listed, including LoggedOnFailed, means the user must log on.
        switch (getUserState()) {
            case LoggedOn:
            case LoggingOn:
            case Connecting:
            case LogonRequest:
            case Disconnected:
                return false;
            default:
                return true;
        }
    }

    /**
     * Ends the app: every call, the log-on, and the activities.
     */
    public void exit() {
        AppLog.EventLog.log(AppLog.LogSource.User, "Exit");
        // Set first, so isExiting is already true while calls are being aborted.
        exiting = true;
        MobileApplication application = MobileApplication.instance;
        if (application != null && application.communicationControl != null) {
            // Calls are ended before Logoff, so the engine is still logged on while it ends them.
            // A missing application or coordinator just skips this step.
            application.communicationControl.abortAllCalls();
        }
        CLock.getInstance().myLock();
        try {
            UserAccount.getInstance().Logoff();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // finishAffinity must run on the UI thread, so it is posted there. With no activity known,
        // the app is logged off but no activity is finished.
        final BaseActivity activity = currentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finishAffinity();
                }
            });
        }
    }

    /**
     * True once exit() was asked for.
     */
    public boolean isExiting() {
        return exiting;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        // MobileApplication.instance must already be set, or this throws.
        return MobileApplication.instance.getApplicationType();
    }

    // ------------------------------------------------------------------ access

    public boolean hasAccess(AccessView view) {
        // The result object is discarded and only the boolean is returned, but a refusal still
        // updates lastRefusal.
        return hasAccess(view, new AccessResult());
    }

    /**
     * Whether the feature may be used now; when not, result.reason says why.
     */
    public boolean hasAccess(AccessView view, AccessResult result) {
        String reason = null;
        // LogIn is refused only while a call is active. LocalAccess needs LoggedOn and a SIM
        // country, and every other view needs LoggedOn only.
        switch (view) {
            case LogIn:
                MobileApplication application = MobileApplication.instance;
                if (application != null && application.communicationControl != null && application.communicationControl.isCallActive()) {
                    reason = context.getResources().getString(R.string.AppCommunicationControl_StartCallInProgress);
                }
                break;
            case LocalAccess:
                if (getUserState() != IUserAccount.UserState.LoggedOn) {
                    reason = context.getResources().getString(R.string.AppUserControl_NotLoggedOn);
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    // getSimCountryIso gives "" when no SIM country is known, so both null and ""
                    // count as having no country.
                    String simCountry = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
                    if (simCountry == null || simCountry.isEmpty()) {
                        reason = context.getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason);
                    }
                }
                break;
            default:
                if (getUserState() != IUserAccount.UserState.LoggedOn) {
                    reason = context.getResources().getString(R.string.AppUserControl_NotLoggedOn);
                }
                break;
        }
        // Written on both paths, so an allowed check leaves reason null in the caller's result.
        result.reason = reason;
        if (reason != null) {
            lastRefusal = reason;
            Logger.info("USERCONTROL", "No access to " + view + ": " + reason);
            return false;
        }
        return true;
    }

    /**
     * Like hasAccess, and tells the user why when the answer is no.
     */
    public boolean requestAccess(AccessView view) {
        AccessResult result = new AccessResult();
        if (hasAccess(view, result)) {
            return true;
        }
        // showNoAccess reads lastRefusal, which the check above has just set, so the dialog shows
        // this refusal.
        showNoAccess();
        return false;
    }

    /**
     * Tells the user why the last access check said no.
     */
    public void showNoAccess() {
        // Falls back to the not-logged-on text when no check has been refused yet. The only button
        // has no listener, so a tap just closes the dialog.
        showAlert(context.getResources().getString(R.string.Permission_Title),
                lastRefusal != null ? lastRefusal : context.getResources().getString(R.string.AppUserControl_NotLoggedOn),
                new AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextOk), null), null);
    }

    // ------------------------------------------------------------------ toasts and dialogs

    /**
     * A toast on the activity in front; duration 0 short, else long; gravity 0 = the default place.
     */
    public void showToast(String text, int duration, int gravity) {
        showMessage(null, text, duration, gravity);
    }

    /**
     * A toast with a title line.
     */
    public void showMessage(String title, String text, int duration, int gravity) {
        // Title, text, duration and gravity are put in as given, without checks. A null title
        // means no title line.
        Intent intent = new Intent("solredor.MobileApplication.Value.POPUP_TOAST");
        intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE", title);
        intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT", text);
        intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", duration);
        intent.putExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", gravity);
        context.sendBroadcast(intent);
    }

    /**
     * A dialog on the activity in front; either button may be null.
     */
    public void showAlert(String title, String message, AlertInfo.DialogButton positiveButton, AlertInfo.DialogButton negativeButton) {
        Alert alert = new Alert();
        alert.title = title;
        alert.message = message;
        alert.positiveButton = positiveButton;
        alert.negativeButton = negativeButton;
        int alertId;
        // Allocating the id and storing the alert share one lock, so two threads never receive the
        // same id.
        synchronized (alerts) {
            alertId = nextAlertId++;
            alerts.put(alertId, alert);
        }
        // Only the id goes into the intent. The Alert and its click listeners stay in the map,
        // since listeners cannot travel as intent extras.
        Intent intent = new Intent("solredor.MobileApplication.Value.ALERTDIALOG");
        intent.putExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", alertId);
        context.sendBroadcast(intent);
    }

    /**
     * The dialog of an ALERTDIALOG broadcast; each is handed out once (null after that).
     */
    public Alert getAlert(int alertId) {
        synchronized (alerts) {
            // remove hands the alert out and forgets it in one step. An id that is never fetched
            // stays in the map.
            return alerts.remove(alertId);
        }
    }

    // ------------------------------------------------------------------ caller IDs

    public String GetCallerId() {
        CLock.getInstance().myLock();
        try {
            return UserAccount.getInstance().GetCallerId();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Sets the number the called party sees; anonymous = the user chose to show none, which also
     * allows calls without a caller ID from then on.
     */
    public void SetCallerId(String number, boolean anonymous) {
        CLock.getInstance().myLock();
        try {
            UserAccount.getInstance().SetCallerId(number, anonymous);
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Stored after the engine call, in the "anonymous_callerid" preferences under "Allowed".
        // commit writes it before the method returns.
        context.getSharedPreferences("anonymous_callerid", Context.MODE_PRIVATE).edit().putBoolean("Allowed", anonymous).commit();
    }

    /**
     * The verified numbers, which can serve as caller ID.
     */
    public ArrayList getCallerIds() {
        ArrayList<String> callerIds = new ArrayList<String>();
        // Unverified numbers and entries without phoneInfo are skipped. The list keeps the
        // engine's order.
        for (UserAccount.PhoneVerifyInfo info : getPhoneNumberInfo().phoneVerifyInfoList) {
            if (info.verified && info.phoneInfo != null) {
                callerIds.add(info.phoneInfo.phoneNr);
            }
        }
        return callerIds;
    }

    public UserAccount.PhoneNumberInfo getPhoneNumberInfo() {
        CLock.getInstance().myLock();
        try {
            return UserAccount.getInstance().GetPhoneNumberInfo();
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Replaces the account's numbers. A single number new to the list becomes the number to
     * verify. (The second argument is false at every caller and changes nothing.)
     */
    public void setPhoneNumbers(UserAccount.PhoneInfo[] numbers, boolean flag) {
        CLock.getInstance().myLock();
        try {
            // The engine's list is read before it is replaced, so a new number means one that was
            // not there before this call.
            List<UserAccount.PhoneVerifyInfo> known = UserAccount.getInstance().GetPhoneNumberInfo().phoneVerifyInfoList;
            String added = null;
            int addedCount = 0;
            for (UserAccount.PhoneInfo number : numbers) {
                boolean isKnown = false;
                for (UserAccount.PhoneVerifyInfo info : known) {
                    // Compared as exact strings, so two spellings of the same number count as
                    // different numbers.
                    isKnown |= info.phoneInfo != null && info.phoneInfo.phoneNr.equals(number.phoneNr);
                }
                if (!isKnown) {
                    added = number.phoneNr;
                    addedCount++;
                }
            }
            // Only exactly one new number is picked. For example, adding A sets verificationNumber
            // to A, while adding A and B together leaves its old value.
            if (addedCount == 1) {
                verificationNumber = added;
            }
            // Any non-zero result from the engine shows the not-logged-on text as a long toast.
            if (UserAccount.getInstance().SetPhoneNumbers(numbers) != 0) {
                showToast(context.getResources().getString(R.string.AppUserControl_NotLoggedOn), Toast.LENGTH_LONG, 0);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Remembers the number the verification wizard is opened for.
     */
    public void SetVerificationNumber(String number) {
        verificationNumber = number;
    }

    /**
     * The account's numbers are kept up to date by the engine; this announces them again
     * (PHONE_VERIFICATION_UPDATE) so a screen waiting for a verified number looks once more.
     */
    public void Refresh() {
        context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE"));
    }

    // ------------------------------------------------------------------ verification

    /**
     * Asks which ways of verification the provider allows; they are written to the preferences
     * "allowed_types" (one flag per VerifyType) and announced with BROADCASTID_VERIFY_TYPES_CHANGED.
     */
    public void requestVerificationTypes(String number) {
        List<VerificationType.VerifyType> allowed;
        CLock.getInstance().myLock();
        try {
            // The engine returns an array. asList gives a fixed-size view, which is used only for
            // contains.
            allowed = Arrays.asList(UserAccount.getInstance().GetAllowedVerificationTypes());
        } finally {
            CLock.getInstance().myUnlock();
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("allowed_types", Context.MODE_PRIVATE).edit();
        for (VerificationType.VerifyType type : VerificationType.VerifyType.values()) {
            // Every known type is written, with false for those not allowed now, so a type allowed
            // earlier is cleared.
            editor.putBoolean(type.toString(), allowed.contains(type));
        }
        editor.commit();
        // Sent after commit, so a receiver that reads "allowed_types" sees the new flags.
        context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED"));
    }

    /** The provider sends a code for the number by SMS. */
    public void verifyBySms(String number) {
        // Text pairs with tpSms and PhoneCall with tpNarrator. The pair decides what
        // IUserAccountNewVerificationCodeResult later announces.
        requestCode(number, VerificationInfo.VerificationType.Text, VerificationType.VerifyType.tpSms);
    }

    /** The provider calls the number and reads a code out. */
    public void verifyByCall(String number) {
        requestCode(number, VerificationInfo.VerificationType.PhoneCall, VerificationType.VerifyType.tpNarrator);
    }

    /**
     * Checks the code the user entered for the number; the result comes as
     * VALIDATION_REQUEST_UPDATE.
     */
    public void validateVerificationCode(String number, int code) {
        CLock.getInstance().myLock();
        try {
            verificationNumber = number;
            // Read before validating, so a success for a number that was already verified reports
            // rcAlreadyVerified.
            verificationWasVerified = isVerified(number);
            // After an SMS or call request the type is kept. Otherwise, AutoVerify included, it
            // becomes Validate, so the result goes to verificationInfo and not to the SIM store.
            if (verificationType != VerificationInfo.VerificationType.Text && verificationType != VerificationInfo.VerificationType.PhoneCall) {
                verificationType = VerificationInfo.VerificationType.Validate;
            }
            if (UserAccount.getInstance().ValidateVerificationCode(number, code) != 0) {
                showToast(context.getResources().getString(R.string.AppUserControl_NotLoggedOn), Toast.LENGTH_LONG, 0);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Verification with this phone's SIM, for the number being verified: the wizard is told to show
     * the SIM step (VERIFICATION_REQUEST_UPDATE with AutoVerify).
     */
    public void verifyBySim() {
        // Uses whatever number the last verification step left, which may be null if none has run.
        announceAutoVerify(verificationNumber);
    }

    /**
     * The wizard opens at the SIM step: the SIM verification under way is announced again, else
     * one for this phone's own number (or the number being verified when the SIM does not tell it).
     */
    public void resumeAutoVerify() {
        // The order is the SIM run under way, then the SIM's line number, then the number being
        // verified.
        String number = autoVerifyNumber;
        if (number == null) {
            number = simNumber();
        }
        if (number == null || number.isEmpty()) {
            number = verificationNumber;
        }
        // announced once the wizard, which asks while it is being created, listens
        final String announced = number;
        // Posting to the main looper delays the broadcast until the current main-thread work, such
        // as creating the wizard, has finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                announceAutoVerify(announced);
            }
        });
    }

    /**
     * Starts the SIM verification of the number: the provider makes a short call to this phone,
     * and the code it carries is checked as soon as it is there. The result is written to the
     * preferences "autoverify_prefs", which the SIM step reads when it shows again.
     */
    public void startAutoVerify(String number) {
        // Available is cleared first, so the SIM step does not show an earlier result while this
        // run is under way.
        SharedPreferences.Editor editor = context.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("Available", false);
        editor.commit();
        CLock.getInstance().myLock();
        try {
            autoVerifyNumber = number;
            verificationNumber = number;
            verificationType = VerificationInfo.VerificationType.AutoVerify;
            verificationWasVerified = isVerified(number);
            // Cleared so that onAutoVerifyCallEnded can tell whether any result has arrived for
            // this run.
            verificationInfo = null;
            AppLog.EventLog.log(AppLog.LogSource.User, "Verify " + number + " with the SIM");
            // A non-zero start result is stored at once as a failed SIM result with the
            // not-logged-on text. That also clears autoVerifyNumber, ending the run.
            if (UserAccount.getInstance().NewVerificationCode(number, VerificationType.VerifyType.tpAutoVerify) != 0) {
                storeAutoVerifyResult(new VerificationInfo(true, false, VerificationInfo.ResultCode.rcUnknown,
                        context.getResources().getString(R.string.AppUserControl_NotLoggedOn)), "", "");
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The SIM verification of the number is given up; a result that still comes is dropped.
     */
    public void cancelAutoVerify(String number) {
        CLock.getInstance().myLock();
        try {
            // Only the running number cancels the run. Once autoVerifyNumber is null,
            // IValidateVerificationCode and the AutoVerify result path drop anything that arrives
            // later.
            if (autoVerifyNumber != null && autoVerifyNumber.equals(number)) {
                autoVerifyNumber = null;
                verificationType = VerificationInfo.VerificationType.Unspecified;
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The phone's verification call to the number is over. Without a result by then the SIM
     * verification counts as failed.
     */
    public void onAutoVerifyCallEnded(String number) {
        // verificationInfo is null only while neither a result nor a start failure has been stored
        // for this run.
        if (autoVerifyNumber != null && autoVerifyNumber.equals(number) && verificationInfo == null) {
            storeAutoVerifyResult(new VerificationInfo(true, false, VerificationInfo.ResultCode.rcUnknown, ""), "", "");
        }
    }

    /**
     * The outcome of the last verification, null while there is none.
     */
    public VerificationInfo getVerificationInfo() {
        return verificationInfo;
    }

    // ------------------------------------------------------------------ balance, credit, charges

    public Balance getBalance() {
        Balance balance = new Balance();
        String text;
        CLock.getInstance().myLock();
        try {
            text = UserAccount.getInstance().GetBalanceInformation();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Null or empty text leaves amount null and isLow false.
        if (text != null && !text.isEmpty()) {
            balance.amount = text;
            // The last space-separated token is read as the number. "EUR 0.50" gives 0.50, below
            // 1.0, so low; in "2.00 EUR" the token "EUR" fails to parse and the balance counts as
            // not low.
            String[] parts = text.trim().split(" ");
            try {
                balance.isLow = Double.parseDouble(parts[parts.length - 1]) < LOW_BALANCE;
            } catch (NumberFormatException e) {
                balance.isLow = false;
            }
        }
        return balance;
    }

    /**
     * The charge limit the provider gave with the account at log-on; null while it gives no rating.
     */
    public ChargeLimit getChargeLimit() {
        ChargeLimit limit = new ChargeLimit();
        CLock.getInstance().myLock();
        try {
            limit.reviewRating = UserAccount.getInstance().GetReviewRating();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Returns null rather than an empty object, so callers only need a null test.
        return limit.reviewRating != null ? limit : null;
    }

    /**
     * Opens the "Buy Credits" page, for the first payment method the provider allows (Google Pay
     * while none is known).
     */
    public void buyCredit() {
        final BaseActivity activity = currentActivity();
        // Without an activity in front, nothing is opened and nothing is logged.
        if (activity == null) {
            return;
        }
        int method = PaymentMethod.eGooglePay.getId();
        MobileApplication application = MobileApplication.instance;
        if (application != null && application.phoneDataControl != null) {
            ArrayList methods = application.phoneDataControl.getAllowedPaymentMethods();
            if (methods != null && !methods.isEmpty()) {
                // The list is untyped; its first element must be a PaymentAllowedMethod, or this
                // cast throws.
                method = ((PaymentAllowedMethod) methods.get(0)).m_ePaymentMethod;
            }
        }
        final Bundle arguments = new Bundle();
        arguments.putInt("PaymentMethod", method);
        AppLog.EventLog.log(AppLog.LogSource.User, "Buy credit");
        // Posted to the UI thread, so buyCredit can be called from a dialog listener or an engine
        // thread alike.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showFragment(GooglePayFragment.class, null, null, "Buy Credits", arguments);
            }
        });
    }

    /**
     * Offers to buy credit when the credit ran out; false when buying credit is not possible here
     * (then the caller shows its own message).
     */
    public boolean showBuyCredit() {
        // Needs both the buy_credit switch and a live log-on. Any other state returns false
        // without showing anything.
        if (!MobileApplication.instance.settings.isEnabled(AppSettings.SettingKey.buy_credit)
                || getUserState() != IUserAccount.UserState.LoggedOn) {
            return false;
        }
        showAlert(context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogTitle),
                context.getResources().getString(R.string.AppUserControl_ShowBuyCreditDialogMessage),
                new AlertInfo.DialogButton(context.getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The tap calls buyCredit, which looks up the activity in front at
                                // that moment.
                                buyCredit();
                            }
                        }),
                new AlertInfo.DialogButton(context.getResources().getString(R.string.Global_ButtonTextCancel), null));
        return true;
    }

    /**
     * The label's name, as used in its web addresses.
     */
    public String getLabelName() {
        return MobileApplication.instance.getBrandName();
    }

    /**
     * The sign of the account's currency ("" when it has none here).
     */
    public String getCurrencySymbol() {
        String currency;
        CLock.getInstance().myLock();
        try {
            currency = UserAccount.getInstance().GetCurrency();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Case-insensitive match on three ISO 4217 codes. Any other code, and null, gives "".
        if ("EUR".equalsIgnoreCase(currency)) {
            return "\u20ac";
        } else if ("GBP".equalsIgnoreCase(currency)) {
            return "\u00a3";
        } else if ("USD".equalsIgnoreCase(currency)) {
            return "$";
        }
        return "";
    }

    // ------------------------------------------------------------------ new account, providers

    /**
     * Creates an account at the provider; the result comes as REGISTRATION, and the new account is
     * then logged on.
     */
    public void createMvUser(int wxxProduct, int product, int brand, String userName, String password, String countryCode,
            String email, String phoneNumber) {
        AppLog.EventLog.log(AppLog.LogSource.Creation, "Create account " + userName);
        int result;
        CLock.getInstance().myLock();
        try {
            // Kept for the result callback, which stores them and logs on only on success.
            registrationUser = userName;
            registrationPassword = password;
            // Stored before the request, so IUserAccountGetWxxProductNumber already answers with
            // this product while the account is being created.
            preferences.edit().putInt(KEY_WXX_PRODUCT, wxxProduct).commit();
            // Set before the engine call, so a callback arriving during CreateAccount that clears
            // the flag is not overwritten afterwards.
            setPendingRegistration(true);
            result = UserAccount.getInstance().CreateAccount(wxxProduct, product, brand, userName, password, countryCode, email, phoneNumber);
        } finally {
            CLock.getInstance().myUnlock();
        }
        // A non-zero start clears pending and sends the failure broadcast here, using the
        // provider's texts or the local fallbacks.
        if (result != 0) {
            setPendingRegistration(false);
            sendRegistrationResult(false, result,
                    ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.SettingsActivity_CreateUserNoConnection)),
                    ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.Global_DialogTitleWarning)));
        }
    }

    /**
     * Whether an account creation is under way (mCreating) and how the last one ended.
     */
    public IUserAccount.RegistrationResult getRegistrationState() {
        return registrationState;
    }

    public void setPendingRegistration(boolean pending) {
        registrationState.mCreating = pending;
    }

    /**
     * The providers an account can be created for (those this app knows), announced with
     * PROVIDER_LIST_STATE; null while there is no list and none was asked for.
     */
    public ArrayList<ProviderItem> getProviderList(boolean request) {
        // The list comes from the local ProviderCatalog and is complete at once, so the state
        // moves straight to Received.
        if (providers == null && request) {
            ArrayList<ProviderItem> list = new ArrayList<ProviderItem>();
            for (Object object : ProviderCatalog.getInstance().getProviders()) {
                // Each catalog element must be a ProviderEntry, or this cast throws.
                ProviderEntry entry = (ProviderEntry) object;
                list.add(new ProviderItem(entry.getBrand(), entry.getProduct(), entry.getWxxProduct(), entry.getLabel()));
            }
            providers = list;
            setProviderListState(ProviderListState.Received);
        }
        return providers;
    }

    /**
     * A list request still under way is no longer waited for.
     */
    public void cancelProviderList() {
        // Only a request in Receiving goes back to Idle; a Received list is kept.
        if (providerListState == ProviderListState.Receiving) {
            setProviderListState(ProviderListState.Idle);
        }
    }

    public int getDefaultWxxProduct() {
        return DEFAULT_WXX_PRODUCT;
    }

    /**
     * The names of the SIP providers to choose from (the provider list), or null.
     */
    public String[] getSipProviders() {
        // Passing true means a missing list is built here first. The names keep the catalog's
        // order.
        ArrayList<ProviderItem> list = getProviderList(true);
        if (list == null) {
            return null;
        }
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).label;
        }
        return names;
    }

    // ------------------------------------------------------------------ push inbox, web logging

    /**
     * The push message's new status, at the provider and in the inbox store.
     */
    public void updateMessageStatus(NotiboxMessage message, IUserAccount.OutboxStatus status) {
        MobileApplication.instance.phoneDataControl.updatePushMessage(message, status);
    }

    /**
     * Notes the outcome of a web request in the event log.
     */
    public void sendWebRequestLogging(String url, String result, String error, String source) {
        AppLog.EventLog.log(AppLog.LogSource.Connectivity, String.format(Locale.US, "%s: %s, %s, %s", source, url, result, error));
    }

    // ------------------------------------------------------------------ IUserAccount (engine thread)

    @Override
    public int IUserAccountGetWxxProductNumber() {
        // Falls back to DEFAULT_WXX_PRODUCT until setAccount or createMvUser has stored a product.
        return preferences.getInt(KEY_WXX_PRODUCT, DEFAULT_WXX_PRODUCT);
    }

    /**
     * Keeps the push service's new token until the engine asks for it.
     */
    public void setPushToken(String token) {
        // apply updates memory at once, so IUserAccountGetPushToken reads the token even before it
        // reaches disk.
        preferences.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    /**
     * Hands the engine the push service's token, when it has given one.
     */
    @Override
    public void IUserAccountGetPushToken() {
        String token = preferences.getString(KEY_PUSH_TOKEN, "");
        // The log records only whether a token exists, not the token itself.
        Logger.info("USERCONTROL", "Push token asked for: " + (token.isEmpty() ? "none yet" : "handed over"));
        if (!token.isEmpty()) {
            CLock.getInstance().myLock();
            try {
                UserAccount.getInstance().SetPushToken(token);
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    }

    @Override
    public String IUserAccountGetDeviceIdentifier() {
        // Uses the first element of the generator's list, cast to String.
        return (String) new VerificationIdGenerator(context).generate().get(0);
    }

    /**
     * creating != 0: the provider works on it; else the end, announced with REGISTRATION. A created
     * account is stored and logged on.
     */
    @Override
    public void IUserAccountCreateAccountResult(ConnectionType connectionType, boolean success, int creating, int result) {
        // mSuccess is written on every callback, intermediate ones included.
        registrationState.mSuccess = success;
        setPendingRegistration(creating != 0);
        if (creating != 0) {
            return;
        }
        AppLog.EventLog.log(AppLog.LogSource.Creation, "Create result " + success + " (" + result + ")");
        if (success) {
            // Empty SIP values and -1 store a plain account and keep the product written by
            // createMvUser.
            if (setAccount(registrationUser, registrationPassword, "", "", -1, "", -1)) {
                logOn(registrationUser);
            }
            // Success is announced once the log-on has been started, not once it has finished.
            sendRegistrationResult(true, result, "", "");
        } else {
            sendRegistrationResult(false, result,
                    ErrorServerInfo.getInstance().GetMediumText(context.getResources().getString(R.string.SettingsActivity_CreateUserNoConnection)),
                    ErrorServerInfo.getInstance().GetHeader(context.getResources().getString(R.string.Global_DialogTitleWarning)));
        }
    }

    /**
     * The provider's sign-up page: opened in the browser.
     */
    @Override
    public void IUserAccountCallRegistrationUrl(String registrationUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registrationUrl));
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
        // BROWSABLE limits the choice to apps that open web links.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can open the link, the user gets a long toast instead of an exception.
            showToast(context.getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, 0);
        }
    }

    /**
     * A code is on its way; for SMS and call the wizard is told (VERIFICATION_REQUEST_UPDATE).
     */
    @Override
    public void IUserAccountNewVerificationCodeResult(int resendDelta, int resendCount, int resendDelay) {
        Logger.info("USERCONTROL", "Verification code requested for " + verificationNumber + " (" + verificationType + "), resend in " + resendDelay);
        // Nothing is announced for AutoVerify or Validate; the SIM step is announced through
        // announceAutoVerify instead.
        if (verificationType == VerificationInfo.VerificationType.Text || verificationType == VerificationInfo.VerificationType.PhoneCall) {
            Intent intent = verificationIntent("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", verificationNumber);
            intent.putExtra(VALUE_VERIFICATIONTYPE, verificationType.getId());
            context.sendBroadcast(intent);
        }
    }

    /**
     * The result of a code check: kept as the verification info, written for the SIM step when it
     * was a SIM verification, and announced with VALIDATION_REQUEST_UPDATE and
     * PHONE_VERIFICATION_UPDATE.
     */
    @Override
    public void IUserAccountValidateVerificationCodeResult(ConnectionType connectionType, boolean success, int resendDelayLeft, int resendCount) {
        VerificationInfo.ResultCode code;
        if (success) {
            // For example: a success for a number already verified gives rcAlreadyVerified (2); a
            // failure with resendDelayLeft 30 gives rcAccountLockVelocityExceeded (4); a failure
            // with 0 gives rcValidateInvalidCode (3).
            code = verificationWasVerified ? VerificationInfo.ResultCode.rcAlreadyVerified : VerificationInfo.ResultCode.rcSuccess;
        } else if (resendDelayLeft > 0) {
            code = VerificationInfo.ResultCode.rcAccountLockVelocityExceeded;
        } else {
            code = VerificationInfo.ResultCode.rcValidateInvalidCode;
        }
        // The provider's latest texts, with "" as the fallback. The title is kept only for the SIM
        // store.
        String message = ErrorServerInfo.getInstance().GetMediumText("");
        String title = ErrorServerInfo.getInstance().GetHeader("");
        VerificationInfo info = new VerificationInfo(true, success, code, message);
        AppLog.EventLog.log(AppLog.LogSource.User, "Verification of " + verificationNumber + ": " + code);

        if (verificationType == VerificationInfo.VerificationType.AutoVerify) {
            // A SIM result after cancelAutoVerify, or after a result was already stored, is
            // dropped with no broadcast.
            if (autoVerifyNumber == null) {
                return;
            }
            storeAutoVerifyResult(info, message, title);
        } else {
            verificationInfo = info;
        }

        // Sent for both kinds. verificationNumber still names the number, because
        // storeAutoVerifyResult clears only autoVerifyNumber.
        Intent intent = verificationIntent("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", verificationNumber);
        intent.putExtra(VALUE_VERIFICATIONTYPE, verificationType.getId());
        intent.putExtra(VALUE_SUCCESS, success);
        intent.putExtra(VALUE_RESULT_CODE, code.getValue());
        context.sendBroadcast(intent);
        context.sendBroadcast(new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE"));
    }

    /**
     * The code of a SIM verification came by itself: it is checked.
     */
    @Override
    public void IValidateVerificationCode(int code) {
        // Without a SIM verification under way, the code is ignored.
        if (autoVerifyNumber == null) {
            return;
        }
        CLock.getInstance().myLock();
        try {
            // verificationType stays AutoVerify here, so the result callback sends this outcome to
            // the SIM store.
            UserAccount.getInstance().ValidateVerificationCode(autoVerifyNumber, code);
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The engine takes no contact list from this app.
     */
    @Override
    public void IUserAccountGetContactList() {
        Logger.info("USERCONTROL", "Contact list asked for: none is handed to the engine");
    }

    /**
     * The balance changed: announced for the drawer with the user state.
     */
    @Override
    public void IUserAccountUserBalanceInformationString(String balanceInformation) {
        // The new balance text is not sent along; the intent carries only the current user state.
        Intent intent = new Intent("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", getUserState().getId());
        context.sendBroadcast(intent);
    }

    @Override
    public int IUserAccountGetConnectionType() {
        // Always reports TCP.
        return ConnectionType.TCP.getId();
    }

    /**
     * A new log-on state: announced with CURRENT_USER_STATE (with the provider's error texts after a
     * failed log-on); the call coordinator is told; a fresh log-on brings the account's numbers
     * and the payment methods the provider allows (for the buy-credit page).
     */
    @Override
    public void IUserAccountUserLogonResult(ConnectionType connectionType, UserState userState) {
        AppLog.EventLog.log(AppLog.LogSource.Connectivity, "User state " + userState.toUserFriendlyString());
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
        intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", userState.getId());
        // The provider's error texts go along only with a failed log-on, under the same keys the
        // REGISTRATION broadcast uses.
        if (userState == UserState.LoggedOnFailed) {
            intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", ErrorServerInfo.getInstance().GetMediumText(""));
            intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", ErrorServerInfo.getInstance().GetHeader(""));
        }
        context.sendBroadcast(intent);

        MobileApplication application = MobileApplication.instance;
        if (application != null && application.communicationControl != null) {
            // The coordinator is told after the broadcast, whatever the new state is.
            application.communicationControl.onUserStateChanged();
        }
        if (userState == UserState.LoggedOn) {
            // Only a fresh LoggedOn re-announces the numbers and asks for the allowed payment
            // methods.
            Refresh();
            Payment.getInstance().RequestAllowedPaymentMethods();
        }
    }

    /**
     * The provider's reason why an account was not created (the REGISTRATION broadcast already
     * went out with the result): kept in the event log.
     */
    @Override
    public void IUserAccountRegistrationFailed(int error, int errorCode) {
        AppLog.EventLog.log(AppLog.LogSource.Creation, String.format(Locale.US, "Registration failed: %d (%d)", error, errorCode));
    }

    // ------------------------------------------------------------------ helpers

    private static BaseActivity currentActivity() {
        // Prefers BaseActivity.current and falls back to BaseActivity.instance; the result is null
        // when both are null.
        return BaseActivity.current != null ? BaseActivity.current : BaseActivity.instance;
    }

    private boolean isVerified(String number) {
        // True only for a verified entry whose number matches exactly. Callers hold CLock when
        // they ask.
        for (UserAccount.PhoneVerifyInfo info : UserAccount.getInstance().GetPhoneNumberInfo().phoneVerifyInfoList) {
            if (info.verified && info.phoneInfo != null && info.phoneInfo.phoneNr.equals(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the type of the first entry with that number, or Mobile's id when the number is not
     * listed.
     */
    private int numberType(String number) {
        for (UserAccount.PhoneVerifyInfo info : UserAccount.getInstance().GetPhoneNumberInfo().phoneVerifyInfoList) {
            if (info.phoneInfo != null && info.phoneInfo.phoneNr.equals(number)) {
                return info.phoneInfo.phoneNrType.getId();
            }
        }
        return UserAccount.PhoneNumberType.Mobile.getId();
    }

    private Intent verificationIntent(String action, String number) {
        Intent intent = new Intent(action);
        intent.putExtra(VALUE_PHONENUMBER, number);
        // Every verification broadcast carries the number and its type, so receivers never need to
        // look the type up.
        intent.putExtra(VALUE_PHONENUMBERTYPE, numberType(number));
        return intent;
    }

    private void requestCode(String number, VerificationInfo.VerificationType type, VerificationType.VerifyType how) {
        CLock.getInstance().myLock();
        try {
            verificationNumber = number;
            verificationType = type;
            verificationInfo = null;
            AppLog.EventLog.log(AppLog.LogSource.User, "Verify " + number + " (" + how + ")");
            if (UserAccount.getInstance().NewVerificationCode(number, how) != 0) {
                showToast(context.getResources().getString(R.string.AppUserControl_NotLoggedOn), Toast.LENGTH_LONG, 0);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    private void announceAutoVerify(String number) {
        Intent intent = verificationIntent("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", number);
        intent.putExtra(VALUE_VERIFICATIONTYPE, VerificationInfo.VerificationType.AutoVerify.getId());
        context.sendBroadcast(intent);
    }

    /**
     * This phone's own number as the SIM tells it, or null.
     */
    private String simNumber() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return telephonyManager != null ? telephonyManager.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Fills every key and commits before autoVerifyNumber is cleared, so the stored number and
     * type are those of this run. Clearing it ends the run, and later results for it are dropped.
     */
    private void storeAutoVerifyResult(VerificationInfo info, String alert, String title) {
        verificationInfo = info;
        SharedPreferences.Editor editor = context.getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("Available", true);
        editor.putBoolean("Success", info.isSuccess());
        editor.putInt("ResultCode", info.getResultCode().getValue());
        editor.putString("AutoVerifyNumber", autoVerifyNumber);
        editor.putInt("PhoneType", numberType(autoVerifyNumber));
        editor.putString("Alert", alert);
        editor.putString("Title", title);
        editor.commit();
        autoVerifyNumber = null;
    }

    private void setProviderListState(ProviderListState state) {
        // The state is set before the broadcast, so a receiver that asks back reads the new value.
        providerListState = state;
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE");
        intent.putExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", state.getValue());
        context.sendBroadcast(intent);
    }

    /**
     * The error texts are sent as given, "" on success. Receivers read the result, code and texts
     * from one intent.
     */
    private void sendRegistrationResult(boolean success, int error, String errorText, String errorHeader) {
        Intent intent = new Intent("solredor.Scydo.BroadCastId.REGISTRATION");
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_RESULT", success);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR", error);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING", errorText);
        intent.putExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER", errorHeader);
        context.sendBroadcast(intent);
    }
}
