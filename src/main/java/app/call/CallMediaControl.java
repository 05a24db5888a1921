/*
 * Each start method first calls stop, and that is how only one sound plays at a time: a new
 * ringtone or tone replaces whatever was playing. All public methods synchronize on the instance,
 * so the toneGenerator and ringtone fields change only under that lock. When the audio objects
 * cannot be made, the failure is logged and the field is left null, so later stop calls do
 * nothing.
 */
package app.call;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;

import logging.Logger;

/**
 * The call-progress sounds the phone plays itself, apart from the call's audio: the ringtone for
 * an incoming app-to-app call, the ringback while the other side is alerted, the busy tone and
 * the error tone. Only one of them sounds at a time; stop() silences whichever it is.
 */
public class CallMediaControl {
    /**
     * Tone lengths for startTone, in milliseconds; the generator stays allocated after the tone
     * ends until stopTone releases it.
     */
    private static final int BUSY_TONE_MS = 3000;
    private static final int ERROR_TONE_MS = 1000;

    private final Context context;
    private ToneGenerator toneGenerator = null;
    private Ringtone ringtone = null;

    public CallMediaControl(Context context) {
        this.context = context;
    }

    public synchronized void playBusyTone() {
        playTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_MS);
    }

    public synchronized void playErrorTone() {
        playTone(ToneGenerator.TONE_SUP_ERROR, ERROR_TONE_MS);
    }

    /**
     * The ringback sounds until stopRingback or stop.
     */
    public synchronized void startRingback() {
        // A negative duration makes the tone continuous.
        playTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    public synchronized void stopRingback() {
        stopTone();
    }

    /**
     * The phone's own ringtone, until stopRinging or stop.
     */
    public synchronized void startRinging() {
        stop();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        if (uri == null) {
            // getActualDefaultRingtoneUri gives null when no ringtone is chosen; the system
            // default URI is used then.
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        try {
            ringtone = RingtoneManager.getRingtone(context, uri);
            if (ringtone != null) {
                ringtone.play();
            } else {
                Logger.warn("CALLMEDIA", "No ringtone to play");
            }
        } catch (RuntimeException e) {
            // The ringtone cannot be played while the audio system is busy.
            Logger.error("CALLMEDIA", "Ringtone not played", e);
            // Cleared so that stopRinging finds nothing to stop.
            ringtone = null;
        }
    }

    public synchronized void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    public synchronized void stop() {
        stopTone();
        stopRinging();
    }

    private void playTone(int tone, int durationMs) {
        stop();
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            // The tone generator cannot be made while the audio system is busy.
            Logger.error("CALLMEDIA", "Tone " + tone + " not played", e);
            toneGenerator = null;
        }
    }

    private void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            // Releasing frees the generator's native resources; a tone that ended on its own still
            // holds them until this point.
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
