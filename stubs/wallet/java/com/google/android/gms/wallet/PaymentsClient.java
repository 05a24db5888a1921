// Stand-in for Google Pay's com.google.android.gms.wallet.PaymentsClient (play-services-wallet is not served).
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Google Pay is not ready to pay here: isReadyToPay answers false and loadPaymentData fails with
 * ERROR_CODE_SERVICE_UNAVAILABLE. Only a test's own call to {@link #setReadyToPay} makes it ready; then
 * loadPaymentData answers as if the user picked a card: a PAYMENT_GATEWAY token for the request's gateway and amount.
 */
public class PaymentsClient {
	private static volatile boolean readyToPay;

	private final Activity activity;
	private final Wallet.WalletOptions options;

	PaymentsClient(Activity activity, Wallet.WalletOptions options) {
		this.activity = activity;
		this.options = options;
	}

	/** Test switch: makes Google Pay (not) ready to pay on this device. */
	public static void setReadyToPay(boolean ready) {
		readyToPay = ready;
	}

	/**
	 * The request is ignored and the answer is only the static switch, unlike the real client,
	 * which checks the request's payment methods.
	 */
	public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
		return Tasks.forResult(readyToPay);
	}

	/**
	 * Answers at once with no user step, unlike the real client, whose task needs a resolution
	 * that shows the payment sheet.
	 */
	public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
		if (!readyToPay) {
			return Tasks.forException(new ApiException(new Status(WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE, "Google Pay is not available")));
		}
		try {
			JSONObject in = new JSONObject(request.json);
			JSONObject gateway = in.getJSONArray("allowedPaymentMethods").getJSONObject(0)
					.getJSONObject("tokenizationSpecification").getJSONObject("parameters");
			JSONObject transaction = in.getJSONObject("transactionInfo");
			JSONObject token = new JSONObject().put("gateway", gateway.optString("gateway"))
					.put("gatewayMerchantId", gateway.optString("gatewayMerchantId")).put("id", UUID.randomUUID().toString())
					.put("amount", transaction.optString("totalPrice")).put("currency", transaction.optString("currencyCode"))
					.put("environment", options.environment == WalletConstants.ENVIRONMENT_TEST ? "TEST" : "PRODUCTION");
			JSONObject info = new JSONObject().put("cardNetwork", "VISA").put("cardDetails", "1111")
					.put("billingAddress", new JSONObject().put("name", "Card Holder"));
			JSONObject method = new JSONObject().put("type", "CARD").put("description", "Visa \u2022\u2022\u2022\u2022 1111").put("info", info)
					.put("tokenizationData", new JSONObject().put("type", "PAYMENT_GATEWAY").put("token", token.toString()));
			return Tasks.forResult(new PaymentData(new JSONObject().put("apiVersion", 2).put("apiVersionMinor", 0)
					.put("paymentMethodData", method).toString()));
		} catch (JSONException e) {
			return Tasks.forException(new ApiException(new Status(WalletConstants.ERROR_CODE_SERVICE_UNAVAILABLE, e.getMessage())));
		}
	}
}
