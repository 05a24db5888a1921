// Stand-in for the native VoIP engine's payment data: the currency the provider sells credit in.
package solredor.JavaVoipCommonCodebaseItf.Payment;

public class PaymentCurrency {
	/** ISO 4217 numeric code, e.g. 978 for EUR. */
	public int m_hIsoCode;
	public String m_s3CharCode = "";
	public String m_sDescription = "";
}
