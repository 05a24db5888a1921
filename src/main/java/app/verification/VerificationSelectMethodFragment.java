/*
 * Presents the verification methods the user can pick for the phone number held by the parent
 * wizard, showing only those flagged as enabled in a private preferences file. onCreateView binds
 * the option rows, wires their clicks, opens the preferences and asks the user control for the
 * available types. onResume and the types-changed broadcast both reload the stored flags and then
 * redraw which rows are visible. A click registers the wizard's number, starts the matching
 * verification request while holding the shared CLock, records an analytics event and reports the
 * chosen type back to the wizard, which is held from onAttach until onDetach.
 */
package app.verification;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.VerificationType;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.AppUserControl;

import app.sms.ui.VerificationWizardFragment;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.HashMap;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

import app.util.ResourceUtils;

public class VerificationSelectMethodFragment extends BaseFragment {

    private RelativeLayout smsLayout,simLayout, phoneCallLayout, haveCodeLayout;
    private TextView smsLabel, phoneCallLabel, simLabel, haveCodeLabel, numberLabel;
    private ImageView textButton, phoneCallButton, haveCodeButton;
    /**
     * Set to true by loadStoredTypes once it has read the preferences; nothing in this class sets
     * it back to false.
     */
    private Boolean typesLoaded;
    /**
     * Static, so every instance of this fragment shares one map of type flags, and each load
     * replaces it wholesale; keys are VerifyType names and the values are read as Boolean.
     */
    private static HashMap storedTypes;
    /**
     * The parent wizard, which owns the phone number and receives the chosen type; set in onAttach
     * and cleared in onDetach.
     */
    private VerificationWizardFragment callback = null;
    private SharedPreferences prefs;

    /**
     * Reports the type to the wizard without asking it to show the code entry step; only the SIM
     * option uses this.
     */
    private void dispatchSelection(AppUserControl.VerificationInfo.VerificationType selection) {
        callback.setVerificationType(selection);
    }

    /**
     * Reports the type, then asks the wizard to move on to code entry; used by the SMS, phone call
     * and have-code options.
     */
    private void dispatchSelectionAndDone(AppUserControl.VerificationInfo.VerificationType selection) {
        callback.setVerificationType(selection);
        callback.showEnterCode();
    }

    /**
     * Replaces storedTypes with every entry in the preferences, then forces two flags on: the SIM
     * option when a SIM is present, and the have-code option always, so have-code ends up true
     * whatever the preferences hold. Does nothing while prefs is still null.
     */
    private void loadStoredTypes() {
        if(prefs!=null) {
            typesLoaded=true;
            storedTypes = (HashMap) prefs.getAll();
            if(isSimSupported(getContext())) {
                storedTypes.put(VerificationType.VerifyType.tpAutoVerify.toString(), true);
            }
            storedTypes.put(VerificationType.VerifyType.tpHaveCode.toString(), true);
            Logger.debug("VERIFYFRAGM","[VerificationSelectMethodFragment:getStoredResult] total types: "+storedTypes.size()+", SIM supported: "+isSimSupported(getContext()));
        }
    }
    /**
     * Treats every SIM state except absent as supported, so locked, unknown or not-ready states
     * still enable the SIM option.
     */
    public static boolean isSimSupported(Context context){
        int state = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
        return state!=TelephonyManager.SIM_STATE_ABSENT;
    }
    /**
     * Each option row and its label are shown only when the stored value for its key is true. A
     * missing key returns null and unboxing it throws, as does a value that is not a Boolean; each
     * catch turns that into hidden. Example: preferences holding only the SMS key as false, with a
     * SIM present, show the have-code and SIM rows and hide SMS and phone call.
     */
    private void updateVisibility(){
        if(typesLoaded) {
            try {
                if ((boolean) storedTypes.get(VerificationType.VerifyType.tpSms.toString())) {
                    smsLayout.setVisibility(View.VISIBLE);
                    smsLabel.setVisibility(View.VISIBLE);
                } else {
                    smsLayout.setVisibility(View.GONE);
                    smsLabel.setVisibility(View.GONE);
                }
            } catch(Throwable e) {
                smsLayout.setVisibility(View.GONE);
                smsLabel.setVisibility(View.GONE);
            }
            try {
                if ((boolean) storedTypes.get(VerificationType.VerifyType.tpNarrator.toString())) {
                    phoneCallLayout.setVisibility(View.VISIBLE);
                    phoneCallLabel.setVisibility(View.VISIBLE);
                } else {
                    phoneCallLayout.setVisibility(View.GONE);
                    phoneCallLabel.setVisibility(View.GONE);
                }
            } catch(Throwable e) {
                phoneCallLayout.setVisibility(View.GONE);
                phoneCallLabel.setVisibility(View.GONE);
            }
            try {
                if ((boolean) storedTypes.get(VerificationType.VerifyType.tpHaveCode.toString())) {
                    haveCodeLayout.setVisibility(View.VISIBLE);
                    haveCodeLabel.setVisibility(View.VISIBLE);
                } else {
                    haveCodeLayout.setVisibility(View.GONE);
                    haveCodeLabel.setVisibility(View.GONE);
                }
            } catch(Throwable e) {
                haveCodeLayout.setVisibility(View.GONE);
                haveCodeLabel.setVisibility(View.GONE);
            }
            try {
                if ((boolean) storedTypes.get(VerificationType.VerifyType.tpAutoVerify.toString())) {
                    simLayout.setVisibility(View.VISIBLE);
                    simLabel.setVisibility(View.VISIBLE);
                } else {
                    simLayout.setVisibility(View.GONE);
                    simLabel.setVisibility(View.GONE);
                }
            } catch(Throwable e) {
                simLayout.setVisibility(View.GONE);
                simLabel.setVisibility(View.GONE);
            }
        } else {
            // Before any load only the row layouts are hidden; the labels keep whatever visibility
            // they already had.
            smsLayout.setVisibility(View.GONE);
            phoneCallLayout.setVisibility(View.GONE);
            haveCodeLayout.setVisibility(View.GONE);
            simLayout.setVisibility(View.GONE);
        }
    }

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_selectmethod;
    }

    /**
     * Skipped while numberLabel is null, that is before onCreateView has bound the views.
     */
    public void setNumberText(String number){
        if(numberLabel!=null) numberLabel.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + number);
    }

    /**
     * Shows the stored number the wizard matched to the entered one as the number to verify.
     */
    public void selectPhoneNumber(String number) {
        setNumberText(number);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the parent fragment, so this fragment must sit inside a VerificationWizardFragment
        // or attaching throws ClassCastException.
        callback = (VerificationWizardFragment) getParentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutIds(), container, false);
        smsLayout = rootView.findViewById(R.id.RelLayoutVerificationTypeSelectionText);
        phoneCallLayout = rootView.findViewById(R.id.RelLayoutVerificationTypeSelectionPhonecall);
        haveCodeLayout = rootView.findViewById(R.id.RelLayoutVerificationTypeSelectionHavecode);
        simLayout = rootView.findViewById(R.id.RelLayoutVerificationTypeSelectionSIM);
        smsLabel = rootView.findViewById(R.id.txtSMS);
        phoneCallLabel = rootView.findViewById(R.id.txtPhonecall);
        haveCodeLabel = rootView.findViewById(R.id.txtHaveCode);
        simLabel = rootView.findViewById(R.id.txtSIM);
        numberLabel = rootView.findViewById(R.id.TextViewPhoneNumberToVerify);

        textButton = rootView.findViewById(R.id.ButtonVerificationTypeSelectionText);
        // Only the three image buttons get this tint; no button is bound for the SIM row.
        textButton.setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.ContentImage));
        phoneCallButton = rootView.findViewById(R.id.ButtonVerificationTypeSelectionPhonecall);
        phoneCallButton.setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.ContentImage));
        haveCodeButton = rootView.findViewById(R.id.ButtonVerificationTypeSelectionHaveCode);
        haveCodeButton.setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.ContentImage));

        smsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler returns without doing anything while the wizard has no number yet.
                if (callback.getPhoneNumber() == null) return;
                callback.addPhoneNumber();
                // The verify request runs between myLock and myUnlock, with the unlock in finally
                // so an exception from the request cannot leave CLock held. Here addPhoneNumber
                // runs before the lock is taken, whereas the phone call handler calls it inside
                // the lock.
                CLock.getInstance().myLock();
                try {
                    getApp().userControl.verifyBySms(callback.getPhoneNumber());
                } finally {
                    CLock.getInstance().myUnlock();
                }
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyText),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                dispatchSelectionAndDone(AppUserControl.VerificationInfo.VerificationType.Text);
            }
        });
        phoneCallLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback.getPhoneNumber() == null) return;
                CLock.getInstance().myLock();
                try {
                    callback.addPhoneNumber();
                    getApp().userControl.verifyByCall(callback.getPhoneNumber());
                } finally {
                    CLock.getInstance().myUnlock();
                }
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyPhone),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                dispatchSelectionAndDone(AppUserControl.VerificationInfo.VerificationType.PhoneCall);
            }
        });
        haveCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No verification request is sent for this option; it only registers the number
                // and the click, then moves to code entry.
                if (callback.getPhoneNumber() == null) return;
                callback.addPhoneNumber();
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifyCode),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                dispatchSelectionAndDone(AppUserControl.VerificationInfo.VerificationType.Validate);

            }
        });
        simLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback.getPhoneNumber() == null) return;
                callback.addPhoneNumber();
                CLock.getInstance().myLock();
                try {
                    getApp().userControl.verifyBySim();
                } finally {
                    CLock.getInstance().myUnlock();
                }

                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdActVerifySIM),
                        getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

                // Unlike the other options, the wizard is not asked to show code entry here.
                dispatchSelection(AppUserControl.VerificationInfo.VerificationType.AutoVerify);
            }
        });
        // Must be set before onResume calls loadStoredTypes. onCreateView always runs first, so
        // that holds.
        prefs = getContext().getSharedPreferences("allowed_types", Context.MODE_PRIVATE);
        // Asks for the types available to the wizard's number; the receiver registered below
        // reloads the flags and redraws the rows when the types-changed broadcast arrives.
        getApp().userControl.requestVerificationTypes(callback.getPhoneNumber());
        return rootView;
    }
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription){
        subscription
                .subscribe("solredor.MobileVoip.BroadCastId.BROADCASTID_VERIFY_TYPES_CHANGED",
                        new BroadcastReceivers.ReceiverCallback() {
                            @Override
                            public void receive(Intent intent) {
                                // Loading must come first, because updateVisibility reads
                                // storedTypes and typesLoaded.
                                loadStoredTypes();
                                updateVisibility();
                            }
                        });
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the wizard after detaching; the click
        // handlers and onResume read it without a null check.
        callback = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the number only when it is non-empty, then reloads the flags, so any preference
        // change since the last load is reflected each time the fragment resumes.
        String num = callback.getPhoneNumber();
        if(num!=null && !num.isEmpty()) {
            numberLabel.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + num);
        }
        loadStoredTypes();
        updateVisibility();
    }

}
