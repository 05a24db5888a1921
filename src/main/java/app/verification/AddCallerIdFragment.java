/*
 * Collects a caller ID number and its type and passes them to the VerificationWizardFragment.
 * onCreateView fills the type spinner and, on a fresh start only, the prefix and the SIM number.
 * next checks and normalises the entry, calls the wizard's setters, then showSelectMethod. The
 * wizard comes from setVerificationWizard or else from the parent fragment. otherNumber survives
 * recreation through the saved state.
 */
package app.verification;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.call.CountryCodes;
import app.sms.ui.VerificationWizardFragment;
import app.util.ResourceUtils;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;

/**
 * Wizard step for a new caller ID: the user enters the number (country prefix and national
 * number) and what kind of number it is, Next hands both to the wizard and moves on to the choice
 * of verification method. The prefix comes from the SIM's country; the SIM's own number is filled
 * in unless the user came here for another number.
 */
public class AddCallerIdFragment extends BaseFragment {

    private EditText prefixEdit;
    private EditText numberEdit;
    private Spinner typeSpinner;
    /**
     * Set through setOtherNumber before the view is built; fillFromSim reads it.
     */
    private boolean otherNumber = false;
    /**
     * May be null after a restore, in which case getWizard falls back to the parent fragment.
     */
    private VerificationWizardFragment wizard = null;

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_add_callerid_enterinformation;
    }

    /**
     * True when the user left the SIM's number to enter a different one: the SIM number is then
     * not filled in.
     */
    public void setOtherNumber(boolean otherNumber) {
        this.otherNumber = otherNumber;
    }

    public void setVerificationWizard(VerificationWizardFragment wizard) {
        this.wizard = wizard;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restore overrides the value; a fresh start keeps whatever setOtherNumber set.
        if (savedInstanceState != null) {
            otherNumber = savedInstanceState.getBoolean("OtherNumber", otherNumber);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("OtherNumber", otherNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);

        prefixEdit = view.findViewById(R.id.add_callerid_prefix);
        numberEdit = view.findViewById(R.id.add_callerid_number);
        typeSpinner = view.findViewById(R.id.add_callerid_type);

        // the incoming VoIP number is the account's own, it is never added as a caller ID
        ArrayList<UserAccount.PhoneNumberType> types = new ArrayList<UserAccount.PhoneNumberType>();
        for (UserAccount.PhoneNumberType type : UserAccount.PhoneNumberType.values()) {
            // Unspecified is also left out, so the user always picks a real kind.
            if (type != UserAccount.PhoneNumberType.Unspecified && type != UserAccount.PhoneNumberType.VOIPIn) {
                types.add(type);
            }
        }
        ArrayAdapter<UserAccount.PhoneNumberType> typeAdapter = new ArrayAdapter<UserAccount.PhoneNumberType>(getContext(), R.layout.dropdown_item, types);
        typeSpinner.setAdapter(typeAdapter);
        // Mobile is preselected; if it were missing, indexOf's -1 becomes 0 and the first entry is
        // chosen.
        typeSpinner.setSelection(Math.max(0, types.indexOf(UserAccount.PhoneNumberType.Mobile)));

        Button nextButton = view.findViewById(R.id.add_callerid_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // On a restore the EditTexts bring back what the user typed, and the SIM values must not
        // overwrite it.
        if (savedInstanceState == null) {
            fillFromSim();
        }
        return view;
    }

    private VerificationWizardFragment getWizard() {
        // Looked up only when nothing was set, and kept once found.
        if (wizard == null && getParentFragment() instanceof VerificationWizardFragment) {
            wizard = (VerificationWizardFragment) getParentFragment();
        }
        return wizard;
    }

    private void fillFromSim() {
        TelephonyManager telephonyManager = (TelephonyManager) getBaseActivity().getSystemService(Context.TELEPHONY_SERVICE);
        CountryCodes.Country country = getApp().countryCodes.findCountry(telephonyManager.getSimCountryIso());
        if (country != null && country.prefix != null) {
            // The prefix is shown with "+", which next strips again along with any other
            // non-digits.
            prefixEdit.setText("+" + country.prefix);
        }
        if (otherNumber) {
            return;
        }
        try {
            // The check skips reading the line number without permission. A SecurityException that
            // still comes is logged, and the number field stays as it was.
            if (ResourceUtils.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                String lineNumber = telephonyManager.getLine1Number();
                if (lineNumber != null && !lineNumber.isEmpty()) {
                    numberEdit.setText(lineNumber);
                }
            }
        } catch (SecurityException e) {
            Logger.error("VERIFY", "[AddCallerIdFragment] SIM number not readable: " + e.getMessage());
        }
    }

    /**
     * The number is kept in international form without "+": an entry starting with "+" or "00"
     * is taken as it is, otherwise the prefix is put before the national number without its
     * leading zeros, e.g. prefix "+31" and "0612345678" give "31612345678".
     */
    private void next() {
        // Only digits are kept, so "+31" and "31" give the same prefix.
        String prefix = prefixEdit.getText().toString().replaceAll("[^0-9]", "");
        String typed = numberEdit.getText().toString().trim();
        String digits = typed.replaceAll("[^0-9]", "");
        String number;
        boolean valid;
        // An international entry ignores the prefix field. For example, "+44 20 7946" gives
        // "44207946", and "0044207946" gives "44207946" as well.
        if (typed.startsWith("+") || digits.startsWith("00")) {
            number = typed.startsWith("+") ? digits : digits.substring(2);
            // country code and at least three more digits
            valid = number.length() > 4;
        } else {
            // All leading zeros are dropped; for example, "0612345678" gives "612345678".
            String national = digits.replaceFirst("^0+", "");
            number = prefix + national;
            // Needs a prefix and more than two national digits. Prefix "31" with "0612" passes as
            // "31612"; "012" fails with any prefix.
            valid = !prefix.isEmpty() && national.length() > 2;
        }

        if (!valid) {
            // Invalid input stays on this step with a toast, and nothing reaches the wizard.
            getApp().userControl.showToast(getBaseResources().getString(R.string.LocalAccessActivity_AskForValidPhoneNumberWizard), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }

        VerificationWizardFragment verificationWizard = getWizard();
        if (verificationWizard == null) {
            // Without a wizard there is no next step, so the tap is only logged.
            Logger.error("VERIFY", "[AddCallerIdFragment] not inside the verification wizard");
            return;
        }
        Logger.debug("VERIFY", "[AddCallerIdFragment] number: " + number + ", prefix: " + prefix);
        // prefix holds the prefix field's digits even when an international entry did not use
        // them.
        verificationWizard.setPhoneNumberAndPrefix(number, prefix);
        verificationWizard.setPhoneNumberType((UserAccount.PhoneNumberType) typeSpinner.getSelectedItem());
        // The setters run first so the next step finds number, prefix and type already set.
        verificationWizard.showSelectMethod();
    }
}
