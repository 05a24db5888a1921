/*
 * Runs a multi-step phone number verification flow inside this fragment by swapping step fragments
 * into the verification_wizard container through the child fragment manager. Each step that is
 * shown is added to the child back stack and recorded in m_State. The state, phone number, number
 * type and verification type are written to the saved bundle, and onCreate restores them from
 * saved state or from the arguments. onViewCreated uses the restored state to show a first step
 * only when the child back stack is empty. A verification broadcast with the auto-verify type
 * moves the wizard to the auto-verify step. Back presses pop steps, first cancelling a pending
 * auto-verify or pruning the account's number list, and calls into userControl that change the
 * number list are bracketed by the CLock lock.
 */
package app.sms.ui;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount.PhoneInfo;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount.PhoneNumberInfo;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount.PhoneNumberType;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount.PhoneVerifyInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.call.AppUserControl.VerificationInfo.VerificationType;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

import logging.Logger;
import logging.ThreadGuard;

import app.verification.AddCallerIdFragment;
import app.verification.AutoVerifyCallerIdFragment;
import app.verification.EnterCodeFragment;
import app.verification.VerificationSelectMethodFragment;

public class VerificationWizardFragment extends BaseFragment {
    public VerificationWizardFragment() {
        mTitle = "Verification";

    }
    public static int getLayoutIds() {
        return R.layout.detail_fragment_verification_wizard;
    }

    /**
     * Number type attached to the number that addPhoneNumber appends; saved and restored with the
     * instance state.
     */
    private PhoneNumberType m_PhoneNumberType = PhoneNumberType.Unspecified;

    /**
     * Stays null until setPhoneNumberAndPrefix or a restored bundle sets it;
     * cleanUpVerifiedNumbers does nothing while it is null or empty.
     */
    private String m_sPhoneNumber = null;
    /**
     * Defaults to empty, so in selectMatchingPhoneNumber substring(0) keeps the whole stored
     * number and startsWith("") matches every entry.
     */
    private String m_sPrefix = "";

    private VerificationType m_VerificationType = VerificationType.Unspecified;
    /**
     * Filled only by the two broadcast receivers and not written to the saved bundle, so it is
     * null again after the fragment is recreated.
     */
    private String m_sAutoVerifyNumber = null;

    /**
     * Null until onCreateView runs; showAutoVerify and showCallerIdStep push nothing while it is
     * null.
     */
    private FrameLayout wizardContainer;
    /**
     * Chooses the step that onViewCreated shows for a fresh wizard; every show* method updates it
     * before committing.
     */
    private VerificationState m_State = VerificationState.unknown;

    //region Overrides
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are the ones onCreate reads back; m_sPrefix and m_sAutoVerifyNumber are not
        // saved.
        outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", m_State.getValue());
        outState.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", m_sPhoneNumber);
        outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", m_PhoneNumberType.getId());
        outState.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", m_VerificationType.getId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so a recreated fragment resumes at its
        // last step instead of the one it was opened with; if both are null, the field defaults
        // stay.
        Bundle arguments = savedInstanceState!=null?savedInstanceState:getArguments();
        if (arguments != null) {
            m_State = VerificationState.valueOf(arguments.getInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.unknown.getValue()));
            m_sPhoneNumber = arguments.getString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
            m_PhoneNumberType = PhoneNumberType.parse(arguments.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", PhoneNumberType.Unspecified.getId()));
            m_VerificationType = VerificationType.parse(arguments.getInt("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", VerificationType.Unspecified.getId()));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child fragment manager restores its own back stack after recreation, so a first step
        // is pushed only when that stack is empty; otherwise a second copy of the current step
        // would be stacked.
        if(getChildFragmentManager().getBackStackEntryCount() < 1)
        {
            // States with no case here, such as unknown, show no step.
            switch (m_State) {
                case addCallerId:
                    showCallerIdStep();
                    break;
                case verificationSelectMethod:
                    showSelectMethod();
                    return;
                case verificationEnterCode:
                    showEnterCode();
                    return;
                case verificationAutoVerify:
                    // No child step is pushed directly for auto-verify; only resumeAutoVerify is
                    // called, under the shared lock, which is released even if the call throws.
                    CLock.getInstance().myLock();
                    try {
                        getApp().userControl.resumeAutoVerify();
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                    return;
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vFragment = inflater.inflate(getLayoutIds(), container, false);
        // Held so the show methods can check that the view exists before committing a transaction.
        wizardContainer = vFragment.findViewById(R.id.verification_wizard);

        return  vFragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host activity must implement OnDetailChangeListener; any other host fails at attach
        // time with a ClassCastException.
        if (context instanceof OnDetailChangeListener) {
            m_onDetailChangeListener = (OnDetailChangeListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement " + getClass().getName() + ".OnDetailChangeListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_onDetailChangeListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports true on each resume and false in onDestroy; onDestroy runs before onDetach
        // clears the listener, so it is still set there.
        m_onDetailChangeListener.onDetailChanged(true, this);
    }

    @Override
    public void onDestroy() {
        m_onDetailChangeListener.onDetailChanged(false, this);
        super.onDestroy();
    }

    @Override
    protected void registerBroadcastReceivers(final BroadcastSubscription subscription) {
        // Each verification update stores the broadcast number, but the wizard switches to the
        // auto-verify step only when the type extra equals AutoVerify; a missing extra reads as -1
        // and matches no step.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.VERIFICATION_REQUEST_UPDATE", new BroadcastReceivers.ReceiverCallback() {

            @Override
            public void receive(Intent intent) {
                m_sAutoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                int verificationType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Verificationtype", -1);
                int verificationResultCode = intent.getIntExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", -1);

                if (verificationType == VerificationType.AutoVerify.getId()) {
                    startAutoVerify();
                }
            }
        });

        // A validation update only refreshes m_sAutoVerifyNumber and does not change the current
        // step.
        subscription.subscribe("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new BroadcastReceivers.ReceiverCallback() {

            @Override
            public void receive(Intent intent) {
                m_sAutoVerifyNumber = intent.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
                int verificationType = intent.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1);
            }
        });
        super.registerBroadcastReceivers(subscription);
    }
    //endregion

    //region Wizard Step Actions
    @Override
    public boolean onBackPressed() {
        // Stays false unless a step is actually popped, which tells the caller the back press was
        // not consumed.
        Boolean bResult = false;
        try {
            FragmentManager fm = getChildFragmentManager();
            int backStackCount = fm.getBackStackEntryCount();

            if (backStackCount > 0) {
                Fragment currentFragment = null;

                // The loop keeps the last non-null fragment in the list, and that one is treated
                // as the visible step.
                List<Fragment> fragments =fm.getFragments();
                if (fragments != null) {
                    for (Fragment frag : fragments) {
                        if (frag != null) {
                            currentFragment = frag;
                        }
                    }
                }

                // Leaving the auto-verify step cancels the pending request for the stored number,
                // if any; the cancel toast is shown even when no number was stored.
                if(currentFragment != null && currentFragment instanceof AutoVerifyCallerIdFragment) {
                    if (m_sAutoVerifyNumber != null) {
                        Logger.debug("VerificationWIZ", ">>>> Cancel the Auto Verify Request.");
                        CLock.getInstance().myLock();
                        try {
                            getApp().userControl.cancelAutoVerify(this.m_sAutoVerifyNumber);
                        } finally {
                            CLock.getInstance().myUnlock();
                        }
                    }
                    getApp().userControl.showToast(MobileApplication.instance.getResources().getString(R.string.LayoutCurphone_CancelAutoVerifyInfo),
                            Toast.LENGTH_SHORT,
                            Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                }
                else if (currentFragment != null && (currentFragment instanceof VerificationSelectMethodFragment
                        || currentFragment instanceof AddCallerIdFragment
                        || currentFragment instanceof EnterCodeFragment )) {
                    // Leaving any other step removes the current number from the account list,
                    // keeping only the other numbers that are verified.
                    cleanUpVerifiedNumbers();
                }

                // The first step is never popped: with one entry the cancel or cleanup above still
                // runs but false is returned; with three entries one is popped, leaving two, and
                // true is returned.
                if (backStackCount > 1) {
                    fm.popBackStack();
                    bResult = true;
                }
            }
        } catch (Exception e){
            // Any exception is logged and reported as an unhandled back press.
            Logger.error("VERIFY","onBackPressed() Failed -> error: "+e.getMessage());
        }

        return bResult;
    }

    public void startAutoVerify()
    {
        showAutoVerify(false);
    }

    /**
     * true goes one step back through onBackPressed instead of pushing; false pushes the
     * auto-verify step carrying the current m_sAutoVerifyNumber.
     */
    public void showAutoVerify(boolean shouldGoBackToCallerIdScreen) {
        if(shouldGoBackToCallerIdScreen) {
            onBackPressed();
        }
        else if (wizardContainer != null) {
            AutoVerifyCallerIdFragment currentFragment = new AutoVerifyCallerIdFragment();
            setState(VerificationState.verificationAutoVerify);
            currentFragment.setAutoVerifyNumber(m_sAutoVerifyNumber);
            FragmentTransaction childFragTrans = getChildFragmentManager().beginTransaction();
            childFragTrans.replace(R.id.verification_wizard, currentFragment, AutoVerifyCallerIdFragment.class.getName());
            childFragTrans.addToBackStack(currentFragment.getTag());
            childFragTrans.commit();
        }
    }

    public void showEnterCode()
    {
        // Unlike showAutoVerify and showCallerIdStep, this method does not check wizardContainer
        // before committing.
        Fragment currentFragment = new EnterCodeFragment();
        setState(VerificationState.verificationEnterCode);
        FragmentTransaction childFragTrans = getChildFragmentManager().beginTransaction();
        childFragTrans.replace(R.id.verification_wizard, currentFragment, EnterCodeFragment.class.getName());
        childFragTrans.addToBackStack(currentFragment.getTag());
        childFragTrans.commit();
    }
    public void showSelectMethod()
    {
        Fragment currentFragment = new VerificationSelectMethodFragment();
        setState(VerificationState.verificationSelectMethod);
        FragmentTransaction childFragTrans = getChildFragmentManager().beginTransaction();
        childFragTrans.replace(R.id.verification_wizard, currentFragment, VerificationSelectMethodFragment.class.getName());
        childFragTrans.addToBackStack(currentFragment.getTag());
        childFragTrans.commit();
    }
    public void showCallerIdStep()
    {
        showCallerIdStep(false);
    }
    /**
     * switchingNumber is passed to the step through setOtherNumber; the no-argument form passes
     * false.
     */
    public void showCallerIdStep(boolean switchingNumber)
    {
        if (wizardContainer != null) {
            AddCallerIdFragment currentFragment = new AddCallerIdFragment();
            currentFragment.setOtherNumber(switchingNumber);
            setState(VerificationState.addCallerId);
            FragmentTransaction childFragTrans = getChildFragmentManager().beginTransaction();
            childFragTrans.replace(R.id.verification_wizard, currentFragment, AddCallerIdFragment.class.getName());
            childFragTrans.addToBackStack(currentFragment.getTag());
            childFragTrans.commit();
        }
    }

    /**
     * Appends the wizard's number to the account list: the array is one longer than the current
     * list, existing entries are copied in order and the new PhoneInfo goes last, so two existing
     * numbers give a three-entry array with the new number at index 2. The lock and ThreadGuard
     * span both the read and the write, and they are released in reverse order in finally.
     */
    public void addPhoneNumber() {
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // Checks out the phone list.
            PhoneNumberInfo currentInfoList = getApp().userControl.getPhoneNumberInfo();
            // Assigns a temporary phone list to change items.
            PhoneInfo[] tempInfoList = new PhoneInfo[(currentInfoList.phoneVerifyInfoList.size() + 1)];

            for (int i = 0; i < tempInfoList.length; i++) {
                if (i == currentInfoList.phoneVerifyInfoList.size()) {
                    tempInfoList[i] = new PhoneInfo(m_PhoneNumberType, m_sPhoneNumber);
                } else {
                    tempInfoList[i] = currentInfoList.phoneVerifyInfoList.get(i).phoneInfo;
                }
            }

            // Index 0 always exists here because the array holds at least the appended number.
            Logger.debug("PHONENUMBERS", "[VerificationWizardDetailFragment::addPhoneNumber] call -> getApp().mUserControl.SetPhoneNumbers()[" + tempInfoList.length + "], number[0]: " + tempInfoList[0].phoneNr);
            getApp().userControl.setPhoneNumbers(tempInfoList, false);
        } finally {
            ThreadGuard.exit();

            CLock.getInstance().myUnlock();
        }
    }
    //endregion

    /*
    region fragment methods
     */


    public String getPhoneNumber(){return m_sPhoneNumber;}
    public PhoneNumberType getPhoneNumberType(){return m_PhoneNumberType;}
    public VerificationType getVerificationType(){return m_VerificationType;}

    /**
     * The prefix is what selectMatchingPhoneNumber strips from stored numbers before comparing
     * them.
     */
    public void setPhoneNumberAndPrefix(String phoneNumber,String prefix )
    {
        m_sPhoneNumber = phoneNumber;
        m_sPrefix = prefix;
    }
    public void setPhoneNumberType(PhoneNumberType phoneNumberType){m_PhoneNumberType = phoneNumberType;}

    public void setState(VerificationState state){m_State = state;}
    public void setVerificationType(VerificationType verificationType){m_VerificationType = verificationType;}

    /**
     * Acts only when a VerificationSelectMethodFragment is among the children. The first stored
     * number that starts with m_sPrefix and whose remainder appears in m_sPhoneNumber replaces
     * m_sPhoneNumber and is selected on that step. For example, with prefix "+1", a stored
     * "+15550100" and a typed "5550100", the remainder "5550100" matches and m_sPhoneNumber
     * becomes "+15550100".
     */
    public void selectMatchingPhoneNumber(final PhoneNumberInfo phoneNumberInfo)
    {
        List<Fragment> fragments = getChildFragmentManager().getFragments();


        VerificationSelectMethodFragment selectMethodFragment = null;
        if (fragments != null) {
            for (Fragment frag : fragments) {
                if (frag != null) {
                    if(frag instanceof VerificationSelectMethodFragment) {
                        selectMethodFragment = (VerificationSelectMethodFragment) frag;
                        break;
                    }


                }
            }
        }
        if (selectMethodFragment != null) {
            for (PhoneVerifyInfo cVerifyInfo : phoneNumberInfo.phoneVerifyInfoList) {
                String sNumberNoPrefix = cVerifyInfo.phoneInfo.phoneNr.substring(m_sPrefix.length());
                if((cVerifyInfo.phoneInfo.phoneNr.startsWith(m_sPrefix)) && (m_sPhoneNumber.contains(sNumberNoPrefix))) {
                    m_sPhoneNumber = cVerifyInfo.phoneInfo.phoneNr;
                    selectMethodFragment.selectPhoneNumber(m_sPhoneNumber);
                    return;
                }
            }
        }
    }

    /**
     * Rewrites the account list so that it keeps only the verified entries whose number differs
     * from m_sPhoneNumber; unverified entries are dropped as well.
     */
    public void cleanUpVerifiedNumbers(){
        Logger.debug("VerificationWIZ", "[cleanUpVerifiedNumbers] m_sPhoneNumber: " + m_sPhoneNumber + ", m_sAutoVerifyNumber: " + m_sAutoVerifyNumber);
        if(m_sPhoneNumber != null && !m_sPhoneNumber.isEmpty())
        {
            CLock.getInstance().myLock();
            final PhoneNumberInfo currentPhoneInfo = getApp().userControl.getPhoneNumberInfo();
            ArrayList<PhoneInfo> verifiedNumbers = new ArrayList<>();
            for (PhoneVerifyInfo phoneInfo: currentPhoneInfo.phoneVerifyInfoList) {
                // compareTo returning 0 means the two strings are equal, so the number being
                // verified is left out.
                if(!(phoneInfo.phoneInfo.phoneNr.compareTo(m_sPhoneNumber) == 0) && phoneInfo.verified)
                    verifiedNumbers.add(phoneInfo.phoneInfo);
            }
            getApp().userControl.setPhoneNumbers(verifiedNumbers.toArray(new PhoneInfo[0]), false);
            CLock.getInstance().myUnlock();
        }
    }

    //endregion
}
