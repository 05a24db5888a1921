// Stand-in for the native VoIP engine's payment data: the error of a payment request.
package solredor.JavaVoipCommonCodebaseItf.Payment;

public enum PaymentError {
	NoError(0), NotLoggedOn(2), MethodNotAllowed(3), InvalidAmount(4), InvalidToken(5), Unknown(9999);

	private final int id;

	private PaymentError(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Unknown ids give Unknown. */
	public static PaymentError parse(int id) {
		for (PaymentError e : values()) {
			if (e.id == id) {
				return e;
			}
		}
		return Unknown;
	}
}
