// Stand-in for the native VoIP engine's call-control callback interface (progress and charges of a VoIP call).
package solredor.JavaVoipCommonCodebaseItf.CallControl;

/**
 * Money values are micro-units of the account currency (1000000 = 1.00).
 */
public interface ICallControl {
	void Ringing(int iSystemReference);

	void Connected(int iSystemReference);

	void Charge(int iSystemReference, long lSetupCharge, long lTariff, int iTariffInterval);

	/** End causes: 1 Normal, 2 Busy, 3 NoAnswer, 4 SystemFailure, 5 ExternalProtocolCause, 7 BalanceTooLow, 8/9 InvalidNumber,
	 * 10 ServiceNotAllowdForThisLabel, 11 SIP_Unauthorized, 12 SIP_PaymentRequired, 13 SIP_Unspecified_Error, 16 Timeout,
	 * 17 NetworkFailure. */
	void End(int iSystemReference, int iEndCause, String sInfo);

	void TotalCharge(int iSystemReference, boolean bValidTotalCharge, long lChargeMicroCents, int iDurationMs);

	void IChargeInfoFailed(int iSystemReference);

	void IChargeInfoSuccess(int iSystemReference, long lPreCallInfo, long lTariff, int iInfoInterval);
}
