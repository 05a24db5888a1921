/*
 * Resolves host names with InetAddress on a cached pool of daemon threads, so slow look-ups run in
 * parallel. Each query stores a fresh token under its ref, and the worker delivers its result only
 * if that token is still the stored one, so cancel() or a newer query with the same ref silences
 * it. Results are delivered on the worker thread while CLock is held.
 */
package sockets;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.Logger;
import shared.MobileVoip.MobileApplication;
import helpers.DaemonThreads;

/**
 * Name look-ups for the engine through the device's resolver, each on a worker thread and keyed
 * by the engine's reference. The result goes to the callback under CLock; a cancelled query
 * reports nothing.
 */
public class DnsQueries {
    private static final String TAG = "DnsQueries";

    /** Result of one query: at least one address on success. */
    public interface Callback {
        void onDnsSuccess(int ref, String hostName, String[] ipAddresses);

        void onDnsError(int ref, String hostName, String error);
    }

    private static final DnsQueries instance = new DnsQueries();

    /**
     * A cached pool starts a thread for each concurrent query and reuses idle ones, so one slow
     * look-up does not hold up the others.
     */
    private final ExecutorService workers = Executors.newCachedThreadPool(DaemonThreads.named(TAG));
    /**
     * Maps each pending ref to the token of its latest query; guarded by its own monitor, because
     * callers and workers use it from different threads.
     */
    private final Map<Integer, Object> pending = new HashMap<>();

    private DnsQueries() {
    }

    public static DnsQueries getInstance() {
        return instance;
    }

    public void query(final int ref, final String hostName, final Callback callback) {
        // A new object for each call, compared by identity, tells this query apart from any later
        // one that reuses the ref.
        final Object token = new Object();
        synchronized (pending) {
            // Replacing an earlier entry for the same ref causes that earlier query's result to be
            // dropped.
            pending.put(ref, token);
        }
        workers.execute(new Runnable() {
            @Override
            public void run() {
                String[] addresses = null;
                String error = null;
                try {
                    // Blocks the worker thread until the resolver answers or fails.
                    InetAddress[] resolved = InetAddress.getAllByName(hostName);
                    addresses = new String[resolved.length];
                    for (int i = 0; i < resolved.length; i++) {
                        addresses[i] = resolved[i].getHostAddress();
                    }
                    // An empty result is turned into an error, so onDnsSuccess always receives at
                    // least one address.
                    if (addresses.length == 0) {
                        error = "No address for " + hostName;
                    }
                }
                catch (UnknownHostException | SecurityException e) {
                    // Only unknown-host and security failures are turned into an error report.
                    error = e.toString();
                }
                synchronized (pending) {
                    // Checked after resolving, not before, so a cancel that arrives during the
                    // look-up still suppresses the result.
                    if (pending.get(ref) != token) {
                        return;
                    }
                    // Once the entry is removed here, a later cancel() for this ref does nothing.
                    pending.remove(ref);
                }
                // CLock is taken only after the pending lock has been released, so the two locks
                // are never held together.
                CLock.getInstance().myLock();
                try {
                    if (error == null) {
                        callback.onDnsSuccess(ref, hostName, addresses);
                    }
                    else {
                        callback.onDnsError(ref, hostName, error);
                    }
                }
                catch (Throwable t) {
                    // A failing callback is logged, not rethrown; the finally block always
                    // releases CLock.
                    Logger.error(TAG, "callback failed", t);
                }
                finally {
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }

    /**
     * Only forgets the ref; the look-up itself keeps running, and its result is discarded.
     */
    public void cancel(int ref) {
        synchronized (pending) {
            pending.remove(ref);
        }
    }

    /**
     * The DNS servers of the active network, comma separated (e.g. "192.168.1.1,8.8.8.8"); empty
     * when there is no network or none is known.
     */
    public String getDnsServerIpAddresses() {
        // Uses the application as context; before onCreate() has set it, the result is empty.
        Context context = MobileApplication.instance;
        if (context == null) {
            return "";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "";
        }
        // A missing network or missing link properties give the empty string.
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties == null) {
            return "";
        }
        List<InetAddress> servers = properties.getDnsServers();
        StringBuilder result = new StringBuilder();
        // Servers are joined in the order the link reports them; an empty server list gives the
        // empty string.
        for (InetAddress server : servers) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(server.getHostAddress());
        }
        return result.toString();
    }
}
