/*
 * Tracks whether a Bluetooth audio device is connected and moves call audio between that device
 * and the phone, as an abstract fragment base. onCreate fetches the default adapter, sets the
 * initial button and power state, routes to Bluetooth at once if a device is already connected,
 * and registers a receiver for A2DP connection changes that reroutes audio automatically;
 * onDestroy unregisters it. Each routing method drops the audio mode to normal, switches the
 * device, raises the mode to in-communication, updates the button state and sends a broadcast so
 * listeners can re-read the state. toggleBluetooth is the entry point that also records the power
 * state.
 */
package solredor.MobileVoip.ui.fragments.details;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import app.util.ResourceUtils;

public abstract class BlueToothControl extends BaseFragment{

    private static final String TAG = "AUDIO_CTRL_BT";

    /**
     * State shown to the UI through getButtonState: onCreate sets Hide when there is no adapter,
     * and the routing methods switch between Active and Inactive.
     */
    public enum BluetoothButtonState
    {
        Inactive(0),
        Active(1),
        NotClickable(2),
        Hide(3);

        private final int code;

        BluetoothButtonState(final int code) {
            this.code = code;
        }
    }

    /**
     * Records the requested on/off choice, set only in onCreate and toggleBluetooth, while the
     * button state follows the routing that actually ran.
     */
    public enum BluetoothPowerState
    {
        BluetoothOn(0),
        BluetoothOff(1);
        private final int code;

        BluetoothPowerState(final int code) {
            this.code = code;
        }
    }

    private AudioManager audioManager;

    private BluetoothAdapter bluetoothAdapter=null;
    BluetoothPowerState powerState = BluetoothPowerState.BluetoothOff;

    private BluetoothButtonState buttonState = BluetoothButtonState.Hide;

    /**
     * Reacts only to A2DP connection-state broadcasts and reroutes audio without user action.
     */
    public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.debug(TAG, "BluetoothConnectActivityReceiver::onReceive() -> action: " + intent.getAction());
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
            {
                // A missing EXTRA_STATE defaults to disconnected, so such a broadcast sends audio
                // back to the phone.
                int status = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, BluetoothA2dp.STATE_DISCONNECTED);

                Logger.debug(TAG, "BluetoothConnectActivityReceiver::onReceive() -> status: " + status);
                // Bluetooth device connected
                if (status == BluetoothA2dp.STATE_CONNECTED)
                {
                    // routeAudioBluetooth checks the connection again itself and returns early if
                    // the adapter does not report a connected A2DP or headset profile.
                    BlueToothControl.this.routeAudioBluetooth();
                }

                // Bluetooth device disconnecting or disconnected
                if (status == BluetoothA2dp.STATE_DISCONNECTING || status == BluetoothA2dp.STATE_DISCONNECTED)
                {
                    BlueToothControl.this.routeAudioPhone();
                }
            }
        }
    }

    /**
     * Stays null when no adapter exists, which lets onDestroy skip unregistering.
     */
    BluetoothConnectActivityReceiver receiver=null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The routing methods use audioManager without a null check, so they must not run before
        // onCreate.
        this.audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // A RuntimeException while fetching the adapter is handled like a device without
        // Bluetooth: the adapter is null, the button is hidden and no receiver is registered.
        try
        {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
        }
        catch (RuntimeException e)
        {
            Logger.error (TAG, "", e);
            this.bluetoothAdapter = null;
        }

        if (this.bluetoothAdapter != null) {

            int version = Build.VERSION.SDK_INT;

            // On API 31 and above this check can raise the BLUETOOTH_CONNECT permission prompt
            // during fragment creation.
            if (isBluetoothDeviceConnected()) {
                this.buttonState = BluetoothButtonState.Active;
                powerState = BluetoothPowerState.BluetoothOn;
                // The request method checks the connection again and, finding it connected, routes
                // straight to Bluetooth without opening settings.
                this.routeAudioBluetoothRequest();
            } else {
                this.buttonState = BluetoothButtonState.Inactive;
                powerState = BluetoothPowerState.BluetoothOff;
            }

            receiver = new BluetoothConnectActivityReceiver();

            // From Android O onward the registration passes the RECEIVER_EXPORTED flag; older
            // versions use the two-argument overload.
            if (version >= Build.VERSION_CODES.O)
                getActivity().registerReceiver(this.receiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED), Context.RECEIVER_EXPORTED);
            else
                getActivity().registerReceiver(this.receiver, new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED));
        }
        else
        {
            this.buttonState = BluetoothButtonState.Hide;
            powerState = BluetoothPowerState.BluetoothOff;
            receiver = null;
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (receiver!=null)
        {
            // This pairs with the registration in onCreate; nulling the field stops a second
            // onDestroy from unregistering twice.
            getActivity().unregisterReceiver(receiver);
            receiver=null;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sends the state on every resume, so a UI that missed a broadcast while paused can
        // refresh.
        broadcastButtonState();
    }

    void broadcastButtonState() {
        // The broadcast carries no extras; receivers have to call getButtonState or getPowerState
        // to learn the new state.
        Intent i=new Intent("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED");
        getActivity().sendBroadcast(i);
    }

    @SuppressLint("MissingPermission")
    private void routeAudioBluetooth()
    {
        Logger.debug(TAG, "BluetoothControl::routeAudioBlueTooth()");
        // Returning here leaves both the audio mode and the button state untouched.
        if (!isBluetoothDeviceConnected())
        {
            Logger.debug(TAG, "Bluetooth NOT CONNECTED!!");
            return;
        }
        else
            Logger.debug(TAG, "BluetoothControl::routeAudioBlueTooth() => ENABLE");
        // The mode drops to normal before the route changes and is raised to in-communication afterwards.
        // Keep that order around the device switch.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            int i = 0;
            AudioDeviceInfo selectedDevice = null;

            // The loop keeps the last SCO or BLE headset entry. For example, the list [earpiece,
            // SCO, BLE headset] selects the BLE headset. The counter i is used only for logging.
            for (AudioDeviceInfo connection : audioManager.getAvailableCommunicationDevices())
            {
                if ((connection.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) ||
                        (connection.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) )
                {
                    Logger.debug(TAG, "BluetoothControl::routeAudioBlueTooth() connection[" + i + "]: " + connection.getType());
                    i ++;
                    selectedDevice = connection;
                }
            }

            if (selectedDevice != null)
            {
                // A false result is only logged, and the method still goes on to the mode change
                // and the Active state below.
                if (! audioManager.setCommunicationDevice(selectedDevice))
                {
                    Logger.debug(TAG, "BluetoothControl::routeAudioBluetoothRequest() Error connecting: " + selectedDevice.getType());
                }
            }
        }
        else
        {
            // Below API 31, routing uses the SCO flag and starts the SCO link instead of selecting
            // a communication device.
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
        }

        // This is reached whenever a device is connected, even if no SCO or BLE entry was found on
        // API 31 and above.
        this.buttonState = BluetoothButtonState.Active;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        Logger.debug(TAG, "BluetoothControl::routeAudioBlueTooth() => ENABLED " +
                " Send broadcast for state");
        broadcastButtonState();
    }

    /**
     * Only onCreate and toggleBluetooth set the power state. Routing triggered by connection
     * broadcasts leaves it unchanged.
     */
    public BluetoothPowerState getPowerState()
    {
        return powerState;
    }

    public BluetoothButtonState getButtonState()
    {
        return this.buttonState;
    }

    /**
     * On API 31 and above, a missing BLUETOOTH_CONNECT grant triggers a permission prompt (request
     * code 10) and returns false, so any caller can raise that dialog. A2DP or headset profile
     * connected counts as connected. Any exception is swallowed and also yields false.
     */
    @SuppressLint("MissingPermission")
    public boolean isBluetoothDeviceConnected()
    {
        // Without an adapter the result is false and no permission prompt is raised.
        if (this.bluetoothAdapter == null)
            return false;

        boolean isConnected = false;

        // A disabled adapter yields false without the debug log.
        if (this.bluetoothAdapter.isEnabled ())
        {
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    if (ResourceUtils.checkSelfPermission(getBaseActivity(), android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                    {
                        ActivityCompat.requestPermissions(getBaseActivity(), new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},
                                10);
                        return false;
                    }
                }

                int statusA2DP = this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
                int statusHeadset = this.bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);

                // Either profile is enough. For example, a headset that has only A2DP connected
                // still counts.
                if (statusA2DP == BluetoothAdapter.STATE_CONNECTED || statusHeadset == BluetoothAdapter.STATE_CONNECTED)
                    // A Bluetooth device is connected
                    isConnected = true;
            }
            catch (Exception e)
            {
                // Nothing to do...
            }

            Logger.debug(TAG, "BluetoothControl::isBluetoothDeviceConnected() isConnected: " + isConnected);
        }
        return isConnected;
    }

    @SuppressLint("MissingPermission")
    public void routeAudioBluetoothRequest()
    {
        // These logs of the current and available devices change nothing and only record the audio
        // setup before routing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            AudioDeviceInfo currentDevice = audioManager.getCommunicationDevice();
            Logger.debug(TAG, "BluetoothControl::routeAudioBluetoothRequest() Current connection: " + (currentDevice != null ? currentDevice.getType() : 0));
        }

        // DEBUG

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            int i = 0;

            for (AudioDeviceInfo connection : audioManager.getAvailableCommunicationDevices())
            {
                Logger.debug(TAG, "BluetoothControl::routeAudioBluetoothRequest() Available connection[" + i + "]: " + connection.getType());

                i ++;
            }
        }

        // END DEBUG

        if (!isBluetoothDeviceConnected())
        {
            Logger.debug(TAG, "BluetoothControl::routeAudioBluetoothRequest() NOT Connected call -> ACTION_BLUETOOTH_SETTINGS()");

            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);

                // The toast shows when no activity handles the settings intent, and also when
                // launching it throws.
                if (BaseActivity.isIntentResolvable(getBaseActivity(), intent))
                    startActivity(intent);
                else
                    getApp().userControl.showToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
            catch (Throwable t)
            {
                Logger.error(TAG, "", t);
                getApp().userControl.showToast(getBaseResources().getString(R.string.AppUserControl_OpenBluetoothFailed), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }
        }
        else
        {
            Logger.debug(TAG, "BluetoothControl::routeAudioBluetoothRequest() is Connected, call -> routeAudioBlueTooth()");
            this.routeAudioBluetooth();
        }
    }

    @SuppressLint("MissingPermission")
    public void routeAudioPhone()
    {
        Logger.debug(TAG, "BluetoothControl::routeAudioPhone() => Switch BLUETOOTH OFF go back to phone");
        // As in the Bluetooth path, the mode is set to normal before the device changes.
        audioManager.setMode(AudioManager.MODE_NORMAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            int i = 0;
            AudioDeviceInfo selectedDevice = null;

            // Unlike the Bluetooth path, A2DP also counts here. The selected device serves only as
            // a presence test: clearCommunicationDevice runs if any Bluetooth entry exists, so an
            // empty list leaves the current communication device set.
            for (AudioDeviceInfo connection : audioManager.getAvailableCommunicationDevices())
            {
                if ((connection.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) ||
                        (connection.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) ||
                        (connection.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET))
                {
                    Logger.debug(TAG, "BluetoothControl::routeAudioPhone() connection[" + i + "]: " + connection.getType());
                    i ++;
                    selectedDevice = connection;
                }
            }

            if (selectedDevice != null)
            {
                audioManager.clearCommunicationDevice();
            }
        }
        else
        {
            // Below API 31, the method stops SCO and also turns the speakerphone off.
            this.audioManager.setBluetoothScoOn(false);
            this.audioManager.stopBluetoothSco();
            this.audioManager.setSpeakerphoneOn(false);
        }

        // Like the Bluetooth path, this path ends in in-communication mode.
        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The button becomes Inactive even when nothing was cleared.
        this.buttonState = BluetoothButtonState.Inactive;
        broadcastButtonState();
    }

    /**
     * The power state is set before routing. With isOn true but no device connected, it reads
     * BluetoothOn while the settings screen opens and the button state is unchanged.
     */
    public void toggleBluetooth(boolean isOn)
    {
        if (isOn)
        {
            Logger.debug(TAG, "BluetoothControl::toggleBluetooth() => ON");
            powerState = BluetoothPowerState.BluetoothOn;
            this.routeAudioBluetoothRequest();
        }
        else {
            Logger.debug(TAG, "BluetoothControl::toggleBluetooth() => OFF");
            powerState = BluetoothPowerState.BluetoothOff;
            this.routeAudioPhone();
        }
    }
}
