// Stand-in for the native VoIP engine's media callback interface (the engine opens/closes the app's audio).
package solredor.JavaVoipCommonCodebaseItf.Media;

public interface IMedia {
	void IMediaAudioMethodSwitched(int audioMethod);

	void IMediaStartMicrophoneAndSpeaker(int nMicrophoneIndex, int nSpeakerIndex, boolean bMicrophoneStereo);

	void IMediaStopMicrophoneAndSpeaker();

	/** Playout quality of the media stream, 0 (none) to 10 (excellent). */
	void IMediaStreamPlayoutQuality(int iQuality);
}
