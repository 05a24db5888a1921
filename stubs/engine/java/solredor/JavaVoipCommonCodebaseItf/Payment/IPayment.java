// Stand-in for the native VoIP engine's payment callback interface (allowed methods, costs, payment start/result).
package solredor.JavaVoipCommonCodebaseItf.Payment;

public interface IPayment {
	void IPaymentAllowedPaymentMethodsFailed(int error);

	void IPaymentAllowedPaymentMethodsResult(PaymentCurrency paymentCurrency, PaymentAllowedMethod[] paymentAllowedMethods);

	void IPaymentCalculatedCostsFailed(int nError);

	void IPaymentCalculatedCostsResult(long nFreeDays, long nCreditAmountCents, long nTransCostMilliCents, long nExclusiveAmount,
			long nVatCostMilliCents, long nVatPercentage, long nIncassoAmount);

	void IPaymentStartPaymentRedirect(String sRedirectURL, PaymentRedirectParameter[] parameters);

	void IPaymentStartPaymentFailed(int nError);

	void IPaymentStartPaymentResult(int nStatus, long nPaymentID, int nError);
}
