/*
 * Wraps the app's user control so a caller starts SIM verification of a number with one call;
 * every request goes unchanged to the control given at construction.
 */
package app.call;

/**
 * Starts the verification of a number with this phone's SIM for the SIM step of the verification
 * wizard; the user control does the work and leaves the result in "autoverify_prefs".
 */
public class VerificationControl {
    private final AppUserControl userControl;

    public VerificationControl(AppUserControl userControl) {
        this.userControl = userControl;
    }

    public void sendVerificationRequest(String number) {
        userControl.startAutoVerify(number);
    }
}
