/*
 * Builds the JSON requests for the Google Pay client, and the client itself. baseRequest and
 * baseCardPaymentMethod return a new object on every call, so getPaymentDataRequest can extend
 * them without touching any other request. The readiness request carries the card method without
 * tokenization. The payment request adds the gateway details and the final price. The request
 * builders return null instead of throwing when JSON building fails.
 */
package googlepay;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google Pay API (version 2.0) requests of the buy-credit page: cards only, tokenized for
 * the payment gateway the server names, with the billing address (its name goes to the server
 * with the token).
 */
public class PaymentApi {

    private PaymentApi() {
    }

    private static JSONObject baseRequest() throws JSONException {
        return new JSONObject()
                .put("apiVersion", 2)
                .put("apiVersionMinor", 0);
    }

    private static JSONObject baseCardPaymentMethod() throws JSONException {
        // Accepts both card numbers and device tokens (PAN_ONLY, CRYPTOGRAM_3DS) on the five
        // listed networks; format MIN asks for the smallest billing address form.
        JSONObject parameters = new JSONObject()
                .put("allowedAuthMethods", new JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", new JSONArray().put("AMEX").put("DISCOVER").put("JCB").put("MASTERCARD").put("VISA"))
                .put("billingAddressRequired", true)
                .put("billingAddressParameters", new JSONObject().put("format", "MIN"));
        return new JSONObject()
                .put("type", "CARD")
                .put("parameters", parameters);
    }

    /**
     * @return the IsReadyToPayRequest JSON, or null if it cannot be built
     */
    public static JSONObject getIsReadyToPayRequest() {
        try {
            return baseRequest()
                    .put("allowedPaymentMethods", new JSONArray().put(baseCardPaymentMethod()));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @param totalPrice        the amount to pay, e.g. "12.50"
     * @param currencyCode      ISO 4217 code, e.g. "EUR"
     * @param gateway           the gateway the server allows for Google Pay
     * @param gatewayMerchantId the merchant id at that gateway
     * @return the PaymentDataRequest JSON, or null if it cannot be built
     */
    public static JSONObject getPaymentDataRequest(String totalPrice, String currencyCode, String gateway, String gatewayMerchantId) {
        try {
            // A null gateway or gatewayMerchantId raises no error: org.json's put removes the key
            // instead.
            JSONObject tokenization = new JSONObject()
                    .put("type", "PAYMENT_GATEWAY")
                    .put("parameters", new JSONObject()
                            .put("gateway", gateway)
                            .put("gatewayMerchantId", gatewayMerchantId));
            JSONObject cardPaymentMethod = baseCardPaymentMethod()
                    .put("tokenizationSpecification", tokenization);
            // FINAL marks the amount as the one to be charged, not an estimate.
            JSONObject transactionInfo = new JSONObject()
                    .put("totalPrice", totalPrice)
                    .put("totalPriceStatus", "FINAL")
                    .put("currencyCode", currencyCode);
            return baseRequest()
                    .put("allowedPaymentMethods", new JSONArray().put(cardPaymentMethod))
                    .put("transactionInfo", transactionInfo);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A debuggable build talks to the Google Pay test environment, a release build to production.
     */
    public static PaymentsClient createPaymentsClient(Activity activity) {
        // Tests one bit of the application flags; it is set for builds marked debuggable.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Wallet.WalletOptions walletOptions = new Wallet.WalletOptions.Builder()
                .setEnvironment(debuggable ? WalletConstants.ENVIRONMENT_TEST : WalletConstants.ENVIRONMENT_PRODUCTION)
                .build();
        return Wallet.getPaymentsClient(activity, walletOptions);
    }
}
