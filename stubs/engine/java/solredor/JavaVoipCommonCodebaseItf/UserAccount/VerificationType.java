// Stand-in for the native VoIP engine's verification methods (how the provider may verify a caller ID).
package solredor.JavaVoipCommonCodebaseItf.UserAccount;

public class VerificationType {
	/** By SMS, by a call that reads the code out, a code the user already has, automatically on this phone's SIM. */
	public enum VerifyType {
		tpSms, tpNarrator, tpHaveCode, tpAutoVerify;

		/** null for an unknown name. */
		public static VerifyType parse(String name) {
			for (VerifyType t : values()) {
				if (t.name().equals(name)) {
					return t;
				}
			}
			return null;
		}
	}

	private VerificationType() {
	}
}
