/*
 * Adds only the abstract onCallStateChanged. An instance is what gets registered for the reports,
 * and the subclass decides what each state leads to.
 */
package b2;

import android.telephony.TelephonyCallback;

/**
 * The phone's own call state (idle 0, ringing 1, off hook 2) from Android S on, where
 * TelephonyManager.registerTelephonyCallback replaces PhoneStateListener. The subclass says what
 * to do with each report.
 */
public abstract class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

    @Override
    public abstract void onCallStateChanged(int state);
}
