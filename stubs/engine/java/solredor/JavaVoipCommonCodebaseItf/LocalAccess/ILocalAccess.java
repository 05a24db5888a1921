// Stand-in for the native VoIP engine's Local Access callback interface (result of a local access number request).
package solredor.JavaVoipCommonCodebaseItf.LocalAccess;

public interface ILocalAccess {
	public enum ELocalAccessResult {
		Unknown, Unspecified, ServiceNotAllowdForThisLabel, GeoCallServerNotAvailable, GeoCallServerRespTimeout, LoginFailed,
		QueryServerTimeout, DecodeError, DecodeErrorFromQs, EncodeErrorToQs, MissingIE, MissingMessageType,
		NoQueryServerAvailable, UnsupportedMessageType, AllGeoNumbersInUseForThisSource, MaxFreeCallsReached,
		MaxTariffReached, NotFree, Blocked, ConditionRed, DestinationNotSupported, GeoNumberNotRecognized, InvalidNumber,
		NoGeoNumberForThisArea, LowBalance;

		/** The provider names a result by its constant name; anything else is Unknown. */
		public static ELocalAccessResult parse(String name) {
			for (ELocalAccessResult r : values()) {
				if (r.name().equals(name)) {
					return r;
				}
			}
			return Unknown;
		}
	}

	void ILocalAccessResultError(int iSystemReference, ELocalAccessResult eLocalAccessResult, String sLocalAccessResultDescription);

	void ILocalAccessResultOk(int iSystemReference, String sLocalAccessNumberToUse);
}
