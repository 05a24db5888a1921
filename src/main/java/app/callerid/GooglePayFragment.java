/*
 * Runs a credit purchase page for the single payment method named by the fragment argument. It
 * lists the credit amounts that phoneDataControl allows for that method, and it asks the Payment
 * singleton to price the chosen amount. It then starts either a Google Pay sheet or a redirect
 * payment shown in an embedded WebView. Payment results come back as named broadcasts that refill
 * the cost views. The amounts in those views are parsed back when Pay is clicked. The WebView
 * stops at any URL containing "PaymentResult=" and shows the outcome in an alert; the
 * resultFinished flag decides how that result text is cut.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.Payment.Payment;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentAllowedMethod;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentCurrency;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentError;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentMethod;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentRedirectParameters;
import solredor.JavaVoipCommonCodebaseItf.Payment.PaymentStatus;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import app.call.AppUserControl;

import logging.ThreadGuard;
import googlepay.PaymentApi;
import app.util.ResourceUtils;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Implements the URL callback so onGetUrlSuccess and onGetUrlFailed can load pages into, or reset,
 * the same WebView that the redirect flow uses.
 */
public class GooglePayFragment extends BaseFragment implements AppUserControl.UrlCallback {
    /**
     * Request code passed to AutoResolveHelper.resolveTask in onPayClicked. onActivityResult
     * matches it to recognise the Google Pay sheet's answer.
     */
    private static final int LOAD_PAYMENT_DATA_REQUEST_CODE = 991;

    /**
     * Created in onCreate only for the Google Pay method and null for every other method.
     * checkReadyToPay skips its query while it is null, and requestPaymentData needs it to be set.
     */
    private PaymentsClient paymentsClient;
    /**
     * Parsed from the "PaymentMethod" argument in onCreate. onCreateView, onPayClicked and the
     * allowed-method matching all use it without a null check, so the argument must be present.
     */
    private PaymentMethod paymentMethod;

    /**
     * Credit amount in major currency units, read from the screen on each Pay click and later sent
     * as cents.
     */
    private double price;
    /**
     * ISO three-letter code, filled once a payment currency is known. It stays null until then and
     * is passed as is to requestPaymentData.
     */
    private String currencyCode;
    /**
     * Gateway and merchant id are taken from the matching allowed-method entry and are used only
     * for the Google Pay request.
     */
    private String gateway;
    private String gatewayMerchantId;

    private TextView totalCostsLabel;
    private TextView totalCostsCurrency;
    private TextView totalCostsValue;

    private TextView statusText;
    private TextView tokenText;
    private RelativeLayout googlePayButton;

    private AppCompatButton payButton;

    private TableRow noMethodRow;
    private TableRow methodRow;
    private TextView paymentMethodValue;
    private ImageView paymentIcon;
    private TableRow freeDaysRow;
    private TextView freeDaysValue;
    private TextView amountReceiveLabel;
    private TextView amountReceiveCurrency;
    private TextView amountReceiveValue;
    private TextView handlingFeeLabel;
    private TextView handlingFeeCurrency;
    private TextView handlingFeeValue;
    private TextView vatLabel;
    private TextView vatCurrency;
    private TextView vatValue;

    private TextInputLayout dropdownLayout;
    private AutoCompleteTextView productDropdown;

    private WebView webView;
    private WebViewClient webViewClient;
    /**
     * Latest list from phoneDataControl, replaced on each load of allowed methods.
     */
    private ArrayList allowedMethods;
    private boolean isReady;
    /**
     * True while no WebView payment flow is pending. onGetUrlSuccess and any non-result page start
     * set it to false, and onPageStarted uses it to decide how a PaymentResult URL is cut.
     */
    private boolean resultFinished;
    /**
     * System.nanoTime of the last successful URL callback, or 0 after a failed one.
     */
    private long lastLoadTime;

    /**
     * Layout resource this page inflates, exposed statically so callers can reference it without
     * an instance.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_google_pay;
    }

    /**
     * Starts with resultFinished true, so a PaymentResult URL seen before any flow begins takes
     * the first branch of onPageStarted.
     */
    public GooglePayFragment() {
        super();
        allowedMethods = new ArrayList();
        resultFinished = true;
        lastLoadTime = 0;
        mTitle = "Buy Credits";
    }

    /**
     * Binds the WebView and installs a client that stops at result URLs. If the layout has no such
     * view, webView stays null and no client is installed.
     */
    private void setupWebView(View view) {
        webView = view.findViewById(R.id.webViewGooglePay);
        if (webView != null) {
            webView.setWebChromeClient(new WebChromeClient());
            WebSettings webViewSettings = webView.getSettings();
            webViewSettings.setJavaScriptEnabled(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    super.onPageFinished(webView, url);

                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    Log.d("PAYMENTFRAGMENT", "[onPageFinished] Web Page is loaded: " + url + ", m_GoolePayResultFinished: " + resultFinished);

                    if (!resultFinished) {
                        if (url.contains("Transaction")) {
                            GooglePayFragment.this.webView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (resultFinished && url.contains("PaymentResult=")) {
                        Log.d("PAYMENTFRAGMENT", "onPageStarted: " + url + " -> Stop loading WebView!");
                        view.stopLoading();
                        view.setVisibility(View.INVISIBLE);

                        int iIndex = url.lastIndexOf("PaymentResult=");
                        // Keeps the prefix: ".../PaymentResult=Success" yields
                        // "PaymentResult=Success", which showPaymentResult still matches
                        // case-insensitively.
                        String sResult = url.substring(iIndex, url.length());
                        showPaymentResult(sResult);
                    } else {
                        Log.d("PAYMENTFRAGMENT", "onPageStarted: " + url + ", m_GoolePayResultFinished: " + resultFinished);
                        // Any page start that does not take the branch above marks the flow as
                        // pending. This also affects the override rule and onPageFinished.
                        resultFinished = false;

                        if (url.contains("PaymentResult=")) {
                            Log.d("PAYMENTFRAGMENT", "onPageStarted: " + url + " -> Stop loading WebView!");
                            view.stopLoading();
                            view.setVisibility(View.INVISIBLE);

                            int iIndex = url.lastIndexOf("PaymentResult=");
                            // Skips the 14 characters of "PaymentResult=", so
                            // ".../PaymentResult=Failed" yields just "Failed".
                            String sResult = url.substring(iIndex + 14, url.length());
                            showPaymentResult(sResult);
                        } else {
                            // Only ordinary pages reach the default handling; result URLs never
                            // start loading further.
                            super.onPageStarted(view, url, favicon);
                        }
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String sUrl = request.getUrl().toString();
                    boolean bLoadUrl = false;
                    if (!resultFinished && sUrl.contains("buy_credit")) {
                        bLoadUrl = true;
                    }

                    Log.d("PAYMENTFRAGMENT", "[shouldOverrideUrlLoading] url: " + sUrl + " -> Stop loading WebView!");
                    return bLoadUrl;
                }
            };

            webView.setWebViewClient(webViewClient);
        }
    }

    /**
     * Fills the cost rows with Locale.US formatting, so the decimal separator is always a dot.
     * onPayClicked depends on this when it parses amountReceiveValue.
     */
    private void showCosts(double freeDays, double creditAmount, double handlingFees, double vatCostPercent, double vatCost, double totalCost) {
        // Rounds the VAT percentage to a whole number before adding the percent sign: 21.0 becomes
        // "21" and then "21%".
        String vatPercentFormat = String.format(Locale.US,"%.0f", vatCostPercent);
        vatLabel.setText(String.format(Locale.US, getResources().getString(R.string.google_pay_vat), vatPercentFormat + "%"));
        freeDaysValue.setText(String.format(Locale.US, "%.0f", freeDays));
        amountReceiveValue.setText(String.format(Locale.US,"%.2f", creditAmount));
        handlingFeeValue.setText(String.format(Locale.US, "%.2f", handlingFees));
        vatValue.setText(String.format(Locale.US, "%.2f", vatCost));
        totalCostsValue.setText(String.format(Locale.US, "%.2f", totalCost));

        // The free-days row is shown only when at least one free day comes with the purchase.
        if (freeDays > 0) {
            freeDaysRow.setVisibility(View.VISIBLE);
        } else {
            freeDaysRow.setVisibility(View.GONE);
        }
    }

    /**
     * Puts the formatted amount strings into the dropdown. Picking one fires the item listener set
     * in onCreateView.
     */
    private void showAmountOptions(String[] options) {
        ArrayAdapter adapter = new ArrayAdapter(getContext(), R.layout.google_pay_list_item, options);

        productDropdown.setAdapter(adapter);
    }

    /**
     * Sets the currency symbol and code, then finds the first allowed-method entry for this page's
     * method that has credit amounts. It shows those amounts and stores its gateway data. Needs
     * the views bound in onCreateView.
     */
    private void loadAllowedMethods() {
        // Fallback symbol, kept when the currency is null or its ISO numeric code is none of the
        // three handled here.
        String currencySymbol = getResources().getString(R.string.google_pay_dollar);
        PaymentCurrency currency = getApp().phoneDataControl.getPaymentCurrency();
        ArrayList allowedMethods = getApp().phoneDataControl.getAllowedPaymentMethods();
        if (currency != null) {
            if (currency.m_hIsoCode == 978) {
                currencySymbol = getResources().getString(R.string.google_pay_euro);
            } else if (currency.m_hIsoCode == 840) {
                currencySymbol = getResources().getString(R.string.google_pay_dollar);
            } else if (currency.m_hIsoCode == 826) {
                currencySymbol = getResources().getString(R.string.google_pay_pound);
            }

            setCurrencySymbol(currencySymbol);
            // Updated only when a currency is known; otherwise the previous value, possibly null,
            // is kept.
            currencyCode = currency.m_s3CharCode;
        }

        if (allowedMethods != null) {
            this.allowedMethods = (ArrayList) allowedMethods;
            for(Object objAllowedMethod: allowedMethods) {
                PaymentAllowedMethod allowedMethod = (PaymentAllowedMethod)objAllowedMethod;
                // Compares numeric ids. An entry for this method with an empty amount list is
                // passed over without changing visibility.
                if (paymentMethod.getId() == allowedMethod.m_ePaymentMethod) {
                    if (allowedMethod.m_lsCreditAmountInCents.length > 0) {
                        String[] asCreditAmounts = new String[allowedMethod.m_lsCreditAmountInCents.length];
                        for(int i = 0; i < allowedMethod.m_lsCreditAmountInCents.length; i++) {
                            // Converts each amount from cents: 1000 becomes 10.0 and then
                            // "<symbol> 10.00". The dropdown listener relies on this "symbol,
                            // space, number" shape.
                            double classicAmount = allowedMethod.m_lsCreditAmountInCents[i] / 100.0;
                            asCreditAmounts[i] = String.format(Locale.US, "%s %.2f", currencySymbol, classicAmount);
                        }

                        if (asCreditAmounts.length > 0) {
                            setPaymentVisibility(View.VISIBLE);
                            showAmountOptions(asCreditAmounts);
                        } else {
                            setPaymentVisibility(View.GONE);
                        }

                        gateway = allowedMethod.m_sGooglePay_Gateway;
                        gatewayMerchantId = allowedMethod.m_sGooglePay_GatewayMerchantID;
                        // Stops at the first matching entry, so later entries for the same method
                        // are ignored here.
                        break;
                    }
                }
            }
        } else {
            // With no list at all, the page shows the no-products state.
            setPaymentVisibility(View.GONE);
        }
    }

    /**
     * Reports the Google Pay status code to the log and in a long toast.
     */
    private void showPaymentError(int errorCode) {
        Log.d("loadPaymentData failed", String.format("Error code: %d", errorCode));
        Toast.makeText(getActivity(), String.format(Locale.US, "Payment Request Failed -> Error code: %d", errorCode), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts a redirect payment. The server side is expected to answer with the
     * PAYMENT_START_PAYMENT_REDIRECT broadcast, which posts the redirect page into the WebView.
     */
    private void startPayment(int paymentMethod) {
        PaymentRedirectParameters redirectParameters = new PaymentRedirectParameters();
        String sUserAgent = webView.getSettings().getUserAgentString();
        String sLabelName = getApp().userControl.getLabelName();
        redirectParameters.m_sBrowserInfoUserAgent = sUserAgent;
        redirectParameters.m_sBrowserInfoAcceptHeader = "text/html";
        // These four result URLs are the ones onPageStarted detects by their "PaymentResult="
        // part. They differ only in the status word after it.
        redirectParameters.m_sUrlSuccess = "https://www." + sLabelName + "/PaymentResult=Success";
        redirectParameters.m_sUrlFailed = "https://www." + sLabelName + "/PaymentResult=Failed";
        redirectParameters.m_sUrlCancelled = "https://www." + sLabelName + "/PaymentResult=Cancelled";
        redirectParameters.m_sUrlProcessing = "https://www." + sLabelName + "/PaymentResult=Processing";

        // Made visible before the start call so the redirect page appears as soon as it is posted.
        webView.setVisibility(View.VISIBLE);

        // Sends the amount in cents, rounded rather than truncated: 10.0 gives 1000, and 9.99
        // gives 999 even though 9.99 * 100 is slightly below 999.
        Payment.getInstance().StartPayment(Math.round(price * 100), redirectParameters, paymentMethod);

        // Re-enables the button disabled in onPayClicked right after the request is issued, not
        // when the payment ends.
        payButton.setClickable(true);
    }

    /**
     * Extracts the Google Pay token and card details and starts the server-side payment with the
     * same redirect URLs as startPayment, so a 3-D style redirect ends at the same WebView check.
     */
    private void handlePaymentData(PaymentData paymentData) {
        String paymentInfo = paymentData.toJson();
        if (paymentInfo == null) {
            return;
        }

        try {
            // Any missing key among paymentMethodData, tokenizationData, token, info,
            // billingAddress, name, cardNetwork or cardDetails throws JSONException. In that case
            // no payment is started.
            JSONObject paymentMethodData = new JSONObject(paymentInfo).getJSONObject("paymentMethodData");

            JSONObject tokenizationData = paymentMethodData.getJSONObject("tokenizationData");
            String tokenString = tokenizationData.getString("token");

            String adressName = paymentMethodData.getJSONObject("info")
                               .getJSONObject("billingAddress").getString("name");

            String cardNetwork = paymentMethodData.getJSONObject("info")
                                .getString("cardNetwork");

            String cardDetails = paymentMethodData.getJSONObject("info")
                                .getString("cardDetails");

            Log.d("Google Pay", "Price: " + price + ", cardNetwork: " + cardNetwork + ", cardDetails: " + cardDetails);

            PaymentRedirectParameters redirectParameters = new PaymentRedirectParameters();
            String sUserAgent = webView.getSettings().getUserAgentString();
            String sLabelName = getApp().userControl.getLabelName();
            redirectParameters.m_sBrowserInfoUserAgent = sUserAgent;
            redirectParameters.m_sBrowserInfoAcceptHeader = "text/html";
            redirectParameters.m_sUrlSuccess = "https://www." + sLabelName + "/PaymentResult=Success";
            redirectParameters.m_sUrlFailed = "https://www." + sLabelName + "/PaymentResult=Failed";
            redirectParameters.m_sUrlCancelled = "https://www." + sLabelName + "/PaymentResult=Cancelled";
            redirectParameters.m_sUrlProcessing = "https://www." + sLabelName + "/PaymentResult=Processing";

            webView.setVisibility(View.VISIBLE);

            // The amount comes from price, the credit amount, in cents. The totals string sent to
            // the Google Pay sheet is a different value.
            Payment.getInstance().StartPaymentGooglePay(Math.round(price * 100), redirectParameters, tokenString, cardNetwork, cardDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks Google Pay whether this device can pay and stores the answer through onReadyResult. Any
     * failure to build the request or run the query writes the failure text into statusText.
     */
    private void checkReadyToPay() {
        JSONObject json = PaymentApi.getIsReadyToPayRequest();
        if (json == null) {
            statusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
            return;
        }

        IsReadyToPayRequest request = IsReadyToPayRequest.fromJson(json.toString());
        if (request == null) {
            statusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
            return;
        }

        // For methods other than Google Pay there is no client, so nothing is queried and no
        // message is written.
        if (paymentsClient != null) {
            Task<Boolean> task = paymentsClient.isReadyToPay(request);
            task.addOnCompleteListener(new OnCompleteListener<Boolean>() {
                @Override
                public void onComplete(Task<Boolean> task) {
                    if (task.isSuccessful()) {
                        onReadyResult(task.getResult());
                    } else {
                        statusText.setText(getActivity().getString(R.string.is_ready_to_pay_failed));
                        Log.d("isReadyToPay failed", task.getException().getMessage());
                    }
                }
            });
        }
    }

    /**
     * Writes the same symbol into all four currency columns.
     */
    private void setCurrencySymbol(String currencySymbol) {
        amountReceiveCurrency.setText(String.format(Locale.US, currencySymbol));
        handlingFeeCurrency.setText(String.format(Locale.US, currencySymbol));
        vatCurrency.setText(String.format(Locale.US, currencySymbol));
        totalCostsCurrency.setText(String.format(Locale.US, currencySymbol));
    }

    /**
     * Needs statusText, noMethodRow, dropdownLayout and methodRow already bound, so it can only
     * run after onCreateView has looked them up.
     */
    private void setPaymentVisibility(int visibility) {
        // GONE also shows the no-products row and message and disables the dropdown. Any other
        // value reverses that. The Google Pay button follows it on the Google Pay page only.
        if (visibility == View.GONE) {
            String messageString = String.format(Locale.US, getResources().getString(R.string.google_pay_no_products));
            statusText.setText(messageString);

            noMethodRow.setVisibility(View.VISIBLE);

            dropdownLayout.setEnabled(false);
        } else {
            // Clears the status only if it still holds the no-products text, so ready-to-pay
            // messages survive.
            if (statusText.getText().toString().equals(getResources().getString(R.string.google_pay_no_products))) {
                statusText.setText("");
            }
            noMethodRow.setVisibility(View.GONE);

            dropdownLayout.setEnabled(true);
        }

        methodRow.setVisibility(visibility);
        if (paymentMethod == PaymentMethod.eGooglePay) {
            googlePayButton.setVisibility(visibility);
        }
    }

    /**
     * Records the device's readiness. Only a negative answer changes the status text.
     */
    private void onReadyResult(boolean readyResult) {
        isReady = readyResult;

        if (!readyResult) {
            statusText.setText(getActivity().getString(R.string.google_pay_unavailable));
        }
    }

    /**
     * Shows the result text in an alert. The OK button leaves the page only for a successful
     * payment.
     */
    private void showPaymentResult(final String result) {
        String title = getResources().getString(R.string.google_pay_alert_title);
        String message = "Payment Result: " + result;
        String buttonLabelOk = getResources().getString(R.string.Global_ButtonTextOk);

        getApp().userControl.showAlert(title, message, new AppUserControl.AlertInfo.DialogButton(buttonLabelOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Matches both "PaymentResult=Success" and "Success", the two forms onPageStarted
                // can pass. "Failed", "Cancelled" and "Processing" keep the page open.
                if (result.toLowerCase(Locale.US).contains("success")) {
                    getActivity().onBackPressed();
                }
            }
        }), null);
    }

    /**
     * Returns null when PaymentApi builds no request JSON. Otherwise it returns the load task,
     * which needs paymentsClient and so only works on the Google Pay page.
     */
    public Task requestPaymentData(String priceString, String currencyCode, String gateway, String gatewayMerchantId) {
        JSONObject requestPaymentJson = PaymentApi.getPaymentDataRequest(priceString, currencyCode, gateway, gatewayMerchantId);
        if (requestPaymentJson == null) {
            return null;
        }

        PaymentDataRequest request = PaymentDataRequest.fromJson(requestPaymentJson.toString());

        return paymentsClient.loadPaymentData(request);
    }

    // Click handler of the Google Pay and the redirect payment buttons
    public void onPayClicked(View view) {
        // Reads back the credit amount written by showCosts. Because of the Locale.US formatting,
        // "10.00" parses as 10.0.
        price = Double.parseDouble(amountReceiveValue.getText().toString());
        // Before any amount is priced the view reads "0.00", so the click stops here with a toast.
        if (price <= 0) {
            Toast.makeText(getActivity(), "Please select credit amount.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The Google Pay sheet is shown the total including fees and VAT, while price keeps the
        // credit amount.
        String priceString = totalCostsValue.getText().toString();
        switch (paymentMethod) {
            case eGooglePay:
                // Blocks repeated taps until onActivityResult answers for this request code.
                googlePayButton.setClickable(false);

                // The sheet's answer returns through onActivityResult with
                // LOAD_PAYMENT_DATA_REQUEST_CODE.
                AutoResolveHelper.resolveTask(requestPaymentData(priceString, currencyCode, gateway, gatewayMerchantId), getActivity(), LOAD_PAYMENT_DATA_REQUEST_CODE);
                break;
            case ePayPal:
            case eiDEAL:
            case eMastercard:
            case eMisterCash:
            case eVisa:
                // Disabled only briefly: startPayment makes the button clickable again after
                // issuing the request.
                payButton.setClickable(false);

                startPayment(paymentMethod.getId());
                break;
            default:
                // Methods with no flow only disable the button.
                payButton.setClickable(false);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key yields 0, which is then parsed like any other method number.
            int paymentMethodNumber = getArguments().getInt("PaymentMethod");
            paymentMethod = PaymentMethod.parse(paymentMethodNumber);
        }

        if (paymentMethod == PaymentMethod.eGooglePay) {
            paymentsClient = PaymentApi.createPaymentsClient(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View
                view = inflater.inflate(R.layout.fragment_google_pay, container, false);

        noMethodRow = (TableRow) view.findViewById(R.id.rowNoPaymentMethod);
        methodRow = (TableRow) view.findViewById(R.id.rowPaymentMethod);
        paymentMethodValue = (TextView) view.findViewById(R.id.txtPaymentMethodValue);
        paymentIcon = (ImageView) view.findViewById(R.id.imagePaymentIcon);

        statusText = (TextView) view.findViewById(R.id.google_pay_status);
        tokenText = (TextView) view.findViewById(R.id.google_pay_token);

        googlePayButton = (RelativeLayout) view.findViewById(R.id.googlePayButton);

        googlePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayClicked(view);
            }
        });

        isReady = false;
        // Call to check if Google Pay is available to be called.
        checkReadyToPay();

        payButton = view.findViewById(R.id.idealButton);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPayClicked(view);
            }
        });
        paymentMethodValue.setText(paymentMethod.toString());
        // Redirect methods use the plain button by default; the Google Pay case below swaps the
        // two buttons.
        googlePayButton.setVisibility(View.INVISIBLE);
        payButton.setVisibility(View.VISIBLE);
        payButton.setText("Buy with " + paymentMethod.toString());

        switch (paymentMethod) {
            case eGooglePay:
                paymentIcon.setImageDrawable(ResourceUtils.getDrawable(getContext(), R.drawable.google_pay_mark_24));
                googlePayButton.setVisibility(View.VISIBLE);
                payButton.setVisibility(View.INVISIBLE);
                break;
            case ePayPal:
                paymentIcon.setImageDrawable(ResourceUtils.getDrawable(getContext(), R.drawable.icon_paypal_24dp));
                break;
            case eiDEAL:
                paymentIcon.setImageDrawable(ResourceUtils.getDrawable(getContext(), R.drawable.ideal_logo_24dp));
                break;
            case eMastercard:
                paymentIcon.setImageDrawable(ResourceUtils.getDrawable(getContext(), R.drawable.icon_mastercard_24dp));
                break;
            case eMisterCash:
                // Replaces the enum text with a display name in both the label and the button.
                paymentMethodValue.setText("Bancontact");
                payButton.setText("Buy with Bancontact");
                paymentIcon.setImageDrawable(ResourceUtils.getDrawable(getContext(), R.drawable.icon_bancontact_original_logo_rgb_32dp));
                break;
            case eVisa:
                paymentIcon.setImageDrawable(ResourceUtils.getDrawable(getContext(), R.drawable.icon_visa_48dp));
                break;
            // Unknown methods hide the icon and both buttons, so no payment can be started from
            // this page.
            default:
                paymentMethodValue.setText(getResources().getString(R.string.google_pay_alert_title));
                paymentIcon.setVisibility(View.INVISIBLE);
                payButton.setVisibility(View.INVISIBLE);
                googlePayButton.setVisibility(View.INVISIBLE);
                break;
        }

        freeDaysRow = (TableRow) view.findViewById(R.id.rowFreeDays);
        freeDaysValue = (TextView) view.findViewById(R.id.txtFreeDaysValue);
        amountReceiveLabel = (TextView) view.findViewById(R.id.txtAmountReceiveLabel);
        amountReceiveCurrency = (TextView) view.findViewById(R.id.txtAmountReceiveCurrency);
        amountReceiveValue = (TextView) view.findViewById(R.id.txtAmountReceiveValue);
        handlingFeeLabel = (TextView) view.findViewById(R.id.txtHandlingFeeLabel);
        handlingFeeCurrency = (TextView) view.findViewById(R.id.txtHandlingFeeCurrency);
        handlingFeeValue = (TextView) view.findViewById(R.id.txtHandlingFeeValue);
        vatLabel = (TextView) view.findViewById(R.id.txtVatLabel);
        vatCurrency = (TextView) view.findViewById(R.id.txtVatCurrency);
        vatValue = (TextView) view.findViewById(R.id.txtVatValue);
        totalCostsLabel = (TextView) view.findViewById(R.id.txtTotalCostsLabel);
        totalCostsCurrency = (TextView) view.findViewById(R.id.txtTotalCostsCurrency);
        totalCostsValue = (TextView) view.findViewById(R.id.txtTotalCostsValue);

        dropdownLayout = (TextInputLayout) view.findViewById(R.id.dropdown_layout_handler);
        // Styles the amount picker as an outlined box with small rounded corners.
        dropdownLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        dropdownLayout.setBoxCornerRadii(5, 5, 5, 5);

        productDropdown = (AutoCompleteTextView) view.findViewById(R.id.dropdown_field_google_pay_products);
        productDropdown.setDropDownBackgroundDrawable(new ColorDrawable(ResourceUtils.getColor(getContext(),R.color.bottomsheet_background)));

        AppUserControl appController = getApp().userControl;
        // Needs the four currency views bound just above. loadAllowedMethods may replace this
        // symbol with the payment currency's symbol.
        setCurrencySymbol(appController.getCurrencySymbol());

        String labelName = appController.getLabelName();
        String textString = String.format(Locale.US, getResources().getString(R.string.google_pay_label_credit));
        SpannableString stringLabel = new SpannableString(labelName + " " + textString);
        // Bolds only the label-name part of "<label> <credit text>", from index 0 to the name's
        // length.
        stringLabel.setSpan(new StyleSpan(Typeface.BOLD), 0, labelName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountReceiveLabel.setText(stringLabel);

        // Zeros make every amount read "0.00", which the Pay click rejects until a product is
        // priced.
        showCosts(0, 0, 0, 0, 0,0);
        // Starts in the no-products state; loadAllowedMethods below, or its broadcast later,
        // reveals the options.
        setPaymentVisibility(View.GONE);

        loadAllowedMethods();

        productDropdown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drops the first two characters, the symbol and space of a one-character symbol.
                // "$ 10.00" becomes "10.00" and then 1000.0 cents.
                String creditCents = productDropdown.getText().toString().substring(2);
                double amount = Double.parseDouble(creditCents) * 100;

                // The priced result arrives as the PAYMENT_CALCULATED_COSTS broadcast, which fills
                // the cost rows through showCosts.
                Payment.getInstance().CalculateCosts(paymentMethod.getId(), (long)amount);
            }
        });

        // Consume clicks on the page so that they do not reach the views below
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // webView stays null until this call, so startPayment and the redirect broadcast depend on
        // it having run.
        setupWebView(view);

        FloatingActionButton closeButton = view.findViewById(R.id.close_subview);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        return view;
    }

    @Override
    public void refreshPage(boolean isSelected) {
        super.refreshPage(isSelected);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // value passed in AutoResolveHelper
            case LOAD_PAYMENT_DATA_REQUEST_CODE:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        PaymentData paymentData = PaymentData.getFromIntent(data);
                        handlePaymentData(paymentData);
                        break;
                    case Activity.RESULT_CANCELED:
                        // The user cancelled the payment attempt
                        break;
                    case AutoResolveHelper.RESULT_ERROR:
                        showPaymentError(AutoResolveHelper.getStatusFromIntent(data).getStatusCode());
                        break;
                }
                googlePayButton.setClickable(true);
                break;
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription s) {
        super.registerBroadcastReceivers(s);

        s.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_ALLOWED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_METHODS_LOADED -> getAllowedPaymentsMethods()");
                // Runs the breaking match first and then repeats the work below without breaking,
                // so the last matching entry decides the final options and gateway.
                loadAllowedMethods();

                String currencySymbol = getResources().getString(R.string.google_pay_dollar);
                PaymentCurrency currency = getApp().phoneDataControl.getPaymentCurrency();
                ArrayList allowedMethods = getApp().phoneDataControl.getAllowedPaymentMethods();
                if (currency != null) {
                    if (currency.m_hIsoCode == 978) {
                        currencySymbol = getResources().getString(R.string.google_pay_euro);
                    } else if (currency.m_hIsoCode == 840) {
                        currencySymbol = getResources().getString(R.string.google_pay_dollar);
                    } else if (currency.m_hIsoCode == 826) {
                        currencySymbol = getResources().getString(R.string.google_pay_pound);
                    }

                    setCurrencySymbol(currencySymbol);
                    currencyCode = currency.m_s3CharCode;
                }

                if (allowedMethods != null) {
                    GooglePayFragment.this.allowedMethods = (ArrayList) allowedMethods;
                    for(Object objAllowedMethod: allowedMethods) {
                        PaymentAllowedMethod allowedMethod = (PaymentAllowedMethod)objAllowedMethod;
                        // Like loadAllowedMethods it matches the page's own method, but it does not
                        // break, so the last matching entry sets the options and gateway.
                        if (paymentMethod == PaymentMethod.parse(allowedMethod.m_ePaymentMethod)) {
                            if (allowedMethod.m_lsCreditAmountInCents.length > 0) {
                                String[] asCreditAmounts = new String[allowedMethod.m_lsCreditAmountInCents.length];
                                for(int i = 0; i < allowedMethod.m_lsCreditAmountInCents.length; i++) {
                                    double classicAmount = allowedMethod.m_lsCreditAmountInCents[i] / 100.0;
                                    asCreditAmounts[i] = String.format(Locale.US, "%s %.2f", currencySymbol, classicAmount);
                                }

                                if (asCreditAmounts.length > 0) {
                                    setPaymentVisibility(View.VISIBLE);
                                    showAmountOptions(asCreditAmounts);
                                } else {
                                    setPaymentVisibility(View.GONE);
                                }

                                gateway = allowedMethod.m_sGooglePay_Gateway;
                                gatewayMerchantId = allowedMethod.m_sGooglePay_GatewayMerchantID;
                            }
                        }
                    }
                } else {
                    setPaymentVisibility(View.GONE);
                }
            }
        });

        s.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_CALCULATED_COSTS");

                long freeDays = intent.getLongExtra("FreeDays", 0);
                long creditAmountCents = intent.getLongExtra("CreditAmountCents", 0);
                long transCostMilliCents = intent.getLongExtra("TransCostMilliCents", 0);
                intent.getLongExtra("ExclusiveAmount", 0);
                long vatCostMilliCents = intent.getLongExtra("VatCostMilliCents", 0);
                long vatPercentageMilliValue = intent.getLongExtra("VatPercentage", 0);
                long incassoAmount = intent.getLongExtra("IncassoAmount", 0);

                // Scales the raw values: a VAT value of 21000 gives 21.0 percent, and 150000
                // milli-cents of fees give 1.50 currency units.
                double vatPercentage = vatPercentageMilliValue / 1000.0;
                double handlingFees = transCostMilliCents / 100000.0;
                double vatCost = vatCostMilliCents / 100000.0;

                // Credit amount and total are in cents, so 1000 shows as 10.00. The total shown is
                // the incasso amount.
                showCosts(freeDays, creditAmountCents / 100.0, handlingFees, vatPercentage, vatCost, incassoAmount / 100.0);
            }
        });

        s.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_RESULT", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_RESULT");

                PaymentStatus.parse(intent.getIntExtra("Status", -1));
                intent.getLongExtra("PaymentId", 0);
                PaymentError.parse(intent.getIntExtra("Error", 9999));
            }
        });

        s.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_START_PAYMENT_REDIRECT", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_START_PAYMENT_REDIRECT");
                String url = getApp().phoneDataControl.getPaymentRedirectUrl();
                String data = getApp().phoneDataControl.getPaymentRedirectPostData();
                // DOM storage is enabled just before the first redirect page is posted.
                webView.getSettings().setDomStorageEnabled(true);
                // Posts the stored form data as the body of a POST to the redirect URL. The result
                // URLs that page later reaches are caught in onPageStarted.
                webView.postUrl(url, data.getBytes());
            }
        });

        s.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_METHODS_FAILED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_METHODS_FAILED");
                // The failure broadcasts only show a toast; the page state stays as it was.
                Toast.makeText(getActivity(), getResources().getString(R.string.google_pay_allowed_payment_methods_failed), Toast.LENGTH_LONG).show();
            }
        });

        s.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_START_FAILED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_START_FAILED");
                Toast.makeText(getActivity(), getResources().getString(R.string.google_pay_start_payment_failed), Toast.LENGTH_LONG).show();
            }
        });

        s.subscribe("solredor.MobileVoip.BroadCastId.PAYMENT_CALCULATED_COSTS_FAILED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                Log.d("PAYMENTFRAGMENT", "Received: BROADCASTID_PAYMENT_CALCULATED_COSTS_FAILED");
                Toast.makeText(getActivity(), getResources().getString(R.string.google_pay_costs_calculation_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onGetUrlFailed()
    {
        Log.d("GOOGLEPAYFRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlFailed() <<<<<<<<<<");
        if (webView == null)
            return;

        // Takes CLock before entering ThreadGuard and releases them in reverse order in finally,
        // so both are released even if the body throws.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            lastLoadTime = 0l;

            Activity mainActivity = MainActivity.instance;
            if (mainActivity != null) {
                mainActivity.runOnUiThread(new Runnable() {
                    final MainActivity mainActivity = MainActivity.instance;

                    @Override
                    public void run() {
                    }
                });
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    @Override
    public void onGetUrlSuccess(final String url)
    {
        Log.d("GOOGLEPAYFRAGMENT", "[" + getClass().getName() + "] >>>>>>>>  IGetUrlSuccess() <<<<<<<<<< " + url);
        if (webView == null)
            return;

        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // Set under the lock on the calling thread. The page load itself happens later on the
            // UI thread, after the lock is released.
            lastLoadTime = System.nanoTime();
            // WebView must be used on the UI thread, so the load is posted there through the main
            // activity.
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("GOOGLEPAYFRAGMENT", "[" + getClass().getName() + "] > IGetUrlSuccess() : old: " + webView.getUrl() + ", new: " + url);
                    // Ignores a repeated delivery of the URL already shown, compared without
                    // regard to case, so the page is not reloaded.
                    if (webView.getUrl() != null && webView.getUrl().equalsIgnoreCase(url))
                        return;

                    // Set before loadUrl so the first page start of this flow already takes the
                    // pending path in onPageStarted.
                    resultFinished = false;
                    webView.loadUrl(url);
                }
            });
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }
}
