/*
 * Drives the screen shown during an ongoing call: it ticks the call duration, shows charges and
 * quality, switches mute, speaker and Bluetooth audio, sends DTMF digits, and closes itself after
 * the call ends. onCreateView wires the buttons and reads the first state from saved state or
 * arguments. onResume registers a headset-plug receiver and the proximity listener, and onPause
 * undoes both. The subscribed broadcasts then push call state, charges, quality and call end into
 * the view. timerRunnable reposts itself every second while connected; scheduleHide cancels it and
 * posts hideRunnable once, guarded by hideScheduled, to stop the call 1.5 s later.
 */
package solredor.MobileVoip.ui.fragments.details;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import solredor.MobileVoip.ProximityHandling;
import app.sms.ui.VolumeControlFragment;

import helpers.AudioHelper;
import helpers.AudioSession;
import helpers.BottomActionHelper;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.call.AppCallListener;
import app.call.AppCallListener.CallState;
import app.call.AppCommunicationControl;
import app.call.AppSettings;
import app.call.AppCallControl;
import app.call.ContactSource;
import app.call.MediaState;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.CallActivity;

import audio.AudioFocusController;
import audio.EchoCancellerControl;

import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

//
// The detailed view for a ActiveCall
//
public class ActiveCallFragment extends BlueToothControl implements AudioHelper.Listener {

    /**
     * Static, so the string resource is looked up only on the first onCreateView that finds it
     * null, and later instances in the same process reuse it.
     */
    private static String greeting;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. Code that posts or removes timerRunnable locks on this handler, because
     * the proximity listener and the call-state callbacks both start and stop the timer.
     */
    private final Handler uiHandler = new Handler();
    private TextView durationView;
    private EditText numberOrNameView;
    private ImageButton microphoneButton;
    private ImageButton dialpadButton;
    private LinearLayout bluetoothLayout;
    private ImageButton bluetoothButton;
    private ImageButton speakerButton;
    private ImageView contactAvatarView;
    private ContactSource.ContactInfo contactInfo;
    private TextView connectionFeeView;
    private TextView callingChargeView;
    private TextView callStateView;
    /**
     * Built and bound to the root view in onCreateView; the call-type button reopens it at its
     * current type.
     */
    private BottomActionHelper dtmfKeypad;

    //DTMF Keypad Buttons
    private ImageButton digitButton0;
    private ImageButton digitButton1;
    private ImageButton digitButton2;
    private ImageButton digitButton3;
    private ImageButton digitButton4;
    private ImageButton digitButton5;
    private ImageButton digitButton6;
    private ImageButton digitButton7;
    private ImageButton digitButton8;
    private ImageButton digitButton9;
    private EditText numberView;
    private ImageButton starButton;
    private ImageButton poundButton;

    /**
     * Fetched in onResume and used again in onPause to unregister the proximity listener.
     */
    SensorManager sensorManager = null;
    /**
     * Raw list of every proximity sensor on the device; only its first element is registered, cast
     * to Sensor.
     */
    List proximitySensors;
    /**
     * The last state handled by onCallStateChanged. It starts as null, so the first call always
     * counts as a change.
     */
    AppCallListener.CallState lastCallState = null;
    /**
     * True from the moment scheduleHide posts hideRunnable until hideRunnable has run, so repeated
     * end signals post it only once.
     */
    private boolean hideScheduled = false;
    /**
     * A new receiver is created and registered on each onResume and unregistered in onPause, so
     * registrations stay paired.
     */
    HeadsetPlugReceiver headsetReceiver;
    IntentFilter headsetFilter;
    private RatingBar qualityBar;
    private TextView qualityText;
    /**
     * Set when the speaker is on while a headset is plugged in. Restored from the bundle and used
     * by HeadsetPlugReceiver to keep the speaker on when a headset is plugged in again.
     */
    boolean headsetAndSpeakerInUse = false;
    boolean headsetInUse = false;
    /**
     * A separate handler for hideRunnable, so that removing timerRunnable from uiHandler never
     * cancels a pending hide.
     */
    private Handler delayHandler = new Handler();
    /**
     * Reused by updateDuration every second; it is cleared with setLength(0) instead of allocating
     * a new builder.
     */
    private StringBuilder durationBuilder = new StringBuilder();
    /**
     * Guarded by the proximityListener monitor. It is true only between registering in onResume
     * and unregistering in onPause, so sensor events that arrive after unregistering are dropped.
     */
    private boolean proximityActive = false;
    private AudioHelper audioHelper;
    /**
     * Set by endCall so further taps on the end button are ignored; onCreateView resets it for
     * each new view.
     */
    boolean endingCall = false;
    boolean dtmfVisible;

    /**
     * Formats the time since communicationControl's call start time as h:mm:ss. Minutes and
     * seconds are padded to two digits, hours are not. Example: 3,725,000 ms gives hours 1,
     * minutes 62 - 60 = 2, seconds 3725 - 3600 - 120 = 5, shown as "1:02:05".
     */
    private void updateDuration() {
        boolean hasTimerStart = false;
        long timerStart = 0;

        MobileVoipApplication application = getApp();

        if (application != null) {
            AppCommunicationControl appCommControl = getApp().communicationControl;
            if (appCommControl != null) {
                if (appCommControl.getCallStartTime() != null) {
                    timerStart = appCommControl.getCallStartTime().getTime();
                    hasTimerStart = true;
                }
            } else {
                Logger.warn("FRAGMENT", "Unable to get AppCommunicationControl");
            }
        } else {
            Logger.warn("FRAGMENT", "Unable to get MobileVoipApplication");
        }

        if (hasTimerStart) {
            // The elapsed milliseconds are narrowed to int, so the arithmetic holds for calls
            // shorter than about 24.8 days.
            int millisSinceStart = (int) (System.currentTimeMillis() - timerStart);
            int hours = millisSinceStart / (1000 * 60 * 60);
            int minutes = millisSinceStart / (1000 * 60) - hours * 60;
            int seconds = millisSinceStart / 1000 - hours * 3600 - minutes * 60;

            // The shared builder is emptied first, otherwise each tick would append to the
            // previous text.
            durationBuilder.setLength(0);
            durationBuilder.append(hours);
            durationBuilder.append(':');

            if (minutes < 10) {
                durationBuilder.append('0');
            }

            durationBuilder.append(minutes);
            durationBuilder.append(':');

            if (seconds < 10) {
                durationBuilder.append('0');
            }

            durationBuilder.append(seconds);

            if (durationView != null) {
                durationView.setText(durationBuilder.toString());
            }
        } else {
            // Reached when there is no application, no communication control or no start time yet,
            // as before the call connects.
            durationView.setText("0:00:00");
        }
    }

    /*
     * Used to simulate key input (e.g. DTMF)
     */
    private void appendDigit(String s) {
        // A null or empty digit leaves the field and the contact lookup unchanged.
        if (s == null || s.isEmpty()) {
            return;
        }

        EditText inputView;
        // When numberView is visible, numberOrNameView holds a contact name, so digits go to the
        // number field. Otherwise the single main field takes them.
        if (numberView.getVisibility() == View.VISIBLE) {
            inputView = numberView;
        } else {
            inputView = numberOrNameView;
        }

        // Move the cursor to the end if the field is not focused
        if (!inputView.hasFocus()) {
            inputView.setSelection(inputView.length());
        }
        // Both ends are read after the caret move above, so an unfocused field always gets a
        // collapsed selection at its end.
        int selectionStart = inputView.getSelectionStart();
        int selectionEnd = inputView.getSelectionEnd();

        // A collapsed selection inserts at the caret. Example: text "12" with the caret at 1 and
        // digit "5" gives "152" with the caret at 2. Advancing by one matches the single-character
        // strings the keypad passes.
        if (selectionStart == selectionEnd) {
            // Insert the digit at the cursor
            StringBuilder stringBuilder = new StringBuilder(inputView.getText().toString());
            stringBuilder.insert(selectionStart, s);
            inputView.setText(stringBuilder);
            // Set cursor behind text previously added
            inputView.setSelection(selectionStart + 1);
            // Update inner text
            getApp().contactSource.onDialedDigits(inputView.getText().toString());
        } else if (selectionStart >= 0 && selectionEnd >= 0) {
            // A real selection is replaced by the digit. Example: "1234" with 1..3 selected and
            // "9" gives "194", caret at 2. Negative ends, as when there is no selection, and
            // out-of-range ends change nothing.
            StringBuilder stringBuilder = new StringBuilder(inputView.getText().toString());

            if (stringBuilder.length() > 0 && selectionStart < stringBuilder.length() && selectionEnd <= stringBuilder.length()) {
                stringBuilder.replace(selectionStart, selectionEnd, s);
                inputView.setText(stringBuilder);
                // Set cursor behind text previously added
                inputView.setSelection(selectionStart + 1);
                // Update inner text
                getApp().contactSource.onDialedDigits(inputView.getText().toString());
            }
        }
    }

    /*
     * Set selected state of a button. Set corresponding color.
     */
    private void setButtonActive(ImageButton button, Boolean val) {
        // Sets both the selected state, which later click handlers read back through isSelected,
        // and the tint. val is unboxed, so it must not be null.
        button.setSelected(val);

        if (val) {
            button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImageSelected));
        } else {
            button.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        }
    }

    /**
     * Swaps the call-info pane and the DTMF pane. If either id is missing from the layout, neither
     * visibility changes. It needs getView() to be non-null, so call it only after the view is
     * created.
     */
    private void setDtmfPaneVisible(boolean visible) {

    	View nonDtmfPane = getView().findViewById(R.id.callinfo);
    	View dtmfPane = getView().findViewById(R.id.dtmf_pane);

    	if (visible) {
    		if ((nonDtmfPane != null) && (dtmfPane != null)) {
    			nonDtmfPane.setVisibility(View.GONE);
    			dtmfPane.setVisibility(View.VISIBLE);
    		}
    	} else {
    		if ((nonDtmfPane != null) && (dtmfPane != null)) {
    			nonDtmfPane.setVisibility(View.VISIBLE);
    			dtmfPane.setVisibility(View.GONE);
    		}
    	}

    }

    /**
     * Static, so the layout id can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.detail_fragment_activecall;
    }

    /**
     * Besides handling sensor events, this object is the monitor for proximityActive. onResume and
     * onPause lock it while registering and unregistering, so an event can't be handled halfway
     * through that change.
     */
    final SensorEventListener proximityListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Hardware has reported to us that the sensor accuracy has changed
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Get Lock
            synchronized (proximityListener) {

                // Events already queued when onPause unregistered the listener end here.
                if (proximityActive == false) {
                    // Proximity not registered
                    return;
                }

                // Near: the duration timer stops and the proximity lock is set, so no text updates
                // run while the screen is dark. Far: the lock is released and the timer restarts
                // at once, but only if the call is still Connected.
                if (ProximityHandling.HideMe(event)) {
                    // Backlight OFF and Touch controls DISABLED
                    ThreadGuard.log(this, "ProximityEventListener - ************* HIDE SCREEN");
                    // Remove timer
                    synchronized (uiHandler) {
                        uiHandler.removeCallbacks(timerRunnable);
                    }
                    AppCallControl.getInstance().setProximityLock(getBaseActivity(), true);
                } else {
                    // Backlight ON and Touch controls ENABLED
                    ThreadGuard.log(this, "ProximityEventListener - ************* SHOW SCREEN");
                    AppCallControl.getInstance().setProximityLock(getBaseActivity(), false);

                    // Start timer
                    synchronized (uiHandler) {
                        if (getApp().communicationControl.getCallState() == CallState.Connected) {
                            uiHandler.postDelayed(timerRunnable, 0);
                        }
                    }
                }
            }
        }
    };

    /**
     * Posted by scheduleHide with a 1500 ms delay. It clears the speaker and mute flags, stops the
     * audio session and asks AppCallControl to stop the call for this activity. It then clears
     * hideScheduled so that a later scheduleHide can post it again.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {

            // Speaker and muteMicrophone must be OFF after EndCall
            if (getApp() != null && getApp().mediaControl != null) {
                // Writes the flags straight into the shared MediaState object rather than
                // toggling, so they end off whatever they were before.
                getApp().mediaControl.getState().speakerOn = false;
                getApp().mediaControl.getState().muted = false;
            } else {
                Logger.warn("FRAGMENT", "Application or MediaControl is empty. Something went wrong!");
            }

            // End audio session
            AudioSession.getInstance().stop();

            AppCallControl.getInstance().stopCall((BaseActivity) getActivity());
            hideScheduled = false;
        }
    };

    /**
     * Refreshes the duration, then removes any pending copy of itself before reposting, so at most
     * one tick is queued at a time. It is stopped by onPause, scheduleHide and the proximity
     * listener when the screen goes dark.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateDuration();
            // Reschedule the timer every second
            synchronized (uiHandler) {
                uiHandler.removeCallbacks(timerRunnable);
                uiHandler.postDelayed(timerRunnable, 1000);
            }
        }
    };

    /**
     * endingCall is set first, so taps while the call is ending are ignored. Media flags and the
     * audio session are reset before communicationControl stops the call. hideRunnable repeats
     * those resets when it runs.
     */
    private void endCall() {
        Logger.debug("APPCOM", "[" + getClass().getName() + "] EndCall()");
        endingCall = true;
        // Speaker and muteMicrophone must be OFF after EndCall
        getApp().mediaControl.getState().speakerOn = false;
        getApp().mediaControl.getState().muted = false;
        AudioSession.getInstance().stop();
        getApp().communicationControl.stopCall();
        // The screen closes itself once the call is ended, whoever ended it.
        scheduleHide();
    }

    /**
     * Paints the mute, speaker and Bluetooth buttons in priority order. An active Bluetooth route
     * wins. Next comes a tablet without a wired headset, where the speaker is shown on. Then a
     * headset with the speaker on sets headsetAndSpeakerInUse. Otherwise the speaker mirrors
     * speakerOn, and Bluetooth and the flag are cleared. The middle two branches leave the
     * Bluetooth button as it was.
     */
    public void updateMediaButtons(MediaState mediaState) {
        setButtonActive(microphoneButton, mediaState.muted);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (getButtonState() == BlueToothControl.BluetoothButtonState.Active) {
            this.setButtonActive(speakerButton, false);
            this.setButtonActive(bluetoothButton, true);
        } else if (isTablet && !AudioFocusController.getInstance().isWiredHeadsetAvailable()) {
            // speaker not possible
            this.setButtonActive(speakerButton, true);
        } else if (headsetInUse && mediaState.speakerOn) {
            headsetAndSpeakerInUse = true;
            this.setButtonActive(speakerButton, true);
        } else {
            setButtonActive(speakerButton, mediaState.speakerOn);
            this.setButtonActive(bluetoothButton, false);
            headsetAndSpeakerInUse = false;
        }
    }

    /**
     * A null or empty charge hides its view; any other text is shown. It is called from
     * onCreateView under the shared lock, from onResume and from the charge broadcast.
     */
    void setChargeText(String setupCharge, String callingcharge) {
        if (setupCharge == null || setupCharge.compareTo("") == 0) {
            connectionFeeView.setVisibility(View.GONE);
        } else {
            connectionFeeView.setText(setupCharge);
            connectionFeeView.setVisibility(View.VISIBLE);
        }
        if (callingcharge == null || callingcharge.compareTo("") == 0) {
            callingChargeView.setVisibility(View.GONE);
        } else {
            callingChargeView.setText(callingcharge);
            callingChargeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The network text is applied first and the call text second, so a non-empty call text is the
     * one left on screen. An empty call text hides the view even when network text was just set.
     */
    void setQualityText(String qualityNetwork, String qualityCall, int qualityInt) {

        if (qualityText != null) {
            if (qualityNetwork == null || qualityNetwork.compareTo("") == 0) {
                qualityText.setVisibility(View.GONE);
            } else {
                qualityText.setText(qualityNetwork);
                qualityText.setVisibility(View.VISIBLE);
            }
            if (qualityCall == null || qualityCall.compareTo("") == 0) {
                qualityText.setVisibility(View.GONE);
            } else {
                qualityText.setText(qualityCall);
                qualityText.setVisibility(View.VISIBLE);
            }
        }

        if (qualityBar != null) {
            // Maps the 0..10 quality score onto stars: 0-1 gives 1, 2-4 gives 2, 5-6 gives 3, 7-9
            // gives 4, 10 gives 5. Example: 6 gives 3 stars. Any other value leaves the rating as
            // it was.
            switch (qualityInt) {
            case 0:
            case 1:
                qualityBar.setRating(1.0f);
                break;
            case 2:
            case 3:
            case 4:
                qualityBar.setRating(2.0f);
                break;
            case 5:
            case 6:
                qualityBar.setRating(3.0f);
                break;
            case 7:
            case 8:
            case 9:
                qualityBar.setRating(4.0f);
                break;
            case 10:
                qualityBar.setRating(5.0f);
                break;
            }
        }
    }

    /**
     * Sets the Bluetooth row's visibility and the button's enabled state from the BlueToothControl
     * button state, then repaints all media buttons from the current MediaState. It runs at view
     * creation, after a Bluetooth tap and on the button-state broadcast.
     */
    void updateBluetoothButton() {
        switch (getButtonState()) {
        case Hide:
            bluetoothLayout.setVisibility(View.GONE);
            break;
        case Inactive:
            bluetoothLayout.setVisibility(View.VISIBLE);
            bluetoothButton.setEnabled(true);
            break;
        case NotClickable:
            bluetoothLayout.setVisibility(View.VISIBLE);
            bluetoothButton.setEnabled(false);
            break;
        case Active:
            bluetoothLayout.setVisibility(View.VISIBLE);
            bluetoothButton.setEnabled(true);
            // bluetooth and speaker must not be active
            if (getApp().mediaControl.getState().speakerOn) {
                // Toggling is only reached while the speaker is on, so here it always turns the
                // speaker off.
                getApp().mediaControl.toggleSpeaker();
            }
            break;
        }
        updateMediaButtons(getApp().mediaControl.getState());
    }

    /**
     * AudioHelper.Listener callback for the stream passed to audioHelper.start in onStart. It
     * forwards the new volume to AudioFocusController.
     */
    @Override
    public void onVolumeChanged(int streamType, int volume) {
        Logger.debug("CALL", "audioStreamType: " + streamType + ", volume: " + volume);
        AudioFocusController.getInstance().setStreamVolume(volume);
    }

    /**
     * Inflates the layout, restores charges and headset flags, wires every button and fills the
     * caller, duration, quality and avatar views from the current call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("VIEW", "Creating ActiveCall Fragment");
        String setupCharge = null;
        String callingCharge = null;

        if (greeting == null) {
            greeting = getResources().getString(R.string.hello);
        }

        View root = inflater.inflate(getLayoutIds(), container, false);

        // With no saved state, the fragment arguments are read with the same keys, so the charges
        // and headset flags passed at creation are used on first display.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            // There is something to store the state.
            // If the application is re-created by the android system, then the
            // state is provided here.
            setupCharge = savedInstanceState.getString("setupcharge");
            callingCharge = savedInstanceState.getString("charge");
            headsetInUse = savedInstanceState.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = savedInstanceState.getBoolean("headsetAndSpeakerInUse");
        }

        microphoneButton = (ImageButton) root.findViewById(R.id.imagebuttonmicrophone);
        microphoneButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without volume, open the volume control instead
                if (EchoCancellerControl.getInstance().getMicrophoneVolume(true) == 0) {
                    getBaseActivity().sendSwitchDetailsView(VolumeControlFragment.class, null);
                } else {
                    // Toggles first, then reads the new state, which picks the analytics event and
                    // repaints the buttons.
                    getApp().mediaControl.toggleMute();
                    MediaState mediaState = getApp().mediaControl.getState();
                    if (mediaState.muted) {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOff),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    } else {
                        mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicrophoneOn),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                    updateMediaButtons(mediaState);
                }
            }
        });

        // Dialed digits (DTMF)
        dialpadButton = (ImageButton) root.findViewById(R.id.imagebuttondialer2);
        if (dialpadButton != null) {
            dialpadButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
            dialpadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialpad toggles only in portrait; in any other orientation a tap does
                    // nothing. The button's new selected state then decides which pane is shown.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mTracker.trackEvent(
                                getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ShowDialer),
                                getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                        setButtonActive(dialpadButton, !dialpadButton.isSelected());
                        setDtmfPaneVisible(dialpadButton.isSelected());
                    }
                }
            });
        }


        bluetoothButton = (ImageButton) root.findViewById(R.id.imagebuttonbluetooth);
        bluetoothButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Bluetooth),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                // An Inactive button means the tap turns Bluetooth on; any other state turns it
                // off. The button is repainted right after.
                boolean active = getButtonState() == BluetoothButtonState.Inactive;
                toggleBluetooth(active);
                updateBluetoothButton();
            }
        });

        speakerButton = (ImageButton) root.findViewById(R.id.imagebuttonspeaker);
        speakerButton.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ActiveCallImage));
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bluetooth is switched off before the speaker toggles, so the two are never on
                // together.
                if (getButtonState() == BluetoothButtonState.Active) {
                    toggleBluetooth(false);
                }
                getApp().mediaControl.toggleSpeaker();
                MediaState mediaState = getApp().mediaControl.getState();
                if (mediaState.speakerOn) {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOn),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                } else {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerOff),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                }
                updateMediaButtons(mediaState);
            }
        });

        FloatingActionButton endCallFab = (FloatingActionButton) root.findViewById(R.id.fab_end_call);
        endCallFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once endCall has run for this view.
                if (!endingCall) {
                	mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_ActiveCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_EndCall),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    endCall();
                }
            }
        });

        FloatingActionButton hideFab = (FloatingActionButton) root.findViewById(R.id.fab_hide_active_call);
        hideFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's back handling; nothing here stops the call.
                getActivity().onBackPressed();
            }
        });

        FloatingActionButton selectedCallTypeFab = (FloatingActionButton) root.findViewById(R.id.fab_selected_call_type);
        selectedCallTypeFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the keypad helper again at the type it already holds; dtmfKeypad is
                // assigned below, before any tap can run this.
                int currentType = dtmfKeypad.getCurrentType();
                dtmfKeypad.showType(currentType, true);
            }
        });
        dtmfKeypad = new BottomActionHelper(this);
        dtmfKeypad.bind(root);

        // For one application type the call-type button is hidden.
        boolean isCallmi = getApp().userControl.getApplicationType() == IConfigurationStorage.ApplicationType.Callmi;
        if( isCallmi ){
            selectedCallTypeFab.setVisibility(View.GONE);
        }

        // Reset for each new view, so a fragment rebuilt after a call ended accepts the end button
        // again.
        endingCall = false;
        dtmfVisible = false;

        numberView = root.findViewById(R.id.number);
        numberOrNameView = root.findViewById(R.id.number_or_name);
        contactAvatarView = root.findViewById(R.id.imageviewContactAvatar);
        Logger.debug("FRAGMENT", "[" + getClass().getName() + "]onCreateView > textviewPhoneNumber: " + numberView);

        // only update duration if it can be computed
        durationView = (TextView) root.findViewById(R.id.textviewduration);

        // get callState
        AppCallListener.CallState callState = getApp().communicationControl.getCallState();

        // For Connected, Ended and Idle the duration is computed; without a start time it still
        // shows 0:00:00. Other states show zero and check the microphone volume instead.
        if (callState == CallState.Connected || callState == CallState.Ended || callState == CallState.Idle) {
            updateDuration();
        } else {
            durationView.setText("0:00:00");

            int volume = EchoCancellerControl.getInstance().getMicrophoneVolume(true);
            // A volume from 0 to 59 shows the low-volume toast; negative values show nothing.
            if (volume >= 0 && volume < 60) {
                // Show toast to increase volume
                getApp().userControl.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        }

        // Call Quality
        qualityText = (TextView) root.findViewById(R.id.call_quality_text);
        // Shows the "measuring" text with zero stars until the first quality broadcast arrives.
        if (qualityText != null) {
            qualityText.setText(getBaseResources().getString(R.string.AppMediaControl_NetworkQualityMeasuring));
            qualityText.setVisibility(View.VISIBLE);
        }
        qualityBar = (RatingBar) root.findViewById(R.id.call_quality_value);
        if (qualityBar != null) {
            qualityBar.setRating(0);
        }

        connectionFeeView = (TextView) root.findViewById(R.id.textviewConnectionFee);
        // The setup charge is only filled in here and is never hidden; setChargeText, called later
        // in this method, sets both charge views anyway.
        if (setupCharge != null && !setupCharge.isEmpty()) {
            if (connectionFeeView != null) {
                connectionFeeView.setText(setupCharge);
            }
        }

        callingChargeView = (TextView) root.findViewById(R.id.textviewCallingCharge);
        if (callingChargeView != null) {
            if (callingCharge != null && !callingCharge.isEmpty()) {
                callingChargeView.setText(callingCharge);
            } else {
                callingChargeView.setVisibility(View.GONE);
            }
        }

        // The id is resolved by name at runtime, so a layout without it gives null and the state
        // text is skipped.
        callStateView = (TextView) root.findViewById(getBaseResources().getIdentifier("textviewCallingState", "id", getPackageName()));
        if (callStateView != null){
            callStateView.setVisibility(View.GONE);
        }
        // Records the current state as lastCallState and starts the timer if the call is already
        // connected.
        onCallStateChanged(getApp().communicationControl.getCallState());

        // Must be found before updateBluetoothButton runs below, because that method sets its
        // visibility.
        bluetoothLayout = (LinearLayout) root.findViewById(R.id.linearLayoutBluetooth);

        // Digit numbers for DTMF and typing
        digitButton1 = (ImageButton) root.findViewById(R.id.imagebutton1);
        // Each key sends its tone to the far end first and then echoes the digit into the visible
        // field; the click sound is off.
        digitButton1.setSoundEffectsEnabled(false);
        digitButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("1");

                // Additionally simulate key input locally
                appendDigit("1");
            }
        });

        digitButton2 = (ImageButton) root.findViewById(R.id.imagebutton2);
        digitButton2.setSoundEffectsEnabled(false);
        digitButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("2");

                // Additionally simulate key input locally
                appendDigit("2");
            }
        });

        digitButton3 = (ImageButton) root.findViewById(R.id.imagebutton3);
        digitButton3.setSoundEffectsEnabled(false);
        digitButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("3");

                // Additionally simulate key input locally
                appendDigit("3");
            }
        });

        digitButton4 = (ImageButton) root.findViewById(R.id.imagebutton4);
        digitButton4.setSoundEffectsEnabled(false);
        digitButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("4");

                // Additionally simulate key input locally
                appendDigit("4");
            }
        });

        digitButton5 = (ImageButton) root.findViewById(R.id.imagebutton5);
        digitButton5.setSoundEffectsEnabled(false);
        digitButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("5");

                // Additionally simulate key input locally
                appendDigit("5");
            }
        });

        digitButton6 = (ImageButton) root.findViewById(R.id.imagebutton6);
        digitButton6.setSoundEffectsEnabled(false);
        digitButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("6");

                // Additionally simulate key input locally
                appendDigit("6");
            }
        });

        digitButton7 = (ImageButton) root.findViewById(R.id.imagebutton7);
        digitButton7.setSoundEffectsEnabled(false);
        digitButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("7");

                // Additionally simulate key input locally
                appendDigit("7");
            }
        });

        digitButton8 = (ImageButton) root.findViewById(R.id.imagebutton8);
        digitButton8.setSoundEffectsEnabled(false);
        digitButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("8");

                // Additionally simulate key input locally
                appendDigit("8");
            }
        });

        digitButton9 = (ImageButton) root.findViewById(R.id.imagebutton9);
        digitButton9.setSoundEffectsEnabled(false);
        digitButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("9");

                // Additionally simulate key input locally
                appendDigit("9");
            }
        });

        digitButton0 = (ImageButton) root.findViewById(R.id.imagebutton0);
        digitButton0.setSoundEffectsEnabled(false);
        digitButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("0");

                // Additionally simulate key input locally
                appendDigit("0");
            }
        });

        poundButton = (ImageButton) root.findViewById(R.id.imagebuttonpound);
        poundButton.setSoundEffectsEnabled(false);
        poundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("#");

                // Additionally simulate key input locally
                appendDigit("#");
            }
        });

        starButton = (ImageButton) root.findViewById(R.id.imagebuttonstar);
        starButton.setSoundEffectsEnabled(false);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getApp().communicationControl.sendDtmf("*");

                // Additionally simulate key input locally
                appendDigit("*");
            }
        });

        // The name and number come from communicationControl for the active call.
        String number = getApp().communicationControl.getPhoneNumber();
        String contactName = getApp().communicationControl.getContactName();

        // A name that differs from the number, ignoring case, goes in the main field and cannot be
        // selected, with the number shown below it. Otherwise the number fills the main field and
        // can be selected, and the second field is made INVISIBLE, which keeps its space in the
        // layout.
        if (contactName != null && numberOrNameView != null && contactName.compareToIgnoreCase(number) != 0) {
            Logger.debug("ACTIVECALL", " -----====== SET Name: " + contactName + " AS PHONE NUMBER ======-----");
            numberOrNameView.setText(contactName);
            numberOrNameView.setTextIsSelectable(false);
            numberView.setText(number);
            numberView.setVisibility(View.VISIBLE);
        } else if (numberOrNameView != null) {
            Logger.debug("ACTIVECALL", " -----====== SET PhoneNumber: " + number + " AS PHONE NUMBER ======-----");
            numberOrNameView.setText(number);
            numberOrNameView.setTextIsSelectable(true);
            numberView.setText("");
            numberView.setVisibility(View.INVISIBLE);
        } else {
            // Without a main field, the number is shown in the second field.
            numberView.setText(number);
            numberView.setVisibility(View.VISIBLE);
        }

        updateBluetoothButton();

        // Created here, started in onStart with the current stream type and stopped in onDestroy.
        audioHelper = new AudioHelper(getContext());

        // Load avatar
        CLock.getInstance().myLock();
        {
            // The CLock lock is taken just before this block, and the finally releases it even if
            // reading the charges or contact info throws.
            try {
                setChargeText(getApp().communicationControl.getSetupCharge(), getApp().communicationControl.getCallCharge());

                contactInfo = getApp().contactSource.getContactInfo(getApp().communicationControl.getPhoneNumber());

                if (contactInfo != null) {
                    // Show avatar if requested by configuration
                    if ((getApp().settings.isEnabled(AppSettings.SettingKey.show_SmallContactAvatars)) && (contactInfo.smallAvatar != null)) {
                        contactAvatarView.setImageBitmap(contactInfo.smallAvatar);
                    }
                    // The large avatar is applied after the small one, so it wins when both
                    // settings are on and both images exist.
                    if ((getApp().settings.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars)) && (contactInfo.largeAvatar != null)) {
                        contactAvatarView.setImageBitmap(contactInfo.largeAvatar);
                    }
                }
            } finally {
                CLock.getInstance().myUnlock();
            }
        }

        return root;
    }

    /**
     * Restores the default volume stream for the activity and releases the proximity lock, in case
     * the fragment is destroyed while the screen is dark.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Switch VolumeControl to default
        getBaseActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        AppCallControl.getInstance().setProximityLock(getBaseActivity(), false);
        if (audioHelper != null) {
            audioHelper.stop();
        }
    }

    /**
     * Only logs whether the call was being ended when the view went away.
     */
    @Override
    public void onDestroyView() {
        Logger.debug("APPCOM", "[" + getClass().getName() + "] onDestroyView() > m_bEndingCall: " + endingCall);

        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Lets the screen time out again and undoes each registration made in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Make backlight work again
        getBaseActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Always unregistered because onResume registers it before its early return.
        getActivity().getApplicationContext().unregisterReceiver(headsetReceiver);

        // No duration ticks run while the fragment is paused; onResume restarts the timer through
        // onCallStateChanged.
        synchronized (uiHandler) {
            uiHandler.removeCallbacks(timerRunnable);
        }

        // Uses the same two conditions as the registration in onResume, and clears proximityActive
        // while holding the same monitor.
        synchronized (proximityListener) {
            if (EchoCancellerControl.getInstance().isProximityEnabled()) {
                if (proximitySensors != null && proximitySensors.size() > 0) {
                    ThreadGuard.log(this, "onStop - _UN_REGISTER PROXIMITY LISTENER **************");
                    sensorManager.unregisterListener(proximityListener);
                    proximityActive = false;
                }
            }
        }
    }

    /**
     * Registers the headset receiver, then either schedules the hide for an ended call or
     * refreshes the state and turns on screen-keep-on and the proximity sensor.
     */
    @Override
    public void onResume() {
        super.onResume();

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the current plug
        // state to the receiver.
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        headsetReceiver = new HeadsetPlugReceiver();
        // From Android O on, the three-argument overload is used with the exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(headsetReceiver, headsetFilter);
        }

        // abort all actions if we want to hide the fragment
        CallState callState = getApp().communicationControl.getCallState();
        // For an ended or idle call, the hide is posted on the call activity's UI thread through
        // the fragment found by its class-name tag. The method returns before screen-keep-on and
        // the proximity listener are set.
        if (callState == CallState.Ended || callState == CallState.Idle) {
            if (!hideScheduled) {
                CallActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActiveCallFragment activeCallFragment = (ActiveCallFragment) CallActivity.instance.getSupportFragmentManager().findFragmentByTag(ActiveCallFragment.class.getName());

                        if( activeCallFragment != null ) {
                        	activeCallFragment.scheduleHide();
                        }
                    }
                });
            }
            return;
        }
        // The state and charges may have changed while the screen was paused (its receivers were off).
        onCallStateChanged(callState);
        setChargeText(getApp().communicationControl.getSetupCharge(), getApp().communicationControl.getCallCharge());

        // Get headset
        Bundle bundle = getArguments();
        // The argument values replace the current headset flags on every resume.
        if (bundle != null) {
            headsetInUse = bundle.getBoolean("headsetInUse");
            headsetAndSpeakerInUse = bundle.getBoolean("headsetAndSpeakerInUse");
        }

        // Repaints after the flags above are set, because updateMediaButtons reads headsetInUse.
        updateMediaButtons(getApp().mediaControl.getState());

        // Keep the screen on during the call
        getBaseActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Fetched on every resume; only the first proximity sensor found is registered.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        proximitySensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);

        synchronized (proximityListener) {
            if (EchoCancellerControl.getInstance().isProximityEnabled()) {
                if (proximitySensors != null && proximitySensors.size() > 0) {
                    ThreadGuard.log(this, "onResume - REGISTER PROXIMITY LISTENER **************");
                    // proximityActive is set while holding the listener's monitor, so the first
                    // event after registering is handled.
                    sensorManager.registerListener(proximityListener, (Sensor) proximitySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                    proximityActive = true;
                }
            }
        }
    }

    /**
     * Saves the charges and the headset state so that they can be restored in onCreateView().
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the current text of the charge views, even when they are hidden, under the keys
        // onCreateView reads back.
        outState.putString("setupcharge", connectionFeeView.getText().toString());
        outState.putString("charge", callingChargeView.getText().toString());
        outState.putBoolean("headsetInUse", headsetInUse);
        outState.putBoolean("headsetAndSpeakerInUse", headsetAndSpeakerInUse);

        super.onSaveInstanceState(outState);
    }

    /**
     * onCreateView has run by now, so the helper normally exists. This fragment is the listener,
     * so volume changes reach onVolumeChanged.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (audioHelper != null) {
            audioHelper.start(AudioFocusController.getInstance().getAudioStreamType(), this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Subscribes to the call broadcasts by action name, then lets the base class add its own
     * subscriptions.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // Audio is routed to Bluetooth only while the fragment is visible and the Bluetooth power
        // state is on.
        subscription.subscribe("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                if (isVisible() && getPowerState() == BluetoothPowerState.BluetoothOn) {
                    routeAudioBluetoothRequest();
                }
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_CALLSTATE", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // A missing extra gives -1 and is ignored; any other value is converted back to a
                // CallState.
                int iCallState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_CALLSTATE", -1);
                if (iCallState != -1) {
                    onCallStateChanged(CallState.fromValue(iCallState));
                }
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.CHARGE", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Either extra may be missing; setChargeText then hides that view.
                String setupCharge = intent.getStringExtra("solredor.MobileVoip.Value.SETUP_CHARGE");
                String callingCharge = intent.getStringExtra("solredor.MobileVoip.Value.CHARGE");

                setChargeText(setupCharge, callingCharge);
            }
        });

        subscription.subscribe("finerae.MobileVoip.BroadcastId.QUALITY", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {

                // receiving broadcast, that we got the network quality information
                String networkQuality = intent.getStringExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING");
                String callQuality = intent.getStringExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING");
                // A missing score defaults to 0, which shows one star.
                int quality = intent.getIntExtra("solredor.MobileVoip.Value.QUALITY_INT", 0);
                setQualityText(networkQuality, callQuality, quality);
            }
        });

        subscription.subscribe("MobibleVoipApplication_Broadcast_Call_Ended", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Logger.debug("FRAGMENT", String.format(Locale.US, "receive(BROADCAST_CALL_ENDED) > Removing ActiveCallDetailFragment with tag %s", getFragmentTag()));

                // Any call end, including one from the far side, closes the screen after the hide
                // delay.
                scheduleHide();
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.BLUETOOTH_BUTTON_STATE_CHANGED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {

                // Repaints after BlueToothControl reports a new button state.
                updateBluetoothButton();
            }
        });

        // Called last, so this fragment's subscriptions are made before the base class adds its
        // own.
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Returns true only when the state changed to anything other than Connected. A change to
     * Connected, or a repeated Connected, restarts the timer one second out and returns false.
     * Example: Idle then Connected returns false and starts ticking; Connected then Ended returns
     * true and leaves stopping the timer to scheduleHide.
     */
    public boolean onCallStateChanged(CallState callState) {
        if (lastCallState != callState) {
            if (callStateView != null) {
                // The label shows the control's current state, not the argument, so it can differ
                // when a broadcast is stale.
                callStateView.setText(getApp().communicationControl.getCallState().toString());
                if (!callStateView.isShown()) {
                    callStateView.setVisibility(View.VISIBLE);
                }
            }
            lastCallState = callState;
            // lastCallState is updated before the switch, so the early return for other states
            // still records them.
            switch (callState) {
            case Connected:
                // Start timer
                synchronized (uiHandler) {
                    uiHandler.removeCallbacks(timerRunnable);
                    uiHandler.postDelayed(timerRunnable, 1000);
                }
                break;
            default:
                return true;
            }
        } else if (callState == CallState.Connected) {
            // Start timer
            synchronized (uiHandler) {
                // Removing before posting keeps a single pending tick when Connected is reported
                // repeatedly.
                uiHandler.removeCallbacks(timerRunnable);
                uiHandler.postDelayed(timerRunnable, 1000);
            }
        }
        return false;
    }

    /**
     * Shared by endCall, the call-ended broadcast and onResume. It stops the duration timer and
     * posts hideRunnable once, 1500 ms out, on the separate delay handler.
     */
    public void scheduleHide() {
        // Runs even when a hide is already pending, so the timer stops on every call.
        uiHandler.removeCallbacks(timerRunnable);
        if (!hideScheduled) {
            delayHandler.postDelayed(hideRunnable, 1500);
            hideScheduled = true;
        }
    }

    /**
     * Keeps the speaker routing and the headset flags in line with wired headset plug events, then
     * repaints the media buttons.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent headsetIntent) {

            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            MediaState mediaState = getApp().mediaControl.getState();
            // The platform's plug broadcast uses 0 for unplugged and 1 for plugged; the -1 default
            // covers a missing extra.
            int state = headsetIntent.getIntExtra("state", -1);
            switch (state) {
            case 0:
                Logger.debug("onreceive", "off");
                // On a tablet, unplugging turns the speaker on and marks headsetInUse as true. On
                // a phone it only clears headsetInUse. In both cases the combined
                // headset-and-speaker flag is cleared.
                if (isTablet) {
                    mediaState.speakerOn = true;
                    getApp().mediaControl.setSpeakerOn(true);
                    headsetInUse = true;
                } else {
                    headsetInUse = false;
                }
                headsetAndSpeakerInUse = false;
                break;
            case 1:
                Logger.debug("onreceive", "on");
                // Plugging in keeps the speaker on only if it was on together with a headset
                // before; otherwise audio moves off the speaker. The shared MediaState is updated
                // alongside the control.
                if (headsetAndSpeakerInUse) {
                    getApp().mediaControl.setSpeakerOn(true);
                    mediaState.speakerOn = true;
                } else {
                    getApp().mediaControl.setSpeakerOn(false);
                    mediaState.speakerOn = false;
                }
                headsetInUse = true;
                break;
            default:
                break;
            }
            // Runs for every plug state, including unknown ones, so the buttons always match the
            // current MediaState.
            updateMediaButtons(mediaState);
        }
    }
}
