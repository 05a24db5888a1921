/*
 * Lets the user type the verification code for the wizard's number, send it for checking, and
 * handle the provider's answer. A tap on verify strips the text to its digits, parses it as an int
 * and passes it with the number to userControl while CLock is held. The result comes back later as
 * a VALIDATION_REQUEST_UPDATE broadcast, which is acted on only while the validating flag is set.
 * Success or an already verified number ends the wizard, a wrong code or a lockout clears the
 * field, and any other code removes the number and ends the wizard. The parent wizard supplies the
 * number, its type and how the code was delivered.
 */
package app.verification;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.call.AppUserControl;
import app.sms.ui.VerificationWizardFragment;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Wizard step where the user types the code received by SMS or call (or already at hand) for the
 * number being verified. The code is checked by the provider; a wrong code keeps the user here,
 * any other outcome ends the wizard with the Verification_Done broadcast the caller-ID page acts
 * on. For SMS and call a new code can be asked for.
 */
public class EnterCodeFragment extends BaseFragment {

    private TextView numberLabel;
    private EditText codeEdit;
    private Button verifyButton;
    /**
     * Set in onAttach and cleared in onDetach; onCreateView, onResume and the helpers read it
     * without a null check, so they must run only while the fragment is attached.
     */
    private VerificationWizardFragment wizard = null;
    /**
     * True from the moment a code is sent until its result broadcast is handled; it gates both the
     * receiver and the verify button.
     */
    private boolean validating = false;

    public static int getLayoutIds() {
        return R.layout.wizard_fragment_verification_entercode;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the parent is another fragment type.
        wizard = (VerificationWizardFragment) getParentFragment();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        wizard = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutIds(), container, false);

        numberLabel = view.findViewById(R.id.entercode_number);
        codeEdit = view.findViewById(R.id.entercode_code);
        verifyButton = view.findViewById(R.id.entercode_verify);
        Button resendButton = view.findViewById(R.id.entercode_resend);

        // nothing to check until a code is typed
        verifyButton.setEnabled(false);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only digits count, so "12 34" becomes "1234" and enables the button, while "--"
                // leaves it disabled; a pending check keeps it disabled whatever is typed.
                verifyButton.setEnabled(!validating && s.toString().replaceAll("[^0-9]", "").length() > 0);
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateCode();
            }
        });

        // a new code can only be sent the way the first one came
        final AppUserControl.VerificationInfo.VerificationType type = wizard.getVerificationType();
        // Any other delivery type hides the button, so resendCode is only reached with Text or
        // PhoneCall.
        if (type == AppUserControl.VerificationInfo.VerificationType.Text || type == AppUserControl.VerificationInfo.VerificationType.PhoneCall) {
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resendCode(type);
                }
            });
        } else {
            resendButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String number = wizard.getPhoneNumber();
        // A null or empty number leaves the label at its layout text.
        if (number != null && !number.isEmpty()) {
            numberLabel.setText(getBaseResources().getString(R.string.VerificationTypeSelectionActivity_NumberToVerify) + "  " + number);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.subscribe("solredor.MobileVoip.BroadCastId.VALIDATION_REQUEST_UPDATE", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Updates that arrive while no code is being checked are dropped, so this screen
                // reacts only to the answer to its own request.
                if (validating) {
                    onValidationResult(intent);
                }
            }
        });
        // The subclass subscription is added first, then the base class adds its own.
        super.registerBroadcastReceivers(subscription);
    }

    private void validateCode() {
        String number = wizard.getPhoneNumber();
        String digits = codeEdit.getText().toString().replaceAll("[^0-9]", "");
        // A missing number or a field with no digits sends nothing and leaves validating false.
        if (number == null || digits.isEmpty()) {
            return;
        }
        int code;
        try {
            // "0012" parses to 12, and a value above Integer.MAX_VALUE such as "9999999999"
            // throws, is logged and sends nothing.
            code = Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            Logger.error("VERIFY", "[EnterCodeFragment] code out of range: " + digits);
            return;
        }
        // The flag is set before the request, so the receiver accepts the answer, and the button
        // is disabled so a second tap cannot send the code twice.
        validating = true;
        verifyButton.setEnabled(false);
        // The request runs with CLock held and inside ThreadGuard; finally releases them in
        // reverse order even when the call throws.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            getApp().userControl.validateVerificationCode(number, code);
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    private void resendCode(AppUserControl.VerificationInfo.VerificationType type) {
        String number = wizard.getPhoneNumber();
        if (number == null) {
            return;
        }
        CLock.getInstance().myLock();
        try {
            // Any type other than Text, which here can only be PhoneCall, asks for a new code by
            // call.
            if (type == AppUserControl.VerificationInfo.VerificationType.Text) {
                getApp().userControl.verifyBySms(number);
            } else {
                getApp().userControl.verifyByCall(number);
            }
        } finally {
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * The live verification info tells the outcome; the broadcast's own extras stand in when it
     * has none.
     */
    private void onValidationResult(Intent intent) {
        // Cleared first so a later update is ignored; the verify button stays disabled until the
        // text changes again.
        validating = false;
        boolean success;
        AppUserControl.VerificationInfo.ResultCode code;
        String message = "";
        AppUserControl.VerificationInfo info;
        CLock.getInstance().myLock();
        try {
            info = getApp().userControl.getVerificationInfo();
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Only when no live info is available are the success flag and result code read from the
        // broadcast extras, and then the message stays empty.
        if (info != null && info.isAvailable()) {
            success = info.isSuccess();
            code = info.getResultCode();
            if (info.getMessage() != null) {
                message = info.getMessage();
            }
        } else {
            success = intent.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
            // A missing result-code extra passes 0 to fromValue.
            code = AppUserControl.VerificationInfo.ResultCode.fromValue(intent.getIntExtra("solredor.MobileVoip.Value.VERIFICATION_RESULT_CODE", 0));
        }
        Logger.info("VERIFY", "[EnterCodeFragment] result: " + success + ", code: " + code);

        // Already verified counts as success; it also ends the wizard and keeps the number.
        if (success || code == AppUserControl.VerificationInfo.ResultCode.rcAlreadyVerified) {
            sendDone(true, false, code, message);
        } else if (code == AppUserControl.VerificationInfo.ResultCode.rcValidateInvalidCode
                || code == AppUserControl.VerificationInfo.ResultCode.rcAccountLockVelocityExceeded) {
            // a wrong code (or too many tries for now): the user may try again
            codeEdit.setText("");
            // With no provider message the toast falls back to the generic warning title.
            getApp().userControl.showToast(message.isEmpty() ? getBaseResources().getString(R.string.Global_DialogTitleWarning) : message,
                    Toast.LENGTH_LONG, Gravity.CENTER);
        } else {
            // The alert appears only when there is a message; the wizard then ends with the number
            // marked for removal.
            if (!message.isEmpty()) {
                getApp().userControl.showAlert(getBaseResources().getString(R.string.Global_DialogTitleWarning), message,
                        new AppUserControl.AlertInfo.DialogButton(getBaseResources().getString(R.string.Global_ButtonTextOk), null), null);
            }
            sendDone(false, true, code, message);
        }
    }

    /**
     * Same extras as the SIM step's result, so the caller-ID page handles both alike.
     */
    private void sendDone(boolean success, boolean removeNumber, AppUserControl.VerificationInfo.ResultCode code, String message) {
        // Called from onValidationResult only, so the wizard must still be attached for the number
        // and its type.
        Intent intent = new Intent("MobibleVoipApplication_Broadcast_Verification_Done");
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Success", success);
        // Clean_Backstack is always true, so every outcome that reaches here closes the whole
        // wizard.
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", true);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", removeNumber);
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", wizard.getPhoneNumber());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", wizard.getPhoneNumberType().getId());
        intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", code.getValue());
        // The alert extra is added only on success; on failure the message has already been shown
        // as an alert.
        if (success) {
            intent.putExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert", message);
        }
        getBaseActivity().sendBroadcast(intent);
        // the numbers announced again after Done: the caller-ID page then selects the verified one
        getApp().mAccountControl.Refresh();
    }
}
