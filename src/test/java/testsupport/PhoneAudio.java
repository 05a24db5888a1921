/*
 * Shadows AudioTrack so that 16-bit writes are counted instead of dropped. It also installs a
 * microphone source for ShadowAudioRecord that delivers a square-wave tone paced in real time.
 * Tests call speak(), then read played() and playedVoice() to see how much audio reached the
 * speaker. The counters are static and volatile, so audio threads write them and the test thread
 * reads them across all track instances.
 */
package testsupport;

import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The phone's microphone and speaker as a device has them, for tests (@Config(shadows = PhoneAudio.class)): the
 * microphone hears a voice and gives its samples in real time, the speaker counts what it plays (Robolectric's
 * AudioTrack drops 16-bit writes).
 */
@Implements(AudioTrack.class)
public class PhoneAudio extends ShadowAudioTrack {
	private static volatile long played;
	private static volatile long playedVoice;

	/** Someone speaks into the microphone from now on (a steady tone). */
	public static void speak() {
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Sleeps as long as the samples would take to record; for example, 160 samples at
				// 8000 Hz wait 20 ms.
				sleep(size * 1000L / record.getSampleRate());
				for (int i = 0; i < size; i++) {
					// Ten samples at +3000 are followed by ten at -3000, a 20-sample period, which
					// is a 400 Hz tone at 8000 Hz.
					data[offset + i] = (short) (i % 20 < 10 ? 3000 : -3000);
				}
				return size;
			}
		});
	}

	/** Samples the speaker played so far. */
	public static long played() {
		return played;
	}

	/** Of those, the ones that carried the voice (not silence). */
	public static long playedVoice() {
		return playedVoice;
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		for (int i = offset; i < offset + size; i++) {
			// Any nonzero sample counts as voice; zero samples count as silence.
			if (data[i] != 0) {
				playedVoice++;
			}
		}
		played += size;
		// Returning size reports every sample as written.
		return size;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the reading thread can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
