/*
 * Shows and controls an ongoing call: it reads the number, call state and audio settings from
 * CKernel, sends button presses for mute, speaker, keypad and end back to CKernel, and updates the
 * screen when a call-state broadcast arrives. onResume registers the broadcast receiver, the wake
 * lock and the proximity listener; onPause undoes all three and stops the duration timer, so they
 * are active only while the activity is in the foreground. Once the state is Connected, a Handler
 * posts a once-a-second tick that redraws the elapsed time from the call start time. Ending by
 * button, back key or a cancelled keypad stops the call, resets speaker and mute, and finishes the
 * activity.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import solredor.Media.PhoneSpecific;

import java.util.List;
import solredor.Jumblo.R;

public class CallActivity extends Activity {
	private TextView textviewPhoneNumber;
	private TextView textviewCallState;
	private TextView textviewDuration;
	private ImageButton buttonDialer;
	private ImageButton buttonEndCall;
	private ImageButton buttonSpeaker;
	private ImageButton buttonMicrophone;
	private FrameLayout m_cCallFrame;
	public static final String sAppTag = "MobileVoip";
	SensorManager m_cSensorManager = null;
	StringBuilder m_cStrBuild = new StringBuilder();
	/**
	 * Hides the call controls when ProximityHandling.HideMe accepts the sensor event and shows
	 * them otherwise. hideScreen ignores a request that matches the current state.
	 */
	SensorEventListener ProximityEventListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent cSensorEvent) {
			if(ProximityHandling.HideMe(cSensorEvent)){
				hideScreen(true);
			}
			else{
				hideScreen(false);
			}
		}
	};	
	boolean m_bSpeakerPhone=false;
	boolean m_bMicrophone=false;
	/**
	 * Tracks whether m_cCallFrame is currently hidden, so hideScreen acts only on a change.
	 */
	boolean m_bScreenIsHidden;
	private PowerManager.WakeLock m_PwrWakeLock = null;
    AudioManager m_cAudioManager;
    MyBroadcastReceiver	mReceiver = new MyBroadcastReceiver();  

    public class MyBroadcastReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the call-state action is handled. A missing extra defaults to -1 and is ignored
            // rather than parsed.
            if(action.compareTo("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE")==0){
            	int iCurrentCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE",-1);
            	if(iCurrentCallState!=-1){
            		CallStateChanged(VoipCommonApplication.ECallState.parse(iCurrentCallState));
            	}
            }
        }
    };         
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the call the same way EndCall does. False is returned for every key, so the
		// event is reported as not handled.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			EchoCancelerSoundSave.getInstance().SaveOutput();
			CKernel.getInstance().StopCall();  
			CKernel.getInstance().setSpeakerPhone(false);
			CKernel.getInstance().setMicrophoneMute(false);
	    	Toast.makeText(this,"Call ended", Toast.LENGTH_LONG).show();
	    	finish();
		}
		return false;		
	}
	public static final int ACTIVITY_REQUEST_CALL_END = 1;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_call);
    	m_cAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
     
    	// declar button microphone and on click of button toggle microphone.
    	buttonMicrophone=(ImageButton)this.findViewById(R.id.imagebuttonmicrophone);
    	buttonMicrophone.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			CKernel.getInstance().ToggleMicrophoneMute();
    			SetAudioSettings(CKernel.getInstance().GetAudioSettings());
    		}
    	});
    	// Both the microphone and speaker buttons are hidden on models where PhoneSpecific
    	// disallows speakerphone.
    	if(!PhoneSpecific.Instance().allowSpeakerPhone()) {
    		buttonMicrophone.setVisibility(View.GONE);
    	}
    	// declare button dialer and on click of button start Numpad
    	buttonDialer=(ImageButton)this.findViewById(R.id.imagebuttondialer);
    	buttonDialer.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			Intent myIntent = new Intent(CallActivity.this, CallNumpadActivity.class);
    			// The keypad reports back through onActivityResult with this request code, and a
    			// cancelled result there ends the call.
    			startActivityForResult(myIntent, CallActivity.ACTIVITY_REQUEST_CALL_END);
    		}
    	});
    	// declar button speaker and on click of button toggle speaker.
    	buttonSpeaker=(ImageButton)this.findViewById(R.id.imagebuttonspeaker);
    	buttonSpeaker.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			CKernel.getInstance().ToggleSpeakerPhone();
    			SetAudioSettings(CKernel.getInstance().GetAudioSettings());
    		}
    	});
    	if(!PhoneSpecific.Instance().allowSpeakerPhone()) {
    		buttonSpeaker.setVisibility(View.GONE);
    	}    	
    	// declare button and set private function EndCall as OnClick event function
    	buttonEndCall=(ImageButton)this.findViewById(R.id.imagebuttondisconnect);
    	buttonEndCall.setOnClickListener(new View.OnClickListener(){
    		public void onClick(View v){
    			EndCall();
    		}
    	});
    	// m_cCallFrame is hidden and shown again in hideScreen
        m_bScreenIsHidden=false;
        m_cCallFrame = (FrameLayout) findViewById(R.id.call_frame);
        // declaration textviews and set state
        textviewPhoneNumber=(TextView)this.findViewById(R.id.textviewtelephonenumber);
        textviewCallState	=(TextView)this.findViewById(R.id.textviewcallstate);
        textviewDuration	=(TextView)this.findViewById(R.id.textviewduration);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Volume keys control the call volume while this activity is shown
        this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Give volume key handling back to the default stream
        this.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }
    protected void hideScreen(boolean bHide) {
        WindowManager.LayoutParams lAttrs = getWindow().getAttributes();

    	// Hiding also sets the fullscreen window flag. Showing only makes the frame visible again
    	// and leaves that flag set.
    	if (bHide && !m_bScreenIsHidden) {
            lAttrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            // make the buttons invisible
            m_cCallFrame.setVisibility(View.INVISIBLE);
            m_bScreenIsHidden = true;
            getWindow().setAttributes(lAttrs);
        } else if ((!bHide && m_bScreenIsHidden) ) {
            // make the buttons visible
            m_cCallFrame.setVisibility(View.VISIBLE);
            m_bScreenIsHidden = false;
        }
    }

    public void CallStateChanged(VoipCommonApplication.ECallState eCallState){
    	switch (eCallState){
    		case Connected:
    			// Starts the tick one second after Connected, and each tick reposts itself until
    			// onPause removes it. onResume replays the current state, so the tick restarts
    			// after a pause while the call is still connected.
    			mHandler.postDelayed(SecondTick, 1000);
    			break;
    		// Ended resets speaker and mute and closes the screen, but does not call StopCall as
    		// EndCall does.
    		case Ended:
    			CKernel.getInstance().setSpeakerPhone(false);
    			CKernel.getInstance().setMicrophoneMute(false);
    	    	Toast.makeText(this,"Call ended", Toast.LENGTH_LONG).show();
    	    	finish();
    			break;
    		default:
    			break;
    	}
		// The raw enum name is shown as the state text.
		textviewCallState.setText(eCallState.toString());  
    }
    
  	private Handler mHandler = new Handler();
  	private Runnable SecondTick = new Runnable() { 
       public void run() { 
           // Elapsed time is split by integer division. For example, 3,725,000 ms gives 1 hour, 62
           // - 60 = 2 minutes and 3725 - 3600 - 120 = 5 seconds, shown as 1:02:05.
           long lElapsedms=System.currentTimeMillis()-CKernel.getInstance().GetCallStartTime().getTime();
           int iHours=(int)lElapsedms/(60*60*1000);
           int iMinutes=((int)lElapsedms/(60*1000))-iHours*60;
           int iSeconds=((int)lElapsedms/1000)-iHours*3600-iMinutes*60;
          
           // The shared StringBuilder is cleared and reused on each tick. Minutes and seconds are
           // padded to two digits; hours are not.
           m_cStrBuild.setLength(0);
           m_cStrBuild.append(iHours);
           m_cStrBuild.append(':');
           if (iMinutes < 10) m_cStrBuild.append('0');
           m_cStrBuild.append(iMinutes);
           m_cStrBuild.append(':');
           if (iSeconds < 10) m_cStrBuild.append('0');
           m_cStrBuild.append(iSeconds);
     
           textviewDuration.setText(m_cStrBuild.toString());
           mHandler.postDelayed(SecondTick, 1000); 
       } 
    }; 
	

	public void SetAudioSettings(VoipCommonApplication.CAudioSettings cAudioSettings){
		// The selected backgrounds mark speakerphone on and microphone muted. This runs after each
		// toggle and on resume, so the buttons match CKernel's settings.
		buttonSpeaker.setBackgroundResource(cAudioSettings.bSpeakerPhone      ?R.drawable.numpadrightselectedbackground:R.drawable.numpadrightbackground);
		buttonMicrophone.setBackgroundResource(cAudioSettings.bMicrophoneMuted?R.drawable.numpadleftselectedbackground:R.drawable.numpadleftbackground);
	}
    
    @Override
    protected void onResume(){
    	super.onResume();
        IntentFilter intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
        // From TIRAMISU on, a receiver must state whether it is exported. It is registered as not
        // exported, so only broadcasts from this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mReceiver, intentFilter);
        // Set callstate to initial state.
        CallStateChanged(CKernel.getInstance().GetCurrentCallState());
        // Set text in dialbox to selected phonenumber.
    	textviewPhoneNumber.setText(CKernel.getInstance().GetSelectedPhoneNumber());
    	// Set Speakerphone, MuteMicrophone current setting to current values.
    	SetAudioSettings(CKernel.getInstance().GetAudioSettings());
    	// Keep the screen on during the call.
		Wakelock_acquire();
        // register ProximitySensor 
        m_cSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); 
        // Only the first proximity sensor is used. With none present no listener is registered,
        // and onPause checks the same list before unregistering.
        m_cSensorList = m_cSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
    	if(m_cSensorList.size()>0){
    		m_cSensorManager.registerListener(ProximityEventListener,m_cSensorList.get(0),SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    List<Sensor> m_cSensorList;
	@Override
	protected void onPause(){
		super.onPause();
		// release the wake lock.
		Wakelock_release();
        // stop SecondTick.
		mHandler.removeCallbacks(SecondTick);
		// unregister proximitysensor
    	if(m_cSensorList.size()>0){
    		m_cSensorManager.unregisterListener(ProximityEventListener);
        }
		// cancel BroadcastReceiver, status will be handled when Activity resumes again.
		unregisterReceiver(mReceiver);
	}
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    }
	private void Wakelock_acquire(){
		if(m_PwrWakeLock == null){
			PowerManager pwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if(pwrMgr!=null){
				// Created once and reused. Each resume acquires it and each pause releases it,
				// which keeps the screen on and wakes it while the call is shown.
				m_PwrWakeLock=pwrMgr.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, sAppTag);
			}
		}
		if(m_PwrWakeLock!=null){
			m_PwrWakeLock.acquire();
		}
	}
	private void Wakelock_release(){
		if(m_PwrWakeLock!=null){
			m_PwrWakeLock.release();
		}
	}
	private void EndCall(){
	    	EchoCancelerSoundSave.getInstance().SaveOutput();
			// end the call
		    CKernel.getInstance().StopCall();
		    CKernel.getInstance().setSpeakerPhone(false); 
		    CKernel.getInstance().setMicrophoneMute(false); 
			Toast.makeText(CallActivity.this,"Call ended", Toast.LENGTH_LONG).show();
	    	
	    	finish();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	switch(requestCode){
    		// RESULT_OK from the keypad leaves the call running. RESULT_CANCELED ends it as the
    		// end-call button does.
    		case ACTIVITY_REQUEST_CALL_END:
    			switch(resultCode){
    				case RESULT_OK:
    					break;
    				case RESULT_CANCELED:
    					EndCall();
    					break;
    				default:break;
    			}
    			break;
    		default:break;
    	}
    }    
}
