package audio;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import logging.Logger;

import solredor.Jumblo.R;

import diagnostics.CrashReporter;

/**
 * The Speaker class is used for getting audio data from the media engine and
 * writing it to the speakers using an AudioTrack.
 *
 * A frame contains 20mSec. of 16-bit mono samples, so sample rate / 50 samples.
 */
public class SpeakerThread implements Runnable
{
    private SpeakerThreadListener listener;		// The listener of the SpeakerThread
    private String logTag;                      // The tag used for logging
    private int sampleRate;						// The sample rate to use for the audio track
    private int samplesPerFrame;                // The number of samples per frame (20ms)
    private boolean running;					// The boolean that tells when the thread must be running
    private AudioTrack track;					// The AudioTrack object used for setting data to the speakers
    private String errorMessage;                // The reason if something fails in the SpeakerThread
    private Context context;

    /**
     * context must be non-null because initPlayer reads its resources. listener may be null, in
     * which case run() only logs. The track is only created by run().
     */
    public SpeakerThread(int iSampleRate,
                         Context oContext,
                         SpeakerThreadListener oListener)// The constructor method
    {
        sampleRate = iSampleRate;
        samplesPerFrame = 0;
        context = oContext;
        listener = oListener;
        running = false;
        logTag = "media_player";
        track = null;
        errorMessage = "";
    }

    /////////////////////////////////////////////////////////////////////////

    /**
     * For the player: 1. Initialize the speaker for the first time.
     * @param StreamType Either STREAM_VOICE_CALL or STREAM_MUSIC is used for this parameter.
     * @return Result of the initialization.
     */
    private boolean initPlayer(int StreamType)
    {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        boolean result = true;

        // The result is in bytes, or a negative AudioTrack error code.
        int iAndroidMinimumBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

        int iBufferSize = 0;  // This buffer is a size in samples, NOT in bytes!

        // One 20 ms frame, e.g. 320 samples at 16000 Hz. A minimum below 320 bytes, error codes
        // included, fails the init.
        samplesPerFrame = sampleRate / 50;

        // Check the minimum buffer size is large enough
        if (iAndroidMinimumBufferSize >= 320)
        {
            // Calculate a buffer size which is equal to the audio frame size.
            iBufferSize = ((iAndroidMinimumBufferSize / 2 + samplesPerFrame) / samplesPerFrame) * samplesPerFrame;

            // The line above turns the byte minimum into samples and rounds up to the next whole
            // frame, adding a full frame when already aligned; then a floor of 120 ms applies.
            // Example at 16000 Hz: a minimum of 2048 bytes is 1024 samples, rounded to 1280 (80
            // ms), then raised to 1920 samples (120 ms), so AudioTrack gets 3840 bytes.
            int iMinimumFrameSize = sampleRate * 120 / 1000; /* Minimum is 120ms */

            if (iBufferSize < iMinimumFrameSize)
                iBufferSize = iMinimumFrameSize;

            String Message = "<<+++ Speakerbuffersize @" + sampleRate + " Hz = " + iBufferSize + " bytes " + 1000 * iBufferSize / sampleRate + " ms +++>>";
            Logger.debug(logTag, Message);
        }
        else
        {
            result = false;

            if (iAndroidMinimumBufferSize == AudioTrack.ERROR_BAD_VALUE)
                errorMessage = "[Player] ERROR: an invalid parameter was passed, Reason: AudioTrack.ERROR_BAD_VALUE";
            else if (iAndroidMinimumBufferSize == AudioTrack.ERROR)
                errorMessage = "[Player] ERROR: Unable to query for output properties, or the minimum buffer size expressed in bytes, Reason: AudioTrack.ERROR";
            else
            {
                // A positive minimum under 320 bytes is also a failure here, not only the error
                // codes.
                errorMessage = "[Player] ERROR: Buffer size too small, size: " + iAndroidMinimumBufferSize;
                Logger.info(logTag, errorMessage);
            }

            // This only reaches the statistics, doubled, since result is already false.
            iBufferSize = iAndroidMinimumBufferSize;
        }

        CLock.getInstance().myLock();
        {
            if (result)
            {
                // Request focus for the different AndroidStreamTypes of audio
                if (AudioFocusController.getInstance().requestAudioFocus(StreamType) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    // Without focus no track is created. errorMessage keeps this reason, because
                    // the else branch below only overwrites it while result is still true.
                    result = false;

                    errorMessage = "[Player] ERROR: Request AudioFocus [" + StreamType + "] NOT GRANTED!";
                    Logger.warn(logTag, "[" + getClass().getName() + ".Speaker()] " + errorMessage);
                }

                // running false means stop() came before creation, which is treated as a failure.
                if (result && running)
                {
                    // Setup the AudioTrack PCM 16-bit, mono channel.
                    try
                    {
                        // The shift converts samples to bytes, 2 per 16-bit sample. In stream mode
                        // data is written frame by frame by playLoop.
                        track = new AudioTrack(StreamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,  iBufferSize << 1, AudioTrack.MODE_STREAM); // This buffer is a size in bytes, NOT in samples, 16-bits = 2 bytes

                        // A rejected configuration can leave the track uninitialized without
                        // throwing, so the state is checked as well as the exception.
                        if (track.getState() != AudioTrack.STATE_INITIALIZED)
                        {
                            errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + StreamType + ", iSampleFreq = " + sampleRate + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinimumBufferSize +
                                    ") , Reason: AudioTrack.STATE_UNINITIALIZED [" + track.getState() + "]";
                            result = false;
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        errorMessage = "[Player] ERROR: Could not initialize the AudioTrack using: " + StreamType + ", iSampleFreq = " + sampleRate + ", iBufferSize = " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinimumBufferSize + ") , Reason: " + e.toString();
                        result = false;
                    }
                }
                else
                {
                    // Keep the audio focus error when that was the reason
                    if (result)
                        errorMessage = "[Player] ERROR: AudioTrack already stopped before initialising, due to an error";
                    result = false;
                }

                if (result)
                {
                    // Indicate the API version
                    Logger.debug(logTag, "[" + getClass().getName() + "] > Speaker() Android API: " + Build.VERSION.SDK_INT);

                    Logger.debug(logTag, "[" + getClass().getName() + "] > Speaker() -> call setVolumeLvl21()");
                    // Gain 1.0 is applied to the track before play() starts output.
                    applyFullVolume(); // Set the full volume (1.0)

                    // Set the stream type used for the audio focus
                    AudioFocusController.getInstance().setActiveStreamType(StreamType);

                    // Tell the AudioTrack its playing state
                    try
                    {
                        track.play();
                    }
                    catch (IllegalStateException e)
                    {
                        errorMessage = ("[Player] ERROR: Unable to start the AudioTrack -> not properly initialized, Reason: " + e.toString());
                        track.release();    // Release the instance of this class and make it available
                        track = null;       // Reset to 0, so it cannot be used
                        AudioFocusController.getInstance().abandonAudioFocus();
                        result = false;
                    }
                }
                else
                {
                    Logger.warn(logTag, "[" + getClass().getName() + ".InitPlayer()] " + errorMessage);

                    if (null != track)
                    {
                        track.release();    // Release the instance of this class and make it available
                        track = null;       // Reset to 0, so it cannot be used
                    }

                    // Every failed path abandons focus, including the one where the request was
                    // not granted; only a started track keeps it.
                    AudioFocusController.getInstance().abandonAudioFocus();
                }
            }
        }
        CLock.getInstance().myUnlock();

        // Send statistics
        CLock.getInstance().myLock();
        {
            // Statistics are sent for every attempt, so a STREAM_VOICE_CALL failure followed by a
            // STREAM_MUSIC retry produces two reports.
            KeyValueDataMessageBuilder oData = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioTrack");
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_StreamType), StreamType);
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), sampleRate);
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), (iBufferSize << 1));
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), result ? "[Player] Initialization successful" : errorMessage);
            oData.Send();
            oData.Release();
        }
        CLock.getInstance().myUnlock();

        return result;
    }

    /**
     * The main loop which gets samples from the media engine and writes them to the speakers.
     * Every 20mSec. an audio frame is processed; when the buffer level in the AudioTrack
     * gets low, extra frames are written.
     * @return A boolean if an error occurred in the loop.
     */
    private boolean playLoop()
    {
        long lLastFrameTimeMillis;
        long lCurrMillis;
        long lSleepRestMillis;

        boolean bError = false;

        // Do 5 * get samples, to prefill the audio stream so you have some delay time.
        short[] Data = new short[samplesPerFrame];

        Logger.debug(logTag, "[" + getClass().getName() + "] > Speaker(), SPEAKER INITIALIZED -> start getting samples");

        // Getsamples for the player
        for (int I = 0; I < 5; I++)
        {
            if (running)
            {
                // Five frames are pulled under CLock before the timed loop starts. Data is
                // refilled before the first write below.
                CLock.getInstance().myLock();
                {
                    Media.getInstance().GetSamplesForPlayer(samplesPerFrame, Data);
                }
                CLock.getInstance().myUnlock();
            }
        }

        // iRet holds a sample count or a negative AudioTrack error code.
        int iRet = 0;
        int iLastPlayPos = 0;
        int iPlayPos;
        // This counts samples, not bytes, because write(short[]) returns samples written. With
        // mono output one frame is one sample, so it compares directly with the playback head
        // position.
        long lSamplesWritten = 0;
        long lLastPlaybackHeadPosition = 0;

        // A zero start makes the first pass see a large elapsed time, so the first frame is
        // written without sleeping.
        lLastFrameTimeMillis = 0;

        while ((!bError) && (running))
        {
            // Get the playback samples for the playback speakers
            CLock.getInstance().myLock();
            {
                Media.getInstance().GetSamplesForPlayer(samplesPerFrame, Data);
            }
            CLock.getInstance().myUnlock();

            // Write the bytes to the speaker
            if (running)
            {
                // Once stop() has stopped or released the track, write is skipped. The resulting 0
                // then ends the loop through the short-write branch.
                if ((track != null) && (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
                    iRet = track.write(Data, 0, samplesPerFrame);
                else
                {
                    Logger.debug(logTag, "[" + getClass().getName() + "]Not playing anymore -> stop");
                    iRet = 0;
                }

                // Only a full frame counts as success; any partial write leaves the loop.
                if (iRet == samplesPerFrame)
                {
                    if (iRet > 0)
                        lSamplesWritten += iRet;
                }
                else
                {
                    if (iRet == AudioTrack.ERROR_INVALID_OPERATION)
                    {
                        errorMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                        bError = true;
                    }
                    else if (iRet == AudioTrack.ERROR_BAD_VALUE)
                    {
                        errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                        bError = true;
                    }
                    else if (iRet == AudioTrack.ERROR_DEAD_OBJECT)
                    {
                        errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                        bError = true;
                    }
                    else
                    {
                        // For an unknown short count bError stays false. The break below still
                        // ends the loop, and run() sees a normal stop and skips its cleanup.
                        errorMessage = "[Player] ERROR: No bytes are written?";
                    }

                    Logger.info(logTag, "AudioTrack.write -> " + errorMessage);
                    break;
                }
            }

            lCurrMillis = System.currentTimeMillis();
            // This is the rest of the 20 ms slot since the last frame time, after fetching and
            // writing.
            lSleepRestMillis = 20 - (lCurrMillis - lLastFrameTimeMillis); // Send data needs time, so 20 - timeneeded = sleep

            // 20mS Thread sleep if we need to wait according to the timing calculated above
            if (!bError && (lSleepRestMillis > 0))
            {
                try
                {
                    Thread.sleep(lSleepRestMillis);
                }
                catch (InterruptedException e)
                {
                    // Do nothing
                }

                // The whole sleep is counted as elapsed, with no allowance for late wake-up.
                lCurrMillis += (lSleepRestMillis - 0); // Estimate that the missed time will be added a few milliseconds later
            }

            // Get player position in the playmode
            if ((bError == false) && (running))
            {
                try
                {
                    // This counts frames played since the track started; with mono output one
                    // frame is one sample.
                    iPlayPos = track.getPlaybackHeadPosition(); // position in frames
                }
                catch (java.lang.IllegalStateException e)
                {
                    errorMessage = "[Player] ERROR: GetPlaybackHeadPosition failed, the AudioTrack is not initialized, reason: " + e.toString();
                    bError = true;
                    Logger.info(logTag, errorMessage);
                    // Reusing the last position makes the level check below see no movement.
                    iPlayPos = iLastPlayPos;
                }
            }
            else
                iPlayPos = iLastPlayPos;

            // Check if at this moment if we have enough data in the audiotrack, if not get more samples
            if ((!bError) && (iPlayPos != iLastPlayPos))
            {
                lLastPlaybackHeadPosition += (iPlayPos - iLastPlayPos);             // Add the frames played since the last check
                // Level is samples written minus samples played. Example at 16000 Hz: 6400 written
                // and 5760 played gives 640 queued, which is 2 frames (40 ms).
                long lBufferLevel = (lSamplesWritten - lLastPlaybackHeadPosition);          // THIS is the bufferlevel

                if ((lBufferLevel / samplesPerFrame) < 5)
                {
                    // Integer division counts only whole frames, so the buffer is topped back up
                    // to 5 frames (100 ms). Example: 2 whole frames queued means 3 extra frames
                    // are fetched and written.
                    int iTrackBufferFramesLeft = (int) (5 - (lBufferLevel / samplesPerFrame));

                    // Only exactly 0 queued counts as played empty. The media engine is told
                    // before the refill starts.
                    if ((running) && (lBufferLevel == 0)) // The buffer has played empty
                    {
                        Logger.info(logTag, "<* Speaker played empty detected *>" + ((float) lBufferLevel / (float) samplesPerFrame) + " frames ahead PlayPos =" + iPlayPos);

                        CLock.getInstance().myLock();
                        {
                            Media.getInstance().SpeakerBufferPlayedEmptyDetected();
                        }
                        CLock.getInstance().myUnlock();
                    }

                    // Refill frames are fetched and written back to back, with no sleep between
                    // them.
                    for (int I = 0; I < iTrackBufferFramesLeft; I++)
                    {
                        // Get samples 2
                        if (running)
                        {
                            CLock.getInstance().myLock();
                            {
                                Media.getInstance().GetSamplesForPlayer(samplesPerFrame, Data);
                            }
                            CLock.getInstance().myUnlock();
                        }

                        // Write data 2
                        if (running)
                        {
                            if ((track != null) && (track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED))
                                iRet = track.write(Data, 0, samplesPerFrame);
                            else
                            {
                                Logger.debug(logTag, "[" + getClass().getName() + "]Not playing anymore -> stop");
                                iRet = 0;
                            }

                            if (iRet == samplesPerFrame)
                            {
                                if (iRet > 0)
                                    lSamplesWritten += iRet;
                            }
                            else
                            {
                                if (iRet == AudioTrack.ERROR_INVALID_OPERATION)
                                {
                                    errorMessage = "[Player] ERROR: The AudioTrack isn't properly initialized, reason: AudioTrack.ERROR_INVALID_OPERATION";
                                    bError = true;
                                }
                                else if (iRet == AudioTrack.ERROR_BAD_VALUE)
                                {
                                    errorMessage = "[Player] ERROR: The parameters don't resolve to valid data and indexes, reason: AudioTrack.ERROR_BAD_VALUE";
                                    bError = true;
                                }
                                else if (iRet == AudioTrack.ERROR_DEAD_OBJECT)
                                {
                                    errorMessage = "[Player] ERROR: The AudioTrack is not valid anymore and needs to be recreate, reason: AudioTrack.ERROR_DEAD_OBJECT";
                                    bError = true;
                                }
                                else
                                {
                                    errorMessage = "[Player] ERROR: No bytes are written?";
                                }

                                Logger.info(logTag, "AudioTrack.write -> " + errorMessage);
                                // This break leaves only the refill loop. The while loop then ends
                                // on bError, or keeps running for an unknown short count.
                                break;
                            }
                        }
                    }
                }

                // Above 7 frames (140 ms at any rate) one extra slot is slept so the level can
                // fall.
                if ((!bError) && (lBufferLevel > (samplesPerFrame * 7)) && (running))
                {
                    //at this point the buffer level is increasing, take a sleep beat
                    lLastFrameTimeMillis = System.currentTimeMillis();
                    // This is measured from lCurrMillis, which already includes the first sleep of
                    // this pass.
                    lSleepRestMillis = 20 - (lLastFrameTimeMillis - lCurrMillis);

                    if (lSleepRestMillis > 0)
                    {
                        try
                        {
                            Thread.sleep(lSleepRestMillis);
                        }
                        catch (InterruptedException e)
                        {
                            // Do nothing
                        }

                        // Hoping to add back the sleep in the next iteration
                        lLastFrameTimeMillis += (lSleepRestMillis - 0);
                    }
                }
                else
                    lLastFrameTimeMillis = lCurrMillis;

                // This is only updated when the head moved, so the next difference covers all
                // frames played since then.
                iLastPlayPos = iPlayPos;
            }
            else
                lLastFrameTimeMillis = lCurrMillis;
        } // while

        Logger.debug(logTag, "[" + getClass().getName() + "] > Speaker() -> not running anymore, stopped.");
        // true only for the listed write error codes or a head position failure. A stop or an
        // unknown short write returns false.
        return bError;
    } // playloop

    /**
     * Set the full volume for the speakers.
     */
    private void applyFullVolume()
    {
        Logger.debug(logTag, "[" + getClass().getName() + "] > setVolumeLvl21() -> call setVolume() to: " + Float.toString(1));
        if (track != null)
        {
            if (track.setVolume(1) == AudioTrack.ERROR_INVALID_OPERATION)
                Logger.error(logTag,"[" + this.getClass().getName() + "] > Speaker() -> setVolumeLvl21 Failed, Reason: AudioTrack.ERROR_INVALID_OPERATION");
        }
    }

    /////////////////////////////////////////////////////////////////////////

    /**
     * The stop method, called from outside this class.
     */
    public void stop()
    {
        Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) (" + track + ")");

        // With no track there is nothing to release. Clearing running alone makes a pending
        // initPlayer fail.
        if (track != null)
        {
            // Stopping runs on a separate thread, so the caller does not block on CLock or on the
            // wait below.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Indicate that the SpeakerThread should stop
                    running = false;

                    // running is cleared before CLock is taken, so playLoop can end while this
                    // thread waits for the lock.
                    CLock.getInstance().myLock();
                    {
                        try
                        {
                            // AudioTrack used
                            if (null != track)
                            {
                                //Flush and stop the track
                                Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Flushing");

                                if (AudioTrack.STATE_INITIALIZED == track.getState())
                                {
                                    // Pause comes first because flush() only discards queued data
                                    // when the track is paused or stopped. Without it, stop()
                                    // would let the remaining buffer play out.
                                    track.pause();
                                    track.flush();
                                    track.stop();

                                    Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Waiting");

                                    // This polls every 5 ms while holding CLock, with no upper
                                    // limit on the wait.
                                    while (AudioTrack.PLAYSTATE_PLAYING == track.getPlayState())
                                        SystemClock.sleep(5);
                                }

                                //Releasing
                                Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Releasing");

                                // The listener is not called here; it hears only from run().
                                track.release();
                                track = null;

                                Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Stopped");
                            }
                        }
                        catch (Throwable e)
                        {
                            Logger.warn(logTag, "[" + getClass().getName() + "] > Exception while stopping player: " + e.toString());
                            CrashReporter.report(getClass().getName() + ".run() > Exception while stopping player: " + e.toString());

                            // The track is released even after a failure, so the field ends up
                            // null.
                            if (track != null)
                            {
                                track.release();
                                track = null;
                            }
                        }
                    }
                    CLock.getInstance().myUnlock();
                }
            }).start();
        }
        else
        {
            running = false;
            Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() AudioTrack (SPEAKER) -> NOTHING TO STOP????? m_cAudioTrack: " + track);
        }
    }

    /**
     * The overwritten run method (in Runnable), start the needed stuff to run.
     */
    @Override
    public void run()
    {
        logTag = "media_player [" + Thread.currentThread().getId() + "] ";

        // This starts as true, so an init failure or an exception counts as an error without
        // setting it again.
        boolean bThreadError = true;
        running = true;
        errorMessage = "";

        Logger.debug(logTag, "[" + getClass().getName() + "] > run() - Start the Speaker thread");

        try // Catch any unexpected exception
        {
            // First try to open the speaker with the voice call stream
            if (initPlayer(AudioManager.STREAM_VOICE_CALL))
                bThreadError = playLoop();
                // Second try to open the speaker with the music stream
            else if (initPlayer(AudioManager.STREAM_MUSIC))
                bThreadError = playLoop();
            else    // Initialization error
            {
                // bThreadError stays true, and errorMessage holds the reason from the STREAM_MUSIC
                // attempt.
                running = false;
            }
        }
        catch (Throwable e)
        {
            Logger.error(logTag, "[" + getClass().getName() + "] > run() Exception occured in Speaker thread: " + e.toString());

            // The error message is not initiated
            if (errorMessage.isEmpty())
                errorMessage = e.getMessage();

            running = false;
        }

        // If an error occurred in run, cleanup the speaker
        if (bThreadError)
        {
            Logger.error(logTag, "[" + getClass().getName() + "] > run() Error occured, cleanup AudioTrack, error: " + errorMessage);

            if (track != null)
            {
                track.release();    // Release the instance of this class and make it available
                track = null;       // Reset to 0, so it cannot be used
            }
        }

        // player has stopped, tell listener
        CLock.getInstance().myLock();
        {
            if (listener != null)
            {
                Logger.debug(logTag, "[" + getClass().getName() + "] > run(), SpeakerThread is STOPPED!!");
                // This is called once for every run(), error or not, under CLock.
                listener.onSpeakerThreadStopped(bThreadError, errorMessage);
            }
            else
                Logger.error(logTag, "[" + getClass().getName() + "] > run(), No interface speaker stopped!!");
        }
        CLock.getInstance().myUnlock();
    } // run()
}
