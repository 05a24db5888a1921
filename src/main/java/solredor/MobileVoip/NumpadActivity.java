/*
 * Drives a dial pad screen: each key appends its character to the number view and plays the
 * matching DTMF tone, and the call key hands the typed number to CKernel and starts a call. The
 * screen's state is mirrored from CKernel rather than owned here. onResume reloads the selected
 * number, the balance text and the call state. A receiver registered only between onResume and
 * onPause applies later broadcasts of those same three values. When the call state becomes
 * Dialing, by either path, CallActivity is started, and the tone generator lives from onCreate to
 * onDestroy.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import solredor.Jumblo.R;

public class NumpadActivity extends Activity {
  /**
   * Set in onCreate and cleared in onDestroy only while it still refers to the activity being
   * destroyed, so an older instance's teardown never nulls a newer one.
   */
  public static NumpadActivity instance;

  private int cursorpos;
  private TextView txtnumber;
  private TextView balanceInfoView;
  /**
   * Created in onCreate on the voice-call stream at full volume and released in onDestroy;
   * PlayDTMF relies on it existing in that span.
   */
  ToneGenerator  m_cToneGenerator;
  /**
   * One receiver object serves all three broadcast actions; onReceive tells them apart by the
   * intent's action string.
   */
  MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();

  private ImageButton button1;
  private ImageButton button2;
  private ImageButton button3;
  private ImageButton button4;
  private ImageButton button5;
  private ImageButton button6;
  private ImageButton button7;
  private ImageButton button8;
  private ImageButton button9;
  private ImageButton button0;
  private ImageButton buttonstar;
  private ImageButton buttonpound;
  private ImageButton buttondelete;
  private ImageButton buttoncall;
  private ImageButton buttonnew;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    setContentView(R.layout.layout_numpad);
    txtnumber = (TextView)findViewById(R.id.number);
    balanceInfoView = (TextView)findViewById(R.id.balanceinfo);

    // The view is seeded with CKernel's selected number, so a number chosen on another screen
    // shows up here; onResume loads it again.
    txtnumber.setText(CKernel.getInstance().GetSelectedPhoneNumber());

    m_cToneGenerator = new ToneGenerator( AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

    button1 = (ImageButton)  findViewById(R.id.imagebutton1);
    // The system click sound is turned off for the digit keys, which play a DTMF tone in their
    // listener instead; star and pound keep the default setting.
    button1.setSoundEffectsEnabled(false);
    button1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos =txtnumber.getSelectionStart();
        // Keys always append at the end of the text, whatever the selection: with "12" shown, this
        // key yields "123".
        txtnumber.setText(txtnumber.getText() + "1");
        PlayDTMF(ToneGenerator.TONE_DTMF_1);
      }
    });
    
    button2 = (ImageButton)  findViewById(R.id.imagebutton2);
    button2.setSoundEffectsEnabled(false);
    button2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "2");
        PlayDTMF(ToneGenerator.TONE_DTMF_2);
      }
    });
    
    button3 = (ImageButton)  findViewById(R.id.imagebutton3);
    button3.setSoundEffectsEnabled(false);
    button3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "3");
        PlayDTMF(ToneGenerator.TONE_DTMF_3);
      }
    });
    
    button4 = (ImageButton)  findViewById(R.id.imagebutton4);
    button4.setSoundEffectsEnabled(false);
    button4.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "4");
        PlayDTMF(ToneGenerator.TONE_DTMF_4);
      }
    });
        
    button5 = (ImageButton)  findViewById(R.id.imagebutton5);
    button5.setSoundEffectsEnabled(false);
    button5.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "5");
        PlayDTMF(ToneGenerator.TONE_DTMF_5);
      }
    });
        
    button6 = (ImageButton)  findViewById(R.id.imagebutton6);
    button6.setSoundEffectsEnabled(false);
    button6.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "6");
        PlayDTMF(ToneGenerator.TONE_DTMF_6);
      }
    });
   
    button7 = (ImageButton)  findViewById(R.id.imagebutton7);
    button7.setSoundEffectsEnabled(false);
    button7.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "7");
        PlayDTMF(ToneGenerator.TONE_DTMF_7);
      }
    });
    
    button8 = (ImageButton)  findViewById(R.id.imagebutton8);
    button8.setSoundEffectsEnabled(false);
    button8.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "8");
        PlayDTMF(ToneGenerator.TONE_DTMF_8);
      }
    });
    
    button9 = (ImageButton)  findViewById(R.id.imagebutton9);
    button9.setSoundEffectsEnabled(false);
    button9.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "9");
        PlayDTMF(ToneGenerator.TONE_DTMF_9);
      }
    });

    button0 = (ImageButton)  findViewById(R.id.imagebutton0);
    button0.setSoundEffectsEnabled(false);
    // Zero has a second role: a long press types a plus sign.
    button0.setLongClickable(true);
    button0.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "0");
        PlayDTMF(ToneGenerator.TONE_DTMF_0);
      }
    });
    button0.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "+");
        // Returning true consumes the long press, so the click listener does not also run: a long
        // press adds only "+", with no "0" and no tone.
        return true;
      }
    });
    
    buttonpound = (ImageButton)  findViewById(R.id.imagebuttonpound);
    buttonpound.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "#");
        // Pound and star use ToneGenerator's TONE_DTMF_P and TONE_DTMF_S.
        PlayDTMF(ToneGenerator.TONE_DTMF_P);
      }
    });
    
    buttonstar = (ImageButton)  findViewById(R.id.imagebuttonstar);
    buttonstar.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "*");
        PlayDTMF(ToneGenerator.TONE_DTMF_S);
      }
    });
    
    buttoncall =  (ImageButton)  findViewById(R.id.imagebuttoncall);
    buttoncall.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String sPhoneNumber = txtnumber.getText().toString();

        // The number is stored in CKernel even when empty, so the onResume reload shows what was
        // last dialed or cleared here.
        CKernel.getInstance().SetSelectedPhoneNumber(sPhoneNumber);
        // An empty number is stored but never dialed; otherwise EchoCancelerSoundSave.PrepareSave
        // runs before StartCall, and the switch to CallActivity comes later through the Dialing
        // call state.
        if (sPhoneNumber.length() > 0)
        {
          EchoCancelerSoundSave.getInstance().PrepareSave();
          CKernel.getInstance().StartCall(sPhoneNumber);
        }
      }
    });
    
    buttonnew = (ImageButton)findViewById(R.id.imagebuttonplus);
    buttonnew.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        cursorpos = txtnumber.getSelectionStart();
        txtnumber.setText(txtnumber.getText() + "+");
      }
    });
    
    buttondelete = (ImageButton)findViewById(R.id.imagebuttondelete);
    buttondelete.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        txtnumber.getSelectionStart();

        String txt = txtnumber.getText().toString();
        if (txt.length() > 0)
        {
          // Removes only the last character: "123" becomes "12"; on empty text the view is simply
          // reset to an empty string.
          txt = txt.substring(0, txt.length() - 1);
          txtnumber.setText(txt);
        } else {
          txtnumber.setText("");
        }

      }
    });

  }

  /**
   * Sounds the tone for a fixed 50 ms by sleeping on the calling thread, which for the key
   * listeners is the UI thread, so each press holds that thread for about 50 ms; an interrupt only
   * cuts the wait short before stopTone.
   */
  void PlayDTMF(int iToneType)
  {
    m_cToneGenerator.startTone(iToneType);
    try {
      Thread.sleep( 50 );
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    m_cToneGenerator.stopTone();
  }

  public void CallStateChanged(VoipCommonApplication.ECallState eCallState)
  {
    // Only Dialing acts, by opening CallActivity; every other state is ignored by this screen.
    switch (eCallState)
    {
    case Dialing:
      Intent myIntent = new Intent(this, CallActivity.class);
      startActivity(myIntent);
      break;
    default:
      break;
    }
  }
  
  @Override
  protected void onResume(){
    super.onResume();

    IntentFilter intentFilter;

    intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.USERBALANCE_INFORMATION");
    // RECEIVER_NOT_EXPORTED, accepted from Android 13 (TIRAMISU), keeps other apps' broadcasts
    // from reaching this receiver; older releases take the two-argument form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(mReceiver, intentFilter);

    // Registering the same receiver object again adds another action to its registration, so the
    // single unregisterReceiver in onPause removes all three.
    intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(mReceiver, intentFilter);

    intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    else
      registerReceiver(mReceiver, intentFilter);

    // Current values are pulled from CKernel after registering, so changes broadcast while the
    // activity was paused are still shown.
    UpdateBalanceInfo( CKernel.getInstance().GetUserBalanceInformation());

    // If CKernel is still Dialing when this screen resumes, CallActivity is started from here.
    CallStateChanged(CKernel.getInstance().GetCurrentCallState()); 
    // This replaces any digits typed but not yet dialed with CKernel's selected number, which only
    // the call key updates from this screen.
    txtnumber.setText(CKernel.getInstance().GetSelectedPhoneNumber());
  }
  
  @Override
  protected void onPause(){
    super.onPause();

    // Matches the registrations in onResume, so broadcasts update the views only while the
    // activity is in the foreground.
    unregisterReceiver(mReceiver);
  }

  public void UpdateBalanceInfo(String sBalanceInfo)
  {
    Debug.Trace(this, "UpdateBalanceInfo - sBalanceInfo=%s", sBalanceInfo);
    balanceInfoView.setText(sBalanceInfo);
  }
  
  @Override
  protected void onDestroy(){
    super.onDestroy();
    m_cToneGenerator.release();
    if (instance == this)
      instance = null;
  }
  
  public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // compareTo(...) == 0 is a plain string equality test on the action.
        if (intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.USERBALANCE_INFORMATION") == 0)
        {
          UpdateBalanceInfo( intent.getStringExtra("solredor.MobileVoip.Value.USERBALANCE_INFORMATION"));
        } else
        if (intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE") == 0)
        {
          // A missing extra yields -1 and is ignored, so only a broadcast carrying a state code
          // reaches ECallState.parse.
          int iCurrentCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
          if (iCurrentCallState != -1)
          {
            CallStateChanged(VoipCommonApplication.ECallState.parse(iCurrentCallState)); 
          }
      } else
      if (intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.SELECTED_PHONENUMBER") == 0)
      {
        txtnumber.setText(intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_PHONENUMBER"));
      }

    }
  }
}
