/*
 * Shows a login form and a logging-in overlay with a frame-by-frame loader, and switches between
 * them as user-state updates arrive. The login button, or Enter/Done in the password field, runs
 * attemptLogin, which checks the trimmed credentials, keeps them in savedUsername and
 * savedPassword, and then either calls setAccount and logOn or, for the SipGo application type,
 * logOnSip with a provider name or a custom server. User states reach updateState from the
 * CURRENT_USER_STATE broadcast, or from an intent that onResume builds itself. updateState shows
 * or hides the form and overlay, reports outcomes through handleLoginResult, and pops the fragment
 * once login is no longer required. loginPending links the two sides: only showLoggingIn sets it
 * and handleLoginResult clears it. The loader is a chain of tickLoader, then scheduleFrame, then a
 * 100 ms Handler runnable that calls tickLoader again, which stopLoadingAnimation breaks.
 */
package app.sms.ui;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage.ApplicationType;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserAccountInfo;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount.UserState;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import telephony.NetworkInfoUtil;

import app.call.AppSettings;
import app.call.AppUserControl;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackActivity;
import app.callerid.RegistrationFragment;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.NoDefaultSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

/**
 * mTitle, mTracker and the accessors used throughout (getApp, getBaseActivity, getBaseResources,
 * getFragmentTag) come from BaseDetailFragment.
 */
public class LoginFragment extends BaseDetailFragment {

    /** Hello = ... */
    private String helloText;

    /** Text for dialog */
    private TextView loggingInText;
    /** Login banner */
    private ImageView loginBanner;
    /** Login logo */
    private ImageView loginLogo;
    /** Button to Diagnose */
    private Button diagnoseButton;
    /** Button to Feedback */
    private Button feedbackButton;
    /** Button to close the logging-in overlay */
    private Button closeButton;
    /** New user */
    private Button newUserButton;
    /** Username */
    private EditText usernameInput;
    /** Password */
    private EditText passwordInput;
    /** SIP Provider */
    private NoDefaultSpinner sipProviderSpinner;
    /** Custom SIP server settings */
    private RelativeLayout customServerLayout;
    /** More custom server settings */
    private LinearLayout customServerMoreLayout;
    /** Toggle for the more custom server settings */
    private ToggleButton moreToggle;
    /** SIP Server (dns) */
    private EditText sipServerInput;
    /** Proxy */
    private EditText proxyInput;
    /** SIP Port */
    private EditText sipPortInput;
    /** Button if you forgot your username*/
    private Button forgotUsernameButton;
    /** Button if you forgot your password*/
    private Button forgotPasswordButton;
    /** Login Button */
    private Button loginButton;
    /** Login form */
    private LinearLayout loginLayout;
    /** Holder of the login form **/
    private LinearLayout loginHolder;
    /** Loading parent **/
    private LinearLayout loggingInOverlay;
    /** Loading animation **/
    private ImageView loaderImage;
    /** Dismissed? **/
    private Boolean dismissed = Boolean.FALSE;
    /** Login-Pending? **/
    private boolean loginPending = false;
    /** State unknown? **/
    private boolean unrecognizedState;
    /** Current frame of the loading gif **/
    private int frameIndex = 0;
    /** Available frames in the gif **/
    private int frameCount = 16;
    /** List of all available frames **/
    private int[] frameIds = new int[17];
    /** Used to update the loading screen **/
    private Handler handler = new Handler();
    /** Update loading screen task **/
    private Runnable pendingFrameTask = null;
    /** In case there is a login, store it here **/
    private String savedUsername = "";
    /** In case there is a login, store it here **/
    private String savedPassword = "";
    /** SIP-Providers loaded? **/
    boolean providersLoaded = false;

    /**
     * Constructor
     */
    public LoginFragment() {
        // updateState and onResume put this title in the action bar whenever the user is not
        // logged on.
        this.mTitle = "Login";
    }

    /**
     * Handles the result of a login attempt
     *
     * @param userState The actual state
     * @param intent Information
     */
    private void handleLoginResult(UserState userState, Intent intent) {
        // Results are reported only while a login started by showLoggingIn is outstanding. When
        // updateState calls this twice for a final state, the first call clears loginPending, so
        // the second call returns here.
        if (!this.loginPending) {
            return;
        }

        // These extras carry error text from the sender of the state. The intent that onResume
        // builds has neither extra, so the default strings below are used then.
        String message = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_STRING");
        String title = intent.getStringExtra("solredor.Scydo.Value.REGISTRATION_ERROR_HEADER");

        if (title == null || title.isEmpty()) {
            title = this.getBaseResources().getString(R.string.SettingsActivity_LoginFailedDialogTitle);
        }

        // Only LoggedOnFailed, LoggedOn and NoInternet end a pending login. Any other state
        // matches no case, so loginPending stays true and the loader keeps running.
        switch (userState) {
            case LoggedOnFailed:
                if (message == null || message.isEmpty()) {
                    message = this.getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultFailed);
                }

                // The failure is shown as a long, centred message before the pending flag is
                // cleared and the loader stopped.
                this.getApp().userControl.showMessage(title, message, Toast.LENGTH_LONG, Gravity.CENTER);

                this.loginPending = false;
                this.stopLoadingAnimation();
                break;
            // Success shows no message here. updateState then decides whether the fragment is
            // popped.
            case LoggedOn:
                this.loginPending = false;
                this.stopLoadingAnimation();
                break;
            case NoInternet:
                if (message == null || message.isEmpty()) {
                    message = this.getBaseResources().getString(R.string.SettingsActivity_UpdatereportLoginResultNoInternet);
                }

                this.getApp().userControl.showMessage(title, message, Toast.LENGTH_LONG, Gravity.CENTER);

                this.loginPending = false;
                this.stopLoadingAnimation();
                break;
        }
    }

    /**
     * Function to attempt login
     */
    private void attemptLogin() {
        // Without LogIn access nothing is read from the form and only the no-access notice is
        // shown.
        if (this.getApp().userControl.hasAccess(AppUserControl.AccessView.LogIn)) {
            String username = this.usernameInput.getText().toString();
            String password = this.passwordInput.getText().toString();

            // Newlines and tabs are removed anywhere in the text before the ends are trimmed, so "
            // bob\t\n" becomes "bob".
            username = username.replaceAll("\n", "").replaceAll("\t", "").trim();
            password = password.replaceAll("\n", "").replaceAll("\t", "").trim();

            // The case where both fields are empty is checked first, so the user gets one combined
            // prompt instead of only the username prompt.
            if ((username == null || username.equalsIgnoreCase("")) && (password == null || password.equalsIgnoreCase(""))) {
                this.getApp().userControl.showToast(this.getBaseResources().getString(R.string.LogOn_CheckParametersAskForCredentials), Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }

            if (username == null || username.equalsIgnoreCase("")) {
                this.getApp().userControl.showToast(this.getBaseResources().getString(R.string.LogOn_CheckParametersAskForUsername), Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }

            if (password == null || password.equalsIgnoreCase("")) {
                this.getApp().userControl.showToast(this.getBaseResources().getString(R.string.LogOn_CheckParametersAskForPassword), Toast.LENGTH_SHORT, Gravity.CENTER);
                return;
            }

            // Because && binds tighter than ||, the credentials count as changed when the username
            // differs ignoring case, or the password differs exactly. Both saved values start as
            // "", so the first attempt with non-empty input always takes this branch. Example:
            // saved "Bob"/"pw" and typed "bob"/"pw" counts as unchanged and goes to the else
            // branches.
            if (this.savedUsername != null && !this.savedUsername.equalsIgnoreCase(username) || this.savedPassword != null && this.savedPassword.compareTo(password) != 0) {
                this.savedUsername = username;
                this.savedPassword = password;

                // loginSipGo reads savedUsername and savedPassword, so they must be stored first,
                // as they are just above.
                if (this.getApp().userControl.getApplicationType() == ApplicationType.SipGo) {
                    loginSipGo();
                } else {
                    // logOn is tried only when setAccount reports success. Otherwise the form
                    // stays as it is and no message is shown here.
                    boolean accountSet = this.getApp().userControl.setAccount(username, password, "", "", -1, "", -1);

                    if (accountSet) {
                        CLock.getInstance().myLock();
                        // The overlay appears only when logOn returns 0; any other result leaves
                        // the form visible. showLoggingIn runs while CLock is still held.
                        if (this.getApp().userControl.logOn(username) == 0) {
                            showLoggingIn();
                        }
                        CLock.getInstance().myUnlock();
                    }
                }
            } else if (this.getApp().userControl.getApplicationType() == ApplicationType.SipGo) {
                loginSipGo();
            } else {
                CLock.getInstance().myLock();
                if (this.getApp().userControl.logOn(username) == 0) {
                    showLoggingIn();
                }
                CLock.getInstance().myUnlock();
            }
        } else {
            // Denied access is reported through userControl instead of attempting anything.
            this.getApp().userControl.showNoAccess();
        }
    }

    /**
     * Function to stop and reset the loading screen
     */
    private void stopLoadingAnimation() {
        // Removing the posted runnable breaks the tickLoader/scheduleFrame chain. Clearing
        // pendingFrameTask afterwards makes isAnimating false and lets scheduleFrame post a fresh
        // runnable later.
        handler.removeCallbacks(pendingFrameTask);

        // Parking frameIndex at frameCount means the next advanceFrame wraps to 0. With frameCount
        // 16, the index goes from 16 to 17, which is above 16, so it resets to 0 and a restarted
        // loader begins at the first frame.
        this.frameIndex = frameCount;

        pendingFrameTask = null;
    }

    /**
     * Function to show/update the loading screen
     */
    private void showFrame() {
        // frameIndex must stay within frameIds, which holds 17 entries (indices 0 to 16);
        // advanceFrame keeps it at or below frameCount.
        loaderImage.setImageResource(frameIds[frameIndex]);
    }

    /**
     * Function to advance to the nex frame on the loading screen
     */
    private void advanceFrame() {
        // The index cycles from 0 to frameCount inclusive: 17 frames when frameCount is 16, and
        // frames 0 to 9 when it is 9.
        frameIndex++;

        if (frameIndex > frameCount) {
            frameIndex = 0;
        }

        this.showFrame();
    }

    /**
     * Function to get the layout-id
     *
     * @return Layout_ID
     */
    public static int getLayoutIds() {
        // onCreateView inflates this layout. Being static, it can also be read without an
        // instance.
        return R.layout.fragment_login;
    }

    /**
     * This function will start the next frame of the loading screen
     */
    private void tickLoader() {
        // Each call shows one more frame. scheduleFrame posts nothing while a runnable is already
        // queued, so repeated calls from updateState add steps but do not stack timers.
        this.advanceFrame();
        this.scheduleFrame();
    }

    /**
     * Make the parent of the loading screen visible
     */
    private void showLoggingIn() {
        // The guard keeps a second call from restarting the sequence while a login is pending.
        // loginPending is set here, and only here, so that handleLoginResult will report the
        // result.
        if (!this.loginPending) {
            if (this.loginHolder != null) {
                this.loginHolder.setVisibility(View.GONE);
            }

            this.loggingInOverlay.setVisibility(View.VISIBLE);
            this.tickLoader();
            this.loginPending = true;
        }
    }

    /**
     * A function to login via SipGo. It will parse the different arguments
     */
    private void loginSipGo() {
        // toggleSoftInput flips the keyboard's current visibility rather than forcing it open or
        // closed.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        String selectedItem = (String) this.sipProviderSpinner.getSelectedItem();

        // When the spinner has no selection nothing is sent, and loginPending and the overlay are
        // left untouched.
        if (selectedItem == null) {
            return;
        }

        // Matches the custom entry by its display text, ignoring case. This must stay in line with
        // the item appended in fillSipProviderSpinner.
        if (selectedItem.compareToIgnoreCase(this.getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
            // Server, proxy and port come straight from the custom-server fields, without
            // trimming.
            String sipServer       = this.sipServerInput.getText().toString();
            String sipServerProxy  = this.proxyInput.getText().toString();
            int    sipServerPort;

            // An empty or non-numeric port is sent as 0.
            try {
                sipServerPort = Integer.parseInt(this.sipPortInput.getText().toString());
            } catch (NumberFormatException e) {
                sipServerPort = 0;
            }

            CLock.getInstance().myLock();
            // The custom path passes a null provider with an explicit server, proxy and port. The
            // other branch passes only the provider name, with nulls and -1. Neither branch calls
            // showLoggingIn, so the overlay appears only when state updates arrive.
            this.getApp().userControl.logOnSip(this.savedUsername, this.savedPassword, null, sipServer, sipServerProxy, sipServerPort);
            CLock.getInstance().myUnlock();
        } else {
            CLock.getInstance().myLock();
            this.getApp().userControl.logOnSip(this.savedUsername, this.savedPassword, selectedItem, null, null, -1);
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Update function to update the loader, login and setup screen
     *
     * @param intent Additional information
     */
    private void updateState(Intent intent) {
        // Called from both broadcast receivers while the fragment is visible, and from onResume.
        // It must run on the thread that owns the views.
        Logger.log("LOGINFRAGMENT", "[" + this.getClass().getName() + "] > update()");

        // Account info is read before the state is handled, so the form can be refilled if it ends
        // up visible.
        UserAccountInfo accountInfo = this.getApp().userControl.getUserAccountInfo();

        // Reset on every call; only the default case of the first switch sets it, which forces the
        // form to stay visible below.
        this.unrecognizedState = false;

        // A missing extra gives -1. The balance broadcast is routed here as well, and its state is
        // whatever UserState.parse makes of its value.
        int userStateId = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);

        // The trace runs under CLock, and the finally block releases the lock even if tracing
        // throws.
        CLock.getInstance().myLock();
        try {
            ThreadGuard.trace(this, "[LoginFragment] update - userState: %s(%d)", UserState.parse(userStateId).toUserFriendlyString(), userStateId);
        } finally {
            CLock.getInstance().myUnlock();
        }

        // For any state other than LoggedOn or Unknown, the action bar shows the login title
        // again.
        if (UserState.parse(userStateId) != UserState.LoggedOn && UserState.parse(userStateId) != UserState.Unknown) {
            this.getBaseActivity().getSupportActionBar().setTitle(this.mTitle);
        }

        // An Unknown state changes nothing on screen; only the else branch at the end logs it.
        if (UserState.parse(userStateId) != UserState.Unknown) {
            switch (UserState.parse(userStateId)) {
                // dismissed is cleared here so that onResume refreshes again after a final result.
                // handleLoginResult runs before the form returns, so a failure message appears
                // while the overlay is still up.
                case LoggedOnFailed:
                case LoggedOn:
                    this.dismissed = Boolean.FALSE;
                    this.handleLoginResult(UserState.parse(userStateId), intent);

                    // Back to the login form
                    if (this.loginHolder != null) {
                        this.loginHolder.setVisibility(View.VISIBLE);
                    }

                    // The overlay is hidden for both final states, whether or not this fragment
                    // started the login.
                    this.loggingInOverlay.setVisibility(View.GONE);
                    this.handleLoginResult(UserState.parse(userStateId), intent);
                    this.stopLoadingAnimation();
                    break;
                // Connecting shows the overlay and steps the loader even when loginPending is
                // false. handleLoginResult has no case for Connecting, so it only checks its
                // guard.
                case Connecting:
                    if (this.loginHolder != null) {
                        this.loginHolder.setVisibility(View.GONE);
                    }

                    this.loggingInOverlay.setVisibility(View.VISIBLE);
                    this.tickLoader();
                    this.handleLoginResult(UserState.parse(userStateId), intent);
                    break;
                // Of these states, only NoInternet is acted on by handleLoginResult, which shows
                // its message and stops the loader.
                case Disconnected:
                case LoggingOn:
                case LoggedOnTesting:
                case LoggingOff:
                case NoInternet:
                    if (this.loginHolder != null) {
                        this.loginHolder.setVisibility(View.GONE);
                    }

                    this.loggingInOverlay.setVisibility(View.VISIBLE);
                    this.tickLoader();
                    this.handleLoginResult(UserState.parse(userStateId), intent);
                    break;
                // States not listed above keep the form visible through unrecognizedState, because
                // of the checks further down.
                default:
                    this.unrecognizedState = true;
                    break;
            }

            // Diagnose, Feedback and Close are offered only for NoInternet. Close is the way out
            // of the overlay in that state.
            if (UserState.parse(userStateId) == UserState.NoInternet) {
                this.diagnoseButton.setVisibility(View.VISIBLE);
                this.feedbackButton.setVisibility(View.VISIBLE);
                this.closeButton.setVisibility(View.VISIBLE);
            } else {
                this.diagnoseButton.setVisibility(View.GONE);
                this.feedbackButton.setVisibility(View.GONE);
                this.closeButton.setVisibility(View.GONE);
            }

            // Text changes only for these four states; any other state leaves the previous text in
            // place.
            switch (UserState.parse(userStateId)) {
                case Connecting:
                    loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextConnecting));
                    break;
                case Disconnected:
                    loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextDisconnected));
                    break;
                case LoggingOn:
                    loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextLogging));
                    break;
                case NoInternet:
                    loggingInText.setText(this.getBaseResources().getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet));
                    // The loader is stopped so the overlay shows a still frame while the diagnose
                    // and feedback choices are on screen.
                    this.stopLoadingAnimation();
                    break;
            }

            // The new-user button is updated only when the form stays visible; otherwise it keeps
            // its last visibility.
            if (this.getApp().userControl.isLoginRequired() || this.loginPending || this.unrecognizedState) {
                if (!this.getApp().settings.isEnabled(AppSettings.SettingKey.sign_up)) {
                    newUserButton.setVisibility(View.GONE);
                } else {
                    newUserButton.setVisibility(View.VISIBLE);
                }
            }

            // Both forgot buttons follow their settings on every update, whatever the state.
            if (!this.getApp().settings.isEnabled(AppSettings.SettingKey.forgot_username)) {
                this.forgotUsernameButton.setVisibility(View.GONE);
            } else {
                this.forgotUsernameButton.setVisibility(View.VISIBLE);
            }

            if (!this.getApp().settings.isEnabled(AppSettings.SettingKey.forgot_password)) {
                this.forgotPasswordButton.setVisibility(View.GONE);
            } else {
                this.forgotPasswordButton.setVisibility(View.VISIBLE);
            }

            // After a final state, handleLoginResult has already cleared loginPending, so whether
            // the form stays depends on isLoginRequired or an unrecognised state.
            if (this.getApp().userControl.isLoginRequired() || this.loginPending || this.unrecognizedState) {
                this.loginLayout.setVisibility(View.VISIBLE);
                if (this.loginBanner != null) {
                    this.loginBanner.setVisibility(View.VISIBLE);
                }

                // Refilling goes through fillCredentials, which may blank the password field; see
                // that method.
                if (accountInfo != null) {
                    this.fillCredentials(accountInfo.sUserName, accountInfo.sPassword);
                }
            } else {
                // The keyboard is dismissed from both fields' windows before the form is hidden,
                // so it does not stay open over nothing.
                InputMethodManager inputMethodManager = (InputMethodManager) this.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);

                inputMethodManager.hideSoftInputFromWindow(this.passwordInput.getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow(this.usernameInput.getWindowToken(), 0);

                this.loginLayout.setVisibility(View.GONE);
                if (this.loginBanner != null) {
                    this.loginBanner.setVisibility(View.GONE);
                }

                // getPreferences uses the activity's private preferences file. FirstTimeRun reads
                // as true until it is written.
                SharedPreferences preferences = this.getBaseActivity().getPreferences(Context.MODE_PRIVATE);
                boolean firstTimeStart = preferences.getBoolean("FirstTimeRun", true);

                // On the first LoggedOn inside MainActivity, the flag is written with commit, a
                // synchronous write, before the fragment is popped. Later runs take the else-if
                // branch instead.
                if (this.getBaseActivity().getClass().getName() == MainActivity.class.getName()
                        && UserState.parse(userStateId) == UserState.LoggedOn && firstTimeStart) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("FirstTimeRun", false);
                    editor.commit();
                    this.getBaseActivity().popBackStackByName(this.getFragmentTag());
                } else if (UserState.parse(userStateId) != UserState.Connecting && UserState.parse(
                        userStateId) != UserState.LoggingOn) {
                    // During Connecting and LoggingOn the fragment stays on the back stack so the
                    // overlay remains; every other state pops it by its tag.
                    Logger.log("FRAGMENT", String.format(Locale.US, "Removing LoginDetailsFragment with tag %s", this.getFragmentTag()));
                    this.getBaseActivity().popBackStackByName(this.getFragmentTag());
                }
            }
        } else {
            // Unknown is only logged, again under CLock with an unlock in finally.
            CLock.getInstance().myLock();
            try {
                ThreadGuard.log("[LoginFragment] update - Unknown UserState. Do nothing");
            } finally {
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * Function to schedule the next frame of the loading
     */
    private void scheduleFrame() {
        // At most one runnable is queued at a time. The runnable clears pendingFrameTask before
        // calling tickLoader; otherwise that call's scheduleFrame would find the field set and the
        // chain would stop after one frame.
        if (this.pendingFrameTask == null) {
            this.pendingFrameTask = new Runnable() {
                public void run() {
                    LoginFragment.this.pendingFrameTask = null;
                    LoginFragment.this.tickLoader();
                }
            };

            // 100 ms per frame is about ten frames a second. The Handler was created on the thread
            // that built the fragment, so frames run on that thread's looper.
            handler.postDelayed(pendingFrameTask, 100);
        }
    }

    /**
     * Is the GUI in the state of switching the frames?
     *
     * @return True if animating
     */
    private boolean isAnimating() {
        // True from posting until the runnable runs or is removed. It is briefly false inside run,
        // before tickLoader posts the next frame.
        return pendingFrameTask != null;
    }

    /**
     * Function to fill the sipProviderSpinner
     */
    public void fillSipProviderSpinner() {
        Logger.log("FRAGMENT", "[" + this.getClass().getName() + "] > fillSipProviderSpinner()");

        // providersLoaded becomes true only after a non-empty list arrives. An empty result shows
        // a placeholder and is fetched again on the next call.
        if (!providersLoaded) {
            String[] names = this.getApp().userControl.getSipProviders();
            List<String> list;

            if (names == null || names.length == 0) {
                // A single empty-string placeholder keeps the list non-empty. With no providers
                // the spinner shows "" and then the custom entry.
                names = new String[]{""};
            } else {
                providersLoaded = true;
            }

            // One extra slot is reserved for the custom entry appended below.
            list = new ArrayList<String>(names.length + 1);
            for (String s : names) {
                list.add(s);
            }

            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getContext(), R.layout.dropdown_item, list);

            // The custom entry is always last. loginSipGo and the selection listener recognise it
            // by this same text, compared ignoring case.
            dataAdapter.add(this.getResources().getString(R.string.MobileVoipActivity_SipGo_Custom));
            this.sipProviderSpinner.setAdapter(dataAdapter);
        } else {
            return;
        }
    }

    /**
     * Function to autofill the credentials (if exists)
     *
     * @param userName Username
     * @param password Password
     */
    public void fillCredentials(String userName, String password) {
        // savedUsername is always replaced, but password is only checked and never stored.
        // savedPassword is cleared when either argument is null or empty and otherwise keeps its
        // old value, and that is what the password field shows. A cleared password makes the next
        // attemptLogin see changed credentials and call setAccount again.
        this.savedUsername = userName;

        // Example: with savedPassword "abc", fillCredentials("bob", "pw") leaves the password
        // field showing "abc", while fillCredentials("bob", null) empties it.
        if (userName == null || userName.compareTo("") == 0 || password == null || password.compareTo("") == 0) {
            this.savedPassword = "";
        }

        // The fields are refilled from the values just set, so the password field shows
        // savedPassword and never the password argument.
        this.usernameInput.setText(userName);
        this.passwordInput.setText(this.savedPassword);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View rootView = inflater.inflate(getLayoutIds(), container, false);

        // Preventing events to pass down to the fragment beneath
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // do nothing
            }
        });


        Logger.log("LOGINFRAGMENT", "[" + this.getClass().getName() + "] > onCreateView()");

        // The hello string is kept only to choose the loader's frame count further down.
        this.helloText = this.getResources().getString(R.string.hello);
        // loginHolder is null-checked everywhere in updateState and showLoggingIn, although the
        // Close handler uses it directly. The other views are used without checks.
        this.loginHolder = rootView.findViewById(R.id.LinearLayoutLoginHolder);
        this.loginLayout = rootView.findViewById(R.id.LinearLayoutLogin);
        this.diagnoseButton = rootView.findViewById(R.id.LayoutSettings_Diagnose);
        this.feedbackButton = rootView.findViewById(R.id.LayoutSettings_Feedback);
        this.closeButton = rootView.findViewById(R.id.LayoutSettings_Close);
        this.passwordInput = rootView.findViewById(R.id.EditTextSettingsPassword);
        this.loginButton = rootView.findViewById(R.id.ButtonSettingsLogin);
        this.sipProviderSpinner       = rootView.findViewById(R.id.SipProviderSpinner);
        this.customServerLayout       = rootView.findViewById(R.id.sip_login_custom_server);
        this.customServerMoreLayout   = rootView.findViewById(R.id.sip_login_custom_server_more);
        this.sipServerInput           = rootView.findViewById(R.id.sip_login_sip_server);
        this.proxyInput               = rootView.findViewById(R.id.sip_login_proxy);
        this.sipPortInput             = rootView.findViewById(R.id.sip_login_port);
        this.moreToggle               = rootView.findViewById(R.id.sip_login_more_push);

        // The toggle only shows or hides the extra server settings. Choosing a non-custom provider
        // unchecks it again.
        moreToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    customServerMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    customServerMoreLayout.setVisibility(View.GONE);
                }
            }
        });

        // Fill in your defaults.
        this.sipProviderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is cast to String because the adapter built in fillSipProviderSpinner
                // holds only Strings.
                String selectedItem = (String) LoginFragment.this.sipProviderSpinner.getSelectedItem();

                if (selectedItem.compareToIgnoreCase(LoginFragment.this.getResources().getString(R.string.MobileVoipActivity_SipGo_Custom)) == 0) {
                    // For the custom entry, the default port is filled in only when the port field
                    // is empty, so a port the user typed survives reselection.
                    if (LoginFragment.this.sipPortInput.getText().toString().isEmpty()) {
                        LoginFragment.this.sipPortInput.setText(LoginFragment.this.getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                    }

                    customServerLayout.setVisibility(View.VISIBLE);
                } else {
                    // Any other provider hides both custom layouts, clears server and proxy, and
                    // resets the port. Switching back to custom therefore starts from the default
                    // port.
                    customServerLayout.setVisibility(View.GONE);
                    customServerMoreLayout.setVisibility(View.GONE);
                    LoginFragment.this.moreToggle.setChecked(false);
                    LoginFragment.this.sipServerInput.setText("");
                    LoginFragment.this.proxyInput.setText("");
                    LoginFragment.this.sipPortInput.setText(LoginFragment.this.getResources().getString(R.string.MobileVoipActivity_SipGo_Default_Port));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Setting up New user button
        this.newUserButton = rootView.findViewById(R.id.ButtonNewUser);
        // SRC_IN paints the ContentImage colour only where the icon has alpha, so the icon's shape
        // is kept and recoloured.
        Drawable newUserBackground = ContextCompat.getDrawable(this.getBaseActivity(), R.drawable.ic_person_add_white_36dp);
        newUserBackground.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        // Setting up Forgot Username button
        this.forgotUsernameButton = rootView.findViewById(R.id.ButtonForgotUserName);
        Drawable forgotUsernameBackground = ContextCompat.getDrawable(this.getBaseActivity(), R.drawable.ic_forgot_username_white_36dp);
        forgotUsernameBackground.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        // Setting up Forgot Password button
        this.forgotPasswordButton = rootView.findViewById(R.id.ButtonForgotPassword);
        Drawable forgotPasswordBackground = ContextCompat.getDrawable(this.getBaseActivity(), R.drawable.ic_forgot_password_white_36dp);
        forgotPasswordBackground.setColorFilter(ContextCompat.getColor(this.getBaseActivity(), R.color.ContentImage), PorterDuff.Mode.SRC_IN);

        this.usernameInput = rootView.findViewById(R.id.EditTextSettingsName);
        this.loggingInOverlay = rootView.findViewById(R.id.LoggingInOverlay);
        this.loggingInText = rootView.findViewById(R.id.LoggingInText);

        // The logo is looked up only for the Callmi application type; otherwise loginLogo stays
        // null.
        if ((this.getApp().userControl.getApplicationType() == ApplicationType.Callmi)) {
            this.loginLogo = rootView.findViewById(R.id.imageLoginLogo);
            this.loginLogo.setVisibility(View.VISIBLE);
        }

        this.diagnoseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The test run is started under CLock and ThreadGuard. The finally block exits the
                // guard and then unlocks, in reverse order, even if starting fails.
                CLock.getInstance().myLock();
                ThreadGuard.enter();
                try {
                    BaseActivity activity = LoginFragment.this.getBaseActivity();
                    if (Objects.nonNull(activity)) {
                        // Nothing starts when the fragment has no activity, as can happen when a
                        // click arrives after it has been detached.
                        LoginFragment.this.getApp().testController.start("\nStart testing, this can take serveral minutes ...\n", LoginFragment.this.getBaseActivity().getProximitySensorInfo());
                        activity.replaceMainFragment(DiagnoseFragment.class);
                    }
                } finally {
                    ThreadGuard.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        });

        this.feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feedback screen replaces the main fragment only when an activity is
                // attached.
                BaseActivity activity = LoginFragment.this.getBaseActivity();
                if (Objects.nonNull(activity)) {
                    activity.replaceMainFragment(FeedbackActivity.class);
                }
            }
        });

        this.newUserButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /**
                 * Registration needs a network connection
                 */

                if (NetworkInfoUtil.isConnected(LoginFragment.this.getContext())) {
                    BaseActivity activity = LoginFragment.this.getBaseActivity();
                    if (Objects.nonNull(activity)) {
                        activity.replaceMainFragment(RegistrationFragment.class);
                        // The analytics event is counted only after the registration screen has
                        // been opened.
                        LoginFragment.this.mTracker.trackEvent(LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_NewUser), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    }
                }
                /**
                 * Tell the user there is no connection
                 */
                else {
                    LoginFragment.this.getApp().userControl.showAlert(LoginFragment.this.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet), LoginFragment.this.getString(R.string.SettingsActivity_CreateUserNoConnection), new AppUserControl.AlertInfo.DialogButton(LoginFragment.this.getString(R.string.Global_ButtonTextOk), null), null);
                }
            }
        });

        this.forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forgot-password works only when the host is MainActivity; in any other host the
                // click does nothing.
                BaseActivity activity = LoginFragment.this.getBaseActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.showForgotPassword();
                    LoginFragment.this.mTracker.trackEvent(LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotPassword), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    return;
                }
            }
        });

        this.forgotUsernameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forgot-username works the same way, only from MainActivity, and tracks its own
                // event.
                BaseActivity activity = LoginFragment.this.getBaseActivity();
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.showForgotUsername();
                    LoginFragment.this.mTracker.trackEvent(LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_ForgotUsername), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
                    return;
                }
            }
        });

        this.closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close stops the loader and sets dismissed, so onResume skips updateState until
                // LoggedOn or LoggedOnFailed clears it. loginPending is left as it is, so a later
                // final state is still reported.
                LoginFragment.this.stopLoadingAnimation();
                LoginFragment.this.dismissed = Boolean.valueOf(true);
                LoginFragment.this.loggingInOverlay.setVisibility(View.GONE);
                LoginFragment.this.loginHolder.setVisibility(View.VISIBLE);
            }
        });

        this.loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The login event is tracked after every tap, whether attemptLogin logged in,
                // prompted or was denied.
                LoginFragment.this.attemptLogin();
                LoginFragment.this.mTracker.trackEvent(LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsCategories_LoginDetail), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_Login), LoginFragment.this.getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1L);
            }
        });

        this.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
                // Enter or IME Done triggers performClick, so the same listener and tracking run.
                // Returning false leaves the action unconsumed, so default editor handling still
                // happens.
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (action == EditorInfo.IME_ACTION_DONE)) {
                    loginButton.performClick();
                }
                return false;
            }
        });

        // Seventeen frame IDs fill indices 0 to 16, matching the highest index advanceFrame
        // reaches when frameCount is 16.
        this.frameIds[0] = R.drawable.loader_frame_1;
        this.frameIds[1] = R.drawable.loader_frame_2;
        this.frameIds[2] = R.drawable.loader_frame_3;
        this.frameIds[3] = R.drawable.loader_frame_4;
        this.frameIds[4] = R.drawable.loader_frame_5;
        this.frameIds[5] = R.drawable.loader_frame_6;
        this.frameIds[6] = R.drawable.loader_frame_7;
        this.frameIds[7] = R.drawable.loader_frame_8;
        this.frameIds[8] = R.drawable.loader_frame_9;
        this.frameIds[9] = R.drawable.loader_frame_10;
        this.frameIds[10] = R.drawable.loader_frame_11;
        this.frameIds[11] = R.drawable.loader_frame_12;
        this.frameIds[12] = R.drawable.loader_frame_13;
        this.frameIds[13] = R.drawable.loader_frame_14;
        this.frameIds[14] = R.drawable.loader_frame_15;
        this.frameIds[15] = R.drawable.loader_frame_16;
        this.frameIds[16] = R.drawable.loader_frame_17;

        this.loaderImage = rootView.findViewById(R.id.LoggingInLoader);

        // One particular hello text limits the loader to frames 0 to 9.
        if (this.helloText.equalsIgnoreCase("mobicalls")) {
            this.frameCount = 9;
        }

        // The first frame is shown still. The loader only starts later, through showLoggingIn or a
        // state update.
        this.frameIndex = 0;
        showFrame();

        // The provider spinner is filled and shown only for the SipGo application type; otherwise
        // it keeps its layout visibility.
        if (this.getApp().userControl.getApplicationType() == ApplicationType.SipGo) {
            this.fillSipProviderSpinner();
            this.sipProviderSpinner.setVisibility(View.VISIBLE);
        }

        // Trace output is written under CLock, like the other ThreadGuard calls in this class.
        CLock.getInstance().myLock();
        try {
            ThreadGuard.trace(this, "onCreate - End");
        } finally {
            CLock.getInstance().myUnlock();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing focus when paused keeps the fields from holding focus and the keyboard while
        // away.
        this.usernameInput.clearFocus();
        this.passwordInput.clearFocus();

        if (this.isAnimating()) {
            // Only the timer is stopped; loginPending survives, so onResume restarts the loader if
            // a login is still pending.
            this.stopLoadingAnimation();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A dismissed overlay stays closed across resumes. Otherwise the loader restarts if a
        // login is pending, and the current state is pushed through updateState.
        if (!this.dismissed) {
            if (this.loginPending && !this.isAnimating()) {
                this.scheduleFrame();
            }

            int userState = this.getApp().userControl.getUserState().getId();
            // The built intent carries only the state ID and no error extras, so handleLoginResult
            // falls back to its default texts.
            Intent intent = new Intent();

            intent.putExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", userState);
            this.updateState(intent);
        }

        // This is checked separately from dismissed, so the login title is restored even when
        // updateState was skipped.
        if (this.getApp().userControl.getUserState() != UserState.LoggedOn) {
            this.getBaseActivity().getSupportActionBar().setTitle(this.mTitle);
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription) {
        // Balance updates are also passed to updateState, but only while the fragment is visible.
        broadcastSubscription.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", new BroadcastReceivers.ReceiverCallback() {

            @Override
            public void receive(Intent intent) {
                if (LoginFragment.this.isVisible()) {
                    LoginFragment.this.updateState(intent);
                }
            }
        });

        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastReceivers.ReceiverCallback() {

            @Override
            public void receive(final Intent intent) {
                // Every state broadcast is traced under CLock, whether or not the fragment is
                // visible.
                int userStateId = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
                UserState userState = UserState.parse(intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1));

                CLock.getInstance().myLock();
                try {
                    ThreadGuard.trace(this, "[SettingsActivity::onSetupReceivers] receive - BROADCASTID_CURRENT_USER_STATE triggered, state: %s(%d)", userState.toUserFriendlyString(), userStateId);
                } finally {
                    CLock.getInstance().myUnlock();
                }

                // A hidden fragment drops the update after logging it. The refresh in onResume is
                // what brings it up to date when it returns.
                if (LoginFragment.this.isVisible()) {
                    LoginFragment.this.updateState(intent);
                } else {
                    CLock.getInstance().myLock();
                    try {
                        ThreadGuard.log("SKIPPING BROADCASTID_CURRENT_USER_STATE UPDATE!!!!");
                    } finally {
                        CLock.getInstance().myUnlock();
                    }
                }
            }
        });
    }
}
