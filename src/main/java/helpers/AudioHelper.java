/*
 * Observes the system settings table and, on each change, compares the watched stream's volume
 * with the last one seen. start() records the starting volume and registers one observer, whose
 * callbacks run on the main thread's handler; stop() unregisters it. Only one observer exists at a
 * time, since start() stops the previous one first.
 */
package helpers;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import logging.Logger;

/**
 * Watches the volume of one audio stream (the call stream) and reports every change to its
 * listener, on the main thread. Volume keys and the system volume panel both show up as a change
 * of the system settings, which is what is observed here.
 */
public class AudioHelper {

    public interface Listener {
        void onVolumeChanged(int streamType, int volume);
    }

    private final Context context;
    private final AudioManager audioManager;
    /**
     * The observer's onChange is delivered through this handler, so listeners are called on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver observer = null;
    private int streamType;
    /**
     * start() sets this to the current volume, so the volume the watch begins at is never reported
     * as a change.
     */
    private int lastVolume = -1;

    public AudioHelper(Context context) {
        // The application context, so keeping it here does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Starts watching the stream. A running watch is stopped first, so only one listener is
     * served at a time.
     */
    public void start(int streamType, final Listener listener) {
        stop();
        this.streamType = streamType;
        this.lastVolume = audioManager.getStreamVolume(streamType);
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                // Reads the field rather than the parameter; start() always sets the field before
                // making the observer.
                int volume = audioManager.getStreamVolume(AudioHelper.this.streamType);
                // Settings change for many reasons; only a new volume of the stream is reported.
                if (volume != lastVolume) {
                    lastVolume = volume;
                    if (listener != null) {
                        listener.onVolumeChanged(AudioHelper.this.streamType, volume);
                    }
                }
            }
        };
        // With notifyForDescendants true, a change to any single setting under the table also
        // arrives here.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        Logger.debug("AUDIOHELPER", "start() -> stream: " + streamType + ", volume: " + lastVolume);
    }

    public void stop() {
        // Does nothing when no watch runs, so start() can call it every time.
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
            Logger.debug("AUDIOHELPER", "stop()");
        }
    }
}
