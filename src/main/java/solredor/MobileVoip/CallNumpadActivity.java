/*
 * An in-call keypad screen: each of the twelve key buttons sends its digit, '#' or '*' as a DTMF
 * tone through the CKernel singleton, and two more buttons close the screen with different result
 * codes. While the activity is resumed it listens for call-state broadcasts and feeds them, along
 * with the state read from CKernel on resume, into CallStateChanged. That method updates the state
 * label, starts a once-a-second duration timer when the call is Connected and closes the screen
 * when the call has Ended. onPause removes both the receiver and the timer, so onResume must
 * restart them.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import solredor.Jumblo.R;

public class CallNumpadActivity extends Activity {
	/////////////////////////////////////////////////////////////////////////////////////////////
	//Public Members
	/////////////////////////////////////////////////////////////////////////////////////////////
	public static CallNumpadActivity instance = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Points at the most recently created numpad until that numpad is destroyed.
		instance = this;

		// The layout must be set before the findViewById calls below, which would otherwise find
		// no views.
		setContentView(R.layout.layout_call_numpad);

		button1 = (ImageButton) findViewById(R.id.imagebutton1);
		button1.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Each key listener hands a one-character string to CKernel; key presses only send
				// tones and are not collected or shown on this screen.
				CKernel.getInstance().SendDTMF("1");
			} 
		});
		
		button2 = (ImageButton) findViewById(R.id.imagebutton2);
		button2.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("2");
			} 
		});
		
		button3 = (ImageButton) findViewById(R.id.imagebutton3);
		button3.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("3");
			} 
		});
		
		button4 = (ImageButton) findViewById(R.id.imagebutton4);
		button4.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("4");
			} 
		});
		
		button5 = (ImageButton) findViewById(R.id.imagebutton5);
		button5.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("5");
			} 
		});
		
		button6 = (ImageButton) findViewById(R.id.imagebutton6);
		button6.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("6");
			} 
		});
		
		button7 = (ImageButton) findViewById(R.id.imagebutton7);
		button7.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("7");
			} 
		});
		
		button8 = (ImageButton) findViewById(R.id.imagebutton8);
		button8.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("8");
			} 
		});
		
		button9 = (ImageButton) findViewById(R.id.imagebutton9);
		button9.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("9");
			} 
		});
		
		button0 = (ImageButton) findViewById(R.id.imagebutton0);
		button0.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("0");
			} 
		});
		
		buttonpound = (ImageButton) findViewById(R.id.imagebuttonpound);
		buttonpound.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("#");
			} 
		});
		
		buttonstar = (ImageButton) findViewById(R.id.imagebuttonstar);
		buttonstar.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				CKernel.getInstance().SendDTMF("*");
			} 
		});

		buttonreturn = (ImageButton) findViewById(R.id.imagebuttonreturn);
		buttonreturn.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				// Return closes with RESULT_OK, the same code used when the call ends, while Stop
				// closes with RESULT_CANCELED, so a caller waiting for a result can tell the two
				// apart.
				setResult(RESULT_OK);
				finish();
			} 
		});

		buttonstop = (ImageButton) findViewById(R.id.imagebuttonstop);
		buttonstop.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				setResult(RESULT_CANCELED);
				finish();
			} 
		});

		// These three labels stay empty here; onResume, CallStateChanged and the SecondTick timer
		// fill them later.
		textviewPhoneNumber = (TextView) findViewById(R.id.textviewcallnumpadtelephonenumber);
		textviewCallState = (TextView) findViewById(R.id.textviewcallnumpadcallstate);
		textviewDuration = (TextView) findViewById(R.id.textviewcallnumpadduration);
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//Methods
	/////////////////////////////////////////////////////////////////////////////////////////////
	public void CallStateChanged(VoipCommonApplication.ECallState eCallState) {

		// Called from onResume with the state read from CKernel and from the broadcast receiver;
		// Connected schedules the first tick one second out, after which SecondTick reschedules
		// itself, Ended finishes the activity, and any other state only updates the label.
		switch (eCallState) {
			case Connected:
				//Start second ticks
				mHandler.postDelayed(SecondTick, 1000);
				break;
			case Ended:
				//Dismiss ourself
				setResult(RESULT_OK);
				// finish does not leave this method, so the state label below is still set on the
				// closing screen.
				finish();
				break;
			default:
				//Do nothing
				break;
		}

		//Display the call-state
		textviewCallState.setText(eCallState.toString());
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//Overrides
	/////////////////////////////////////////////////////////////////////////////////////////////    
	@Override
	protected void onResume() {

		//First call the parent
		super.onResume();

		//Create our IntentFilter
		IntentFilter intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
		//Register our receiver
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, intentFilter);
		//Display the current call-state
		CallStateChanged(CKernel.getInstance().GetCurrentCallState());
		//Display the phone-number
		textviewPhoneNumber.setText(CKernel.getInstance().GetSelectedPhoneNumber());
	}

	/**
	 * Mirrors onResume, which registers the receiver with RECEIVER_NOT_EXPORTED from API level
	 * TIRAMISU on so broadcasts from other apps do not reach it; removing the receiver and any
	 * pending tick here stops all updates while paused, and the next onResume re-reads the call
	 * state and restarts the timer if the call is still Connected.
	 */
	@Override
	protected void onPause() {

		//First call the parent
		super.onPause();

		//Unregister our receiver
		unregisterReceiver(mReceiver);
		//Cancel the second-ticks
		mHandler.removeCallbacks(SecondTick);
	}

	@Override
	protected void onDestroy() {

		//First call the parent
		super.onDestroy();
		// The reference is cleared only when it still points at this activity, so destroying an
		// older numpad after a newer one was created leaves the newer one reachable.
		if (instance == this)
			instance = null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	//Members
	/////////////////////////////////////////////////////////////////////////////////////////////
	StringBuilder m_cStrBuild = new StringBuilder();
	//<- Display data of the phonenumber, and a timer
	private TextView textviewPhoneNumber = null;
	private TextView textviewCallState = null;
	private TextView textviewDuration = null;
	//->
	//<- Buttons
	//1
	private ImageButton button1 = null;
	//2
	private ImageButton button2 = null;
	//3
	private ImageButton button3 = null;
	//4
	private ImageButton button4 = null;
	//5
	private ImageButton button5 = null;
	//6
	private ImageButton button6 = null;
	//7
	private ImageButton button7 = null;
	//8
	private ImageButton button8 = null;
	//9
	private ImageButton button9 = null;
	//0
	private ImageButton button0 = null;
	//#
	private ImageButton buttonpound = null;
	//*
	private ImageButton buttonstar = null;
	//Return
	private ImageButton buttonreturn = null;
	//Stop
	private ImageButton buttonstop = null;
	//->

	/////////////////////////////////////////////////////////////////////////////////////////////
	//Receivers
	/////////////////////////////////////////////////////////////////////////////////////////////
	MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();

	/**
	 * Registered only between onResume and onPause for the CURRENT_CALLSTATE action; it is
	 * delivered on the main thread, so it may call CallStateChanged and touch views directly.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {

		public MyBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {          
			//Extract the action which we are intended for
			String sAction = intent.getAction();
			// The action is compared again even though the filter admits only this one action.
			if (sAction.compareTo("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE") == 0) {
				//Do something with current callstate
				int iCurrentCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
				// An intent without the state extra yields the -1 default and is ignored; any
				// other value is converted with ECallState.parse.
				if (iCurrentCallState != -1) {
					CallStateChanged(VoipCommonApplication.ECallState.parse(iCurrentCallState));
				}
			} 
		}
	}    

	/////////////////////////////////////////////////////////////////////////////////////////////
	//Timers
	/////////////////////////////////////////////////////////////////////////////////////////////
	private Handler mHandler = new Handler();
	/**
	 * Runs on the main thread through mHandler and posts itself again each second until onPause
	 * removes it.
	 */
	private Runnable SecondTick = new Runnable() {

		// Hours, minutes and seconds are each taken from the full elapsed milliseconds minus the
		// larger units already counted; e.g. 3,725,000 ms gives 1 hour, 62 - 60 = 2 minutes and
		// 3725 - 3600 - 120 = 5 seconds.
		public void run() {
			//Handle sec-tick
			//Calculate the difference - between system-current time and call start time
			long lElapsedms = System.currentTimeMillis() - CKernel.getInstance().GetCallStartTime().getTime();
			//Derive hours
			int iHours = (int) lElapsedms / (60 * 60 * 1000);
			//Derive minutes
			int iMinutes = (int) lElapsedms / (60 * 1000) - (iHours * 60);
			//Derive seconds
			int iSeconds = (int) lElapsedms / (1000) - (iHours * 3600) - (iMinutes * 60);
			//Build a string and display it
			m_cStrBuild.setLength(0);
			// The shared builder is reset and reused on each tick; hours are written unpadded and
			// minutes and seconds are padded to two digits, so the example above shows as
			// "1:02:05".
			m_cStrBuild.append(iHours);
			m_cStrBuild.append(':');
			if (iMinutes < 10)
				m_cStrBuild.append('0');
			m_cStrBuild.append(iMinutes);
			m_cStrBuild.append(':');
			if (iSeconds < 10)
				m_cStrBuild.append('0');
			m_cStrBuild.append(iSeconds);
			//Display it
			textviewDuration.setText(m_cStrBuild.toString());
			//1 sec. later
			mHandler.postDelayed(SecondTick, 1000);
		}
	};
}
