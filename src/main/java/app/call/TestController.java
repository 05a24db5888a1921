/*
 * Runs a diagnose test on its own thread, checking the network, the provider log-on and the
 * microphone in that order, and appends one line per step to a shared text buffer. Whether a step
 * may still write depends on the stored test thread. start sets it, stop clears it, and every step
 * compares it with the current thread under the object lock, so a stopped or superseded test adds
 * nothing more. The text, the report and the thread are changed only under that lock;
 * isTestRunning reads the volatile field without it.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import androidx.core.content.ContextCompat;

import logging.Logger;
import shared.MobileVoip.AppLog;
import telephony.NetworkInfoUtil;

/**
 * The diagnose test: checks one after the other the data connection, the log-on at the provider
 * and the microphone, and notes the proximity sensor. Each step adds a line to the test text and
 * is announced with TEST_CHANGED (inStep); the end is announced as finished_success when every
 * check passed, else finished_failed, and leaves a report for the diagnose mail. stop() breaks a
 * running test off without a report.
 */
public class TestController {
    private static final String REPORT_RECIPIENT = "testreport@reports.example";
    private static final int SAMPLE_RATE = 8000;
    private static final int MICROPHONE_TEST_MS = 1000;

    private final Context context;
    private final AppUserControl userControl;
    private final StringBuilder info = new StringBuilder();
    /**
     * Non-null exactly while a test owns the run. A test thread knows it has not been stopped when
     * this field is still that thread.
     */
    private volatile Thread testThread = null;
    private TestReport report = null;

    public TestController(Context context, AppUserControl userControl) {
        this.context = context;
        this.userControl = userControl;
    }

    /**
     * Starts the test unless one runs. The test text begins with initialText.
     */
    public synchronized void start(final String initialText, final String proximitySensorInfo) {
        // A second start while a test runs is ignored, keeping the earlier text and thread.
        if (isTestRunning()) {
            return;
        }
        // Clearing the report here means getReport returns null until this new run finishes.
        report = null;
        info.setLength(0);
        info.append(initialText);
        testThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runTest(proximitySensorInfo);
            }
        }, "DiagnoseTest");
        testThread.start();
    }

    public boolean isTestRunning() {
        return testThread != null;
    }

    public synchronized void stop() {
        Thread thread = testThread;
        // Clearing the field before interrupting is what stops the test: at its next step it sees
        // a different thread and returns without writing or announcing.
        testThread = null;
        if (thread != null) {
            thread.interrupt();
            AppLog.EventLog.log(AppLog.LogSource.Application, "-- diagnose test stopped --");
        }
    }

    /**
     * The report of the last test that ran to its end, or null.
     */
    public synchronized TestReport getReport() {
        return report;
    }

    /**
     * The text of the test so far.
     */
    public synchronized String getInfo() {
        return info.toString();
    }

    private void runTest(String proximitySensorInfo) {
        Thread self = Thread.currentThread();

        boolean connected = NetworkInfoUtil.isConnected(context);
        if (!step(self, "\nNetwork: " + (connected ? "connected" : "not connected") + "\n")) {
            return;
        }

        IUserAccount.UserState userState;
        // The user state is read while holding the CLock for that call only. The finally block
        // releases the lock even if getUserState throws.
        CLock.getInstance().myLock();
        try {
            userState = userControl.getUserState();
        } finally {
            CLock.getInstance().myUnlock();
        }
        boolean loggedOn = userState == IUserAccount.UserState.LoggedOn;
        if (!step(self, "Provider: " + userState.toUserFriendlyString() + "\n")) {
            return;
        }

        int level = microphoneLevel();
        boolean microphoneWorks = level >= 0;
        if (!step(self, "Microphone: " + (microphoneWorks ? "level " + level + " %" : "not available") + "\n")) {
            return;
        }

        // The proximity line is informational only. It never affects success, and null text prints
        // an empty value.
        if (!step(self, "Proximity sensor: " + (proximitySensorInfo == null ? "" : proximitySensorInfo) + "\n")) {
            return;
        }

        // Passes only when all three checks passed. For example, connected and logged on but
        // without microphone permission gives level -1 and "Test failed".
        boolean success = connected && loggedOn && microphoneWorks;
        synchronized (this) {
            // Checked again under the lock, so a stop between the last step and here leaves no
            // report.
            if (testThread != self) {
                return;
            }
            info.append(success ? "\nTest passed\n" : "\nTest failed\n");
            report = new TestReport(info.toString(), REPORT_RECIPIENT,
                    "TestReport: Android [" + Build.MODEL + " " + Build.VERSION.RELEASE + "]");
            // The thread is cleared in the same lock that writes the report, so isTestRunning
            // turns false only once the report can be read.
            testThread = null;
        }
        AppLog.EventLog.log(AppLog.LogSource.Application, success ? "-- diagnose test passed --" : "-- diagnose test failed --");
        announce(success ? TestState.finished_success : TestState.finished_failed);
    }

    /**
     * Adds one line and announces it; false when the test was stopped meanwhile.
     */
    private boolean step(Thread self, String line) {
        // The check and the append share the lock so stop cannot land between them. The broadcast
        // is sent after the lock is released.
        synchronized (this) {
            if (testThread != self) {
                return false;
            }
            info.append(line);
        }
        announce(TestState.inStep);
        return true;
    }

    private void announce(TestState state) {
        Intent intent = new Intent("solredor.MobileVoip.BroadCastId.TEST_CHANGED");
        intent.putExtra("solredor.MobileVoip.Value.TEST_STATE", state.getValue());
        context.sendBroadcast(intent);
    }

    /**
     * Records a second from the microphone: the loudest sample in per cent of full scale, or -1
     * when the microphone cannot be used (no permission, no device).
     */
    private int microphoneLevel() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return -1;
        }
        AudioRecord recorder = null;
        try {
            // At least SAMPLE_RATE * 2 bytes, which is one second of 16-bit mono audio at 8000 Hz.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
                    SAMPLE_RATE * 2);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                return -1;
            }
            recorder.startRecording();
            // Reads in chunks of 800 samples (100 ms) until wanted = 8000 * 1000 / 1000 = 8000
            // samples, normally ten reads.
            short[] samples = new short[SAMPLE_RATE / 10];
            int wanted = SAMPLE_RATE * MICROPHONE_TEST_MS / 1000;
            int total = 0;
            int peak = 0;
            while (total < wanted) {
                int read = recorder.read(samples, 0, samples.length);
                // A zero or negative read (an error code) ends the loop early with what was read
                // so far.
                if (read <= 0) {
                    break;
                }
                for (int i = 0; i < read; i++) {
                    // The short is widened to int before Math.abs, so -32768 becomes 32768 instead
                    // of staying negative.
                    peak = Math.max(peak, Math.abs(samples[i]));
                }
                total += read;
            }
            recorder.stop();
            // Full scale is 32768: a peak of 16384 gives 16384 * 100 / 32768 = 50, and 32768 gives
            // 100. No samples at all counts as unavailable.
            return total > 0 ? peak * 100 / 32768 : -1;
        } catch (RuntimeException e) {
            Logger.error("DIAGNOSE", "Microphone test failed", e);
            return -1;
        } finally {
            // Released on every path, including the early returns and exceptions above.
            if (recorder != null) {
                recorder.release();
            }
        }
    }
}
