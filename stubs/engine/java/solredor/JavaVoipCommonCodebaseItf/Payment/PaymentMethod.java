// Stand-in for the native VoIP engine's payment data: the payment methods, by id, with their display names.
package solredor.JavaVoipCommonCodebaseItf.Payment;

public enum PaymentMethod {
	eUnknown(0, "Unknown"), ePayPal(1, "PayPal"), eiDEAL(2, "iDEAL"), eMastercard(3, "Mastercard"), eVisa(4, "Visa"),
	eMisterCash(5, "MisterCash"), eGooglePay(6, "Google Pay");

	private final int id;
	private final String name;

	private PaymentMethod(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	/** Unknown ids give eUnknown. */
	public static PaymentMethod parse(int id) {
		for (PaymentMethod m : values()) {
			if (m.id == id) {
				return m;
			}
		}
		return eUnknown;
	}

	@Override
	public String toString() {
		return name;
	}
}
