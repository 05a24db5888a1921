/*
 * Runs a multi-screen setup wizard inside a ViewFlipper. It collects the user's own phone number,
 * shows the SIM and network countries, and can end by starting a local-access call to a receiver
 * number passed in the fragment arguments. onCreateView inflates the layout, hands the flipper to
 * the static ScreenNavigator and wires each button to a screen move. onResume refreshes the
 * receiver, the country labels and the access text every time the fragment is shown. The number
 * moves from the SIM or the stored own number into the edit field, savePhoneNumber stores it when
 * leaving the first setup step, and finishWizard appends it to the account's phone list.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.call.AppUserControl;
import app.call.CountryCodes;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.security.InvalidParameterException;
import java.util.Locale;

import shared.MobileVoip.BroadcastSubscription;

public class LocalAccessFragment extends BaseFragment {

    Button backButton, previousButton3, nextButton3, previousButton4, nextButton4, previousButton5,nextButton5, previousButton6,
        getStartedButton, finishButton;
    ImageView callImage, explainedImage;
    EditText phoneNumberEdit;
    TextView simCountryText, callingCountryText, whatDescription, howDescription, moreInfoText,
             receiverValue, receiverLabel, phoneNumberValue, simCountryValue, callCountryValue;
    RelativeLayout headerLayout1, headerLayout2, headerLayout3, headerLayout4,headerLayout5, headerLayout6;
    ViewFlipper viewFlipper;
    /**
     * Reset to FALSE in each onResume and set TRUE once the SIM number has been offered or filled
     * in, so fillPhoneNumberFromSim asks about a differing SIM number at most once per resume.
     */
    Boolean simPromptShown;
    View rootView;

    /**
     * Creates an empty arguments bundle when none was supplied, so the fragment always has a
     * bundle for the "phonenumber" and "name" lookups made later.
     */
    public LocalAccessFragment() {
        mTitle = "Local Access";
        if ( getArguments() == null ) {
            setArguments(new Bundle());
        }
    }

    /**
     * Moves the shared flipper between wizard screens by relative steps, so each Screen index has
     * to match the position of its child view inside the flipper.
     */
    public abstract static class ScreenNavigator {
        private enum Screen {
            LocalAccessSetupIntro(0), LocalAccessExplained(1), LocalAccessSetupStep1(2), LocalAccessSetupStep2(3), LocalAccessSetupStep3(4), LocalAccessSetupStep4(5), LocalAccessOverview(6);
            private final int index;
            private Screen(int index) {
                this.index = index;
            }
            /**
             * Maps a flipper child position back to its Screen; any position outside 0 to 6 throws
             * InvalidParameterException, which also happens if the flipper displays a child beyond
             * the seven known screens.
             */
            public static Screen fromIndex(int index) {
                switch (index) {
                    case 0:
                        return LocalAccessSetupIntro;
                    case 1:
                        return LocalAccessExplained;
                    case 2:
                        return LocalAccessSetupStep1;
                    case 3:
                        return LocalAccessSetupStep2;
                    case 4:
                        return LocalAccessSetupStep3;
                    case 5:
                        return LocalAccessSetupStep4;
                    case 6:
                        return LocalAccessOverview;
                    default:
                        throw new InvalidParameterException();
                }
            }
            public int getIndex() {
                return index;
            }
        }
        /**
         * Static, so it is shared by every instance and holds whichever flipper the latest
         * onCreateView passed in; it stays null until setViewFlipper runs.
         */
        static ViewFlipper flipper;
        /**
         * Does nothing when the target index is not below the flipper's child count. Otherwise it
         * steps from the displayed child to the target, for example from LocalAccessSetupStep3 (4)
         * to LocalAccessSetupStep1 (2): steps is -2, so showPrevious runs twice.
         */
        public static void showScreen(Screen screenToShow) {
            if (screenToShow.getIndex() < flipper.getChildCount()) {
                Screen shownScreen = Screen.fromIndex(flipper.getDisplayedChild());
                // A positive difference calls showNext that many times, a negative one calls
                // showPrevious, and zero leaves the flipper unchanged.
                int steps = screenToShow.index - shownScreen.index;
                if (steps < 0) {
                    for (int i = 0; i > steps; i--) {
                        flipper.showPrevious();
                    }
                } else if (steps > 0) {
                    for (int i = 0; i < steps; i++) {
                        flipper.showNext();
                    }
                }
            }
        }
        static void setViewFlipper(ViewFlipper viewFlipper) {
            flipper = viewFlipper;
        }
    }

    /**
     * Accepts the entry only when it has at least three characters, so "123" passes and "12"
     * fails. On success it stores the number as the own number and copies it into the overview's
     * phone value, which addPhoneNumber later reads. On failure it shows a toast and returns false
     * so the caller stays on the step.
     */
    private boolean savePhoneNumber() {
        if (phoneNumberEdit.getText().length() > 2) {
            getApp().communicationControl.setOwnNumber( phoneNumberEdit.getText().toString() );
            phoneNumberValue.setText( phoneNumberEdit.getText() );
            return true;
        }
        Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.LocalAccessActivity_AskForValidPhoneNumberWizard, Toast.LENGTH_LONG);
        toast.show();
        return false;
    }

    /**
     * Hides the keyboard, adds the number to the account, thanks the user, marks the wizard
     * completed and logs an analytics event. It then optionally places the call and finally pops
     * this fragment off the back stack by its tag.
     */
    private void finishWizard( boolean call ) {
        InputMethodManager imm = (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);

        addPhoneNumber();

        getApp().userControl.showToast(getBaseResources().getString(R.string.LocalAccessActivity_ThankLocalAccessWizard), Toast.LENGTH_LONG, Gravity.NO_GRAVITY );
        getApp().communicationControl.setWizardCompleted();

        mTracker.trackEvent( getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessEndWizard), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);

        // Only calls when a call was requested and onResume filled in a receiver number from the
        // "phonenumber" argument; with an empty receiver the wizard simply closes.
        if (call && !receiverValue.getText().toString().isEmpty()) {
            BaseActivity baseActivity = getBaseActivity();
            if (baseActivity != null) {
                int hasCallingPermission = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.CALL_PHONE);
                if (hasCallingPermission == PackageManager.PERMISSION_DENIED) {
                    Logger.error("PERMISSION", "[" + this.getClass().getName() + "] wizardFinished() -> We've not been granted the CALL_PHONE permission  -> requestPermissions()");
                    // Without CALL_PHONE the fragment is stored as the activity's pendingFragment,
                    // the permission is requested with request code 7, and the method returns
                    // before popping the back stack, so the fragment stays open while the request
                    // is answered.
                    baseActivity.pendingFragment = this;
                    ActivityCompat.requestPermissions(baseActivity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                    return;
                }
            }
            // Passes the receiver number and the "name" argument, defaulting to an empty string
            // when the argument is absent.
            getApp().communicationControl.startLocalAccess(getBaseActivity(), receiverValue.getText().toString(), getArguments() != null ? getArguments().getString("name", "") : "" );
        }

        Logger.debug("FRAGMENT", String.format(Locale.US, "Removing LocalAccessFragment with tag %s", getFragmentTag()) );
        getBaseActivity().popBackStackByName( getFragmentTag() );
    }

    /**
     * Static so the layout resource can be read without an instance; onCreateView inflates it.
     */
    public static int getLayoutIds() {
        return R.layout.fragment_localaccess_wizard;
    }

    /**
     * Appends the number shown on the overview screen to the account's phone list as a Mobile
     * entry, keeping the existing entries in their order. An empty value or a number already in
     * the list leaves the account unchanged.
     */
    private void addPhoneNumber() {

        final String phoneNumberToAdd = phoneNumberValue.getText().toString();
        if (phoneNumberToAdd.isEmpty() ) return;

        // set phone numbers
        CLock.getInstance().myLock();
        // Runs while the CLock lock is held; the finally block leaves ThreadGuard and then
        // releases the lock in reverse order, including when the duplicate check returns early.
        ThreadGuard.enter();
        try
        {
            UserAccount.PhoneNumberInfo numberInfo = getApp().userControl.getPhoneNumberInfo();
            int nrOfNumbers = numberInfo.phoneVerifyInfoList.size();
            // One slot more than the current list. With two stored numbers the array has three
            // slots: slots 0 and 1 copy the existing entries and slot 2 gets the new number.
            final int nrOfNumbersToSet = nrOfNumbers + 1;

            final UserAccount.PhoneInfo phoneInfos[] = new UserAccount.PhoneInfo[nrOfNumbersToSet];
            for ( int lIndex = 0; lIndex < nrOfNumbersToSet; lIndex++ ) {
                if ( lIndex == nrOfNumbers  ) { // add phone number to the end of the list.
                    phoneInfos[lIndex] = new UserAccount.PhoneInfo( UserAccount.PhoneNumberType.Mobile, phoneNumberToAdd );
                } else {
                    // A match with any existing number returns before setPhoneNumbers is called,
                    // so the same number is never stored twice.
                    if (phoneNumberToAdd.equals(numberInfo.phoneVerifyInfoList.get(lIndex).phoneInfo.phoneNr) ) {
                        return;
                    }
                    phoneInfos[lIndex] = numberInfo.phoneVerifyInfoList.get(lIndex).phoneInfo;
                }
            }

            Logger.debug("LOCALACCESS", "[LocalAccessFragment::addPhoneNumber]  getApp().mUserControl.SetPhoneNumbers()["+nrOfNumbersToSet+"], number["+nrOfNumbers+"]: " + phoneInfos[nrOfNumbers].phoneNr );
            // Replaces the full list in a single call, which is why every existing entry is copied
            // into the array first.
            getApp().userControl.setPhoneNumbers( phoneInfos, false );

        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Fills the phone field before the first setup step. A stored own number longer than one
     * character wins and is shown. If the SIM reports a different non-empty number, the user is
     * asked once whether to use it. With no stored number, a non-empty SIM number is filled in
     * directly. Any failure, for example from the telephony service, is caught and only logged.
     */
    protected void fillPhoneNumberFromSim() {
        try {
            final String phoneNumberSim;
            // The SIM line number is read only when READ_PHONE_STATE has been granted; otherwise
            // it stays null and only the stored number can be used.
            if (getBaseActivity() != null && ContextCompat.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ) {
                TelephonyManager telephonyManager = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
                phoneNumberSim = telephonyManager.getLine1Number();
            } else {
                phoneNumberSim = null;
            }
            if (getApp().communicationControl.getOwnNumber().length() > 1) {
                phoneNumberEdit.setText(getApp().communicationControl.getOwnNumber() );
                // compareTo is zero only for identical strings, so the prompt appears only when
                // both numbers exist and differ.
                if (phoneNumberSim != null && phoneNumberSim.length()>0 && getApp().communicationControl.getOwnNumber().compareTo(phoneNumberSim) != 0) {
                    if ( !simPromptShown ) {
                        simPromptShown = Boolean.TRUE;

                        getApp().userControl.showAlert(getResources().getString(R.string.LocalAccessActivity_UseSimPhoneNumber),
                            String.format(Locale.US, getResources().getString(R.string.LocalAccessActivity_HelpText), phoneNumberSim),
                            // Button Yes
                            new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextYes), new DialogInterface.OnClickListener() {
                                // Yes replaces the field with the SIM number; No has no listener
                                // and leaves the stored number in place.
                                public void onClick(DialogInterface dialog, int which) {
                                    phoneNumberEdit.setText(phoneNumberSim);
                                }
                            }),
                            // Button No
                            new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextNo), null)
                        );
                    }
                }
            } else if (phoneNumberSim != null && phoneNumberSim.length()>0) {
                // Marks the prompt as done so later calls in the same resume do not offer the SIM
                // number again.
                simPromptShown = Boolean.TRUE;
                phoneNumberEdit.setText(phoneNumberSim);
            }
        } catch (Throwable e) {
            Logger.error("FRAGMENT", "Unable to get phone number, error: " + e.toString());
        }
    }

    /**
     * Starts the same local-access call as the end of finishWizard, using the displayed receiver
     * number and the "name" argument, without the permission check or closing the fragment.
     */
    public void callReceiver( ) {
        getApp().communicationControl.startLocalAccess(getBaseActivity(), receiverValue.getText().toString(), getArguments() != null ? getArguments().getString("name", "") : "" );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The inflated layout is not attached to the container here; the fragment machinery
        // attaches the returned view.
        rootView = inflater.inflate(getLayoutIds(), container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // consume all click events not handled by the clickable widgets below.
            }
        });

        viewFlipper = rootView.findViewById(R.id.layout_local_access_view_flipper);
        // Must come before any button can call showScreen, because ScreenNavigator reads the
        // static flipper.
        ScreenNavigator.setViewFlipper( viewFlipper );

        final Drawable backIcon = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_back_white_36dp);
        backIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        final Drawable forwardIcon = ContextCompat.getDrawable(getBaseActivity(), R.drawable.ic_arrow_forward_white_36dp );
        forwardIcon.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN );

        whatDescription = rootView.findViewById(R.id.layout_local_access_text_view_what_description_f2);

        final String localAccessNr = getApp().getLocalAccessNumber();
        String moreInfoFormat = getResources().getString(R.string.LayoutLocalAccess_MoreInfoExplained);
        // The help text's format string receives the app's local access number, formatted with
        // Locale.US so the output does not depend on the device locale.
        String helpText = String.format(Locale.US, moreInfoFormat, localAccessNr);
        whatDescription.setText(helpText);

        explainedImage = rootView.findViewById(R.id.layout_local_access_image_view_explained_f2);
        explainedImage.setColorFilter(ContextCompat.getColor(getBaseActivity(), R.color.ContentImage));

        // headers
        headerLayout1 = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f1);
        headerLayout2 = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f2);
        headerLayout3 = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f3);
        headerLayout4 = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f4);
        headerLayout5 = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f5);
        headerLayout6 = rootView.findViewById(R.id.layout_local_access_relative_layout_header_f6);

        // frame 1
        getStartedButton = rootView.findViewById(R.id.layout_local_access_button_get_started_f1);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The wizard only moves on when requestAccess allows it. Before moving to the
                // phone step, the field is filled from the stored number or the SIM.
                if ( getApp().userControl.requestAccess(AppUserControl.AccessView.LocalAccess) ) {
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessStart), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    fillPhoneNumberFromSim();
                    ScreenNavigator.showScreen( ScreenNavigator.Screen.LocalAccessSetupStep1 );
                }
            }
        });

        moreInfoText = rootView.findViewById(R.id.layout_local_access_text_view_more_information_f1);
        moreInfoText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LocalAccess), getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_LocalAccessMoreInfo), getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                // Jumps forward one screen to the explanation; its back button returns to the
                // intro.
                ScreenNavigator.showScreen( ScreenNavigator.Screen.LocalAccessExplained );
            }
        });

        // frame 2
        backButton = rootView.findViewById(R.id.layout_local_access_button_back_f2);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupIntro);
            }
        });

        // frame 3
        previousButton3 = rootView.findViewById(R.id.layout_local_access_button_previous_f3);
        previousButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupIntro);
            }
        });
        nextButton3 = rootView.findViewById(R.id.layout_local_access_button_next_f3);
        nextButton3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stays on the phone step until savePhoneNumber accepts the entry.
                if ( savePhoneNumber() ) {
                    ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupStep2);
                }
            }
        });

        phoneNumberEdit = rootView.findViewById(R.id.layout_local_access_edit_text_phonenumber_f3);
        phoneNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                // While the field has focus the window pans so the field stays above the soft
                // keyboard. When focus leaves, the mode goes back to unspecified and the keyboard
                // is hidden.
                if (focused) {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                } else {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                }
            }
        });

        // frame 4
        previousButton4 = rootView.findViewById(R.id.layout_local_access_button_previous_f4);
        previousButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Refills the field from the stored number, which savePhoneNumber has already
                // updated, before returning to the phone step.
                fillPhoneNumberFromSim();
                ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupStep1);
            }
        });
        nextButton4 = rootView.findViewById(R.id.layout_local_access_button_next_f4);
        nextButton4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupStep3);
            }
        });
        simCountryText = rootView.findViewById(R.id.layout_local_access_text_view_simcard_country_f4);

        // frame 5
        previousButton5 = rootView.findViewById(R.id.layout_local_access_button_previous_f5);
        previousButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupStep2);
            }
        });
        nextButton5 = rootView.findViewById(R.id.layout_local_access_button_next_f5);
        nextButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupStep4);
            }
        });
        callingCountryText = rootView.findViewById(R.id.layout_local_access_text_view_calling_country_f5);

        // frame 6
        previousButton6 = rootView.findViewById(R.id.layout_local_access_button_previous_f6);
        previousButton6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ScreenNavigator.showScreen(ScreenNavigator.Screen.LocalAccessSetupStep3);
            }
        });
        finishButton = rootView.findViewById(R.id.layout_local_access_button_finish_f5);
        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing with true means a call follows only when a receiver number was passed
                // in the arguments.
                finishWizard(true);
            }
        });
        callImage = rootView.findViewById(R.id.layout_local_access_image_view_call_f6);
        callImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            // Tapping the call image does the same as the finish button.
            finishWizard(true);
            }
        });

        receiverValue = rootView.findViewById(R.id.layout_local_access_text_view_receiver_value_f6);
        receiverLabel = rootView.findViewById(R.id.layout_local_access_text_view_receiver_f6);
        phoneNumberValue = rootView.findViewById(R.id.layout_local_access_text_view_phonenumber_value_f6);
        simCountryValue =  rootView.findViewById(R.id.layout_local_access_text_view_simcountry_value_f6);
        callCountryValue =  rootView.findViewById(R.id.layout_local_access_text_view_callcountry_value_f6);

        howDescription = rootView.findViewById(R.id.layout_local_access_text_view_how_description_f1);

        FloatingActionButton closeSubviewFab = rootView.findViewById(R.id.close_subview);
        closeSubviewFab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves through the activity's back handling, the same as the system back key.
                getActivity().onBackPressed();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-enables the SIM-number prompt for this visit of the fragment.
        simPromptShown = Boolean.FALSE;

        Bundle bundle = getArguments();
        // A "phonenumber" argument shows the receiver row and call image on the overview. Without
        // it the row is hidden and the text is cleared, so finishWizard will not place a call.
        if (bundle != null && bundle.getString("phonenumber") != null) {
            receiverValue.setText(bundle.getString("phonenumber"));
            receiverValue.setVisibility(View.VISIBLE);
            callImage.setVisibility(View.VISIBLE);
            receiverLabel.setVisibility(View.VISIBLE);
        } else {
            receiverValue.setText("");
            receiverValue.setVisibility(View.GONE);
            callImage.setVisibility(View.GONE);
            receiverLabel.setVisibility(View.GONE);
        }

        TelephonyManager telephonyManager = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String sim = telephonyManager.getSimCountryIso();
        // The SIM ISO country code is looked up in the app's country table. When no country
        // matches, the communication control's SIM country name is shown instead.
        CountryCodes.Country c = getApp().countryCodes.findCountry(sim);
        if (c != null) {
            simCountryText.setText(c.name);
            simCountryValue.setText(c.name);
        } else {
            simCountryText.setText(getApp().communicationControl.getSimCountryName());
            simCountryValue.setText(getApp().communicationControl.getSimCountryName());
        }
        String network = telephonyManager.getNetworkCountryIso();
        // The same lookup for the network country ISO code fills both calling-country labels, with
        // the communication control's call country name as fallback.
        c = getApp().countryCodes.findCountry(network);
        if (c != null) {
            callingCountryText.setText(c.name);
            callCountryValue.setText(c.name);
        } else {
            callingCountryText.setText(getApp().communicationControl.getCallCountryName());
            callCountryValue.setText(getApp().communicationControl.getCallCountryName());
        }

        {
            AppUserControl.AccessResult r = new AppUserControl.AccessResult();
            // hasAccess fills r.reason when access is denied. A reason equal to the
            // no-phone-country text selects the no-SIM message, any other reason the generic
            // message, and in both cases the Get Started button is hidden.
            boolean success = getApp().userControl.hasAccess(AppUserControl.AccessView.LocalAccess, r);
            if ( success ) {
                howDescription.setText(R.string.LayoutLocalAccess_HowMessage);
            } else {
                if ( getResources().getString(R.string.AppUserControl_PermissionNoPhoneCountryReason).equals(r.reason) ) {
                    howDescription.setText(R.string.LayoutLocalAccess_HowMessageNoSim);
                } else {
                    howDescription.setText(R.string.LayoutLocalAccess_HowMessageSorry);
                }
                getStartedButton.setVisibility(View.GONE);
            }
        }

        // set app bar title
        BaseActivity act = getBaseActivity();
        // Sets the action bar title to "Local Access", the value given in the constructor.
        act.getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Only defers to the base class; there is no extra start or stop work here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Logs and delegates to the base class without adding receivers of its own.
     */
    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription sub) {
        Logger.info("FRAGMENT", "[LocalAccessFragment] - registerBroadcastReceivers: Register receivers");
        super.registerBroadcastReceivers(sub);
    }
}
