// Stand-in for the native VoIP engine's app-to-app (P2P) session callback interface.
package solredor.JavaVoipCommonCodebaseItf.P2P;

public interface IP2P {
	public enum SessionType {
		sessionTypeCall(0), sessionTypeChat(1);

		private final int id;

		private SessionType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static SessionType parse(int id) {
			return id == 1 ? sessionTypeChat : sessionTypeCall;
		}
	}

	public enum SessionResult {
		Accepted, AcceptedOtherDevice, Missed, Reject, Busy, Failed;

		public static SessionResult parse(String name) {
			for (SessionResult r : values()) {
				if (r.name().equals(name)) {
					return r;
				}
			}
			return Failed;
		}
	}

	public enum CallResult {
		callResultReject, callResultBusy
	}

	void IP2PCallStatistics(SessionType eSessionType, String sOtherPartyNr, String sOtherPartyName, SessionResult eSessionResult);

	void IP2PEndSession(int iSystemReference, SessionType eSessionType, String sOtherParty, SessionResult eSessionResult, String sInformation);

	void IP2PIncommingSession(int iSystemReference, SessionType eSessionType, String sOtherPartyNr, String sOtherPartyName, String sInformation);

	void IP2PSessionAccepted(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);

	void IP2PSessionAlerting(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);

	void IP2PSessionError(int iSystemReference, SessionType eSessionType, String sOtherParty, int iError, String sErrorString);

	void IP2PSessionServerInformation(int iSystemReference, SessionType eSessionType, String sOtherParty, String sInformation);
}
