/*
 * Answers the audio engine's per-device questions: the audio manager modes for calls, ringing and
 * the loudspeaker, whether the app overrides the call volume, boost defaults, sample rate, echo
 * canceller choice and proximity sensor handling. Most answers come from the device's model or
 * manufacturer, or from probing the platform audio classes at the moment of the call.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;

import solredor.Media.PhoneSpecific;

/**
 * Audio defaults of this device: which audio-manager modes a call uses, which quirks apply and
 * what the audio hardware offers. Read from the device (model, manufacturer, audio platform).
 */
public class AudioSettings {
    /**
     * Stateless; every answer is worked out again on each call.
     */
    private static final AudioSettings instance = new AudioSettings();

    /** Default volume of a stream, in percent of its maximum (what the device quirks used). */
    private static final int DEFAULT_STREAM_VOLUME_PERCENT = 75;

    private AudioSettings() {
    }

    public static AudioSettings getInstance() {
        return instance;
    }

    /**
     * Galaxy S family: the call mode is switched to MODE_IN_CALL and back to MODE_NORMAL, with the
     * call volume set by the app.
     */
    public static boolean usesSamsungAudioManagerFix() {
        return PhoneSpecific.isGalaxyS();
    }

    /** The app sets the call volume itself (the devices with the Samsung fix). */
    public boolean overruleVolumeControl() {
        return usesSamsungAudioManagerFix();
    }

    /** HTC devices play too quietly without a speaker boost. */
    public boolean boostSpeakerVolume() {
        // The manufacturer string is lower-cased first, so "HTC" and "htc" both match.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("htc");
    }

    /** No device in this table needs its microphone boosted by default. */
    public boolean boostMicrophoneVolume() {
        return false;
    }

    /** AudioManager mode while the phone rings. */
    public int audioManagerForRinging() {
        return AudioManager.MODE_RINGTONE;
    }

    /** The recorder supports 16 kHz mono 16-bit; otherwise calls record at 8 kHz. */
    public boolean use16kHzMicrophone() {
        // getMinBufferSize returns a negative error code for an unsupported setup, so only a
        // positive size counts as support.
        return AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }

    /**
     * The engine's audio method for this device: 0 uses the platform's echo canceller (voice
     * communication source), 1 the engine's own (plain microphone source).
     */
    public int preferredAudioMethod() {
        try {
            // Any failure while checking, including the class being unavailable, counts as no
            // platform echo canceller.
            return AcousticEchoCanceler.isAvailable() ? 0 : 1;
        }
        catch (Throwable t) {
            return 1;
        }
    }

    /** Sensors of the GP2AP family report near and far the other way round. */
    public boolean invertProximitySensorValues(String sensorName) {
        // A null sensor name never inverts.
        return sensorName != null && sensorName.contains("GP2AP");
    }

    /** AudioManager mode with the loudspeaker on or off during a call. */
    public int audioManagerForSpeakerPhone(boolean speakerOn) {
        // With the loudspeaker on the mode is always in-communication; with it off it is the
        // normal call mode, which differs on Galaxy S devices.
        return speakerOn ? AudioManager.MODE_IN_COMMUNICATION : audioManagerModeForCall();
    }

    /** Whether the speaker asks for audio focus before playing. */
    public boolean requestAudioFocus() {
        return true;
    }

    /** AudioManager mode during a call. */
    public int audioManagerModeForCall() {
        // On Galaxy S devices the call runs in normal mode; all others use in-communication.
        return usesSamsungAudioManagerFix() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
    }

    public int getMusicVolume() {
        return DEFAULT_STREAM_VOLUME_PERCENT;
    }

    public int getVoiceCallVolume() {
        return DEFAULT_STREAM_VOLUME_PERCENT;
    }
}
