/*
 * Android application subclass whose onCreate() lets the subclass set its brand, then builds every
 * control in dependency order, wires them to each other, hands them to the engine under CLock and
 * starts it. The controls live in public fields, some of them aliases of one object, and the
 * static instance gives the rest of the app access to them. An activity lifecycle callback counts
 * started activities to tell foreground from background. onTerminate() stops the engine first and
 * then the background parts.
 */
package shared.MobileVoip;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import app.call.AppCommunicationControl;
import app.call.AppConnectivityControl;
import app.call.AppSettings;
import app.call.AppUserControl;
import app.call.CallHistoryModel;
import app.call.CallMediaControl;
import app.call.ContactSource;
import app.call.CountryCodes;
import app.call.MediaControl;
import app.call.PhoneDataControl;
import app.call.TestController;
import app.call.VerificationControl;
import app.contacts.PhoneCallLog;
import app.contacts.ContactEnricher;

import logging.Logger;
import logging.ThreadGuard;

import tracking.ScreenTracker;

import solredor.MobileVoip.CKernel;

/**
 * The application object. At start it configures the brand (init() of the subclass calls
 * configure), creates every control of the app, joins them to each other, hands them to the
 * engine and starts the engine. The controls are reached through the fields below; several fields
 * hold one object under the names the screens use for it.
 */
public abstract class MobileApplication extends Application {

    /**
     * Set at the very start of onCreate(), before any control is built, so code that reaches the
     * application statically during start-up already finds it; null before that.
     */
    public static MobileApplication instance;

    /** Key/value settings and feature switches; also reached as storage. */
    public AppSettings settings;
    public AppSettings storage;
    public CountryCodes countryCodes;

    /** The account: log-on, access, caller IDs, verification, toasts and alerts. */
    public AppUserControl userControl;
    /**
     * Both aliases are assigned from userControl once in onCreate() and are not updated
     * afterwards.
     */
    public AppUserControl mAccountControl;
    public AppUserControl account;

    /** The network monitor and the engine's connections (IConnections). */
    public AppConnectivityControl connectionMonitor;

    /** Calls, SMS, call back, P2P and local access. */
    public AppCommunicationControl communicationControl;

    /** Contacts, call history, SMS store, push messages and payments (the messages screens' view of the contacts). */
    public PhoneDataControl phoneDataControl;
    /** The contacts screen's model: its own contact view and filter. */
    public CallHistoryModel callHistoryModel;

    /** The engine's media (microphone, speaker, mute). */
    public MediaControl mediaControl;
    public ContactSource contactSource;

    public TestController testController;
    public VerificationControl verificationControl;

    /**
     * The contacts screen's data control; callHistoryModel refers to this same object, while
     * phoneDataControl is a separate instance for the message screens.
     */
    private PhoneDataControl contactsDataControl;
    private CallMediaControl callMediaControl;
    private ContactEnricher contactEnricher;
    /**
     * One tracker per process, returned by both getAnalytics() and getTracker().
     */
    private final ScreenTracker tracker = new ScreenTracker();

    /**
     * Stays MobileVoip unless configure() sets the brand's type.
     */
    private IConfigurationStorage.ApplicationType applicationType = IConfigurationStorage.ApplicationType.MobileVoip;
    /**
     * Null until configure() runs.
     */
    private String brandName;

    /**
     * Incremented on every activity start and decremented on every stop; only the lifecycle
     * callbacks below change it, and they run on the main thread.
     */
    private int startedActivities = 0;

    /**
     * Called once at start, before the controls are created; the subclass calls configure here.
     */
    protected abstract void init();

    /**
     * The brand of this build: its application type, its name and its brand (label) name. The
     * other values (platform, the main and splash activity classes, the resource numbers and the
     * further numbers, all -1 today) are the same for every brand; they are logged only, as the
     * app's screens and notifications name their classes and resources themselves.
     */
    public void configure(int options, IConfigurationStorage.ApplicationType applicationType, IConfigurationStorage.Platform platform,
                          String appName, String brandName, Class<? extends Activity> mainActivity,
                          int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8,
                          int appNameResource, int iconResource, Class<? extends Activity> splashActivity) {
        // Only the type and the brand name are kept; mainActivity and splashActivity must not be
        // null, because their names are read for the log line.
        this.applicationType = applicationType;
        this.brandName = brandName;
        Logger.info("MOBILEAPPLICATION", "configure() -> type: " + applicationType + ", platform: " + platform + ", name: " + appName
                + ", main: " + mainActivity.getName() + ", splash: " + splashActivity.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is set and the activity counter registered before init(), so both the
        // subclass and every control can rely on them.
        instance = this;
        registerActivityLifecycleCallbacks(activityCounter);

        // Runs before any control exists, so the brand that configure() sets is in place when they
        // are built.
        init();

        // Created first; the engine later receives this object as its configuration storage.
        settings = new AppSettings(this);
        storage = settings;
        countryCodes = new CountryCodes(this);

        userControl = new AppUserControl(this);
        mAccountControl = userControl;
        account = userControl;

        connectionMonitor = new AppConnectivityControl(this);
        contactSource = new ContactSource(this);

        contactEnricher = new ContactEnricher();
        // The enricher is started before the data controls and the communication control that are
        // given it.
        contactEnricher.start(getApplicationContext());

        // One data control per screen kind: its contact loads are announced to that screen.
        phoneDataControl = new PhoneDataControl(this, this);
        // Dependencies are attached before start(); both data controls share the same user
        // control, country codes, contact source and enricher.
        phoneDataControl.attachDependencies(userControl, countryCodes, contactSource, contactEnricher);
        phoneDataControl.start(PhoneDataControl.ScreenType.Messages);
        contactsDataControl = new PhoneDataControl(this, this);
        contactsDataControl.attachDependencies(userControl, countryCodes, contactSource, contactEnricher);
        contactsDataControl.start(PhoneDataControl.ScreenType.Contacts);
        // The contacts data control also serves as the contacts screen's model; ActionPopup reads
        // the current filter through this field.
        callHistoryModel = contactsDataControl;

        mediaControl = new MediaControl(this);
        mediaControl.setContext(this);
        // The media control gets its context and the connectivity monitor as network information
        // before the engine receives it.
        mediaControl.setNetworkInfo(connectionMonitor);

        callMediaControl = new CallMediaControl(this);

        communicationControl = new AppCommunicationControl(this, getAccountId());
        // phoneDataControl fills two parameter positions and contactsDataControl the one between
        // them; the argument order has to match initialize()'s parameters.
        communicationControl.initialize(callMediaControl, userControl, connectionMonitor, PhoneCallLog.instance, countryCodes,
                phoneDataControl, contactsDataControl, phoneDataControl, contactEnricher, settings);

        testController = new TestController(this, userControl);
        verificationControl = new VerificationControl(userControl);

        // Listeners are set before start(), so the first connectivity change already reaches the
        // communication and user controls.
        connectionMonitor.setListeners(communicationControl, userControl);
        connectionMonitor.start();

        // The engine is configured and started while CLock is held and ThreadGuard counts the
        // depth; the finally block releases both in reverse order even if Start() throws.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            Engine engine = Engine.getInstance();
            // Every engine part is set before Start(); communicationControl serves as the call,
            // P2P, phone-to-phone, SMS and local access part, and phoneDataControl as the payment
            // part.
            engine.SetConfigurationStorage(settings);
            engine.SetConnections(connectionMonitor);
            engine.SetMedia(mediaControl);
            engine.SetUserAccount(userControl);
            engine.SetCallControl(communicationControl);
            engine.SetP2P(communicationControl);
            engine.SetPhone2PhoneControl(communicationControl);
            engine.SetSms(communicationControl);
            engine.SetLocalAccess(communicationControl);
            engine.SetPayment(phoneDataControl);
            engine.Start();
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
        // The older screens' kernel: starts their call-log and contact resolvers.
        CKernel.getInstance();
        Logger.info("MOBILEAPPLICATION", "onCreate() -> controls created, engine started");
    }

    /**
     * Stops what onCreate started (only emulated processes are ever terminated this way).
     */
    @Override
    public void onTerminate() {
        // The engine is stopped first, under CLock, before the parts it uses are stopped.
        CLock.getInstance().myLock();
        try {
            Engine.getInstance().Stop();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // These stops use fields set in onCreate(), so they depend on onCreate() having completed.
        connectionMonitor.stop();
        phoneDataControl.stop();
        contactsDataControl.stop();
        contactEnricher.cancel();
        super.onTerminate();
    }

    /** True once the user asked to exit the app. */
    public boolean isShuttingDown() {
        // False while userControl is still null, that is before onCreate() creates it.
        return userControl != null && userControl.isExiting();
    }

    /** The phone's auto-rotate setting. */
    public boolean isRotationEnabled() {
        // Reads the system setting with a default of 0, so a missing value counts as off; only the
        // value 1 means on.
        return Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    /** True while none of the app's activities is started (visible). */
    public boolean isInBackground() {
        // Also true before the first activity starts, for example while the process runs only a
        // service or a receiver.
        return startedActivities == 0;
    }

    public ScreenTracker getAnalytics() {
        return tracker;
    }

    public ScreenTracker getTracker() {
        return tracker;
    }

    public IConfigurationStorage.ApplicationType getApplicationType() {
        return applicationType;
    }

    /** The brand (label) name, as the provider and its web addresses know it. */
    public String getBrandName() {
        return brandName;
    }

    /** The phone account under which the app writes its calls into the phone's call log. */
    public String getAccountId() {
        return getPackageName();
    }

    /**
     * The local access number the provider gave for the last Local Access call ("" before the
     * first one).
     */
    public String getLocalAccessNumber() {
        // Read fresh from settings on every call, so it needs onCreate() to have created settings.
        return settings.getString("LocalAccessNumber", "");
    }

    /**
     * Only starts and stops are counted; the other callbacks do nothing. When one screen replaces
     * another, the new activity starts before the old one stops, so the count stays above 0 and
     * the app does not look backgrounded during the switch.
     */
    private final ActivityLifecycleCallbacks activityCounter = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
