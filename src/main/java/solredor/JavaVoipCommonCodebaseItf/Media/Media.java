package solredor.JavaVoipCommonCodebaseItf.Media;

public class Media {
	
	
	 /**
	  * Lazily created singleton. Init() runs only once, on the first getInstance() call; every
	  * later call returns the same instance without initialising again.
	  */
	 private static Media m_cInstance = null;

	 // The natives live in libengine (stubs/engine/c, built into target/native); loaded before any of them runs.
	 static {
	    System.loadLibrary("engine");
	 }

	  private Media(){
	    // Exists only to defeat instantiation.
	  }
	  public static Media getInstance() {
	     if(m_cInstance == null) {
	    	 m_cInstance = new Media();
	    	 m_cInstance.Init();
	     }
	     return m_cInstance;
	  }
	 //Native functions
	 public native int Init();
	 /**
	  * Native audio entry points. Sample buffers are 16-bit PCM shorts; the counts are numbers of
	  * samples, not bytes.
	  */
	 public native void SpeakerBufferPlayedEmptyDetected();
	 public native int MicrophoneData(short[] sMicrophoneSamples, int iNumberOfSamples);
	 public native void GetSamplesForPlayer(int iNumberOfSamples, short[] sSamples);
	 /**
	  * Mutes the microphone: while muted, silence goes out instead of the microphone samples.
	  */
	 public native void MuteMicrophone(boolean bMute);

	 /**
	  * Sets the maximized size of the echocanceler trace buffer.
	  * @param iBufferSize Size of the buffer.
	  * 
	  */
	 public native void SetEchoCancellerTraceMaxBufferSize(int iBufferSize);
	 /**
	  * Get a frame of the near and far input for the echo canceller trace.
	  * @param sNearIn Buffer that will be filled with the microphone input frame. (NULL level as ref)
	  * @param sFarIn Buffer that will be filled with the speaker output frame. (NULL level as ref)
	  * @return TRUE if there was data in the buffer, otherwise FALSE.
	  */
	 public native boolean GetEchoCancellerTraceFrame(short[] sNearIn, short[] sFarIn);
	 
	 /**
	  * Returns the number of samples per frame (for echo canceller trace)
	  * @return The number of samples per frame.
	  */
	 public native int GetEchoCancellerSamplesPerFrame();

}
