/*
 * Holds a call-state enum, in which each constant wraps one AppCallListener.CallState, and a
 * holder for two audio flags.
 */
package solredor.MobileVoip;

import app.call.AppCallListener;

/**
 * The older version's call state and audio settings, as its call screens show them. The call
 * state mirrors today's AppCallListener.CallState, whose code the CURRENT_CALLSTATE broadcast
 * carries.
 */
public class VoipCommonApplication {

	/**
	 * parse matches on the wrapped state's code, so each constant must wrap a different state or
	 * the first match hides the later ones.
	 */
	public enum ECallState {
		Idle(AppCallListener.CallState.Idle),
		Dialing(AppCallListener.CallState.Dialing),
		Ringing(AppCallListener.CallState.Ringing),
		Connected(AppCallListener.CallState.Connected),
		Ended(AppCallListener.CallState.Ended);

		private final AppCallListener.CallState m_eCallState;

		private ECallState(AppCallListener.CallState eCallState) {
			m_eCallState = eCallState;
		}

		/**
		 * Turns a broadcast code back into a state. Called inside receivers, so an unknown code
		 * gives Idle instead of throwing.
		 */
		public static ECallState parse(int iCode) {
			// Linear search in declaration order; the first constant whose wrapped state has the
			// code wins.
			for (ECallState eCallState : values()) {
				if (eCallState.m_eCallState.getCode() == iCode)
					return eCallState;
			}
			return Idle;
		}
	}

	/**
	 * Plain mutable holder; both flags start false.
	 */
	public static class CAudioSettings {
		public boolean bSpeakerPhone;
		public boolean bMicrophoneMuted;
	}
}
