/*
 * Callback for a MicrophoneThread that has stopped, with an error flag and reason.
 */
package audio;

/**
 * Told when a MicrophoneThread has stopped, with error true and a reason when it stopped on an
 * error. Called under CLock.
 */
public interface MicThreadListener {

    void onMicThreadStopped(boolean error, String errorMessage);
}
