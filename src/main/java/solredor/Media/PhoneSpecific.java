/*
 * Sets Android audio mode, speakerphone and stream volumes for calls, ringing and calibration
 * through AudioManager. Models matched by isGalaxyS get extra steps, and manufacturers matched by
 * isHtc get a speaker boost flag. One lazily created instance keeps the volumes saved before a
 * change, so resetAudioManager can restore them, with -1 meaning nothing saved. Each set... method
 * first runs Init, which on its first call resets the audio manager so the device starts in normal
 * mode with the speakerphone off.
 */
package solredor.Media;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import solredor.MobileVoip.Debug;

/* Device specific audio handling. */
public class PhoneSpecific {
	private static PhoneSpecific m_cInstance = null;
	/**
	 * Volumes saved before this class changes them and restored by resetAudioManager. While a
	 * value is still -1, its restore is skipped.
	 */
	private int m_iLastStreamMusicVolume=-1;
	private int m_iLastStreamCallVolume=-1;
	/**
	 * Becomes true once Init has run the first reset, so later set... calls skip that reset and
	 * keep the volumes already saved.
	 */
	private boolean m_bAudioManagerInited=false;

	// -----------------------------------------------------------------------
	public static PhoneSpecific Instance() {
		if(m_cInstance == null) {
			m_cInstance = new PhoneSpecific();
		}
		return m_cInstance;		
	}
	private void Init(Context context){
		if(!m_bAudioManagerInited){
			resetAudioManager(context);
			m_bAudioManagerInited=true;
		}
	}
	// -----------------------------------------------------------------------
	public boolean allowSpeakerPhone() {
		// Speakerphone is offered on every model except those matched by isGalaxyS.
		return !isGalaxyS();		
	}
	
	//############################################################
    // Public functions
    //############################################################
	public void setAudioManagerForCalls(Context context) {
		Init(context);
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setSpeakerphoneOn(false);

        // On the listed models the call volume is saved and set to three quarters of its maximum;
        // a maximum of 7 gives 21/4 = 5 by integer division. The mode is then switched to in-call
        // for 200 ms and back to normal. Other models simply stay in in-call mode.
        if(isGalaxyS()) {
 			// store current value
 			m_iLastStreamCallVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
 			// set Stremvolume to 75%. 
 			int iStreamVolume = (cAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 3) / 4;
 			cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, iStreamVolume, 0);
 			// setMode to MODE_IN_CALL
 			cAudioManager.setMode(AudioManager.MODE_IN_CALL);
 			// sleep 200 ms
 			sleep(200);
 			// set mode to MODE_NORMAL 200 ms later.
         	cAudioManager.setMode(AudioManager.MODE_NORMAL);				
 			// set speakerPhone off.
			cAudioManager.setSpeakerphoneOn(false);
        } else {
        	cAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }

    	Debug.Trace(context, "setAudioManagerForCalls() New AudioMode{AudioManager.MODE_IN_CALL}");
    }

	public void setAudioManagerForCalibrating(Context context) {
		Init(context);
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
		// store current value
		m_iLastStreamMusicVolume = cAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// set Stremvolume to 75%
		int iStreamVolume = (cAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 3) / 4;
		cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iStreamVolume, 0);

    	Debug.Trace(context, "setAudioManagerForCalibrating() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	public void resetAudioManager(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

		cAudioManager.setMode(AudioManager.MODE_NORMAL);
		// Restores only what was saved. The saved values are not cleared here, so a later reset
		// restores the same volumes again.
		if (m_iLastStreamMusicVolume != -1) {
			cAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_iLastStreamMusicVolume, 0);
		}
		if((isGalaxyS())  && (m_iLastStreamCallVolume!=-1)){
			cAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, m_iLastStreamCallVolume, 0);
		}
		cAudioManager.setSpeakerphoneOn(false);
    	Debug.Trace(context, "resetAudioManager() New AudioMode{AudioManager.MODE_NORMAL} ModeNormalVolume{%d}", cAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	public void setAudioManagerForRinging(Context context) {
		Init(context);
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_RINGTONE);
	}

	public void resetAudioManagerForRinging(Context context) {
		AudioManager cAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		cAudioManager.setMode(AudioManager.MODE_NORMAL);
	}

	public boolean boostSpeakerVolume() {
		// True when the lower-cased manufacturer string contains the given text.
		return isHtc();
	}

	//############################################################
    // Device checks and helpers
    //############################################################
	public static boolean isGalaxyS() {
		String model = Build.MODEL;
		return model.equalsIgnoreCase("GT-I9000") ||
				model.equalsIgnoreCase("SPH-D700") ||
				model.equalsIgnoreCase("SGH-I897") ||
				model.equalsIgnoreCase("SGH-T959") ||
				model.equalsIgnoreCase("SCH-I500") ||
				model.equalsIgnoreCase("SCH-I400") ||
				model.equalsIgnoreCase("NEXUS S")  ||
				model.equalsIgnoreCase("GT-P1000");
	}
	
	//----------------------------------------------------------------
	private boolean isHtc() {
		String manufacturer = Build.MANUFACTURER;
		return manufacturer.toLowerCase().contains("htc");
	}
    
  //----------------------------------------------------------------
    private void sleep(int iMillisec) {
		// An interrupt during the wait is printed and swallowed, so the caller carries on after a
		// shorter pause.
		try {Thread.sleep(iMillisec);} catch (InterruptedException e) {e.printStackTrace();}
	}
    
}
