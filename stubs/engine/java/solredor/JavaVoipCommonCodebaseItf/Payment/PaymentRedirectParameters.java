// Stand-in for the native VoIP engine's payment data: browser info and result URLs handed in with a payment start.
package solredor.JavaVoipCommonCodebaseItf.Payment;

public class PaymentRedirectParameters {
	public String m_sBrowserInfoUserAgent = "";
	public String m_sBrowserInfoAcceptHeader = "";
	public String m_sUrlSuccess = "";
	public String m_sUrlFailed = "";
	public String m_sUrlCancelled = "";
	public String m_sUrlProcessing = "";
}
