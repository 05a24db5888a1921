/*
 * Connects the VoIP media callbacks to the Android audio engine, the echo canceller and app
 * broadcasts. Mute and speaker choices are stored in a MediaState and applied again when the audio
 * method switches or the engine restarts. The started flag is set by a method switch and cleared
 * by a stop. It decides whether a new engine start also requests Bluetooth routing and reapplies
 * that state. Playout quality scores are turned into localized strings and broadcast with the raw
 * score.
 */
package app.call;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Media.IMedia;
import solredor.JavaVoipCommonCodebaseItf.Media.Media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import logging.Logger;
import logging.ThreadGuard;
import audio.AudioEngine;
import audio.EchoCancellerControl;

import solredor.Jumblo.R;

import java.util.ArrayList;

import shared.MobileVoip.MobileApplication;
import app.util.ResourceUtils;

public class MediaControl implements IMedia {
    private NetworkMonitor networkInfo;
    private MediaState state = new MediaState();
    private Context context;
    /**
     * True from IMediaAudioMethodSwitched until IMediaStopMicrophoneAndSpeaker; while true,
     * starting the engine reapplies routing, speaker and mute.
     */
    private boolean started = false;

    // Keeps at most the last 10 microphone measurement results
    private class MeasurementLog extends ArrayList {
        /**
         * Seeds the log with the saved last result, or an empty string when none is stored, so a
         * new log already holds one entry.
         */
        public MeasurementLog() {
            addMeasurement(MobileApplication.instance.settings.getString("LastMicrophoneMeasurementResult", ""));
        }

        /**
         * Sends plain list adds through the size cap; a non-String argument fails the cast.
         */
        @Override
        public boolean add(Object measurement) {
            return this.addMeasurement((String) measurement);
        }

        public boolean addMeasurement(String measurement) {
            if (this.size() < 10) {
                return super.add(measurement);
            }
            // When the log already holds 10 entries, the oldest at index 0 is removed first, so
            // the 11th measurement evicts the first and the size stays 10.
            this.remove(0);
            return super.add(measurement);
        }
    }

    /**
     * Built with each instance and reads MobileApplication.instance.settings, so that must be set
     * up before a MediaControl is created.
     */
    MeasurementLog measurements = new MeasurementLog();

    public MediaControl(Context context) {
        this.context = context;
    }

    public void release() {
    }

    @Override
    public void IMediaAudioMethodSwitched(int audioMethod) {
        ThreadGuard.enter();
        try {
            ThreadGuard.trace(this, "IMediaAudioMethodSwitched - iMethod=%d", audioMethod);
            this.started = true;
            // Reapplies the stored choices so a new audio method keeps the user's speaker and mute
            // settings.
            this.setSpeakerOn(this.state.speakerOn);
            this.setMuted(this.state.muted);
            // Audio method 1 selects echo canceller mode 0; every other value selects mode 1.
            if (audioMethod != 1) {
                EchoCancellerControl.getInstance().setAudioMode(1);
            } else {
                EchoCancellerControl.getInstance().setAudioMode(0);
            }
            Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
            this.context.sendBroadcast(intent);
        } finally {
            ThreadGuard.exit();
        }
    }

    public void toggleMute() {
        // The read and flip of the mute flag run under the shared CLock; toggleSpeaker takes no
        // lock.
        CLock.getInstance().myLock();
        this.setMuted(!this.state.muted);
        CLock.getInstance().myUnlock();
    }

    public void toggleSpeaker() {
        this.setSpeakerOn(!this.state.speakerOn);
    }

    public void setMuted(boolean isMuted) {
        // State is written before the media call because it is the source for later reapplication.
        this.state.muted = isMuted;
        Media.getInstance().MuteMicrophone(isMuted);
    }

    public void setSpeakerOn(boolean isOn) {
        this.state.speakerOn = isOn;
        EchoCancellerControl.getInstance().setSpeakerOn(isOn);
    }

    @Override
    public void IMediaStartMicrophoneAndSpeaker(int nMicrophoneIndex, int nSpeakerIndex, boolean bMicrophoneStereo) {
        ThreadGuard.trace(this, "IMediaStartMicrophoneAndSpeaker api: " + Build.VERSION.SDK_INT + ", max api: " + Build.VERSION_CODES.M);
        // A denied RECORD_AUDIO permission leaves the engine stopped. With a null context the
        // check is skipped and the engine is started.
        if (this.context != null && ResourceUtils.checkSelfPermission(this.context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_DENIED) {
            Logger.warn("PERMISSION", "[" + this.getClass().getName() + "] IMediaStartMicrophoneAndSpeaker() -> We've not been granted the RECORD_AUDIO permission");
        } else {
            AudioEngine.getInstance().start(nMicrophoneIndex, nSpeakerIndex, this.context);
            // Before the first method switch, started is false, so a plain start leaves routing
            // and state to IMediaAudioMethodSwitched.
            if (this.started) {
                Intent intent = new Intent("finerae.MobileVoip.BroadcastId.BLUETOOTH.ROUTEAUDIOREQUEST");
                this.context.sendBroadcast(intent);
                this.setSpeakerOn(this.state.speakerOn);
                this.setMuted(this.state.muted);
            }
        }
    }

    @Override
    public void IMediaStopMicrophoneAndSpeaker() {
        ThreadGuard.trace(this, "IMediaStopMicrophoneAndSpeaker");
        AudioEngine.getInstance().stop();
        // After a stop, the next start does not reapply state until another method switch.
        this.started = false;
    }

    public MediaState getState() {
        // Returns the live state object, so a caller that changes it changes what gets reapplied.
        return this.state;
    }

    @Override
    public void IMediaStreamPlayoutQuality(int iQuality) {
        String sNetworkQuality;
        String sCallQuality;

        ThreadGuard.trace(this, "IMediaStreamPlayoutQuality - iQuality=%d", iQuality);

        // Scores 0–4 are poor, 5–6 fair, 7–9 good and 10 excellent. Any other value, such as 11 or
        // -1, is unknown with an empty call-quality string.
        switch (iQuality) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                sNetworkQuality = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityPoor);
                // Only scores 0–4 read the network monitor, so setNetworkInfo must be called
                // before such a score arrives. On cellular the text suggests switching to Wi-Fi.
                switch (this.networkInfo.getConnectionType()) {
                    case connectionTypeCellular:
                        sCallQuality = this.context.getResources().getString(R.string.AppMediaControl_AskToSwitchToWifi);
                        break;
                    default:
                        sCallQuality = this.context.getResources().getString(R.string.AppMediaControl_CallQualityPoor);
                        break;
                }
                break;
            }
            case 5:
            case 6: {
                sNetworkQuality = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityFair);
                sCallQuality = this.context.getResources().getString(R.string.AppMediaControl_CallQualityFair);
                break;
            }
            case 7:
            case 8:
            case 9: {
                sNetworkQuality = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityGood);
                sCallQuality = this.context.getResources().getString(R.string.AppMediaControl_CallQualityGood);
                break;
            }
            case 10: {
                sNetworkQuality = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityExcellent);
                sCallQuality = this.context.getResources().getString(R.string.AppMediaControl_CallQualityExcellent);
                break;
            }
            default: {
                sNetworkQuality = this.context.getResources().getString(R.string.AppMediaControl_NetworkQualityUnknown);
                sCallQuality = "";
                break;
            }
        }

        Intent intent = new Intent("finerae.MobileVoip.BroadcastId.QUALITY");
        intent.putExtra("solredor.MobileVoip.Value.NETWORK_QUALITY_STRING", sNetworkQuality);
        intent.putExtra("solredor.MobileVoip.Value.CALL_QUALITY_STRING", sCallQuality);
        // The raw score goes along with both strings, so receivers can act on the number itself.
        intent.putExtra("solredor.MobileVoip.Value.QUALITY_INT", iQuality);
        this.context.sendBroadcast(intent);
    }

    public void setNetworkInfo(NetworkMonitor networkInfo) {
        this.networkInfo = networkInfo;
    }

    public void setContext(Context context) {
        // Replaces the context used for permission checks, engine start, resources and broadcasts.
        this.context = context;
    }
}
