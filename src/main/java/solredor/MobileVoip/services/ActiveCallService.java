/*
 * Bound-only service. onBind hands out a LocalBinder whose getService returns this very instance,
 * so a component bound in the same process can call the service directly.
 */
package solredor.MobileVoip.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import logging.Logger;

/**
 * Keeps the app alive during a call. CallActivity binds it (MobileVoipApplication.bindCallService)
 * for as long as the call runs; AppCommunicationControl promotes it to a foreground service with
 * the ongoing-call notification, and AppCallControl demotes and unbinds it when the call ends.
 */
public class ActiveCallService extends Service {

    public class LocalBinder extends Binder {
        public ActiveCallService getService() {
            return ActiveCallService.this;
        }
    }

    /**
     * One binder serves every binding, and it keeps a reference to this service.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("ACTIVECALLSERVICE", "onBind()");
        return binder;
    }

    @Override
    public void onDestroy() {
        Logger.debug("ACTIVECALLSERVICE", "onDestroy()");
        // No ongoing-call notification outlives the service.
        stopForeground(true);
        super.onDestroy();
    }
}
