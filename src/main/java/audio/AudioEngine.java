/*
 * Starts and stops a call's two-way audio as a process-wide singleton. start() picks 16 or 8 kHz
 * from AudioSettings, saves the audio manager's mode and, on devices that need it, the call
 * volume, then switches both for the call and launches a microphone and a speaker thread. Each
 * start creates a Session that receives both threads' stop callbacks and reports the first error
 * to communicationControl. stop() marks the session stopped, halts both threads, gives up audio
 * focus and restores the saved mode and volume.
 */
package audio;

import android.content.Context;
import android.media.AudioManager;

import logging.Logger;
import shared.MobileVoip.MobileApplication;

/**
 * Runs a call's audio: one MicrophoneThread and one SpeakerThread, each on its own thread, at
 * the device's sample rate, with the audio manager in call mode meanwhile. When either thread
 * stops on an error during the call, the call is told its audio device stopped.
 */
public class AudioEngine {
    private static final String TAG = "AudioEngine";
    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static final AudioEngine instance = new AudioEngine();

    /**
     * Null while no call audio runs; start and stop test it under the engine lock.
     */
    private Session session;
    /**
     * Captured in start and written back in stop, so the mode from before the call returns
     * afterwards.
     */
    private int previousMode = AudioManager.MODE_NORMAL;
    /**
     * -1 means the call volume was not overridden, and stop then leaves the volume alone.
     */
    private int previousCallVolume = -1;
    /**
     * Kept from start because stop needs it to reach the audio manager.
     */
    private Context context;

    /** One start..stop; errors of a session already stopped are not reported. */
    private final class Session implements MicThreadListener, SpeakerThreadListener {
        final MicrophoneThread microphone;
        final SpeakerThread speaker;
        /**
         * Written by stop on the caller's thread and read when the audio threads call back, hence
         * volatile.
         */
        volatile boolean stopped = false;
        private boolean errorReported = false;

        Session(int sampleRate, Context context) {
            this.microphone = new MicrophoneThread(sampleRate, context, this);
            this.speaker = new SpeakerThread(sampleRate, context, this);
        }

        @Override
        public void onMicThreadStopped(boolean error, String errorMessage) {
            Logger.debug(TAG, "microphone stopped, error: " + error + " " + errorMessage);
            if (error) {
                deviceFailed("Microphone: " + errorMessage);
            }
        }

        @Override
        public void onSpeakerThreadStopped(boolean error, String errorMessage) {
            Logger.debug(TAG, "speaker stopped, error: " + error + " " + errorMessage);
            if (error) {
                deviceFailed("Speaker: " + errorMessage);
            }
        }

        private void deviceFailed(String reason) {
            // Checking and setting the flag under the session lock means that when both threads
            // fail together only one is reported; communicationControl is called outside the lock.
            synchronized (this) {
                if (stopped || errorReported) {
                    return;
                }
                errorReported = true;
            }
            MobileApplication app = MobileApplication.instance;
            if (app != null && app.communicationControl != null) {
                app.communicationControl.onAudioDeviceStopped(reason);
            }
        }
    }

    private AudioEngine() {
    }

    public static AudioEngine getInstance() {
        return instance;
    }

    /**
     * Starts recording and playing for a call (a running session is stopped first). The device
     * indexes name the engine's choice of microphone and speaker; the phone's own are used.
     */
    public synchronized void start(int microphoneIndex, int speakerIndex, Context context) {
        if (session != null) {
            // stop runs first, reentrantly under the same lock, so the saved mode is restored
            // before a new one is captured.
            stop();
        }
        // Without a context the application instance is used, and stop later reuses the same one.
        this.context = context != null ? context : MobileApplication.instance;
        AudioSettings settings = AudioSettings.getInstance();
        // 16000 only when the recorder accepts 16 kHz mono 16-bit; otherwise 8000.
        int sampleRate = settings.use16kHzMicrophone() ? 16000 : 8000;
        Logger.debug(TAG, "start microphone " + microphoneIndex + ", speaker " + speakerIndex + " at " + sampleRate + " Hz");

        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            previousMode = am.getMode();
            am.setMode(settings.audioManagerModeForCall());
            if (settings.overruleVolumeControl()) {
                previousCallVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                // The call volume is a percentage of the stream maximum, e.g. a maximum of 15 at
                // 75 % gives 15 * 75 / 100 = 11 after integer division.
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * settings.getVoiceCallVolume() / 100, 0);
            }
        }

        session = new Session(sampleRate, this.context);
        startThread(session.microphone, "Microphone");
        startThread(session.speaker, "Speaker");
    }

    private static void startThread(Runnable audio, String name) {
        Thread t = new Thread(audio, name);
        // Daemon threads do not keep the process alive if stop is never called.
        t.setDaemon(true);
        t.start();
    }

    /** Stops both threads and gives back audio focus and the audio manager's mode. */
    public synchronized void stop() {
        if (session == null) {
            return;
        }
        Logger.debug(TAG, "stop");
        // Marked stopped before the threads stop, so errors they raise while shutting down are not
        // reported as device failures.
        session.stopped = true;
        session.microphone.stop();
        session.speaker.stop();
        session = null;

        AudioFocusController.getInstance().abandonAudioFocus();
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setMode(previousMode);
            if (previousCallVolume >= 0) {
                am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, previousCallVolume, 0);
                // Reset so a later stop without an override does not write back an old volume.
                previousCallVolume = -1;
            }
        }
    }
}
