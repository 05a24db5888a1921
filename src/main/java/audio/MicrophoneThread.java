package audio;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.KeyValueDataMessageBuilder.KeyValueDataMessageBuilder;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import logging.Logger;

import solredor.Jumblo.R;

import diagnostics.CrashReporter;

/**
 * Thread that records 16-bit mono audio from the microphone using an AudioRecord
 * and passes every frame (20 ms) to the media engine.
 */

public class MicrophoneThread implements Runnable
{
    MicThreadListener listener;						// The listener of the MicThread

    int sampleRate;									// The sample rate to use for the recorder
    int samplesPerFrame;							// The number of samples per frame (20ms)
    AudioRecord recorder;							// The AudioRecord object used for getting audio data from the microphone
    boolean running;								// The boolean that tells when the thread must be running
    String logTag;                                  // The tag used for logging
    String errorMessage;                            // The reason if something fails in the MicThread
    Context context;

    /**
     * context must be non-null because initRecorder reads its resources. listener may be null, in
     * which case run() only logs. The recorder is only created by run().
     */
    public MicrophoneThread(int iSampleRate,
                            Context oContext,
                            MicThreadListener oListener)// The constructor method
    {
        listener = oListener;
        sampleRate = iSampleRate;						// Set the sample rate, the sample size and the channel count
        samplesPerFrame = 0;
        context = oContext;
        running = false;
        logTag = "media_recorder";
        errorMessage = "";
    }

    /**
     * Initialize the audio recorder for the first time
     * @param MicSource The specified source for the microphone, like MIC or VOICE_COMMUNICATION.
     * @return Result of the initialization.
     */
    private boolean initRecorder(int MicSource)
    {
        // Set echo canceller mode depending on the microphone source
        if (MicSource == MediaRecorder.AudioSource.MIC)
            EchoCancellerControl.getInstance().setAudioMode(0);
        else
            EchoCancellerControl.getInstance().setAudioMode(1);

        // This applies to the calling thread, the one running run(), and stays set for the record
        // loop.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        boolean result = true;

        // One 20 ms frame: 50 frames per second, so 16000 Hz gives 320 samples and 8000 Hz gives
        // 160. Rates below 50 give a zero-length frame.
        samplesPerFrame = sampleRate / 50;
        // The result is in bytes, or a negative AudioRecord error code.
        int iAndroidMinBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        int iBufferSize = 0;  // This buffersize is a number of samples
        // Any valid minimum up to 4096 bytes is replaced by the fixed size below. Negative error
        // codes and larger minimums fall to the else branch.
        if ((iAndroidMinBufferSize > 0) && (iAndroidMinBufferSize <= 4096)) // Use a fixed buffer size when the minimum buffer size is within range
        {
            // 6144 samples become 12288 bytes once doubled below. At 16000 Hz that is 384 ms of
            // audio, about 19 frames.
            iBufferSize = 6144; // buffersize [Samples]
        }
        else
        {
            result = false;

            if (iAndroidMinBufferSize == AudioRecord.ERROR_BAD_VALUE)
                errorMessage = "[Recorder] ERROR: The recording parameters are not supported by the hardware or invalid, Reason: AudioRecord.ERROR_BAD_VALUE";
            else if (iAndroidMinBufferSize == AudioRecord.ERROR)
                errorMessage = "[Recorder] ERROR: The implementation was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes, Reason: AudioRecord.ERROR";
            else
                result = true;

            // A minimum above 4096 bytes keeps result true and is reused as a sample count. The
            // doubled size passed to AudioRecord is then twice the reported minimum. For error
            // codes the value only reaches the statistics.
            iBufferSize = iAndroidMinBufferSize;
        }

        // Creation and start happen under CLock, the same lock stop() holds while stopping and
        // releasing the recorder.
        CLock.getInstance().myLock();
        {
            // running is set by run() before this call. If stop() has already cleared it, no
            // recorder is created and init fails, so the MIC retry in run() fails too.
            if (result)
            {
                // Setup the recorder with at least the main sample frequency
                if (running)
                {
                    try
                    {
                        // The shift converts samples to bytes, since 16-bit PCM is 2 bytes per
                        // sample.
                        recorder = new AudioRecord(MicSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize << 1);  // Buffer in bytes

                        // A rejected configuration can leave the object uninitialized without
                        // throwing, so the state is checked as well as the exception.
                        if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
                        {
                            errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + MicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize +
                                    ") , Reason: AudioRecord.STATE_UNINITIALIZED [" + recorder.getState() + "]";
                            result = false;
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        errorMessage = "[Recorder] ERROR: Invalid argument used, iMicSource :" + MicSource + ", iSampleFreq: " + sampleRate + " iBufferSize: " + (iBufferSize << 1) + " (iAndroidMinBufferSize: " + iAndroidMinBufferSize + ") , Reason: " + e.toString();
                        CrashReporter.report(getClass().getName() + ".Mic() ->" + errorMessage);
                        result = false;
                    }
                }
                else
                {
                    errorMessage = "[Recorder] ERROR: AudioRecorder already stopped before initialising, due to an error";
                    result = false;
                }

                // Tell the AudioRecord its recording state
                if (result)
                {
                    try
                    {
                        recorder.startRecording(); // The recording is buffered and can be fetched via read
                    }
                    catch (IllegalStateException e)
                    {
                        errorMessage = "[Recorder] ERROR: Could not start recording -> wrong state, Reason: " + e.toString();
                        CrashReporter.report(getClass().getName() + ".Mic() ->" + errorMessage);
                        // The recorder is released here, so a retry with another source starts
                        // with no recorder.
                        recorder.release();     // Release the instance of this class and make it available
                        recorder = null;        // Set to 0
                        result = false;
                    }
                }
                else
                {
                    // Any object created before the failure is released, leaving recorder null for
                    // the next attempt.
                    Logger.warn(logTag, "[" + getClass().getName() + ".InitRecorder()] " + errorMessage);
                    if (recorder != null)
                    {
                        recorder.release();   // Release the instance of this class and make it available
                        recorder = null;      // Set to 0
                    }
                }
            }
        }
        CLock.getInstance().myUnlock();

        // Send statistics
        CLock.getInstance().myLock();
        {
            // Statistics are sent for every attempt, so a VOICE_COMMUNICATION failure followed by
            // a MIC retry produces two reports.
            KeyValueDataMessageBuilder oData = KeyValueDataMessageBuilder.Create(context.getResources().getString(R.string.StatisticsBuilderCategorie_AudioInit));
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_AudioInterfaceType), "AudioRecord");
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_MicSource), MicSource);
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SampleRateHz), sampleRate);
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_SamplesPerFrame), samplesPerFrame);
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_BufferSize), (iBufferSize << 1));
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_EchoCancellerMode), EchoCancellerControl.getInstance().getEchoCancellerMode());
            oData.Add(context.getResources().getString(R.string.StatisticsBuilderKey_Result), result ? "[Recorder] Initialization successful" : errorMessage);
            oData.Send();
            oData.Release();
        }
        CLock.getInstance().myUnlock();

        return result;
    }

    /**
     * The main loop which reads audio data from the microphone every 20mSec.
     * and passes it to the media engine.
     * @return A boolean if an error occurred in the loop.
     */
    private boolean recordLoop()
    {
        // Reset error message before running the record loop
        errorMessage = "";

        int iNumRead;
        long lLastFrameTimeMillis;
        long lCurrMillis;
        long lSleepRestMillis;

        // The buffer holds exactly one frame; read never asks for more than samplesPerFrame.
        short [] arrAudioBuffer = new short[samplesPerFrame];
        boolean bError = false;
        // This is taken before the settling sleep, so the first pass finds 20 ms already elapsed
        // and reads without extra delay.
        lLastFrameTimeMillis = System.currentTimeMillis();

        // Give the microphone some time to get into recording state
        try
        {
            Thread.sleep(20);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        while ((!bError) && (running))
        {
            lCurrMillis = System.currentTimeMillis();

            // Asynchronous timing scheduler
            lSleepRestMillis = 20 - (lCurrMillis - lLastFrameTimeMillis); // AudioFrame timing 20mSec
            // Only the rest of the 20 ms slot is slept. A slot already overrun reads straight
            // away.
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

                // The slot start is set 2 ms before the end of the sleep, so the next deadline
                // comes early to absorb wake-up lateness. Example: last frame at 1000 and now 1005
                // gives a 15 ms sleep; the slot start becomes 1018 and the next deadline is 1038.
                lCurrMillis += (lSleepRestMillis - 2);        // Estimate that the missed time will be added a few milliseconds later due to round robin time from OS
            }

            lLastFrameTimeMillis = lCurrMillis;

            // Get the mic data	from the phone
            if ((running) && (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING))
            {
                // Get mono audio data, blocking call
                iNumRead = recorder.read(arrAudioBuffer, 0, samplesPerFrame);
            }
            else
                iNumRead = 0;

            // A read of 0 samples (not recording, or nothing returned) only logs and loops. A
            // short positive read passes just iNumRead samples to the engine.
            if ((running) && (iNumRead > 0)) // if still recording && the data succesfully has been returned!
            {
                CLock.getInstance().myLock();
                {
                    // Pass the 16-bit audio data to the media engine
                    int iRecRetCode = Media.getInstance().MicrophoneData(arrAudioBuffer, iNumRead);

                    // The lock is released right after the engine call, so the error handling and
                    // logging below run without it.
                    CLock.getInstance().myUnlock();

                    // Only return codes 1999 and 1002 end the loop; any other value is treated as
                    // delivered.
                    if (iRecRetCode != 1999)
                    {
                        if (iRecRetCode == 1002)
                        {
                            errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlWrongState (" + iRecRetCode + ")";
                            bError = true;
                        }
                    }
                    else
                    {
                        errorMessage = "[Recorder] ERROR: No audio data received, Reason: MediaErrorOccured, EError::callControlUnknownError (" + iRecRetCode + ")";
                        bError = true;
                    }

                    if (bError)
                    {
                        Logger.error(logTag, errorMessage);

                        running = false;
                    }
                }
            }
            else if (iNumRead == AudioRecord.ERROR_INVALID_OPERATION)
            {
                errorMessage = "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION";
                Logger.error(logTag, "[Recorder] ERROR: Could not read bytes, the object wasn't properly initialized, Reason: AudioRecord.ERROR_INVALID_OPERATION");
                // The loop ends with bError set; run() then does the remaining cleanup and tells
                // the listener the error.
                recorder.release();
                bError = true;
            }
            else if (iNumRead == AudioRecord.ERROR_BAD_VALUE)
            {
                errorMessage = "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE";
                Logger.error(logTag, "[Recorder] ERROR: Could not read bytes, the parameters don't resolve to valid data and indexes, Reason: AudioRecord.ERROR_BAD_VALUE");
                recorder.release();  // Release the instance of this class and make it available
                bError = true;
            }
            else
                Logger.debug(logTag, "[" + getClass().getName() + "] > StartRecorder() -> READING 0 bytes???.");
        }

        Logger.debug(logTag, "[" + getClass().getName() + "] > StartRecorder() -> not running anymore, stopped.");

        // true means the loop ended on an error; a stop request returns false.
        return bError;
    }

    /**
     * The stop method, called from outside this class.
     */
    public void stop()
    {
        Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) (" + recorder + ")");
        // With no recorder there is nothing to release. Clearing running alone makes a pending
        // initRecorder fail.
        if (recorder != null)
        {
            // Stopping runs on a separate thread, so the caller does not block on CLock or on the
            // wait below.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Indicate that the MicThread should stop
                    running = false;

                    // running is cleared before CLock is taken, so the record loop can end while
                    // this thread waits for the lock.
                    CLock.getInstance().myLock();
                    {
                        try
                        {
                            if (null != recorder)
                            {
                                if (AudioRecord.STATE_INITIALIZED == recorder.getState())
                                {
                                    //Flush and stop the recorder
                                    recorder.stop();

                                    //Wait untill the recorder is stopped
                                    Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Waiting");

                                    // This polls every 5 ms while holding CLock, with no upper
                                    // limit on the wait.
                                    while (AudioRecord.RECORDSTATE_RECORDING == recorder.getRecordingState())
                                    {
                                        SystemClock.sleep(5);
                                    }
                                }

                                // Releasing
                                Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Releasing");
                                recorder.release();
                                recorder = null;

                                // Call the listener
                                if (null != listener)
                                {
                                    Logger.debug(logTag, "[" + getClass().getName() + "] > Stop()- Call IMicThread_Stopped");
                                    // The listener is told of a clean stop here, and is called
                                    // again from run() when the record loop ends.
                                    listener.onMicThreadStopped(false, "");
                                }

                                Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() - Stopped");
                            }
                        }
                        catch (Throwable e)
                        {
                            // On any failure here the listener is not called from this thread.
                            Logger.warn(logTag, "Exception while stopping player: " + e.toString());
                        }
                    }
                    CLock.getInstance().myUnlock();
                }
            }).start();
        }
        else
        {
            running = false;
            Logger.debug(logTag, "[" + getClass().getName() + "] > Stop() AudioRecord (MICROPHONE) -> NOTHING TO STOP????? m_cAudioRecord: " + recorder);
        }
    }

    /**
     * The overwritten run method (in implements Runnable), start the needed stuff to run.
     */
    @Override
    public void run()
    {
        boolean bThreadError = false;
        // running is set before init so initRecorder can see whether stop() was called meanwhile.
        running = true;
        // The thread id in the tag separates the logs of successive microphone threads.
        logTag = "media_recorder [" + Thread.currentThread().getId() + "] ";
        errorMessage = "";

        try // Catch any unexpected exception
        {
            // First try to open the microphone which supports the echo cancellation
            if (initRecorder(MediaRecorder.AudioSource.VOICE_COMMUNICATION))
                bThreadError = recordLoop();
            // Second try to open the microphone with default microphone mode
            else if (initRecorder(MediaRecorder.AudioSource.MIC))
                bThreadError = recordLoop();
            else // Initialization error
            {
                // Both sources failed; errorMessage holds the reason from the MIC attempt.
                bThreadError = true;
                running = false;
            }
        }
        catch (Throwable e)
        {
            Logger.error(logTag, "[" + getClass().getName() + "] > run() Exception occured in Microphone thread: " + e.toString());

            // When the error message is not initiated
            if (errorMessage.isEmpty())
                errorMessage = e.getMessage();

            bThreadError = true;
            running = false;
        }

        // If an error occurred in run, cleanup the microphone
        if (bThreadError)
        {
            Logger.error(logTag, "[" + getClass().getName() + "] > run() Error occured, cleanup AudioRecord, error: " + errorMessage);

            // After any failed run the echo canceller mode goes back to 1, whichever source was
            // tried.
            if (recorder != null)
            {
                recorder.release();
                recorder = null; // Set to 0
            }

            // Reset the echo canceller mode
            EchoCancellerControl.getInstance().setAudioMode(1);
        }

        // Recorder has stopped, call the interface
        CLock.getInstance().myLock();
        {
            // Indicate the MicThread is stopped
            if (listener != null)
            {
                Logger.debug(logTag, "[" + getClass().getName() + "] > run(), MicThread is STOPPED!!");
                // This is called once for every run(), error or not, under CLock.
                listener.onMicThreadStopped(bThreadError, errorMessage);
            }
            else
                Logger.error(logTag, "[" + getClass().getName() + "] > run(), No interface mic stopped!!");
        }
        CLock.getInstance().myUnlock();
    } // run()
}
