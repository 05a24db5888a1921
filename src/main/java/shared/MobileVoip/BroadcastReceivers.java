/*
 * Collects callbacks per action in a map that keeps insertion order; register() builds one
 * receiver whose filter holds all those actions. Each incoming broadcast is passed to a copy of
 * its action's callback list, taken under the map's lock, so callbacks can subscribe or unregister
 * while a dispatch is running.
 */
package shared.MobileVoip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.Logger;

/**
 * One receiver for all the app broadcasts its owner subscribed to. subscribe() first, then
 * register(); each broadcast goes to the callbacks of its action, on the main thread. The receiver
 * is not exported: only the app's own broadcasts reach it. unregister() stops receiving and forgets
 * the subscriptions, so the owner subscribes again before its next register().
 */
public class BroadcastReceivers implements BroadcastSubscription {
    private static final String TAG = "BroadcastReceivers";

    /** Called for a broadcast of the subscribed action. */
    public interface ReceiverCallback {
        void receive(Intent intent);
    }

    private final Context context;
    /**
     * Guarded by its own monitor, because subscribe() may run on any thread while dispatch() runs
     * on the main thread.
     */
    private final Map<String, List<ReceiverCallback>> callbacks = new LinkedHashMap<>();
    private BroadcastReceiver receiver = null;

    public BroadcastReceivers(Context context) {
        this.context = context;
    }

    @Override
    public void subscribe(String action, ReceiverCallback callback) {
        synchronized (callbacks) {
            List<ReceiverCallback> list = callbacks.get(action);
            if (list == null) {
                list = new ArrayList<>();
                callbacks.put(action, list);
            }
            // The same callback subscribed twice is kept twice and then called twice for each
            // broadcast.
            list.add(callback);
        }
    }

    /** Starts receiving the subscribed actions (again, with the current subscriptions). */
    public void register() {
        // The old receiver is dropped first, so two receivers never deliver the same broadcast
        // twice.
        if (receiver != null) {
            stopReceiving();
        }
        IntentFilter filter = new IntentFilter();
        synchronized (callbacks) {
            // With no subscriptions nothing is registered and receiver stays null.
            if (callbacks.isEmpty()) {
                return;
            }
            for (String action : callbacks.keySet()) {
                filter.addAction(action);
            }
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                dispatch(intent);
            }
        };
        // From TIRAMISU on, the export flag is passed explicitly; earlier versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Stops receiving and forgets every subscription. */
    public void unregister() {
        stopReceiving();
        synchronized (callbacks) {
            callbacks.clear();
        }
    }

    private void stopReceiving() {
        if (receiver == null) {
            return;
        }
        try {
            // Unregistering a receiver the context does not know throws IllegalArgumentException;
            // it is logged, and the field below is cleared anyway.
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "Receiver was not registered: " + e.getMessage());
        }
        receiver = null;
    }

    private void dispatch(Intent intent) {
        String action = intent.getAction();
        List<ReceiverCallback> list;
        synchronized (callbacks) {
            List<ReceiverCallback> subscribed = callbacks.get(action);
            if (subscribed == null) {
                return;
            }
            // The copy is taken under the lock and the callbacks run outside it, so a callback
            // that changes the subscriptions neither deadlocks nor breaks this loop.
            list = new ArrayList<>(subscribed);
        }
        for (ReceiverCallback callback : list) {
            callback.receive(intent);
        }
    }
}
