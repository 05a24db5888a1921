// Stand-in for the native VoIP engine's payment data: one payment method the provider allows, with its amounts.
package solredor.JavaVoipCommonCodebaseItf.Payment;

public class PaymentAllowedMethod {
	/** A {@link PaymentMethod} id. */
	public int m_ePaymentMethod;
	public long[] m_lsCreditAmountInCents = new long[0];
	public String m_sGooglePay_Gateway = "";
	public String m_sGooglePay_GatewayMerchantID = "";
}
