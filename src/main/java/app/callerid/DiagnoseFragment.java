/*
 * Runs an interactive device diagnose test, shows its progress and outcome, and lets the user mail
 * a report of the result plus the app, device, display, permission and event-log details.
 * onCreateView hides the three buttons. onActivityCreated either asks for the microphone
 * permission or pins the orientation and starts the test. TEST_CHANGED broadcasts update the text,
 * the finished flag and which buttons are visible, and onResume shows a progress dialog while the
 * test runs. stopTest, onResume, the receiver and sendReport guard the shared dialog, text and
 * controller state with a CLock lock plus a ThreadGuard enter/exit pair.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.call.AppUserControl;
import app.call.AppCallControl;
import app.call.TestReport;
import app.call.TestState;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import audio.AudioSettings;
import audio.EchoCancellerControl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import shared.MobileVoip.AppLog;
import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

import logging.Logger;
import logging.ThreadGuard;
import app.util.ResourceUtils;

public class DiagnoseFragment extends BaseFragment {

    //region Fields
    private TextView diagnoseText;
    /**
     * Shown only after a TEST_CHANGED broadcast reports finished_failed; clicking it mails the
     * report without the "Diagnose OK" prefix.
     */
    private Button sendButton;
    /**
     * Shown, together with okSendAnywayButton, after a successful test or when onResume finds no
     * test running; it only navigates back.
     */
    private Button okButton;
    private Button okSendAnywayButton;
    /**
     * Latest progress or result text from the test controller, or a permission explanation; stays
     * null until one of those sets it, and survives pauses through the arguments bundle and the
     * saved instance state.
     */
    private String testInfo ;
    /**
     * Set to true by every TEST_CHANGED broadcast except inStep; it decides whether
     * onActivityCreated starts a test and which orientation the button handlers request.
     */
    private boolean finished = false;
    /**
     * Non-null only while the dialog is on screen: every path that cancels it also nulls it, so
     * onResume never stacks a second dialog.
     */
    private ProgressDialog progressDialog;
    //endregion

    public DiagnoseFragment() {
        // The title is applied to the action bar in onResume; the empty arguments bundle gives
        // stopTest a place to park testInfo and finished across a pause.
        mTitle = "Diagnose";

        // Set arguments
        setArguments(new Bundle());
    }

    /**
     * Called from onPause and cancelDiagnose. It copies testInfo and finished into the arguments
     * first, so a later onResume that finds no running test can show the last text even without a
     * restored instance state.
     */
    private void stopTest() {

        // Store information
        Bundle arguments = getArguments();
        if (arguments != null) {

            arguments.putString("TestInfo", testInfo);
            arguments.putBoolean("Finished",finished);
        }

        // The lock is taken before ThreadGuard.enter and released in reverse order in finally, the
        // same pairing every guarded block in this class uses.
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            getApp().testController.stop();

            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }

    /**
     * Adds one "  - key : value" line per server setting under a heading, so an empty map yields
     * only the heading; a null value would throw NullPointerException from toString().
     */
    private String serverSettingsReport()
    {
        String clientProps ="\nCLIENT SERVER SETTINGS\n\n";
        for(Map.Entry<String,Object> entry : getApp().settings.serverSettings().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // compareTo(...) != 0 is an exact, case-sensitive inequality test, so only these five
            // spellings are left out of the report.
            if( (key.compareTo("AllowDomainFronting") != 0) &&
                (key.compareTo("DomainFrontingLogging") != 0) &&
                (key.compareTo("NumberOfFingerprints") != 0) &&
                (key.compareTo("ContactsPerFingerprint") != 0) &&
                (key.compareTo("AllowOverlapWithOtherFingerprints") != 0) ) {
                clientProps = clientProps + "  - " + key + " : " + value.toString() + "\n";
            }
        }

        return clientProps;
    }

    /**
     * Same line format as the server report, but every user setting is listed with no filtering.
     */
    private String userSettingsReport()
    {
        String clientProps ="\nUSER SETTINGS\n\n";
        for(Map.Entry<String,Object> entry : getApp().settings.userSettings().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            clientProps = clientProps + "  - " + key + " : " + value.toString() + "\n";
        }

        return clientProps;
    }

    /**
     * The limit comes from an integer resource, and the heading always names that limit even when
     * the log returns fewer events; a null list leaves only the heading.
     */
    private String eventsReport()
    {
        int max = getResources().getInteger(R.integer.eventsLimit);

        ArrayList<AppLog.LogEvent> events = AppLog.EventLog.getLastEvents(max);
        StringBuilder builder = new StringBuilder();


        builder.append("\nLAST " + max + " EVENTS:\n\n");

        // Hours and minutes are zero-padded but seconds are not, so a time of 14:07:05 is printed
        // as 14:07:5.
        SimpleDateFormat df = new SimpleDateFormat("d MMM. yyyy HH:mm:s");

        if( events != null )
        {
            for( AppLog.LogEvent event : events )
            {
                builder.append( df.format(event.time) + " " + event.message + "\n" );
            }
        }

        return builder.toString();
    }

    /**
     * Emits one GRANTED or DENIED line for each of three permissions; the same text heads the
     * on-screen diagnose output and is also appended to the mailed report.
     */
    private String permissionsReport()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("\nPERMISSION INFORMATION:\n\n");

        if(ResourceUtils.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED)
        {
            builder.append("Permission: READ_CONTACTS - GRANTED\n" );
        }
        else
        {
            builder.append("Permission: READ_CONTACTS - DENIED\n" );
        }

        if(ResourceUtils.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
        {
            builder.append("Permission: RECORD_AUDIO - GRANTED\n" );
        }
        else
        {
            builder.append("Permission: RECORD_AUDIO - DENIED\n" );
        }

        if(ResourceUtils.checkSelfPermission(getBaseActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED)
        {
            builder.append("Permission: READ_PHONE_STATE - GRANTED\n" );
        }
        else
        {
            builder.append("Permission: READ_PHONE_STATE - DENIED\n" );
        }


        return builder.toString();
    }


    /**
     * Boolean audio options are written as "1" or "0", and the other values use their string form;
     * the proximity sensor name from the stored device info selects which inversion setting is
     * reported.
     */
    private String phoneSettingsReport()
    {
        String sensorName = getApp().settings.IConfigurationStorageGetDeviceInfoProximitySensorName();
        String clientProps ="\nPHONE DEFAULT SETTINGS\n\n";
        clientProps = clientProps + "  - UseSpecialSamsungAudioMangerFix : " + (AudioSettings.usesSamsungAudioManagerFix() ? "1" : "0") + "\n";
        clientProps = clientProps + "  - OverruleVolumeControl : " + (AudioSettings.getInstance().overruleVolumeControl() ? "1" : "0") + "\n";
        clientProps = clientProps + "  - BoostSpeakerVolume : "  + (AudioSettings.getInstance().boostSpeakerVolume() ? "1" : "0") + "\n";
        clientProps = clientProps + "  - BoostMicrophoneVolume : " + (AudioSettings.getInstance().boostMicrophoneVolume() ? "1" : "0") + "\n";
        clientProps = clientProps + "  - AudioManagerForRinging : " + AudioSettings.getInstance().audioManagerForRinging() + "\n";
        clientProps = clientProps + "  - 16kHzMicrophone : " + (AudioSettings.getInstance().use16kHzMicrophone() ? "1" : "0") + "\n";
        clientProps = clientProps + "  - MicrophoneGainPercentage : " + EchoCancellerControl.getInstance().microphoneGainPercentage(true) + "\n";
        clientProps = clientProps + "  - PreferredAudioMethod : " + AudioSettings.getInstance().preferredAudioMethod() + "\n";
        clientProps = clientProps + "  - InvertProximitySensorValues : " + AudioSettings.getInstance().invertProximitySensorValues(sensorName) + "\n";
        clientProps = clientProps + "  - AudioManagerForSpeakerPhone : " + AudioSettings.getInstance().audioManagerForSpeakerPhone(true) + "\n";
        clientProps = clientProps + "  - RequestAudioFocus : " + AudioSettings.getInstance().requestAudioFocus() + "\n";
        clientProps = clientProps + "  - AudioManagerModeForCall : " + AudioSettings.getInstance().audioManagerModeForCall() + "\n";
        return clientProps;
    }

    /**
     * Reports the pixel resolution, a physical diagonal in inches, the scale factor with its
     * density bucket, and the density in DPI.
     */
    private String displayReport ()
    {
        StringBuilder builder = new StringBuilder()

            .append("\nDISPLAY INFORMATION:\n\n");

        // Get the density of the screen
        DisplayMetrics metrics = new DisplayMetrics();
        getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics( metrics );

        // Get the resolution of the screen
        int width   = metrics.widthPixels;
        int height  = metrics.heightPixels;

        // Calculate the length of the image diagonal as well as
        // its logical length
        double x = Math.pow( width  / metrics.xdpi, 2 );
        double y = Math.pow( height / metrics.ydpi, 2 );
        double diagonalInch = Math.sqrt( x + y );

        // Display resolution
        builder.append( getBaseResources().getString(R.string.debug_resolution) + " " + Integer.toString( width ) + " x " + Integer.toString( height ) + " (" + String.format("%.1f", diagonalInch) + " inch)\n" );

        // Display Scale Factor, user friendly
        float scaleFactor   = metrics.density;
        String strDensity = "";
        // Each bucket includes its upper bound: 2.0 gives XHDPI, 2.625 gives XXHDPI, 4.0 gives
        // XXXHDPI and anything above 4.0 gives UNKNOWN.
        if( scaleFactor <= 0.75 )
            strDensity = "LDPI";
        else if( scaleFactor <= 1.0 )
            strDensity = "MDPI";
        else if( scaleFactor <= 1.5 )
            strDensity = "HDPI";
        else if( scaleFactor <= 2.0 )
            strDensity = "XHDPI";
        else if ( scaleFactor <= 3.0 )
            strDensity = "XXHDPI";
        else if ( scaleFactor <= 4.0 )
            strDensity = "XXXHDPI";
        else if ( scaleFactor > 4.0 )
            strDensity = "UNKNOWN";
        builder.append( getBaseResources().getString(R.string.debug_scalefactor) + " " + Float.toString( metrics.density ) + " (" + strDensity + ")\n" );

        // Display Density, units=DPI (or Density-independent pixels)
        builder.append( getBaseResources().getString(R.string.debug_dpi) + " " + Integer.toString( metrics.densityDpi )+ "\n" );

        return builder.toString();
    }

    /**
     * Has an effect only when the isTablet resource is true. Passing true requests free sensor
     * rotation; passing false pins the current orientation, using SENSOR_LANDSCAPE so both
     * landscape sides stay allowed. If the configuration reports neither portrait nor landscape,
     * nothing changes.
     */
    private void updateOrientation(boolean locked)
    {
        // Only on tablets: either follow the sensor or fix the current orientation
        if (getResources().getBoolean(R.bool.isTablet))
        {
            if (locked)
            {
                setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            else
            {
                final int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                else if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }

            }
        }
    }

    /**
     * Reached when the user cancels the progress dialog during a running test: it stops the test,
     * tells the user, and leaves the screen; a failure of the back navigation is only logged.
     */
    private void cancelDiagnose()
    {
        stopTest();

        getApp().userControl.showToast(getBaseResources().getString(R.string.DiagnoseActivity_DiagnoseCancelled), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);

        try
        {
            getBaseActivity().onBackPressed();
        }
        catch( Exception error )
        {
            Logger.error("DEBUG", "onBackPressed() Failed -> error: " + error.getMessage());
        }
    }

    public static int getLayoutIds()
    {
        return R.layout.fragment_diagnose;
    }

    /**
     * Does nothing while any call is active or a test is already running; otherwise it logs the
     * start, shows the start message and hands the same text and the activity's proximity sensor
     * info to the controller.
     */
    public void startTest()
    {
        // Start testing if no active call is running
        if (AppCallControl.getInstance().getActiveCallCount() == 0) {


            if (!getApp().testController.isTestRunning()) {

                AppLog.EventLog.log(AppLog.LogSource.Application, "-- start diagnose test --");

                diagnoseText.setText("\nStart testing, this can take serveral minutes ...\n");
                CLock.getInstance().myLock();
                getApp().testController.start("\nStart testing, this can take serveral minutes ...\n", getBaseActivity().getProximitySensorInfo());
                CLock.getInstance().myUnlock();
            }
        }
    }

    /**
     * Builds the mail body in a fixed order: the optional "Diagnose OK" marker, the controller's
     * report text, then the user, server, phone, display, permission and event sections. Each "\n"
     * except in the permission section is turned into the platform line separator. When forceSend
     * is true the marker is followed directly by the report text, with no separator between them.
     */
    public void sendReport(boolean forceSend)
    {
        CLock.getInstance().myLock();
        ThreadGuard.enter();

        try {
            TestReport report = getApp().testController.getReport();

            StringBuilder strBuilderText = new StringBuilder();

            if (forceSend) {
                strBuilderText.append( "Diagnose OK" );
            }

            if (report != null) {
                strBuilderText.append(
                        report.text.replace("\n", System.getProperty("line.separator")));
            }

            strBuilderText.append(
                    userSettingsReport().replace("\n", System.getProperty("line.separator")));

            strBuilderText.append(
                    serverSettingsReport().replace("\n", System.getProperty("line.separator"))
            );

            strBuilderText.append(
                    phoneSettingsReport().replace("\n", System.getProperty("line.separator")) );

            strBuilderText.append(
                    displayReport().replace("\n", System.getProperty("line.separator")) );

            strBuilderText.append( permissionsReport() );

            strBuilderText.append(
                    eventsReport().replace("\n", System.getProperty("line.separator")) );


            ArrayList<Uri> imageUri = new ArrayList<Uri>();

            Intent i;

            // With a controller report, the recipient and subject come from it; otherwise a fixed
            // recipient is used and the subject is built from the device model and OS release.
            if( report != null ) {
                i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{report.recipient});
                i.putExtra(Intent.EXTRA_SUBJECT, report.subject);
                i.putExtra(Intent.EXTRA_TEXT,
                        strBuilderText.toString());


            }
            else
            {
                String subject = "TestReport: Android [" + Build.MODEL + " " + Build.VERSION.RELEASE +"]";

                i = new Intent(Intent.ACTION_SEND_MULTIPLE);
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"testreport@reports.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, subject);
                i.putExtra(Intent.EXTRA_TEXT,
                        strBuilderText.toString());
            }

            // The fragment is popped before the chooser opens, so it leaves the back stack whether
            // or not a mail app is found.
            getBaseActivity().popBackStackByName(getFragmentTag());


            // Checking resolvability first lets a missing mail client produce the same toast as
            // the ActivityNotFoundException path below.
            if (BaseActivity.isIntentResolvable(getBaseActivity(), i)) {
                try
                {
                    // Records a single click with value 1 for analytics before the chooser starts;
                    // the chooser uses request code 1.
                    mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_Diagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_SendDiagnose),
                            getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                            1L);
                    getBaseActivity().startActivityForResult(Intent.createChooser(i, getBaseResources().getString(R.string.DiagnoseActivity_TextSendMail)), 1);
                }
                catch( android.content.ActivityNotFoundException error )
                {
                    getApp().userControl.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
                }
                catch( Exception error )
                {
                    Logger.error("Diagnose", "Exception occured: " + error.getMessage());
                }
            } else {
                getApp().userControl.showToast(getBaseResources().getString(R.string.DiagnoseActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
            }

            // Runs on both the sent and the not-sent path, inside the lock.
            getApp().settings.flush();

        }
        finally
        {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }
    }


    /**
     * When RECORD_AUDIO is denied, the user sees an explanation alert and no test starts;
     * otherwise the orientation is pinned and a test starts unless a saved state says it already
     * finished. super is called only after that choice.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if ((getBaseActivity() != null) && (ResourceUtils.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED))
        {
            Logger.error("PERMISSION", "[" + getClass().getName() + "] onActivityCreated() -> We've not " +
                    "been granted the RECORD_AUDIO permission -> requestPermissions()" );

            AppUserControl.AlertInfo.DialogButton buttonPositive = new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextOk),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            BaseActivity baseActivity = getBaseActivity();

                            // shouldShowRequestPermissionRationale is false both before the first
                            // request and after a permanent denial, so those cases open the
                            // settings screen instead of the system prompt.
                            if (baseActivity != null &&
                                    ActivityCompat.shouldShowRequestPermissionRationale(baseActivity, Manifest.permission.RECORD_AUDIO)
                                    )
                            {
                                // Setting pendingFragment lets the activity route the result of
                                // request code 6 back to this fragment.
                                baseActivity.pendingFragment = DiagnoseFragment.this;
                                ActivityCompat.requestPermissions(baseActivity,
                                        new String[]
                                                {Manifest.permission.RECORD_AUDIO},
                                        6);
                            }
                            else
                            {
                                try
                                {
                                    // Opens this app's details page so the user can grant the
                                    // permission by hand; the general application list is the
                                    // fallback when no activity handles that intent.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                }
                                catch (ActivityNotFoundException e)
                                {
                                    // Fall back to the general application settings
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        }
                    });

            AppUserControl.AlertInfo.DialogButton buttonNegative = new AppUserControl.AlertInfo.DialogButton(getResources().getString(R.string.Global_ButtonTextCancel),
                    null);

            getApp().userControl.showAlert(getBaseResources().getString(R.string.Permission_Title),
                    getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
                    buttonPositive,
                    buttonNegative);
        }
        else
        {
            updateOrientation(false);

            if (savedInstanceState != null)
            {
                // Defaults to true, so a saved bundle that lacks the key never restarts the test;
                // on first creation savedInstanceState is null, finished stays false and the test
                // starts.
                finished = savedInstanceState.getBoolean("Finished", true);
            }

            if (!finished)
            {
                startTest();
            }
        }

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // All three buttons start hidden and only the TEST_CHANGED receiver or onResume reveals
        // them.
        View view = inflater.inflate(getLayoutIds(), container, false);

        diagnoseText = view.findViewById(R.id.LayoutDiagnoseTextViewDiagnose);
        diagnoseText.setMovementMethod(new ScrollingMovementMethod());

        sendButton = view.findViewById(R.id.LayoutDiagnoseButtonSendDiagnose);
        okButton = view.findViewById(R.id.LayoutDiagnoseButtonOk);
        okSendAnywayButton = view.findViewById(R.id.LayoutDiagnoseButtonOkSendAnyway);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the test is finished this frees rotation to the sensor; before that it
                // re-pins the current orientation.
                updateOrientation(finished);

                sendReport(false);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOrientation(finished);

                try
                {
                    getBaseActivity().onBackPressed();
                }
                catch( Exception error )
                {
                    Logger.error("DEBUG", "onBackPressed() Failed -> error: " + error.getMessage());
                }
            }
        });
        okSendAnywayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateOrientation(finished);
                // Same as the send button except that the report body is prefixed with "Diagnose
                // OK".
                sendReport(true);
            }
        });

        sendButton.setVisibility( View.GONE );
        okButton.setVisibility( View.GONE );
        okSendAnywayButton.setVisibility( View.GONE );

        return view;
    }

    @Override
    public void onDestroy() {

        // Releases the pinned orientation so the hosting activity can rotate freely again after
        // this fragment is gone.
        updateOrientation(true);

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Every pause stops the test, so leaving the screen aborts a diagnose in progress.
        stopTest();
    }

    /**
     * While a test runs, shows one indeterminate progress dialog that the back key can cancel but
     * a touch outside cannot. When no test is running, it rebuilds the result view from the
     * arguments and shows the two OK buttons.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        CLock.getInstance().myLock();
        ThreadGuard.enter();

        try {
            if (getApp().testController.isTestRunning()) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getContext(), R.style.AlertDialogCustom);
                    progressDialog.setTitle(getBaseResources().getString(R.string.DiagnoseActivity_LoadingTitle));
                    progressDialog.setMessage(getBaseResources().getString(R.string.Global_DialogTextPleaseWait));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            CLock.getInstance().myLock();
                            ThreadGuard.enter();

                            try {
                                // Clearing the field first keeps later code from cancelling this
                                // dialog again; the listener also fires when other code calls
                                // cancel(), and the isTestRunning check stops it from cancelling a
                                // test that is already stopped.
                                progressDialog = null;

                                if (getApp() != null && getApp().testController.isTestRunning()) {
                                    cancelDiagnose();
                                }
                            } finally {
                                ThreadGuard.exit();
                                CLock.getInstance().myUnlock();
                            }

                        }
                    });
                    progressDialog.show();
                }
            } else {
                // Get Information
                Bundle arguments = getArguments();
                // These arguments are the ones stopTest filled in, so the text from before the
                // pause reappears.
                if (arguments != null) testInfo = arguments.getString("TestInfo");

                if ((getBaseActivity() != null) && (ResourceUtils.checkSelfPermission(getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED))
                {
                    // A denied microphone permission replaces any stored result with an
                    // explanation of why the test could not run.
                    testInfo = getBaseResources().getString(R.string.Diagnose_PermissionDenied_TestExplanation);
                }

                // A null testInfo shows the permission list alone instead of the word "null".
                diagnoseText.setText(permissionsReport() + (testInfo == null ? "" : testInfo) );

                sendButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                okSendAnywayButton.setVisibility(View.VISIBLE);


                if (progressDialog != null) {
                    progressDialog.cancel();
                    progressDialog = null;
                }
            }
        }
        finally
        {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }

        // Runs after the lock is released and needs an activity with a support action bar.
        getBaseActivity().getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved so onActivityCreated can tell from finished whether to start another test after a
        // rebuild.
        outState.putString("TestInfo", testInfo);
        outState.putBoolean("Finished", finished);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Gives the screen the permission list before any test output arrives.
        diagnoseText.setText( permissionsReport() );

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Compares with the activity's current request so an unchanged value is skipped rather than
     * set again.
     */
    void setOrientation (int orientation)
    {
        // do not update the orientation if not necessary
        if( getBaseActivity().getRequestedOrientation() != orientation )
        {
            getBaseActivity().setRequestedOrientation(orientation);

            Logger.debug("Orientation", ">>> DiagnoseFragment -> SET Current orientation: " + orientation + "<<<" );
        }
        else
        {
            Logger.debug("Orientation", ">>> DiagnoseFragment -> SKIP setting current orientation: " + orientation + "<<<" );
        }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription broadcastSubscription)
    {
        super.registerBroadcastReceivers(broadcastSubscription);

        // Each TEST_CHANGED broadcast first marks the test finished, so a missing state extra (-1)
        // or an unhandled state leaves finished true; only inStep sets it back to false.
        broadcastSubscription.subscribe("solredor.MobileVoip.BroadCastId.TEST_CHANGED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Update texts
                CLock.getInstance().myLock();
                ThreadGuard.enter();

                try {
                    try {
                        finished = true;

                        int testState = intent.getIntExtra("solredor.MobileVoip.Value.TEST_STATE", -1);

                        if (testState != -1) {
                            TestState enumTestState = TestState.fromValue(testState);
                            switch (enumTestState) {
                                case inStep:
                                    // inStep refreshes testInfo from the controller;
                                    // finished_success then reuses this last inStep text rather
                                    // than fetching new info.
                                    testInfo = getApp().testController.getInfo();
                                    diagnoseText.setText(permissionsReport() + testInfo);
                                    finished = false;
                                    break;
                                case finished_success:
                                    diagnoseText.setText(permissionsReport() + testInfo);
                                    sendButton.setVisibility(View.GONE);
                                    okButton.setVisibility(View.VISIBLE);
                                    okSendAnywayButton.setVisibility(View.VISIBLE);

                                    if (progressDialog != null) {
                                        progressDialog.cancel();
                                        progressDialog = null;
                                    }
                                    break;
                                case finished_failed:
                                    // A failure appends an explanatory result text and shows only
                                    // the send button, so the user is steered toward mailing the
                                    // report.
                                    testInfo = getApp().testController.getInfo() + "\n\n" + getBaseResources().getString(R.string.DiagnoseActivity_ResultText);
                                    diagnoseText.setText(permissionsReport() + "\n" + testInfo);
                                    sendButton.setVisibility(View.VISIBLE);
                                    okButton.setVisibility(View.GONE);
                                    okSendAnywayButton.setVisibility(View.GONE);

                                    if (progressDialog != null) {
                                        progressDialog.cancel();
                                        progressDialog = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } catch (Throwable e) {
                        // Any Throwable from a malformed broadcast or a detached fragment is
                        // logged here, so the finally block still releases the guard and the lock.
                        Logger.error("DIAGNOSE", "[" + getClass().getName() + "] receive() -> error: " + e);
                    }
                } finally {
                    ThreadGuard.exit();
                    CLock.getInstance().myUnlock();
                }
            }
        });
    }
}
