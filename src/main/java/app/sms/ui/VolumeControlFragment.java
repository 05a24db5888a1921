/*
 * Provides a volume panel with a microphone slider from 0 to 400, a speaker slider in percent from
 * 0 to 100 and two boost checkboxes. Changes are passed to AudioFocusController, and the speaker
 * percent is also converted to an index on the current AudioManager stream. Initial values come
 * from EchoCancellerControl getters called with true, and the reset button reloads them through
 * the same getters called with false. The microphone icon and micMuted follow whether the
 * microphone level is zero. Each slider or checkbox change records an analytics event through
 * mTracker.
 */
package app.sms.ui;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.Jumblo.R;

import audio.AudioFocusController;
import audio.AudioSettings;
import audio.EchoCancellerControl;
import app.util.ResourceUtils;
import logging.Logger;

public class VolumeControlFragment extends BaseDetailFragment {
    private ImageView microphoneIcon;
    private ImageView speakerIcon;
    final int minVolume = 0;
    final int mutedVolume = 75;
    final int micMaxVolume = 400;
    final int lowVolumeThreshold = 60;
    final int highVolumeThreshold = 350;
    /**
     * With microphone boost on, the slider value is multiplied before it is sent, so a slider
     * value of 50 becomes 200.
     */
    final int boostFactor = 4;
    /**
     * While speaker boost is on, this value is sent as the speaker volume instead of the slider
     * percent.
     */
    final int speakerBoostMax = 400;
    AudioManager audioManager;
    private SeekBar speakerSeekBar;
    private SeekBar microphoneSeekBar;
    private CheckBox speakerBoostCheckBox;
    private CheckBox micBoostCheckBox;
    private Button resetMicButton;
    /**
     * The default is replaced in onCreateView by the controller's stream type; the speaker
     * listener reads the controller's stream type again on each change.
     */
    private int streamType = AudioManager.STREAM_VOICE_CALL;
    boolean micMuted = false;

    public VolumeControlFragment() {
        mTitle = "Volume Control";
    }

    /**
     * Reads the stored mic level. 0 shows the muted toast, 1 to 60 shows the low toast, and 350
     * or more shows the high toast. Values between 61 and 349 show nothing.
     */
    private void showVolumeToast() {
        int micVolume = EchoCancellerControl.getInstance().getMicrophoneVolume(true);
        if (micVolume == minVolume) {
            getApp().userControl.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastMuted),
                    Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        } else if (micVolume <= lowVolumeThreshold) {
            getApp().userControl.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastLowVolume),
                    Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        } else if (micVolume >= highVolumeThreshold) {
            getApp().userControl.showToast(getBaseResources().getString(R.string.VolumeControlActivity_ToastHighVolume),
                    Toast.LENGTH_LONG, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Shows the muted icon when muted, else the unmuted icon, and keeps micMuted in step with it.
     */
    private void updateMicIcon(boolean muted) {
        if (muted) {
            microphoneIcon.setBackgroundResource(R.drawable.ic_mic_off_white_36dp);
            micMuted = true;
        } else {
            microphoneIcon.setBackgroundResource(R.drawable.ic_mic_white_36dp);
            micMuted = false;
        }
    }

    public static int getLayoutIds() {
        return R.layout.fragment_volume_control;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The level may have changed while the fragment was away, so the icon is refreshed on each
        // resume; it shows muted exactly when the stored level is 0.
        updateMicIcon(EchoCancellerControl.getInstance().getMicrophoneVolume(true) == minVolume);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(getLayoutIds(), container, false);
        // Consumes clicks so they do not reach the views underneath.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();


        audioManager = (AudioManager) getApp().getSystemService(Context.AUDIO_SERVICE);

        microphoneIcon = root.findViewById(R.id.imageviewMicrophone);
        microphoneIcon.setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.SliderIcons));
        speakerIcon = root.findViewById(R.id.imageviewSpeaker);
        speakerIcon.setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.SliderIcons));


        resetMicButton = root.findViewById(R.id.Btn_MicrophoneVolumeDefault);
        resetMicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the controls fires their listeners whenever the value or checked state
                // differs, and those listeners push the values on to AudioFocusController and
                // record analytics.
                microphoneSeekBar.setProgress(EchoCancellerControl.getInstance().getMicrophoneVolume(false));
                speakerBoostCheckBox.setChecked(EchoCancellerControl.getInstance().isSpeakerBoostEnabled(false));
                micBoostCheckBox.setChecked(EchoCancellerControl.getInstance().isMicrophoneBoostEnabled(false));

                // Stays at 100 for any stream type other than music or voice call.
                int speakerVolume = 100;
                if (AudioFocusController.getInstance().getAudioStreamType() == AudioManager.STREAM_MUSIC) {
                    speakerVolume = AudioSettings.getInstance().getMusicVolume();

                } else if (AudioFocusController.getInstance().getAudioStreamType() == AudioManager.STREAM_VOICE_CALL) {
                    speakerVolume = AudioSettings.getInstance().getVoiceCallVolume();

                }

                speakerSeekBar.setProgress(speakerVolume);
            }
        });


        microphoneSeekBar = root.findViewById(R.id.MicrophoneVolumeSeekbar);
        // The initial progress is set before the listener is attached, so opening the panel does
        // not push a value.
        microphoneSeekBar.setMax(micMaxVolume);
        microphoneSeekBar.setProgress(EchoCancellerControl.getInstance().getMicrophoneVolume(true));
        microphoneSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A slider value of 100 with boost on sends 400; 0 is sent unchanged, so the icon
                // shows muted only when the slider is at 0.
                if (progress > 0) {
                    progress = (micBoostCheckBox.isChecked()) ? (boostFactor * progress) : progress;
                }
                AudioFocusController.getInstance().setMicrophoneVolume(progress);
                updateMicIcon(progress == 0);


                mTracker.trackEvent(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicVolChanged),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The toast is checked once, after the drag ends, and reads the stored level
                // instead of the slider value.
                showVolumeToast();
            }
        });

        streamType = AudioFocusController.getInstance().getAudioStreamType();
        speakerSeekBar = root.findViewById(R.id.SpeakerVolumeSeekbar);
        speakerSeekBar.setMax(100);

        final int maxVolume;
        maxVolume = audioManager.getStreamMaxVolume(streamType);
        int currentVolume = audioManager.getStreamVolume(streamType);

        // Converts the stream index to a percent: a current volume of 5 with a max of 7 gives
        // 71.4, which is truncated to 71.
        int level = (int) (((double) currentVolume / maxVolume) * 100);
        speakerSeekBar.setProgress(level);

        speakerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                mTracker.trackEvent(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerVolChanged),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );

                final int maxVolume = audioManager.getStreamMaxVolume(AudioFocusController.getInstance().getAudioStreamType());
                // Converts the percent back to a stream index: 71 percent of 7 is 4.97, which is
                // cast down to 4, so a round trip can lose one step. Flags of 0 request no system
                // volume UI.
                double volume = maxVolume * ((double) value / 100);
                Logger.debug("VOLUME", "VolumeControl -> onProgressChanged(), old: " + audioManager.getStreamVolume(AudioFocusController.getInstance().getAudioStreamType()) + ", value: " + value + ", max: " + maxVolume + ", volume: " + volume);

                audioManager.setStreamVolume(AudioFocusController.getInstance().getAudioStreamType(), (int) volume, 0);
                // AudioFocusController receives the percentage, not the stream index, or 400
                // while boost is on, as the boost checkbox sets it.
                AudioFocusController.getInstance().setSpeakerVolume(speakerBoostCheckBox.isChecked() ? speakerBoostMax : value);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        speakerBoostCheckBox = root.findViewById(R.id.CheckBox_BoostSpeakerVolume);
        // The stored state is applied before the listener is attached, so it is not pushed again
        // on creation.
        speakerBoostCheckBox.setChecked(EchoCancellerControl.getInstance().isSpeakerBoostEnabled(true));
        speakerBoostCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                String str = (isChecked) ? "[on]" : "[off]";

                mTracker.trackEvent(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SpeakerBoost) + str,
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );
                // With boost on, 400 is sent as the speaker volume; with boost off, the current
                // slider percent is sent.
                AudioFocusController.getInstance().setSpeakerBoostEnabled(isChecked);

                int progress = speakerSeekBar.getProgress();
                int final_progress = progress;


                if (speakerBoostCheckBox.isChecked()) {
                    final_progress = speakerBoostMax;
                }

                AudioFocusController.getInstance().setSpeakerVolume(final_progress);

            }
        });

        micBoostCheckBox = root.findViewById(R.id.CheckBox_BoostMicrophoneVolume);
        micBoostCheckBox.setChecked(EchoCancellerControl.getInstance().isMicrophoneBoostEnabled(true));
        micBoostCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String str = (isChecked) ? "[on]" : "[off]";

                mTracker.trackEvent(
                        getBaseActivity().getResources().getString(R.string.AnalyticsCategories_VolumeControl),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_MicBoost) + str,
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                        1L
                );

                AudioFocusController.getInstance().setMicrophoneBoostEnabled(isChecked);
                int progress = microphoneSeekBar.getProgress();
                int final_progress = progress;

                if (micBoostCheckBox.isChecked()) {
                    // The slider keeps its unboosted value; only the value sent is multiplied, so
                    // 100 becomes 400.
                    final_progress = boostFactor * progress;
                }
                AudioFocusController.getInstance().setMicrophoneVolume(final_progress);

            }
        });

        FloatingActionButton closeBtn = root.findViewById(R.id.close_subview);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the panel by popping this fragment's own back stack entry by its tag.
                getBaseActivity().popBackStackByName(getFragmentTag());
            }
        });

        return root;
    }
}
