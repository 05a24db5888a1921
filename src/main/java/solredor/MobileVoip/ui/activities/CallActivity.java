/*
 * Reads the call's type, number, callback number and caller name from the launching intent. It
 * then either rebuilds a call started before recreation, adopts the call of an already bound call
 * service, or asks the application to bind, and the bind's connect callback runs startCall.
 * startCall shows the matching fragment and, only while callStarted is false, starts the call
 * through AppCallControl, stopping the activity on any failure. A broadcast receiver and an A2DP
 * profile listener, set up in onCreate and released in onDestroy, feed routeBluetoothAudio, and
 * stopCallActivity turns SCO routing off before finishing.
 */
package solredor.MobileVoip.ui.activities;

import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.call.AppCallControl;
import app.call.AppCallListener;

import app.sms.ui.CallBackFragment;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;
import diagnostics.CrashReporter;

import shared.MobileVoip.MobileApplication;

/**
 * Activity hosting a single call. It shows the callback or active-call fragment in main_pane,
 * starts the call at most once per callStarted flag, and reroutes audio on A2DP changes. The
 * static instance is set in onCreate so the service connection can reach startCall, and cleared
 * in onDestroy.
 */
public class CallActivity extends BaseActivity {
    /**
     * Holds a fab type resource id. startCall builds the callback fragment for fab_call_back_type
     * and the active-call fragment for fab_voip_type, and it stops the call when the value is not
     * positive.
     */
    private int callType = R.id.fab_voip_type;
    private String phoneNumber = null;
    private String callbackNumber = null;
    private String callerName = null;
    /**
     * Guards the one-time start in startCall; it survives recreation through the saved instance
     * state key CallStarted.
     */
    private boolean callStarted = false;
    /**
     * Written and read only by routeBluetoothAudio.
     */
    private boolean a2dpReady;
    public static CallActivity instance;

    public BaseFragment currentFragment = null;

    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothA2dp a2dpProfile = null;
    private AudioManager audioManager = null;
    /**
     * Turns an SCO state code into its constant's name for logging. Any other code, such as the -1
     * used for a missing extra, gives an empty string.
     */
    private String getScoStateName(int scoState) {
        String scoStateText = "";
        switch(scoState) {
            case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                scoStateText = "SCO_AUDIO_STATE_CONNECTED";
                break;
            case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                scoStateText = "SCO_AUDIO_STATE_CONNECTING";
                break;
            case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                scoStateText = "SCO_AUDIO_STATE_DISCONNECTED";
                break;
            case AudioManager.SCO_AUDIO_STATE_ERROR:
                scoStateText = "SCO_AUDIO_STATE_ERROR";
                break;
        }
        return scoStateText;
    }

    /**
     * With ready false, only the flag is stored and routing is left as it is. With ready true, an
     * active SCO link is turned off. Otherwise, on Android S and later, the route moves to the
     * first available SCO device when the current communication device is A2DP, and is set again
     * when it is a BLE headset; older releases turn SCO on and start it. Example: a current A2DP
     * device with an SCO device listed gives setCommunicationDevice(SCO device), while a null
     * current device or the earpiece changes nothing.
     */
    private void routeBluetoothAudio(boolean ready) {
        a2dpReady = ready;

        boolean isOn = audioManager.isBluetoothScoOn();
        Logger.debug("CALL_ACTIVITY", "CallActivity::setIsA2dpReady ->ready: " + ready);
        if(a2dpReady) {
            if(isOn) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // clearCommunicationDevice replaces the SCO calls on S and later, where
                    // setBluetoothScoOn and stopBluetoothSco are deprecated.
                    audioManager.clearCommunicationDevice();
                } else {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AudioDeviceInfo correctDevice = null;
                    // Only the first SCO device is taken. With none, correctDevice stays null and
                    // an A2DP route is set again unchanged.
                    for(AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices()) {
                        if(d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                            correctDevice = d;
                            break;
                        }
                    }
                    AudioDeviceInfo currentDevice = audioManager.getCommunicationDevice();
                    if(currentDevice != null) {
                        int deviceType = currentDevice.getType();
                        if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceType == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                            // The try keeps a failing setCommunicationDevice from escaping into
                            // the receiver or profile callback that called this method; failures
                            // are only logged and no other device is tried.
                            try {
                                // An A2DP route is switched to the SCO device when one is available
                                if (deviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP && correctDevice != null) {
                                    currentDevice = correctDevice;
                                }
                                if (!audioManager.setCommunicationDevice(currentDevice)) {
                                    Logger.debug("CALL_ACTIVITY", "BluetoothControl::routeAudioBluetoothRequest() Error connecting: " + deviceType);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.warn("CALL_ACTIVITY", "BluetoothControl::routeAudioBluetoothRequest() Error connecting: " + deviceType);
                            }
                        }
                    }
                } else {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                }
            }
        }
    }

    /**
     * Registered in onCreate for A2DP connection changes and SCO state updates; SCO updates are
     * only logged.
     */
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + ".onReceive] receive intent for action : " + action);
            if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra reads as 0, which is BluetoothProfile.STATE_DISCONNECTED,
                // so it is handled as a disconnect. The connecting and disconnecting states are
                // ignored.
                int profileState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, 0);
                if(profileState == BluetoothProfile.STATE_CONNECTED) {
                    routeBluetoothAudio(true);
                } else if(profileState == BluetoothProfile.STATE_DISCONNECTED) {
                    routeBluetoothAudio(false);
                }
            } else if(action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                int prevScoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                String scoStateText = getScoStateName(scoState);
                String prevScoStateText = getScoStateName(prevScoState);
                Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + ".onReceive] ACTION_SCO_AUDIO_STATE_UPDATED -> previous state: " + prevScoStateText + ", current state: " + scoStateText);
            }
        }
    };

    /**
     * Receives the A2DP proxy requested in onCreate; the proxy is kept so onDestroy can close it.
     */
    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + ".onServiceConnected] a2dp service connected. profile = " + profile);
            if (profile == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp)proxy;

                // Routing is triggered only when A2DP audio is already on at connect time;
                // otherwise it waits for the receiver's connection broadcast.
                if(!audioManager.isBluetoothA2dpOn()) {
                    Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + ".onServiceConnected] bluetooth a2dp is not on while service connected");
                } else {
                    routeBluetoothAudio(true);
                }
            }
        }

        // Runs for any profile disconnect and only stores a2dpReady as false, since
        // routeBluetoothAudio changes nothing for false.
        public void onServiceDisconnected(int profile) {
            routeBluetoothAudio(false);
        }
    };

    @Override
    void applyOrientation(int orientation) {
        // The orientation is requested only when it differs from the current request, and the log
        // shows which case applied.
        if(getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
            Logger.debug("Orientation", ">>> CallActivity -> SET Current orientation: " + orientation + "<<<");
        } else {
            Logger.debug("Orientation", ">>> CallActivity -> SKIP setting current orientation: " + orientation + "<<<");
        }
    }

    /**
     * Needs a positive callType and a non-empty phoneNumber; otherwise AppCallControl stops the
     * call. The fragment is looked up by its class-name tag, so a recreated activity reuses the
     * one the fragment manager restored. It is then placed in main_pane and pushed on the back
     * stack under the same name.
     */
    public void startCall() {
        Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] >>> StartCall() <<< -> number: " + phoneNumber);
        if (callType > 0 && phoneNumber != null && !phoneNumber.isEmpty()) {
            FragmentManager fManager = getSupportFragmentManager();
            if (callType == R.id.fab_call_back_type) {
                currentFragment = (BaseFragment) fManager.findFragmentByTag(CallBackFragment.class.getName());
                if (currentFragment == null) {
                    currentFragment = new CallBackFragment();
                }
            } else if (callType == R.id.fab_voip_type) {
                currentFragment = (BaseFragment) fManager.findFragmentByTag(ActiveCallFragment.class.getName());
                if (currentFragment == null) {
                    currentFragment = new ActiveCallFragment();
                }
            }
            // If callType is positive but matches neither type, currentFragment keeps its previous
            // value, and a null one leads to stopCall below.
            FragmentTransaction transaction = fManager.beginTransaction();
            if(currentFragment != null) {
                // A failing transaction, such as a commit after state was saved, is logged and
                // reported to CrashReporter, and the start logic below still runs.
                try {
                    if(!currentFragment.isAdded()) {
                        transaction.add(R.id.main_pane, currentFragment, currentFragment.getClass().getName());
                    } else {
                        transaction.replace(R.id.main_pane, currentFragment, currentFragment.getClass().getName());
                    }

                    transaction.addToBackStack(currentFragment.getClass().getName());
                    transaction.commit();
                } catch(Throwable e) {
                    String message = "[" + this.getClass().getName() + "] StartCall() -> Exception: " + e.getMessage();
                    Logger.warn("CALL_ACTIVITY", message);
                    CrashReporter.log(message);
                }
                // callStarted is set before the attempt, so a failed start is not retried by a
                // later startCall. After recreation, or when adopting a bound service's call, this
                // block is skipped and only the fragment is shown.
                if (!callStarted) {
                    callStarted = true;
                    if (currentFragment.getClass().getName() == ActiveCallFragment.class.getName()) {
                        if (AppCallControl.getInstance().startVoipCall(phoneNumber, callerName, this)) {
                            // The main activity is handed to AppCallControl only after a successful
                            // start.
                            AppCallControl.getInstance().setMainActivity(MainActivity.instance);
                        } else {
                            Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] StartCall() > Could not start VOIP call! -> StopCallActivity");
                            AppCallControl.getInstance().stopCall(this);
                        }
                    } else if (currentFragment.getClass().getName() == CallBackFragment.class.getName()) {
                        // A callback needs a non-empty callbackNumber. The empty string set when
                        // adopting a bound call would fail this check, but that path sets
                        // callStarted first, so the check is not reached there.
                        if (callbackNumber != null && !callbackNumber.isEmpty() && AppCallControl.getInstance().startCallBack(phoneNumber, callerName, callbackNumber, this)) {
                            AppCallControl.getInstance().setMainActivity(MainActivity.instance);
                        } else {
                            setVisible(callVisible);
                            AppCallControl.getInstance().stopCall(this);
                        }
                    } else {
                        Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] StartCall() > Invalid fragment: " + currentFragment.getClass().getName() + " -> StopCallActivity");
                        AppCallControl.getInstance().stopCall(this);
                    }
                } else {
                    Logger.debug("CALL_ACTIVITY",  "[" + this.getClass().getName() + "] StartCall() > Call already started!");
                }
            } else {
                Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] StartCall() > NO fragment found!! -> StopCallActivity");
                AppCallControl.getInstance().stopCall(this);
            }
        } else {
            Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] StartCall() > Invalid calltype: "+callType+", or invalid number: " + phoneNumber + " -> StopCallActivity");
            AppCallControl.getInstance().stopCall(this);
        }
    }

    /**
     * Turns SCO routing off the same way routeBluetoothAudio does. It then finishes at once when
     * no alert dialog is showing, or on the dialog's dismissal when one is, so the dialog stays
     * visible until the user closes it.
     */
    public void stopCallActivity() {
        Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] StopCallActivity() > mAlertDialog: " + alertDialog + ", Is bluetooth on: " + audioManager.isBluetoothScoOn());
        if(audioManager.isBluetoothScoOn()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        }
        if (alertDialog == null || !alertDialog.isShowing()) {
            finish();
        }
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.setOnDismissListener(new Dialog.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    /**
     * Goes through MobileVoipApplication.isServiceBound, which also resets the bound flag when no
     * service instance is held.
     */
    public boolean isCallServiceBound() {
        return getVoipApplication().isServiceBound();
    }

    @Override
    public void onBackPressed() {
        Logger.debug("CALLACTIVITY", "[" + this.getClass().getName() + ".onBackPressed()");
        // Back opens the main activity instead of the default handling, which would pop the call
        // fragment from the back stack.
        openMainActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_call);
        super.onCreate(savedInstanceState);

        // callStarted is restored here, before startCall can run, so a recreated activity only
        // rebuilds the screen instead of starting the call again.
        if(savedInstanceState != null) {
            callStarted = savedInstanceState.getBoolean("CallStarted", false);
        }

        // Set before bindCallService is requested below, because the application's connect
        // callback calls startCall through this field.
        instance = this;
        // Sensor rotation is allowed only on tablets with rotation enabled; every other case is
        // locked to portrait.
        if(getResources().getBoolean(R.bool.isTablet)) {
            if(MobileApplication.instance.isRotationEnabled()) {
                applyOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else {
                applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Intent i = getIntent();
        if (i != null) {
            // A missing type extra defaults to a VoIP call. Missing string extras stay null, and
            // startCall rejects a null phone number.
            callType = i.getIntExtra("MobibleVoipCallActivity_Call_Type", R.id.fab_voip_type);
            phoneNumber = i.getStringExtra("MobibleVoipCallActivity_Phone_Number");
            callbackNumber = i.getStringExtra("MobibleVoipCallActivity_CallBack_Number");
            callerName = i.getStringExtra("MobibleVoipCallActivity_Name");
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        bluetoothFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(bluetoothReceiver, bluetoothFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(bluetoothReceiver, bluetoothFilter);
        }

        // getDefaultAdapter returns null on devices without Bluetooth, so no profile proxy is
        // requested there and onDestroy skips closing it.
        if(bluetoothAdapter != null) {
            bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.A2DP);
        }
        // There are three ways in. A recreated activity rebuilds its call screen. An already bound
        // service supplies the live call's type, number and name. Otherwise binding is started,
        // and onServiceConnected later calls startCall.
        if (callStarted) {
            Logger.debug("MOBILEVOIPAPPLICATION", "[onCreate] Start a Call, isShutdown: " + isSessionActive() + ", callActive: " + isActive());
            startCall();
        } else if(isCallServiceBound()) {
            // VoIPOut maps to the VoIP type; every other direction maps to the callback type.
            callType = (getVoipApplication().communicationControl.getCallDirection() == AppCallListener.CallDirection.VoIPOut ? R.id.fab_voip_type : R.id.fab_call_back_type);
            phoneNumber = getVoipApplication().communicationControl.getPhoneNumber();
            callbackNumber = "";
            callerName = getVoipApplication().communicationControl.getContactName();
            // callStarted is set before startCall so the adopted call is shown and not started a
            // second time.
            callStarted = true;
            startCall();
        } else {
            getVoipApplication().bindCallService();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
        // Releases the proxy and the receiver taken in onCreate before the base teardown.
        if(bluetoothAdapter != null) bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
        unregisterReceiver(bluetoothReceiver);
        super.onDestroy();

        currentFragment = null;
        // The static field is cleared only if it still points here, so a newer CallActivity
        // created before this one is destroyed keeps its reference.
        if (instance == this)
            instance = null;
    }

    @Override
    protected void onPause() {
        Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
        // onResume sets current back to this activity.
        current = null;
        lastPaused = this;

        super.onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String message = "[" + this.getClass().getName() + "::onRestoreInstanceState()]";
        Logger.debug("CALL_ACTIVITY", message);
        CrashReporter.log(message);

        super.onRestoreInstanceState(savedInstanceState);
        // Uses the same CallStarted key as onSaveInstanceState and onCreate, so all three agree on
        // the flag.
        callStarted = savedInstanceState.getBoolean("CallStarted", false);
    }

    @Override
    protected void onResume() {
        Logger.debug("CALL_ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
        setVisible(callVisible);
        current = this;

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved before the base call; the CallStarted key must match the reads in onCreate and
        // onRestoreInstanceState.
        outState.putBoolean("CallStarted", callStarted);

        super.onSaveInstanceState(outState);
    }

}
