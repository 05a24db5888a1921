// Stand-in for the native VoIP engine's payment data: the status of a started payment.
package solredor.JavaVoipCommonCodebaseItf.Payment;

public enum PaymentStatus {
	Unknown(-1), Unpaid(0), Paid(1), Failed(2), Cancelled(3);

	private final int id;

	private PaymentStatus(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Unknown ids (and -1) give Unknown. */
	public static PaymentStatus parse(int id) {
		for (PaymentStatus s : values()) {
			if (s.id == id) {
				return s;
			}
		}
		return Unknown;
	}
}
