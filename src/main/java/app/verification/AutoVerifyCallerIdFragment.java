/*
 * Drives the caller-ID auto-verify step of a verification wizard. It shows the number to verify,
 * requests verification when Proceed is pressed or a request-update broadcast arrives, and hands
 * off to AddCallerIdFragment when the user wants another number. On each resume it reads a
 * verification result stored in the autoverify_prefs preferences into its fields, acts on it, then
 * clears both the preferences and the fields. Success and already-verified results are checked
 * again against the live verification info while CLock and ThreadGuard are held, and lead to
 * verificationSuccess or verificationFailed; a username velocity result is shown as an alert
 * first. Both outcomes end in a Verification_Done broadcast built from the loaded fields, so those
 * fields must be read before clearPreferences runs.
 */
package app.verification;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.call.AppUserControl;
import app.sms.ui.VerificationWizardFragment;
import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Locale;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

public class AutoVerifyCallerIdFragment extends BaseFragment {
    /**
     * Number shown in the info text and sent with every verification request; it is set only
     * through setAutoVerifyNumber and must be set before onCreateView to appear in the text.
     */
    private String mAutoVerifyNumber;
    private Button mbtnProceed;
    private Button mbtnOtherNumber;
    private TextView mTextInfo;
    private String mParam1;
    private String mParam2;

    //Verification informations
    Boolean mVerificationAvailable;
    /**
     * Loaded from preferences by loadPreferences in onResume and reset by clearPreferences;
     * verificationSuccess and verificationFailed broadcast the number, type and result code held
     * here.
     */
    Boolean mVerifySuccess;
    AppUserControl.VerificationInfo.ResultCode mVerifyResultCode;
    String mVerifyPhonenumber;
    int mVerifyPhoneNumberType;
    String mVerifyAlert;
    String mVerifyTitle;
    /**
     * Opened in onCreate, so loadPreferences and clearPreferences can only be used once onCreate
     * has run, as they are from onResume.
     */
    SharedPreferences mSharedPref;

    /**
     * Set from the parent fragment in onAttach and cleared in onDetach; showWizard and the failure
     * path that steps back both go through its child fragment manager.
     */
    private VerificationWizardFragment mParentFragment = null;

    public static int getLayoutIds()
    {
        return R.layout.wizard_fragment_autoverify_callerid;
    }

    /**
     * Appends the loaded number to the account's phone list and writes the whole list back. With
     * two existing entries the array gets three slots: slots 0 and 1 copy the existing phone infos
     * in order, and slot 2 holds the new number with its parsed type. CLock and ThreadGuard stay
     * held across the whole read, copy and write.
     */
    private void addPhoneNumber() {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            final UserAccount.PhoneNumberInfo pni = getApp().userControl.getPhoneNumberInfo();
            int nPhoneCount = pni.phoneVerifyInfoList.size();

            final UserAccount.PhoneInfo[] phoneInfo = new UserAccount.PhoneInfo[nPhoneCount + 1];
            for (int i = 0; i < phoneInfo.length; i++) {
                if (i == nPhoneCount) {
                    phoneInfo[i] = new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.parse(mVerifyPhoneNumberType), mVerifyPhonenumber);
                } else {
                    phoneInfo[i] = pni.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }
            // With no existing entries, slot 0 is the new number itself, so this log line always
            // has an entry to read.
            Logger.info("PHONENUMBERS", "[AutoVerifyCallerIdFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + phoneInfo.length + "], number[0]: " + phoneInfo[0].phoneNr);
            getApp().userControl.setPhoneNumbers(phoneInfo, false);
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Uses commit, so the keys are removed synchronously before onResume returns. The alert and
     * title fields are not reset and keep their last loaded values.
     */
    private void clearPreferences() {
        mSharedPref.edit().remove("Available")
                .remove("Success")
                .remove("ResultCode")
                .remove("AutoVerifyNumber")
                .remove("PhoneType")
                .remove("Alert")
                .remove("Title")
                .commit();
        mVerificationAvailable = false;
        mVerifySuccess = false;
        mVerifyResultCode = AppUserControl.VerificationInfo.ResultCode.rcUnknown;
        mVerifyPhonenumber = "";
        mVerifyPhoneNumberType = 0;
    }

    /**
     * Each key falls back to a default when absent, so a missing Available key sends onResume down
     * the no-result branch.
     */
    private void loadPreferences() {
        mVerificationAvailable = mSharedPref.getBoolean("Available", false);
        mVerifySuccess = mSharedPref.getBoolean("Success", false);
        mVerifyResultCode = AppUserControl.VerificationInfo.ResultCode.fromValue(mSharedPref.getInt("ResultCode", 0));
        mVerifyPhonenumber = mSharedPref.getString("AutoVerifyNumber", "");
        mVerifyPhoneNumberType = mSharedPref.getInt("PhoneType", 0);
        mVerifyAlert = mSharedPref.getString("Alert", "");
        mVerifyTitle = mSharedPref.getString("Title", "");
    }

    /**
     * Decides from the live verification info, not from the loaded preferences; nothing happens
     * when that info is null or not available. Both branches broadcast the fields loaded from
     * preferences, which is why onResume calls this before clearPreferences.
     */
    private void processVerificationResult() {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            final AppUserControl.VerificationInfo verificationInfo = getApp().userControl.getVerificationInfo();
            if (verificationInfo != null) {
                if (verificationInfo.isAvailable()) {
                    if (verificationInfo.isSuccess()) {
                        verificationSuccess();
                    } else {
                        verificationFailed(verificationInfo.getResultCode(), verificationInfo.getMessage());
                    }
                }
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Chooses how the wizard reacts to a failure and then broadcasts it. For already-verified and
     * the username or CLI velocity codes the number is kept and the back stack is flagged for
     * cleaning. For any other code that gets this far, the wizard steps back and the broadcast
     * asks for the number to be removed and the back stack left alone.
     */
    private void verificationFailed(AppUserControl.VerificationInfo.ResultCode code, String message) {
        Logger.info("AUTOVERIFY", "[AutoVerifyCallerIdFragment::verificationFailed]");
        // Invalid code and lock velocity results are not broadcast
        if (code==AppUserControl.VerificationInfo.ResultCode.rcValidateInvalidCode||
                code== AppUserControl.VerificationInfo.ResultCode.rcAccountLockVelocityExceeded) {
            return;
        }

        boolean bRemoveNumber;
        boolean bCleanBackstack = true;
        if (code== AppUserControl.VerificationInfo.ResultCode.rcAlreadyVerified||
                code== AppUserControl.VerificationInfo.ResultCode.rcAccountUsernameVelocityExceeded
                ||code== AppUserControl.VerificationInfo.ResultCode.rcAccountCliVelocityExceeded) {
            bRemoveNumber = false;
        } else {
            // Returns to AddCallerIdFragment if it is in the child fragment manager, popping only
            // the entries above it; otherwise it pops VerificationSelectMethodFragment together
            // with its own entry and shows the caller-ID step again. Failures here are only
            // logged, so the broadcast still goes out.
            try {
                FragmentManager fragmentManager = mParentFragment.getChildFragmentManager();
                if (fragmentManager.findFragmentByTag(AddCallerIdFragment.class.getName())!=null) {
                    fragmentManager.popBackStack(AddCallerIdFragment.class.getName(), 0);
                }else if (fragmentManager.findFragmentByTag(VerificationSelectMethodFragment.class.getName())!=null) {
                    fragmentManager.popBackStack(VerificationSelectMethodFragment.class.getName(),FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    mParentFragment.showCallerIdStep(true);
                }
            } catch (Exception e) {
                Logger.error("VERIFY", "Error: " + e.getMessage());
            }
            bRemoveNumber = true;
            bCleanBackstack = false;
        }

        // The number and type come from the fields, so callers must have them loaded or restored
        // first, as the alert callback in onResume does.
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", bCleanBackstack);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", bRemoveNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", mVerifyPhonenumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", mVerifyPhoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", code.getValue());
        getBaseActivity().sendBroadcast(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the parent is not a VerificationWizardFragment,
        // and stores null when there is no parent fragment.
        mParentFragment = (VerificationWizardFragment) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
        mSharedPref = getContext().getSharedPreferences("autoverify_prefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                      Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        mTextInfo = view.findViewById(R.id.textView);
        // Masks off the alpha byte and formats the RGB part as six hex digits; a color of
        // 0xFF3366CC becomes #3366CC.
        String backcolor = String.format(Locale.US, "#%06X", 0xFFFFFF & getResources().getColor(R.color.COLOR16));
        // The format string receives five arguments in this order: the color twice, the number,
        // then the color twice more.
        String formattedString = String.format(Locale.US,getResources().getString(R.string.LayoutCurphone_InfoText1),
                backcolor,backcolor,mAutoVerifyNumber,backcolor,backcolor);

        mTextInfo.setText(Html.fromHtml(formattedString));
        mbtnProceed = view.findViewById(R.id.button_proceed);
        mbtnOtherNumber = view.findViewById(R.id.button_other_number);

        mbtnProceed.setOnClickListener(v -> requestVerification());
        mbtnOtherNumber.setOnClickListener(v -> showWizard(false));

        return view;

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mParentFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a result stored in the preferences before this resume is
        // handled here.
        loadPreferences();
        //Check if verification available and process
        if (mVerificationAvailable) {
            Logger.info("AUTOVERIFY", "New Verified number available: " + mVerifyPhonenumber + ", success: " + mVerifySuccess + " , mVerifyResultCode: " + mVerifyResultCode);
            // Only success and already-verified go on to the live check; every other code is
            // logged, and only the username velocity code gets further handling.
            if (mVerifyResultCode == AppUserControl.VerificationInfo.ResultCode.rcSuccess ||
                    mVerifyResultCode== AppUserControl.VerificationInfo.ResultCode.rcAlreadyVerified) {
                processVerificationResult();
            } else {
                Logger.info("AUTOVERIFY", "Verification FAILED, success: " + mVerifySuccess + "\n , mVerifyResultCode: " + mVerifyResultCode + "\n , mVerificationAvailable: " + mVerificationAvailable);
                if (mVerifyResultCode == AppUserControl.VerificationInfo.ResultCode.rcAccountUsernameVelocityExceeded) {
                    // Copies taken because clearPreferences runs before the dialog button is
                    // pressed and resets the fields the callback would otherwise read. The number
                    // and type are set back for verificationFailed, which broadcasts those fields.
                    final AppUserControl.VerificationInfo.ResultCode finalMVerifyResultCode = mVerifyResultCode;
                    final String finalMVerifyPhonenumber = mVerifyPhonenumber;
                    final int finalMVerifyPhoneNumberType = mVerifyPhoneNumberType;
                    final String finalMVerifyAlert = mVerifyAlert;
                    // The dialog callback runs after clearPreferences has reset the fields, so it
                    // works only from the copies taken above.
                    getApp().userControl.showAlert(mVerifyTitle,mVerifyAlert,
                        new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                        (dialog, which) -> {
                            mVerifyPhonenumber = finalMVerifyPhonenumber;
                            mVerifyPhoneNumberType = finalMVerifyPhoneNumberType;
                            verificationFailed(finalMVerifyResultCode, finalMVerifyAlert);
                        }),null);
                }
            }
            // Runs for every available result, including codes that were only logged, so each
            // stored result is handled on at most one resume.
            clearPreferences();
        } else {
            Logger.info("AUTOVERIFY", "NO Verified number available, success: " + mVerifySuccess + "\n , mVerifyResultCode: " + mVerifyResultCode + "\n , mVerificationAvailable: " + mVerificationAvailable);
        }
    }

    public void showWizard(boolean isNewNumber) {
        AddCallerIdFragment addCallerIdFragment = new AddCallerIdFragment();
        // The state is set on the wizard before the transaction is committed.
        mParentFragment.setState(VerificationState.addCallerId);
        addCallerIdFragment.setVerificationWizard(mParentFragment);
        addCallerIdFragment.setOtherNumber(isNewNumber);
        FragmentManager fm = mParentFragment.getChildFragmentManager();

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // verificationFailed looks up this class-name tag to return to this step.
        fragmentTransaction.replace(R.id.verification_wizard, addCallerIdFragment, AddCallerIdFragment.class.getName());
        fragmentTransaction.addToBackStack(addCallerIdFragment.getTag());
        fragmentTransaction.commit();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        //Verification

        subscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastReceivers.ReceiverCallback() {

            @Override
            public void receive(Intent intent) {
                // The number and type from the broadcast are only logged, and a missing type reads
                // as -1; the request is sent again for mAutoVerifyNumber.
                String sAutoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                int phoneNumberType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);
                Logger.info("AUTOVERIFY", "[AutoVerifyCallerIdFragment:Receive] ==> BROADCASTID_VERIFICATION_REQUEST_UPDATE, mAutoVerifyNumber: " + mAutoVerifyNumber + " (sAutoVerifyNumber: " + sAutoVerifyNumber + ", type: " + phoneNumberType + ")");
                requestVerification();
            }
        });
        // The base class's receivers are subscribed after this one.
        super.registerBroadcastReceivers(subscription);
    }

    public void setAutoVerifyNumber(String autoVerifyNumber) {
        mAutoVerifyNumber=autoVerifyNumber;
    }

    public void requestVerification() {
        // Shared by the Proceed button and the request-update broadcast, so both send the same
        // stored number.
        getApp().verificationControl.sendVerificationRequest(mAutoVerifyNumber);
    }

    /**
     * Adds the number to the account list before broadcasting success. Unlike the failure
     * broadcast, this one also carries the alert and title and has no back stack or removal flags.
     */
    public void verificationSuccess() {
        Logger.info("AUTOVERIFY", "[AutoVerifyCallerIdFragment::verificationSuccess]");
        addPhoneNumber();

        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", mVerifyPhonenumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", mVerifyPhoneNumberType);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", mVerifyResultCode.getValue());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", mVerifyAlert);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title", mVerifyTitle);
        getBaseActivity().sendBroadcast(intent);
    }
}
