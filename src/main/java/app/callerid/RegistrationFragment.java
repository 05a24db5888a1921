/*
 * Drives a two-pane registration screen: a provider list on one pane and a sign-up form on the
 * other, with only one pane shown at a time in portrait. Provider lists arrive as broadcasts
 * handled by onProviderListState, which fills the list through setProviders and ProviderAdapter.
 * Tapping a row copies brand, product, wxxProduct and label into fields that the register button
 * later passes to createMvUser. The outcome returns as a broadcast routed to onRegistrationResult.
 * Screen state is written into the fragment arguments in onPause and onSaveInstanceState, read
 * back in onCreate on recreation, and onResume rebuilds the views from those fields.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.call.AppSettings;
import app.call.AppUserControl;
import app.call.CountryCodes;

import app.util.ResourceUtils;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.widgets.CountryTextView;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import provider.ProviderCatalog;
import provider.ProviderEntry;

import shared.MobileVoip.AppLog;
import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import logging.Logger;
import logging.ThreadGuard;

/**
 * Acts as its own token listener, so picking or clearing a country in countryView updates the
 * country field and the phone prefix field.
 */
public class RegistrationFragment extends BaseFragment implements TokenCompleteTextView.TokenListener<CountryCodes.Country> {

    /**
     * Last provider list fetched from userControl, or null until one is available. onResume only
     * fetches when it is still null. Elements are cast to AppUserControl.ProviderItem wherever
     * they are read.
     */
    private ArrayList providers = null;

    /**
     * Set by onResume when no wxxProduct was given. wxxProduct is then forced to a built-in value
     * and the form pane opens first. The flag reverses which pane back navigation leads to and
     * controls the labels button's visibility.
     */
    private boolean defaultWxxSet = false;
    /**
     * When true, returning to the list pane shows the provider help alert. It is set once a list
     * is received while defaultWxxSet holds.
     */
    private boolean displayProviderHint = false;
    /**
     * True from a Receiving state, or from a missing list on resume, until resetProgress. It lets
     * the labels button and back navigation tell whether a loading dialog belongs on screen.
     */
    private boolean awaitingProviders = false;
    private ProviderAdapter adapter;
    private ListView listView;
    private TextView headerText;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private EditText repeatPasswordEdit;
    private CountryTextView countryView;
    private EditText phonePrefixEdit;
    private EditText emailEdit;
    private EditText phoneNumberEdit;
    private CheckBox termsCheckBox;
    private TextView termsText;
    private TextView policyText;
    private Button registerButton;
    private Button ratesButton;
    private Button labelsButton;
    private ProgressDialog progressDialog;

    /**
     * The selection and form values below are mirrored into the arguments bundle by saveArguments.
     * A value of -1 marks an unset id, and a wxxProduct of -1 at resume triggers the default
     * provider.
     */
    private CountryCodes.Country country = null;
    private int brand = -1;
    private int product = -1;
    private int wxxProduct = -1;
    private String label = null;
    private String userName = null;
    private String phoneNumber = null;
    /**
     * True when the form pane, not the provider list, is the one shown in portrait. It is a boxed
     * Boolean that is unboxed on every use, so it must stay non-null.
     */
    private Boolean detailVisible = false;

    private View detailPane;
    private View mainPane;

    /**
     * Adapter for the provider list. It computes once, at construction, which rows start a new
     * index letter, so getView can show a section header on those rows only.
     */
    public class ProviderAdapter extends ArrayAdapter<AppUserControl.ProviderItem> {

        private int layoutResId;
        private List items;
        private String lastIndexLetter = null;
        private String currentLetter = null;
        int itemCount = 0;

        /**
         * Maps a row position to the header letter shown above that row. Positions absent from the
         * map show no header.
         */
        HashMap letterIndexes = new HashMap();

        /**
         * Walks the items in order and records a header whenever the first character changes,
         * comparing without regard to case. The row whose wxxProduct equals the given one gets "*"
         * instead of its letter. For labels "Alpha", "apex", "Beta" the map becomes {0:"A",
         * 2:"B"}: "a" equals "A" ignoring case, so "apex" gets no header.
         */
        public ProviderAdapter(Context context, int textViewResourceId, List items, int wxxProduct) {
            super(context, textViewResourceId, items);
            layoutResId = textViewResourceId;
            this.items = items;
            AppUserControl.ProviderItem item;

            for (AppUserControl.ProviderItem pi : (List<AppUserControl.ProviderItem>) items) {
                item = pi;
                if (null != item && null != item.toString()) {
                    if (item.wxxProduct == wxxProduct) {
                        currentLetter = "*";
                    } else {
                        currentLetter = item.toString().substring(0, 1);
                    }
                    // The first row always gets a header, and so does each change of letter. A "*"
                    // row always differs from its neighbours, so for "Ab", "Ac"(matching), "Ad"
                    // the headers land at 0 "A", 1 "*" and 2 "A".
                    if (null == lastIndexLetter || lastIndexLetter.compareToIgnoreCase(currentLetter) != 0) {
                        letterIndexes.put(itemCount, currentLetter);
                        lastIndexLetter = currentLetter;
                    }
                    itemCount++;
                }
            }
        }

        /**
         * Reads from the list given to the constructor, so the position maps to the same row that
         * letterIndexes was built from.
         */
        public AppUserControl.ProviderItem getItem(int i) {
            return (AppUserControl.ProviderItem) items.get(i);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates only when no recycled view is supplied. A recycled row keeps its old header
            // state, so both branches below set the visibility explicitly.
            if (convertView == null) {
                LayoutInflater vi = getLayoutInflater();
                convertView = vi.inflate(layoutResId, null);
            }

            View providerLine = convertView.findViewById(R.id.ProviderLine);
            TextView providerName = convertView.findViewById(R.id.TextViewProviderName);
            TextView indexLetter = convertView.findViewById(R.id.TextViewIndexLetter);
            AppUserControl.ProviderItem item = getItem(position);
            if (item != null) {
                providerName.setText(item.label);
                // The header letter and divider line appear only on rows recorded in
                // letterIndexes. The letter is uppercased for display, which leaves "*" unchanged.
                if (!letterIndexes.containsKey(position) || null == letterIndexes.get(position)) {
                    indexLetter.setVisibility(View.GONE);
                    providerLine.setVisibility(View.GONE);
                } else {
                    indexLetter.setVisibility(View.VISIBLE);
                    providerLine.setVisibility(View.VISIBLE);
                    indexLetter.setText(((String) letterIndexes.get(position)).toUpperCase());
                }
            }
            return convertView;
        }

    }

    /**
     * Sets an empty bundle at construction, while setArguments is still allowed. saveArguments
     * then always has a bundle to write into.
     */
    public RegistrationFragment() {
        mTitle = "Registration";
        setArguments(new Bundle());
    }

    public static int getLayoutIds() {
        return R.layout.fragment_register_label;
    }

    /**
     * Checks the form in a fixed order and stops at the first failure, showing one warning alert
     * with an OK button and returning false. The order is: provider label, user name present, user
     * name length, password present, repeat password matches, e-mail present and plausible, a
     * named country, and the terms box ticked. The phone number is not checked here.
     */
    private boolean validateInput() {

        if (label == null || 0 == label.length()) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        if (0 == userNameEdit.getText().toString().length()) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForUsername),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        // Names must be 4 to 39 characters inclusive. "abc" (3) fails here and "abcd" passes,
        // while 40 characters fail the next check.
        if (userNameEdit.getText().toString().length() < 4) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForLongerUsername),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        if (userNameEdit.getText().toString().length() > 39) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForShorterUsername),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        if (0 == passwordEdit.getText().toString().length()) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForPassword),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        // compareTo is case-sensitive, so "Secret" and "secret" count as different passwords.
        if (0 != passwordEdit.getText().toString().compareTo(repeatPasswordEdit.getText().toString())) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersDifferentPassword),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        if (0 == emailEdit.getText().toString().length()) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForEmail),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        if (!emailEdit.getText().toString().contains("@") || !emailEdit.getText().toString().contains(".")) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersInvalidEmail),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        if (null == country || null == country.name) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_SelectYourCountryToast),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        // The terms box is only tested when the layout provided it.
        if (null != termsCheckBox && !termsCheckBox.isChecked()) {
            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                    getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAcceptTermsPolicy),
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            return false;
        }

        return true;
    }

    /**
     * Closes any progress dialog and ends the waiting-for-providers state. It runs on both the
     * Idle and Received list states and on every registration result.
     */
    private void resetProgress() {
        dismissProgressDialog();
        awaitingProviders = false;
    }

    /**
     * Builds a fresh adapter on each call, so the letter headers are recomputed for the new list.
     * The wxxProduct passed in decides which row gets the "*" header. A null list detaches the
     * adapter from the list view.
     */
    private void setProviders(ArrayList providers, int wxxProduct) {
        if (null != providers) {
            adapter = new ProviderAdapter(getApp(),
                    R.layout.listview_row_provider_item,
                    providers, wxxProduct);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            listView.setAdapter(null);
        }
    }

    /**
     * Maps a provider label to a site root ending in "/", so callers can append a page name. Three
     * labels map to fixed addresses. Two others, and every remaining label, build the host from
     * the label with spaces removed, and they differ only in the top-level domain. Matching
     * ignores case, but the label is inserted as given, so "My Voip" goes into the host as
     * "MyVoip".
     */
    private String getProviderUrl(String provider) {
        String result = "";
        if (0 == provider.compareToIgnoreCase("discountvoip uk")) {
            result = "https://www.first-provider.example/";
        } else if (0 == provider.compareToIgnoreCase("voipcheapcom")) {
            result = "https://www.second-provider.example/";
        } else if (0 == provider.compareToIgnoreCase("voipcheapuk")) {
            result = "https://www.third-provider.example/";
        } else if (0 == provider.compareToIgnoreCase("sparvoip")) {
            result = String.format(Locale.US, "https://www.%s.de/", provider.replace(" ", ""));
        } else if (0 == provider.compareToIgnoreCase("nonoh")) {
            result = String.format(Locale.US, "https://www.%s.net/", provider.replace(" ", ""));
        } else {
            result = String.format(Locale.US, "https://www.%s.com/", provider.replace(" ", ""));
        }
        return result;
    }

    /**
     * Always nulls the field, so the next show call builds a new dialog rather than reusing a
     * dismissed one.
     */
    private void dismissProgressDialog() {
        if (null != progressDialog) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * Opens the provider's terms-of-use page, or its privacy page, in a browser and records an
     * analytics event that names the provider. A null or empty label falls back to a fixed
     * provider name. If no activity can handle the view intent, or starting it throws, a short
     * toast near the top of the screen warns instead.
     */
    private void openWebPage(String providerUrl, boolean openPrivacy) {
        if (null == providerUrl || providerUrl.isEmpty()) {
            providerUrl = "examplecarrier";
        }
        Uri uri =null;
        if (openPrivacy) {
            uri = Uri.parse(getProviderUrl(providerUrl) + "privacy");
            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationPrivacyPolicy),
                    providerUrl, 1L);
        } else {
            uri = Uri.parse(getProviderUrl(providerUrl) + "terms_of_use");
            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationTermOfUse),
                    providerUrl, 1L);
        }
        // Resolvability is checked before CATEGORY_BROWSABLE is added. The catch still covers a
        // start that fails after the check passed.
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        if (BaseActivity.isIntentResolvable(getBaseActivity(), i)) {
            try {
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast toast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" +
                        getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(getBaseActivity(), getString(R.string.Global_DialogTitleWarning) + "\n\n" +
                    getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
            toast.show();
        }

    }

    /**
     * Restores fields from the bundle written by saveArguments. Brand and Product read as 0 when
     * absent. WxxProduct reads as -1 when absent, so onResume can still detect that no provider
     * was chosen.
     */
    private void readArguments(Bundle arguments) {
        if (null != arguments) {
            detailVisible = arguments.getBoolean("DetailVisible", false);
            brand = arguments.getInt("Brand");
            product = arguments.getInt("Product");
            wxxProduct = arguments.getInt("WxxProduct", -1);
            label = arguments.getString("Label");
            userName = arguments.getString("UserName");
            phoneNumber = arguments.getString("PhoneNumber");
            country = (CountryCodes.Country) arguments.getSerializable("Country");
            defaultWxxSet = arguments.getBoolean("DefaultWxxSet");
            displayProviderHint = arguments.getBoolean("DisplayProviderHint");
        }
    }

    /**
     * Writes the current selection and form text into the fragment arguments so they survive
     * recreation. It reads the edit fields directly, so it must only run after onCreateView has
     * bound them. Passwords and e-mail are not stored.
     */
    private void saveArguments() {
        Bundle arguments = getArguments();
        if (null != arguments) {
            // If any form field holds focus, the user was on the form, so the form pane is
            // recorded as visible whatever detailVisible said before.
            if (headerText.hasFocus() ||
                    userNameEdit.hasFocus() ||
                    passwordEdit.hasFocus() ||
                    repeatPasswordEdit.hasFocus() ||
                    phonePrefixEdit.hasFocus() ||
                    emailEdit.hasFocus() ||
                    phoneNumberEdit.hasFocus() ||
                    countryView.hasFocus()) {

                detailVisible = true;
            }
            arguments.putBoolean("DetailVisible", detailVisible);
            arguments.putInt("Brand", brand);
            arguments.putInt("Product", product);
            arguments.putInt("WxxProduct", wxxProduct);
            arguments.putString("Label", label);
            arguments.putString("UserName", userNameEdit.getText().toString());
            arguments.putString("PhoneNumber", phoneNumberEdit.getText().toString());
            arguments.putSerializable("Country", country);
            arguments.putBoolean("DefaultWxxSet", defaultWxxSet);
            arguments.putBoolean("DisplayProviderHint", displayProviderHint);
        }
    }

    /**
     * Resolves wxxProduct to a full provider (brand, product and label) and shows the label in the
     * header. The received list is searched first and stops at the first match. The custom catalog
     * is searched only when nothing matched, and because that loop has no break, the last matching
     * entry wins. If neither source matches, the previous label is kept.
     */
    private void updateTitle() {
        boolean found = false;
        if (null != providers) {
            for (Object provider : providers) {
                AppUserControl.ProviderItem item = (AppUserControl.ProviderItem) provider;
                if (item.wxxProduct == wxxProduct) {
                    brand = item.brand;
                    product = item.product;
                    wxxProduct = item.wxxProduct;
                    label = item.label;
                    found = true;
                    break;
                }
            }
        }
        // Fall back to the custom provider list when no received provider matches
        if (!found) {
            ArrayList customProviders = ProviderCatalog.getInstance().getProviders();
            for (Object customProvider : customProviders) {
                ProviderEntry item = (ProviderEntry) customProvider;
                if (item.getWxxProduct() == wxxProduct) {
                    brand = item.getBrand();
                    product = item.getProduct();
                    wxxProduct = item.getWxxProduct();
                    label = item.getLabel();
                }
            }
        }
        // compareToIgnoreCase against "" is non-zero only for a non-empty label, so an empty label
        // leaves the header unchanged.
        if (null != label && 0 != label.compareToIgnoreCase("")) {
            headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
        }
    }

    /**
     * Applies detailVisible to the two panes. When either pane is missing from the inflated
     * layout, nothing changes. In default mode the labels button, which leads back to the list, is
     * shown together with the form pane and hidden together with it.
     */
    private void updateDetailVisibility() {
        if (null != mainPane && null != detailPane) {
            if (!detailVisible) {
                mainPane.setVisibility(View.VISIBLE);
                detailPane.setVisibility(View.GONE);
                if (defaultWxxSet && null != labelsButton) {
                    labelsButton.setVisibility(View.GONE);
                }
            } else {
                mainPane.setVisibility(View.GONE);
                detailPane.setVisibility(View.VISIBLE);
                if (defaultWxxSet && null != labelsButton) {
                    labelsButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * With showLoading true, marks providers as awaited and shows the loading dialog. The
     * exception is default mode: the form is shown first, so the wait stays silent until the
     * labels button is pressed. With showLoading false, shows or reuses the single progressDialog
     * with the registration message. Because one dialog object serves both purposes, the final
     * setMessage also relabels a loading dialog that was already open.
     */
    private void showRegisteringDialog(boolean showLoading) {
        if (showLoading) {
            awaitingProviders = true;
            if (!defaultWxxSet) {
                showLoadingDialog();
            }
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            progressDialog.setTitle(getBaseResources().getString(R.string.hello));
            progressDialog.setMessage(getBaseResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage(getResources().getString(R.string.RegistrationActivity_ProgressBarWaitRegistrationMessage));
    }

    /**
     * Follows the same dialog lifecycle as the registering case, but with the loading message. The
     * labels button calls it again, so a dialog dismissed on back can reappear while providers are
     * still awaited.
     */
    private void showLoadingDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
            progressDialog.setTitle(getBaseResources().getString(R.string.hello));
            progressDialog.setMessage(getBaseResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        progressDialog.setMessage(getResources().getString(R.string.SelectLabelActivity_ShowProgressLoadingMessage));
    }

    /**
     * Shows the provider hint with the app's brand name formatted into the message. The OK button
     * goes in the second button slot of showAlert.
     */
    private void showProviderHelp() {
        String title = getResources().getString(R.string.RegistrationActivity_Hint);
        String message = String.format(getResources().getString(R.string.RegistrationActivity_ProviderHelp), getApp().getBrandName());
        String okButtonText = getResources().getString(R.string.SettingsActivity_BuyCreditRequest_Alert_Ok);
        getApp().userControl.showAlert(title, message, null, new AppUserControl.AlertInfo.DialogButton(okButtonText, null));
    }

    /**
     * Handles the registration broadcast, clearing progress first in both outcomes. On success it
     * sets the activity result, clears the pending-registration flag, records analytics, shows a
     * success alert naming the user and provider, and pops this fragment off the back stack. That
     * alert offers a buy-credit button only when that setting is enabled. On failure it logs the
     * error text and code, then shows the title and body that came with the broadcast.
     */
    void onRegistrationResult(boolean registrationResult, final int lastError, final String alertBody, String alertTitle) {

        final AppUserControl control = getApp().userControl;
        resetProgress();

        // Analytics uses whichever base activity is current, falling back to the stored instance.
        // The events are skipped if both are null.
        BaseActivity activity = (BaseActivity.current != null ? BaseActivity.current : BaseActivity.instance);
        if (registrationResult) {
            getActivity().setResult(Activity.RESULT_OK);

            getApp().account.setPendingRegistration(false);

            if (null != activity) {
                mTracker.trackEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                mTracker.logEvent(activity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationOk));
            }

            // Captured as final for the button listener, which can run after this method returns
            // and after the fragment is popped.
            final BaseActivity resultActivity = activity;
            if (getApp().settings.isEnabled(AppSettings.SettingKey.buy_credit) ) {
                getApp().userControl.showAlert(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle),
                        String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameEdit.getText(), label),
                        new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.LayoutSettings_ButtonTextBuyCredit), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Credit is bought only if the user is logged on when the button
                                // is pressed, and the purchase runs while holding the shared
                                // CLock.
                                if (control.getUserState() == IUserAccount.UserState.LoggedOn) {
                                    if (null != resultActivity) {
                                        mTracker.trackEvent(resultActivity.getResources().getString(R.string.AnalyticsCategories_Registration),
                                                resultActivity.getResources().getString(R.string.AnalyticsEventAction_BuyCredit),
                                                resultActivity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                                    }
                                    CLock.getInstance().myLock();
                                    control.buyCredit();
                                    CLock.getInstance().myUnlock();
                                }
                            }
                        }),
                        new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.close), null));
            } else {
                getApp().userControl.showAlert(getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessTitle),
                        String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_CreateNewUserResultDialogSuccessMessage), userNameEdit.getText(), label),
                        new AppUserControl.AlertInfo.DialogButton("Ok", null), null);
            }
            // The fragment is popped right after the alert is requested. The alert's listener
            // relies on the captured control and resultActivity, not on the views.
            getBaseActivity().popBackStackByName(getFragmentTag());
        } else {
            // Produces a line such as "Create result: <body> (5)" for an error code of 5.
            AppLog.EventLog.log(AppLog.LogSource.Creation,
                    String.format(Locale.US, "Create result: %s (%d)", alertBody, lastError));
            if (null != activity) {
                mTracker.trackEvent(activity.getResources().getString(R.string.AnalyticsCategories_NewUser),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk),
                        activity.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                mTracker.logEvent(activity.getResources().getString(R.string.FirebaseAnalyticsEvent_Registration),
                        activity.getResources().getString(R.string.AnalyticsEventAction_RegistrationNotOk));
            }
            getApp().userControl.showAlert(alertTitle, alertBody,
                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null),
                    null);
        }
    }

    /**
     * Attached to both password fields, so editing either one recolours the repeat field. It uses
     * the incorrect colour while the two texts differ and the normal colour once they match
     * exactly.
     */
    private TextWatcher passwordMatchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (0 != passwordEdit.getText().toString().compareTo(repeatPasswordEdit.getText().toString())) {
                repeatPasswordEdit.setTextColor(ResourceUtils.getColor(getBaseActivity(), R.color.ContentTextIncorrect));
            } else {
                repeatPasswordEdit.setTextColor(ResourceUtils.getColor(getBaseActivity(), R.color.ContentText));
            }
        }
    };

    /**
     * Stores the chosen country and shows its dialing prefix with a leading "+", so prefix 44
     * becomes "+44". A country without a prefix is treated as no selection, which later fails
     * validateInput. onResume also calls this directly after adding the SIM country.
     */
    public void onTokenAdded(CountryCodes.Country token) {
        country = token;
        if (null != country.prefix) {
            phonePrefixEdit.setText("+" + country.prefix);
        } else
            country = null;
    }

    @Override
    public void onTokenRemoved(CountryCodes.Country token) {
        country = null;
        phonePrefixEdit.setText("");
    }

    /**
     * Moves between panes only in portrait, and returning true consumes the press. In default
     * mode, back from the list returns to the form and closes a pending loading dialog. Otherwise,
     * back from the form returns to the list and may show the provider hint. Every other case, and
     * landscape, returns false.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (defaultWxxSet) {
                if (!detailVisible) {
                    if (awaitingProviders) {
                        dismissProgressDialog();
                    }
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    detailVisible = true;
                    result = true;
                }
            } else {
                if (detailVisible) {
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;
                    if (displayProviderHint) {
                        showProviderHelp();
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved state is kept in the fragment arguments
        Bundle arguments = (savedInstanceState != null
                ? getArguments()
                : null);

        // On a first creation the fields keep their defaults, so wxxProduct stays -1 and onResume
        // applies the default provider.
        if (arguments != null) {
            readArguments(arguments);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        ThreadGuard.trace(this, "onCreateView - Start");
        mTitle = getResources().getString(R.string.register_fragment_title);
        View parentView = inflater.inflate(getLayoutIds(), container,
                false);
        // The empty listener makes the root clickable, so taps on its background are consumed
        // there.
        parentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        listView = parentView.findViewById(R.id.ListViewSelectLabel);
        mainPane = parentView.findViewById(R.id.main_pane);
        detailPane = parentView.findViewById(R.id.detail_pane);

        // Selecting a row copies that provider's ids and label into the fields used by the
        // register button and the web links. It also retitles the header and, in portrait,
        // switches to the form pane.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                AppUserControl.ProviderItem item = adapter.getItem(position);
                brand = item.brand;
                product = item.product;
                wxxProduct = item.wxxProduct;
                label = item.label;
                if (null != label && 0 != label.compareToIgnoreCase("")) {
                    headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationLabelSelected),
                            label, 1L);
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mainPane.setVisibility(View.GONE);
                    detailPane.setVisibility(View.VISIBLE);
                    detailVisible = true;
                }
            }
        });
        headerText = parentView.findViewById(R.id.RegistrationTextViewHeader);

        userNameEdit = parentView.findViewById(R.id.RegistrationEditTextUserName);
        passwordEdit = parentView.findViewById(R.id.RegistrationEditTextPassword);
        repeatPasswordEdit = parentView.findViewById(R.id.RegistrationEditTextRepeatPassword);
        passwordEdit.addTextChangedListener(passwordMatchWatcher);
        repeatPasswordEdit.addTextChangedListener(passwordMatchWatcher);
        emailEdit = parentView.findViewById(R.id.RegistrationEditTextEmail);
        countryView = parentView.findViewById(R.id.textview_registration_country);

        // Pre-fills the e-mail field with the first account name of the queried type that looks
        // like an address. The pattern is case-insensitive and requires a last domain part of two
        // to four letters.
        AccountManager accountManager = AccountManager.get(getApp());
        Account[] accounts = accountManager.getAccountsByType("com.google");

        Pattern emailPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
                Pattern.CASE_INSENSITIVE);

        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                String possibleEmail = account.name;
                emailEdit.setText(possibleEmail, TextView.BufferType.EDITABLE);
                break;
            }
        }

        // The country picker holds at most one country, rejects duplicates, suggests after one
        // typed character and moves to the next field from the keyboard.
        countryView.allowCollapse(true);
        countryView.allowDuplicates(false);
        countryView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        countryView.setTokenLimit(1);
        countryView.setTokenListener(this);
        countryView.setThreshold(1);

        countryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each text change sends COUNTRY_CHANGED, and the receiver set up in
                // registerBroadcastReceivers hands it back to countryView.onCountryChanged.
                Intent countryChanged = new Intent("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED");
                getBaseActivity().sendBroadcast(countryChanged);
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        phonePrefixEdit = parentView.findViewById(R.id.RegistrationEditTextPhoneNumberPrefix);
        phoneNumberEdit = parentView.findViewById(R.id.RegistrationEditTextPhoneNumber);
        termsCheckBox = parentView.findViewById(R.id.checkBoxTermsPolicy);
        // Ticking the box hides the keyboard and enables the register button, and unticking
        // disables it. On API 26 and above, the autofill session is committed on tick and
        // cancelled on untick. Exceptions while getting the services are ignored and leave
        // autofillManager null, so only the null checks guard the autofill calls.
        termsCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AutofillManager autofillManager = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        autofillManager = requireContext().getSystemService(AutofillManager.class);
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                } catch (Exception ex) {
                    // ignore
                }
                if (termsCheckBox.isChecked()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (null != autofillManager) {
                            autofillManager.commit();
                        }
                    }
                    registerButton.setEnabled(true);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if (null != autofillManager) {
                            autofillManager.cancel();
                        }
                    }
                    registerButton.setEnabled(false);
                }
            }
        });
        termsText = parentView.findViewById(R.id.textViewTerms);
        termsText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Passes the current label, which openWebPage maps to the provider's terms page;
                // the privacy link below does the same for the privacy page.
                openWebPage(label, false);
            }
        });
        policyText = parentView.findViewById(R.id.textViewPolicy);
        policyText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openWebPage(label, true);
            }
        });
        registerButton = parentView.findViewById(R.id.RegistrationButtonRegister);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // After validation, the phone number sent is empty when the field is empty.
                // Otherwise the prefix is prepended unless the number already starts with it: with
                // prefix "+44", "7700" becomes "+447700" and "+447700" is sent as is. The result
                // arrives later through the registration broadcast.
                if (validateInput()) {

                    String sPhoneNumber = "";
                    if (!phoneNumberEdit.getText().toString().contentEquals("")) {
                        if (phoneNumberEdit.getText().toString().startsWith(phonePrefixEdit.getText().toString())) {
                            sPhoneNumber = phoneNumberEdit.getText().toString();
                        } else {
                            sPhoneNumber = phonePrefixEdit.getText().toString() + phoneNumberEdit.getText().toString();
                        }
                    }
                    // country is non-null here because validateInput rejects a missing country.
                    getApp().userControl.createMvUser(wxxProduct,
                            product,
                            brand,
                            userNameEdit.getText().toString(),
                            passwordEdit.getText().toString(),
                            country.code,
                            emailEdit.getText().toString(),
                            sPhoneNumber);

                    // The registering dialog stays up until onRegistrationResult calls
                    // resetProgress, or until the user cancels it.
                    showRegisteringDialog(false);
                }
            }
        });

        ratesButton = parentView.findViewById(R.id.RegistrationButtonRates);
        ratesButton.setOnClickListener(new View.OnClickListener() {
            // Picks a rates page from the label with the same label cases as getProviderUrl, but
            // with a different page path. Without a label it shows the ask-for-provider warning. A
            // failure to open the page is reported through an alert rather than a toast.
            public void onClick(View view) {
                if (null != label) {
                    Uri uri;
                    if (0 == label.compareToIgnoreCase("discountvoip uk")) {
                        uri = Uri.parse("https://www.first-provider.example/rates");
                    } else if (0 == label.compareToIgnoreCase("voipcheapcom")) {
                        uri = Uri.parse("http://www.second-provider.example/mobile_info/");
                    } else if (0 == label.compareToIgnoreCase("voipcheapuk")) {
                        uri = Uri.parse("http://www.third-provider.example/mobile_info/");
                    } else if (0 == label.compareToIgnoreCase("sparvoip")) {
                        uri = Uri.parse(String.format(Locale.US, "http://www.%s.de/mobile_info/", label.replace(" ", "")));
                    } else if (0 == label.compareToIgnoreCase("nonoh")) {
                        uri = Uri.parse(String.format(Locale.US, "http://www.%s.net/mobile_info/", label.replace(" ", "")));
                    } else {
                        uri = Uri.parse(String.format(Locale.US, "http://www.%s.com/mobile_info/", label.replace(" ", "")));
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    if (BaseActivity.isIntentResolvable(getBaseActivity(), i)) {
                        try {
                            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Registration),
                                    getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_RegistrationRates),
                                    label, 1L);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            getBaseActivity().startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                                    getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                                    new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                        }
                    } else {
                        getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                                getBaseResources().getString(R.string.AppUserControl_OpenWebsiteFailed),
                                new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
                    }

                } else
                    getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning),
                            getBaseResources().getString(R.string.RegistrationActivity_CheckParametersAskForProvider),
                            new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk), null), null);
            }
        });
        labelsButton = parentView.findViewById(R.id.RegistrationButtonLabels);
        // The null check allows layouts that have no labels button.
        if (null != labelsButton) {
            labelsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Returns to the provider list. If a list is still being fetched, the loading
                    // dialog reopens; otherwise the provider hint may be shown.
                    mainPane.setVisibility(View.VISIBLE);
                    detailPane.setVisibility(View.GONE);
                    detailVisible = false;
                    if (awaitingProviders) {
                        showLoadingDialog();
                    } else if (displayProviderHint) {
                        showProviderHelp();
                    }
                }
            });
        }
        ThreadGuard.trace(this, "onCreateView - End");
        return parentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels any provider list request before saving. If providers is still null at the next
        // resume, a new fetch starts.
        getApp().userControl.cancelProviderList();
        saveArguments();
    }

    @Override
    public void onResume() {
        // Rebuilds the screen from the fields. Under CLock it applies a default provider when none
        // was chosen, shows or requests the provider list, retitles the header and reopens the
        // registering dialog if a creation is still in progress. Outside the lock it fills the
        // phone number, country and user name and syncs the panes in portrait. Any exception in
        // that second part is logged and swallowed.
        super.onResume();

        CLock.getInstance().myLock();

        // With no chosen provider, wxxProduct is set to a built-in default and the form pane is
        // shown first. defaultWxxSet then changes back navigation and the labels button.
        if (wxxProduct == -1) {
            wxxProduct = 203;
            defaultWxxSet = true;
            detailVisible = true;
        }

        if (null == providers) {
            providers = getApp().userControl.getProviderList(true);
        }
        // If no list came back and the list pane is showing, the loading dialog waits for a
        // Received or Idle state in onProviderListState.
        if (null != providers) {
            setProviders(providers, getApp().userControl.getDefaultWxxProduct());
        } else if (!detailVisible) {
            showRegisteringDialog(true);
        }
        updateTitle();
        if (getApp().userControl.getRegistrationState().mCreating) {
            showRegisteringDialog(false);
        }

        CLock.getInstance().myUnlock();

        try {
            TelephonyManager telephonyManager = (TelephonyManager) MobileApplication.instance.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {

                // A number saved in the arguments wins. Only when there is none is the SIM line
                // number read, and only if READ_PHONE_STATE is not denied.
                if (null != phoneNumber && !phoneNumber.isEmpty()) {
                    phoneNumberEdit.setText(phoneNumber);
                } else {

                    boolean canAccessPhonePermission = true;

                    if (getBaseActivity() != null) {
                        if (ResourceUtils.checkSelfPermission(
                                getBaseActivity(),
                                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED) {
                            canAccessPhonePermission = false;
                            Logger.warn(
                                    "PERMISSION",
                                    "[" + getClass().getName() + "] Start() -> We've not been granted the READ_PHONE_STATE");
                        }
                    }
                    if (canAccessPhonePermission) {
                        String lineNumber = telephonyManager.getLine1Number();
                        if (lineNumber != null && !lineNumber.isEmpty()) {
                            phoneNumberEdit.setText(lineNumber);
                        }
                    }
                }

                // Strips the dialing prefix, so "+447700" with prefix "+44" becomes "7700" and the
                // prefix is not doubled at registration. With an empty prefix, startsWith is
                // always true and substring(0) removes nothing.
                if (phoneNumberEdit.getText().toString().startsWith(phonePrefixEdit.getText().toString())) {
                    phoneNumberEdit.setText(phoneNumberEdit.getText().toString().substring(phonePrefixEdit.getText().toString().length()));
                }

                // The SIM country is looked up only when no country is known. onTokenAdded is
                // called explicitly to store it and fill the prefix field.
                if (null == country) {
                    String countryCode = telephonyManager.getSimCountryIso();
                    if (countryCode != null && !countryCode.contentEquals("")) {
                        CountryCodes.Country country = getApp().countryCodes.findCountry(countryCode);
                        if (country != null) {
                            countryView.addObject(country);
                            onTokenAdded(country);
                        }
                    }
                }
            }

            if (null != userName && !userName.isEmpty()) {
                userNameEdit.setText(userName);
            }

            if (null != label && !label.isEmpty()) {
                headerText.setText(String.format(Locale.US, getResources().getString(R.string.RegistrationActivity_RegistrationTitle), label));
            }

            // Pane visibility is forced only in portrait; other orientations keep the layout's own
            // visibility.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                updateDetailVisibility();
            }

        } catch (Throwable t) {
            Logger.error("mobilevoip", "onCreate - Exception caught", t);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves into the arguments rather than outState, matching how onCreate restores.
        saveArguments();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {

        // Three receivers are registered: provider list progress, the registration outcome and the
        // country change relayed to countryView.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.PROVIDER_LIST_STATE",
                new BroadcastReceivers.ReceiverCallback() {
                    public void receive(Intent i) {
                        onProviderListState(i);
                    }
                });

        subscription.subscribe("solredor.Scydo.BroadCastId.REGISTRATION", new BroadcastReceivers.ReceiverCallback() {
            public void receive(Intent i) {
                // Missing extras read as false and 0, so a result broadcast without them is
                // handled as a failure with code 0.
                boolean registrationResult = i.getBooleanExtra("solredor.Scydo.Value.REGISTRATION_RESULT", false);
                int lastError = i.getIntExtra("solredor.Scydo.Value.REGISTRATION_ERROR", 0);
                String alertBody = i.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
                String alertTitle = i.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");
                onRegistrationResult(registrationResult, lastError, alertBody, alertTitle);
            }
        });

        subscription.subscribe("solredor.MobileVoip.BroadCastId.COUNTRY_CHANGED",
                new BroadcastReceivers.ReceiverCallback() {
                    public void receive(Intent i) {
                        countryView.onCountryChanged();
                    }
                });
    }

    /**
     * Reacts to provider list progress while holding CLock. Idle clears progress, and Receiving
     * shows the loading dialog. Received clears progress, fetches the finished list and shows it.
     * After a received list, non-default mode shows the provider hint at once. Default mode defers
     * the hint by setting displayProviderHint and reruns updateTitle to resolve the default
     * provider's label.
     */
    public void onProviderListState(Intent i) {
        CLock.getInstance().myLock();
        int state = i.getIntExtra("solredor.MobileVoip.Value.PROVIDER_LIST_STATE", -1);
        AppUserControl.ProviderListState listState = AppUserControl.ProviderListState.fromValue(state);
        switch (listState) {
            case Idle: {
                resetProgress();
                break;
            }
            case Receiving: {
                showRegisteringDialog(true);
                break;
            }
            case Received: {
                resetProgress();
                providers = getApp().userControl.getProviderList(false);
                if (null != providers) {
                    setProviders(providers, getApp().userControl.getDefaultWxxProduct());
                    if (!defaultWxxSet) {
                        showProviderHelp();
                    } else {
                        displayProviderHint = true;
                        updateTitle();
                    }
                }
                break;
            }
        }
        // Released only after the switch, so every state is handled under the same lock that
        // onResume takes.
        CLock.getInstance().myUnlock();
    }

}
