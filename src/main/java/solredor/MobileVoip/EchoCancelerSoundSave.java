/*
 * Lazily created singleton whose two steps both run under the shared CLock, so the engine's trace
 * is not touched while other code holds that lock. PrepareSave has to run first, because without
 * it the engine has no trace buffer to fill. SaveOutput then pulls frames until the engine reports
 * none left, and writes each frame's near and far samples interleaved.
 */
package solredor.MobileVoip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import shared.MobileVoip.MobileApplication;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

/**
 * Saves the echo canceller's trace of a call as a sound file for diagnosis. PrepareSave, just
 * before a call starts, sizes the engine's trace buffer; SaveOutput, just before the call is
 * stopped, drains it into echocanceller_trace.pcm in the app's files: 16-bit little-endian PCM, two
 * channels, the microphone input (near) left and the speaker output (far) right.
 */
public class EchoCancelerSoundSave {
	/** Trace buffer size: one minute at 16 kHz. */
	private static final int TRACE_BUFFER_SIZE = 60 * 16000;
	private static final String TRACE_FILE = "echocanceller_trace.pcm";
	private static EchoCancelerSoundSave m_cInstance = null;

	private EchoCancelerSoundSave() {
	}

	public static synchronized EchoCancelerSoundSave getInstance() {
		if (m_cInstance == null)
			m_cInstance = new EchoCancelerSoundSave();
		return m_cInstance;
	}

	public void PrepareSave() {
		CLock.getInstance().myLock();
		try {
			Media.getInstance().SetEchoCancellerTraceMaxBufferSize(TRACE_BUFFER_SIZE);
		} finally {
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * The file is written only when the trace holds at least one frame; it then replaces the one
	 * of the previous call.
	 */
	public void SaveOutput() {
		// Counts the frames written. The count is logged at the end even when the trace was empty
		// or writing failed.
		int iFrames = 0;
		OutputStream cOut = null;
		CLock.getInstance().myLock();
		try {
			Media cMedia = Media.getInstance();
			int iSamples = cMedia.GetEchoCancellerSamplesPerFrame();
			// A non-positive frame size leaves nothing to size the buffers by. Returning here
			// still runs the finally block, which releases the lock.
			if (iSamples <= 0)
				return;
			short[] sNear = new short[iSamples];
			short[] sFar = new short[iSamples];
			// Each sample pair takes four bytes: near low, near high, far low, far high. For
			// example, near 0x1234 and far -2 (0xFFFE) become 34 12 FE FF.
			byte[] bFrame = new byte[iSamples * 4];
			while (cMedia.GetEchoCancellerTraceFrame(sNear, sFar)) {
				for (int i = 0; i < iSamples; i++) {
					bFrame[i * 4] = (byte) sNear[i];
					bFrame[i * 4 + 1] = (byte) (sNear[i] >> 8);
					bFrame[i * 4 + 2] = (byte) sFar[i];
					bFrame[i * 4 + 3] = (byte) (sFar[i] >> 8);
				}
				if (cOut == null)
					cOut = new FileOutputStream(new File(MobileApplication.instance.getFilesDir(), TRACE_FILE));
				cOut.write(bFrame);
				iFrames++;
			}
		} catch (IOException e) {
			Debug.Trace(this, "SaveOutput - failed: %s", e);
		} finally {
			CLock.getInstance().myUnlock();
			// The stream is closed after the lock is released, so a slow close does not hold up
			// other users of CLock.
			if (cOut != null) {
				try {
					cOut.close();
				} catch (IOException e) {
					Debug.Trace(this, "SaveOutput - close failed: %s", e);
				}
			}
		}
		Debug.Trace(this, "SaveOutput - frames=%d", iFrames);
	}
}
