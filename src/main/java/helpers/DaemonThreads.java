/*
 * Builds thread factories and single-thread executors whose threads are daemons, so pending
 * background work never keeps the process from exiting.
 */
package helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background threads of the app that do not keep the process alive.
 */
public final class DaemonThreads {

    private DaemonThreads() {
    }

    /** Makes daemon threads with the given name. */
    public static ThreadFactory named(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                // Daemon status has to be set before the thread starts; every thread of one
                // factory gets the same name, so the name does not tell them apart.
                t.setDaemon(true);
                return t;
            }
        };
    }

    /** One daemon thread that runs its tasks one after the other. */
    public static ExecutorService serial(String name) {
        // Tasks run in submission order on one thread; nothing here shuts the executor down, so
        // its thread stays until the process ends.
        return Executors.newSingleThreadExecutor(named(name));
    }
}
