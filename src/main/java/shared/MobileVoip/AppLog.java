/*
 * Keeps the most recent events in a fixed-size static ring shared by the whole process and copies
 * each event to logcat. log() writes and getLastEvents() reads; both lock the same array, so
 * either may be called from any thread.
 */
package shared.MobileVoip;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

/**
 * The app's own event log: the last events of the app kept in memory, for the diagnose report.
 */
public class AppLog {

    /** Which part of the app wrote an event. */
    public enum LogSource {
        Application, Connectivity, Creation, Phone, VoipOut, VCCB, User, P2P
    }

    /** One event. */
    public static class LogEvent {
        public final Date time;
        public final LogSource source;
        public final String message;

        public LogEvent(Date time, LogSource source, String message) {
            this.time = time;
            this.source = source;
            this.message = message;
        }
    }

    /** A ring of the last CAPACITY events; the oldest is dropped when it is full. */
    public static class EventLog {
        private static final String TAG = "EventLog";
        private static final int CAPACITY = 500;
        /**
         * Static, so there is one ring per process; next is the slot for the next write, and count
         * is how many slots are filled, at most CAPACITY.
         */
        private static final LogEvent[] ring = new LogEvent[CAPACITY];
        private static int next = 0;
        private static int count = 0;

        private EventLog() {
        }

        public static void log(LogSource source, String message) {
            // The time is taken before the lock, so under contention events can sit slightly out
            // of time order in the ring.
            LogEvent event = new LogEvent(new Date(), source, message);
            Log.i(TAG, source + ": " + message);
            synchronized (ring) {
                ring[next] = event;
                // Wraps to slot 0 after the last slot, overwriting the oldest event once the ring
                // is full.
                next = (next + 1) % CAPACITY;
                if (count < CAPACITY) {
                    count++;
                }
            }
        }

        /** The last max events (fewer if there are not so many), oldest first. */
        public static ArrayList<LogEvent> getLastEvents(int max) {
            synchronized (ring) {
                // Keeps max between 0 and the number stored; a negative max gives an empty list.
                int n = Math.max(0, Math.min(max, count));
                ArrayList<LogEvent> events = new ArrayList<>(n);
                for (int i = n; i > 0; i--) {
                    // Steps back i slots from next, and adding CAPACITY before the modulo keeps
                    // the index from going negative. Example: next 2 and n 3 read slots 499, 0 and
                    // 1.
                    events.add(ring[(next - i + CAPACITY) % CAPACITY]);
                }
                return events;
            }
        }
    }
}
