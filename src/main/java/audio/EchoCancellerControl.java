/*
 * Keeps the call audio's processing state: the echo canceller mode and the loudspeaker in memory,
 * and the microphone and speaker levels, boosts and proximity switch in a private preferences
 * file. Getters with current set read the stored value, falling back to the AudioSettings default;
 * with current false they return the default alone. AudioFocusController writes the levels through
 * the package-private store methods. All preference access goes through the application instance,
 * so before it exists reads return defaults and writes are dropped.
 */
package audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import logging.Logger;
import shared.MobileVoip.MobileApplication;

/**
 * The call audio's processing settings: which echo canceller is in use, the loudspeaker, the
 * microphone level and the boosts, and whether the proximity sensor blanks the call screen. The
 * levels and switches are kept in the app's preferences; "current" reads the stored value,
 * otherwise the device default (AudioSettings).
 */
public class EchoCancellerControl {
    private static final String TAG = "EchoCanceller";
    /**
     * Name of the private preferences file that holds every stored value below.
     */
    private static final String PREFERENCES = "audio_settings";
    static final String KEY_MICROPHONE_VOLUME = "MicrophoneVolume";
    static final String KEY_SPEAKER_VOLUME = "SpeakerVolume";
    static final String KEY_MICROPHONE_BOOST = "MicrophoneBoost";
    static final String KEY_SPEAKER_BOOST = "SpeakerBoost";
    /**
     * Private, unlike the other keys, because only this class reads or writes it.
     */
    private static final String KEY_PROXIMITY = "ProximitySensorEnabled";

    /** Unity microphone gain in percent; a boost multiplies the level by 4. */
    private static final int DEFAULT_MICROPHONE_VOLUME = 100;
    private static final int BOOST_FACTOR = 4;

    private static final EchoCancellerControl instance = new EchoCancellerControl();

    /** 1: the platform's echo canceller (voice communication source); 0: none (plain microphone). */
    private volatile int echoCancellerMode = 1;
    private volatile boolean speakerOn = false;

    private EchoCancellerControl() {
    }

    public static EchoCancellerControl getInstance() {
        return instance;
    }

    public void setAudioMode(int mode) {
        Logger.debug(TAG, "echo canceller mode " + mode);
        this.echoCancellerMode = mode;
    }

    public int getEchoCancellerMode() {
        return this.echoCancellerMode;
    }

    /** Routes the call to the loudspeaker or back to the earpiece. */
    public void setSpeakerOn(boolean on) {
        // The flag is stored even when there is no context and the audio manager is not touched.
        this.speakerOn = on;
        Context context = MobileApplication.instance;
        if (context == null) {
            return;
        }
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // The mode is switched before the speakerphone flag, using the mode AudioSettings
            // picks for the loudspeaker state.
            am.setMode(AudioSettings.getInstance().audioManagerForSpeakerPhone(on));
            am.setSpeakerphoneOn(on);
        }
    }

    /** Microphone level in percent of unity gain (boost included); 0 is silent. */
    public int getMicrophoneVolume(boolean current) {
        // The default follows the device's boost default, not the stored boost: 4 * 100 = 400 with
        // boost, else 100.
        int defaultVolume = isMicrophoneBoostEnabled(false) ? BOOST_FACTOR * DEFAULT_MICROPHONE_VOLUME : DEFAULT_MICROPHONE_VOLUME;
        if (!current) {
            return defaultVolume;
        }
        SharedPreferences p = preferences();
        // A stored level wins; without one, or without preferences, the default computed above is
        // used.
        return p == null ? defaultVolume : p.getInt(KEY_MICROPHONE_VOLUME, defaultVolume);
    }

    public boolean isSpeakerBoostEnabled(boolean current) {
        boolean defaultValue = AudioSettings.getInstance().boostSpeakerVolume();
        SharedPreferences p = preferences();
        // With current false the stored value is ignored and the device default returned, even
        // when preferences exist.
        return current && p != null ? p.getBoolean(KEY_SPEAKER_BOOST, defaultValue) : defaultValue;
    }

    public boolean isMicrophoneBoostEnabled(boolean current) {
        boolean defaultValue = AudioSettings.getInstance().boostMicrophoneVolume();
        SharedPreferences p = preferences();
        return current && p != null ? p.getBoolean(KEY_MICROPHONE_BOOST, defaultValue) : defaultValue;
    }

    /** The gain the microphone samples get, in percent (100 = unchanged). */
    public int microphoneGainPercentage(boolean current) {
        return getMicrophoneVolume(current);
    }

    public boolean isProximityEnabled() {
        SharedPreferences p = preferences();
        // Enabled unless the user has switched it off; also true before preferences can be read.
        return p == null || p.getBoolean(KEY_PROXIMITY, true);
    }

    public void setProximitySensorEnabled(boolean enabled) {
        store(KEY_PROXIMITY, enabled);
    }

    void store(String key, int value) {
        SharedPreferences p = preferences();
        if (p != null) {
            // apply writes in the background, so the value is readable at once but may not be on
            // disk yet.
            p.edit().putInt(key, value).apply();
        }
    }

    void store(String key, boolean value) {
        SharedPreferences p = preferences();
        if (p != null) {
            p.edit().putBoolean(key, value).apply();
        }
    }

    /**
     * A new lookup on every call; the platform returns the same preferences object for the same
     * name.
     */
    private static SharedPreferences preferences() {
        Context context = MobileApplication.instance;
        return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
