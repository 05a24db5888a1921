/*
 * Two public flags, both false at start, read and set directly.
 */
package app.call;

/**
 * The user's choices for the call audio, kept so they can be applied again whenever the audio
 * path is set up anew.
 */
public class MediaState
{
    public boolean speakerOn = false;
    public boolean muted = false;
}
