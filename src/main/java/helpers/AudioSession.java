/*
 * Keeps one lazily made instance. stop() first gives back audio focus through
 * AudioFocusController. Then, when the application object exists, it turns the speaker off and
 * sets normal mode. Without the application object, only the focus is given back.
 */
package helpers;

import android.content.Context;
import android.media.AudioManager;

import audio.AudioFocusController;

import logging.Logger;

import shared.MobileVoip.MobileApplication;

/**
 * The audio side of a call as the phone sees it: audio focus, audio mode and speaker. stop() ends
 * it when the call screen closes: focus is given back and the phone returns to normal audio with
 * the speaker off, so the next call and other apps start from the default.
 */
public class AudioSession {

    private static AudioSession instance;

    private AudioSession() {
    }

    /**
     * synchronized, so two threads asking at the same moment get the same instance.
     */
    public static synchronized AudioSession getInstance() {
        if (instance == null) {
            instance = new AudioSession();
        }
        return instance;
    }

    public void stop() {
        Logger.debug("AUDIOSESSION", "stop()");
        AudioFocusController.getInstance().abandonAudioFocus();

        MobileApplication app = MobileApplication.instance;
        if (app != null) {
            AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
        }
    }
}
