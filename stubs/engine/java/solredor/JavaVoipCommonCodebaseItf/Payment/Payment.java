// Stand-in for the native VoIP engine's payment service: allowed methods, costs, and starting a payment at the provider.
package solredor.JavaVoipCommonCodebaseItf.Payment;

import java.util.ArrayList;
import java.util.List;

import solredor.JavaVoipCommonCodebaseItf.Engine.Engine;
import solredor.JavaVoipCommonCodebaseItf.Engine.Line;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

/**
 * Requests go to the provider (PAYMETHODS, PAYCOSTS, PAY, PAYGP); its answers come back through the app's
 * {@link IPayment}. A payment stays unpaid until the provider reports otherwise (PAYRESULT).
 */
public class Payment {
	private static final Payment m_cInstance = new Payment();

	private Payment() {
		Engine engine = Engine.getInstance();
		engine.On("PAYMETHODS", line -> {
			PaymentCurrency currency = new PaymentCurrency();
			currency.m_hIsoCode = line.getInt("iso", 0);
			currency.m_s3CharCode = line.get("currency");
			currency.m_sDescription = line.get("description");
			// methods = id:amount,amount,...:gateway:merchant;...
			List<PaymentAllowedMethod> methods = new ArrayList<PaymentAllowedMethod>();
			for (String entry : line.get("methods").split(";")) {
				String[] parts = entry.split(":", -1);
				if (parts.length == 4) {
					PaymentAllowedMethod method = new PaymentAllowedMethod();
					method.m_ePaymentMethod = Integer.parseInt(parts[0]);
					String[] amounts = parts[1].length() == 0 ? new String[0] : parts[1].split(",");
					method.m_lsCreditAmountInCents = new long[amounts.length];
					for (int i = 0; i < amounts.length; i++) {
						method.m_lsCreditAmountInCents[i] = Long.parseLong(amounts[i]);
					}
					method.m_sGooglePay_Gateway = parts[2];
					method.m_sGooglePay_GatewayMerchantID = parts[3];
					methods.add(method);
				}
			}
			IPayment listener = engine.GetPayment();
			if (listener != null) {
				listener.IPaymentAllowedPaymentMethodsResult(currency, methods.toArray(new PaymentAllowedMethod[0]));
			}
		});
		engine.On("PAYMETHODSFAIL", line -> {
			IPayment listener = engine.GetPayment();
			if (listener != null) {
				listener.IPaymentAllowedPaymentMethodsFailed(line.getInt("error", PaymentError.Unknown.getId()));
			}
		});
		engine.On("PAYCOSTS", line -> {
			IPayment listener = engine.GetPayment();
			if (listener != null) {
				listener.IPaymentCalculatedCostsResult(line.getLong("freedays", 0), line.getLong("credit", 0), line.getLong("transcost", 0),
						line.getLong("exclusive", 0), line.getLong("vatcost", 0), line.getLong("vatpercentage", 0), line.getLong("total", 0));
			}
		});
		engine.On("PAYCOSTSFAIL", line -> {
			IPayment listener = engine.GetPayment();
			if (listener != null) {
				listener.IPaymentCalculatedCostsFailed(line.getInt("error", PaymentError.Unknown.getId()));
			}
		});
		engine.On("PAYREDIRECT", line -> {
			// params = name=value&name=value (each URL-encoded)
			List<PaymentRedirectParameter> parameters = new ArrayList<PaymentRedirectParameter>();
			for (String pair : line.get("params").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					Line decoded = Line.parse("P " + pair);
					PaymentRedirectParameter parameter = new PaymentRedirectParameter();
					parameter.m_sName = pair.substring(0, eq);
					parameter.m_sValue = decoded.get(parameter.m_sName);
					parameters.add(parameter);
				}
			}
			IPayment listener = engine.GetPayment();
			if (listener != null) {
				listener.IPaymentStartPaymentRedirect(line.get("url"), parameters.toArray(new PaymentRedirectParameter[0]));
			}
		});
		engine.On("PAYFAIL", line -> {
			IPayment listener = engine.GetPayment();
			if (listener != null) {
				listener.IPaymentStartPaymentFailed(line.getInt("error", PaymentError.Unknown.getId()));
			}
		});
		engine.On("PAYRESULT", line -> {
			IPayment listener = engine.GetPayment();
			if (listener != null) {
				listener.IPaymentStartPaymentResult(line.getInt("status", PaymentStatus.Unknown.getId()), line.getLong("id", 0),
						line.getInt("error", PaymentError.NoError.getId()));
			}
		});
	}

	public static Payment getInstance() {
		return m_cInstance;
	}

	/** Asks for the payment methods the provider allows this account (answer: IPaymentAllowedPaymentMethods*). */
	public void RequestAllowedPaymentMethods() {
		Request(new Line("PAYMETHODS"), IPayment::IPaymentAllowedPaymentMethodsFailed);
	}

	public void CalculateCosts(int iPaymentMethod, long lAmountCents) {
		Request(new Line("PAYCOSTS").put("method", iPaymentMethod).put("cents", lAmountCents), IPayment::IPaymentCalculatedCostsFailed);
	}

	/** Starts a payment by redirect: the provider answers with the page to post to (IPaymentStartPaymentRedirect). */
	public void StartPayment(long lAmountCents, PaymentRedirectParameters cParameters, int iPaymentMethod) {
		Request(Browser(new Line("PAY").put("method", iPaymentMethod).put("cents", lAmountCents), cParameters), IPayment::IPaymentStartPaymentFailed);
	}

	/** Starts a payment with a Google Pay gateway token. */
	public void StartPaymentGooglePay(long lAmountCents, PaymentRedirectParameters cParameters, String sToken, String sCardNetwork,
			String sCardDetails) {
		Request(Browser(new Line("PAYGP").put("method", PaymentMethod.eGooglePay.getId()).put("cents", lAmountCents), cParameters)
				.put("token", sToken).put("network", sCardNetwork).put("details", sCardDetails), IPayment::IPaymentStartPaymentFailed);
	}

	private static Line Browser(Line line, PaymentRedirectParameters p) {
		return line.put("useragent", p.m_sBrowserInfoUserAgent).put("accept", p.m_sBrowserInfoAcceptHeader)
				.put("success", p.m_sUrlSuccess).put("failed", p.m_sUrlFailed).put("cancelled", p.m_sUrlCancelled)
				.put("processing", p.m_sUrlProcessing);
	}

	private interface Failure {
		void Report(IPayment listener, int error);
	}

	/** Sends a request; when not logged on (or the line is down) the failure goes back through the given callback. */
	private static void Request(final Line request, final Failure failure) {
		final boolean loggedOn = UserAccount.getInstance().IsLoggedOn();
		Engine.getInstance().Post(() -> {
			if (!loggedOn || !Engine.getInstance().Send(request)) {
				IPayment listener = Engine.getInstance().GetPayment();
				if (listener != null) {
					failure.Report(listener, PaymentError.NotLoggedOn.getId());
				}
			}
		});
	}
}
