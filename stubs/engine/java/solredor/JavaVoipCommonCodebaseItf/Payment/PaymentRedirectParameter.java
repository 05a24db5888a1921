// Stand-in for the native VoIP engine's payment data: one form field to post to the payment redirect page.
package solredor.JavaVoipCommonCodebaseItf.Payment;

public class PaymentRedirectParameter {
	public String m_sName = "";
	public String m_sValue = "";
}
