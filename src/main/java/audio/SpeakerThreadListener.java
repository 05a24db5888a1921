/*
 * Callback for a SpeakerThread that has stopped, with an error flag and reason.
 */
package audio;

/**
 * Told when a SpeakerThread has stopped, with error true and a reason when it stopped on an
 * error. Called under CLock.
 */
public interface SpeakerThreadListener {

    void onSpeakerThreadStopped(boolean error, String errorMessage);
}
