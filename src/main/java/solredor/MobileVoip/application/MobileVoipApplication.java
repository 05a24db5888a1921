/*
 * Chooses the application type from the app name at startup and manages the binding to
 * ActiveCallService that a call screen needs. CallActivity calls bindCallService. When the system
 * connects, onServiceConnected keeps the bound service and calls
 * CallActivity.instance.startCall(), so that activity must already be set. The fields callService,
 * serviceBound and bindPending are shared between these paths. Connect, disconnect, bind and
 * unbind change them while holding the CLock lock inside ThreadGuard enter and exit, and both are
 * released in finally blocks even when an exception is thrown.
 */
package solredor.MobileVoip.application;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import logging.ThreadGuard;
import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.services.ActiveCallService;
import solredor.MobileVoip.ui.activities.CallActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.activities.SplashScreenActivity;

import shared.MobileVoip.MobileApplication;

public class MobileVoipApplication extends MobileApplication {
    /**
     * Set from the binder on connect and cleared by onServiceDisconnected; unbindCallService
     * leaves it as it is.
     */
    private ActiveCallService callService;
    private boolean serviceBound = false;
    /**
     * True from a bindService request until the connection arrives or unbindCallService runs, so
     * an unbind can release a connection that is still being set up.
     */
    private boolean bindPending = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            CLock.getInstance().myLock();
            ThreadGuard.enter();
            try {
                bindPending = false;
                // While shutting down, the connection is ignored: no service is kept, serviceBound
                // stays false, no call is started and the binding is released.
                if (!isShuttingDown()) {

                    // The cast requires the binder to be ActiveCallService's LocalBinder, which is
                    // how the service instance is reached directly in this process.
                    final ActiveCallService.LocalBinder binder = (ActiveCallService.LocalBinder) service;

                    callService = binder.getService();

                    serviceBound = true;

                    // Start VoIP
                    CallActivity.instance.startCall();
                } else {
                    unbindService(serviceConnection);
                }
            } finally {
                ThreadGuard.exit();
                CLock.getInstance().myUnlock();
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            CLock.getInstance().myLock();
            ThreadGuard.enter();
            try {
                // Clearing both fields makes isServiceBound report false, so the next
                // bindCallService call binds again.
                callService = null;

                serviceBound = false;
            } finally {
                ThreadGuard.exit();
                CLock.getInstance().myUnlock();
            }
        }
    };

    public MobileVoipApplication() {
        Logger.debug("MOBILEVOIPAPPLICATION", "[" + this.getClass().getName() + "] Constructing MobileVoipApplication");
    }

    @Override
    protected void init() {

        final IConfigurationStorage.ApplicationType appType;
        String appName = getAppName();

        if (appName != null) {
            // Prefixes are matched case-insensitively in this order. An app name of "SoftDialer
            // Plus" lowercases to "softdialer plus" and yields SoftDialer, while a name matching
            // no prefix, or a null name, yields MobileVoip.
            if (appName.toLowerCase().startsWith("sipgo")) {
                appType = IConfigurationStorage.ApplicationType.SipGo;
            } else if (appName.toLowerCase().startsWith("yourdialer")) {
                appType = IConfigurationStorage.ApplicationType.YourDialer;
            } else if (appName.toLowerCase().startsWith("softdialer")) {
                appType = IConfigurationStorage.ApplicationType.SoftDialer;
            } else if (appName.toLowerCase().startsWith("mobicalls")) {
                appType = IConfigurationStorage.ApplicationType.MobiCalls;
            } else if (appName.toLowerCase().startsWith("callmi")) {
                appType = IConfigurationStorage.ApplicationType.Callmi;
            } else {
                appType = IConfigurationStorage.ApplicationType.MobileVoip;
            }
        } else {
            appType = IConfigurationStorage.ApplicationType.MobileVoip;
        }

        Logger.debug("MV_APPLICATION", "[" + this.getClass().getName() + "] init()");

        // The app name fills two arguments, and the type chosen above, the Android platform, the
        // main and splash activity classes and the app name string and icon resources go to the
        // base class as well.
        configure(0, appType,
                IConfigurationStorage.Platform.platformAndroid,
                appName,
                appName,
                MainActivity.class,
                -1, -1, -1, -1, -1, -1, -1, -1,
                R.string.app_name,
                R.drawable.icon,
                SplashScreenActivity.class
        );

    }


    public void bindCallService() {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // A second bind while already bound only logs a warning, which keeps one connection
            // per application.
            if (!serviceBound) {
                Logger.info("APPLICATION", "Bind service");
                bindService(new Intent(this, ActiveCallService.class), serviceConnection, Context.BIND_AUTO_CREATE);
                bindPending = true;
            } else {
                Logger.warn("APPLICATION", "Service already bound");
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    public String getAppName() {
        // The name comes from the app_name string resource, so init chooses the application type
        // by that resource's value.
        return getResources().getString(R.string.app_name);
    }

    public ActiveCallService getCallService() {
        return callService;
    }

    public boolean isServiceBound() {
        // A null service forces the flag to false before it is returned. This method writes
        // serviceBound without taking the lock that the other paths hold.
        if(callService == null) {
            serviceBound = false;
        }
        return serviceBound;
    }

    public void unbindCallService() {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            Logger.info("APPLICATION", "Unbind service");
            // Unbinding only when bound or still connecting avoids unbindService on a connection
            // that is not registered. That call throws IllegalArgumentException.
            if (isServiceBound() || bindPending) {
                unbindService(serviceConnection);
                // Both flags are cleared here because unbindService does not call
                // onServiceDisconnected, so neither callback would reset them.
                serviceBound = false;
                bindPending = false;
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

}
