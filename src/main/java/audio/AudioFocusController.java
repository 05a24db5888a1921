/*
 * Holds the call's audio focus and the stream type the call plays on, and writes the user's level
 * and boost choices to the preferences that EchoCancellerControl reads. Focus is requested per
 * stream and given back only if it was actually granted. stop() ends a call by giving up focus and
 * resetting the stream to voice call. Volume-key changes are turned into a speaker percentage
 * unless the speaker boost is on.
 */
package audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import logging.Logger;
import shared.MobileVoip.MobileApplication;

/**
 * Audio focus and the stream the call plays on, and the levels the user sets for the call
 * (stored where EchoCancellerControl reads them).
 */
public class AudioFocusController {
    private static final String TAG = "AudioFocus";
    private static final AudioFocusController instance = new AudioFocusController();

    /**
     * Volatile because it is set and read outside the object's lock.
     */
    private volatile int activeStreamType = AudioManager.STREAM_VOICE_CALL;
    /**
     * True only after a granted request; it decides whether abandonAudioFocus calls the system.
     */
    private boolean focusHeld = false;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; playback is not paused or ducked here.
            Logger.debug(TAG, "audio focus change " + focusChange + " on stream " + activeStreamType);
        }
    };

    private AudioFocusController() {
    }

    public static AudioFocusController getInstance() {
        return instance;
    }

    private static AudioManager audioManager() {
        Context context = MobileApplication.instance;
        // Null before the application instance exists, and every caller then skips its work.
        return context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** @return AudioManager.AUDIOFOCUS_REQUEST_GRANTED or _FAILED */
    public synchronized int requestAudioFocus(int streamType) {
        if (!AudioSettings.getInstance().requestAudioFocus()) {
            // When the device settings ask for no focus, this reports granted without contacting
            // the system.
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        AudioManager am = audioManager();
        if (am == null) {
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        // Transient gain, requested for the stream passed in rather than activeStreamType.
        int result = am.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // A failed request clears focusHeld, even if focus was held before.
        focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        Logger.debug(TAG, "request focus for stream " + streamType + ": " + result);
        return result;
    }

    public synchronized void abandonAudioFocus() {
        AudioManager am = audioManager();
        if (focusHeld && am != null) {
            am.abandonAudioFocus(focusListener);
        }
        // Cleared even when no audio manager is available, so the next request starts fresh.
        focusHeld = false;
    }

    /** The call's audio is over: focus is given back and the call stream is the default again. */
    public synchronized void stop() {
        abandonAudioFocus();
        activeStreamType = AudioManager.STREAM_VOICE_CALL;
    }

    public void setActiveStreamType(int streamType) {
        this.activeStreamType = streamType;
    }

    /** The stream the call's audio plays on. */
    public int getAudioStreamType() {
        return this.activeStreamType;
    }

    public boolean isWiredHeadsetAvailable() {
        AudioManager am = audioManager();
        if (am == null) {
            return false;
        }
        // Only output devices count; any wired or USB headset returns true on the first match.
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * The call stream's volume changed to this index (e.g. the volume keys): it becomes the
     * speaker level, in percent of the stream's maximum, unless the speaker is boosted.
     */
    public void setStreamVolume(int volume) {
        AudioManager am = audioManager();
        // A stored speaker boost means the level stays where it is.
        if (am == null || EchoCancellerControl.getInstance().isSpeakerBoostEnabled(true)) {
            return;
        }
        int max = am.getStreamMaxVolume(activeStreamType);
        if (max > 0) {
            // Index to percent, e.g. index 5 of a maximum of 7 gives 500 / 7 = 71; a maximum of 0
            // stores nothing, avoiding a division by zero.
            setSpeakerVolume(volume * 100 / max);
        }
    }

    /** Microphone level in percent of unity gain (boost included). */
    public void setMicrophoneVolume(int level) {
        EchoCancellerControl.getInstance().store(EchoCancellerControl.KEY_MICROPHONE_VOLUME, level);
    }

    /** Speaker level in percent of the stream's maximum, 400 when boosted. */
    public void setSpeakerVolume(int level) {
        EchoCancellerControl.getInstance().store(EchoCancellerControl.KEY_SPEAKER_VOLUME, level);
    }

    public void setSpeakerBoostEnabled(boolean enabled) {
        EchoCancellerControl.getInstance().store(EchoCancellerControl.KEY_SPEAKER_BOOST, enabled);
    }

    public void setMicrophoneBoostEnabled(boolean enabled) {
        EchoCancellerControl.getInstance().store(EchoCancellerControl.KEY_MICROPHONE_BOOST, enabled);
    }
}
