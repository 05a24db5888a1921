// Stand-in for the native VoIP engine's SMS callback interface (result of sending one SMS through the provider).
package solredor.JavaVoipCommonCodebaseItf.Sms;

public interface ISms {
	public enum SmsResult {
		Success, BalanceTooLow, InvalidNumber, DailyLimitReached, Failed;

		public static SmsResult parse(String name) {
			for (SmsResult r : values()) {
				if (r.name().equals(name)) {
					return r;
				}
			}
			return Failed;
		}
	}

	void ISmsResult(int iSystemReference, SmsResult eSmsResult, String sOptionsResult);
}
