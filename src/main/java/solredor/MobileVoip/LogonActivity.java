/*
 * Drives the sign-in screen: the user enters credentials, which are cleaned and compared with the
 * last known account before being handed to CKernel for verification. The verdict arrives
 * asynchronously as a broadcast, which MyBroadcastReceiver (registered in onResume, unregistered
 * in onPause) routes to UserStateChanged and then ReportUserAccountCorrect. userAccountChanged,
 * set only when a sign-in is actually submitted, decides whether a result answers that attempt
 * (toast or error dialog) or is just the current state replayed on resume (silent tab enabling or
 * disabling). wasLoggedOn is mirrored in CKernel across instance saves so the numpad tab is
 * activated only on the first successful logon.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.Jumblo.R;

public class LogonActivity extends Activity {
	public static SettingsActivity instance;	
    private Button buttonCreateUser;

    private Button buttonSignIn;
    private Button buttonForgotPassword;
    private View.OnFocusChangeListener onFocusChangeListener;
    // Never assigned, so no key listener is installed on the text boxes
    private View.OnKeyListener onSoftKeyboardDonePress;
	private EditText textViewUserName;
	private EditText textViewPassword;
	private ProgressDialog progressBarLogOn;
	/**
	 * True once any logon succeeded; keeps later state replays from switching to the numpad again.
	 */
	private boolean wasLoggedOn = false;
	MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();
	/**
	 * Set by logonStarted and cleared by ReportUserAccountCorrect, marking that the next result
	 * answers a user-submitted sign-in.
	 */
	private boolean userAccountChanged = false;
	/**
	 * Last account submitted or reported; checkUserAccountChanged compares against these to reject
	 * an unchanged resubmission.
	 */
	private String sLastUsername = null;
    private String sLastPassword = null;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		// wasLoggedOn is kept in the kernel instead of the bundle; onRestoreInstanceState reads it
		// back from there.
		CKernel.getInstance().SetWasLoggedOn(wasLoggedOn);
		savedInstanceState.putBoolean("logonprogress", (progressBarLogOn != null && progressBarLogOn.isShowing()));
		// Only "usr" and "logonprogress" are read back in onRestoreInstanceState.
		savedInstanceState.putString("usr", textViewUserName.getText().toString());
		savedInstanceState.putString("pwd", textViewPassword.getText().toString());
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		wasLoggedOn = CKernel.getInstance().GetWasLoggedOn();
		
		if (savedInstanceState != null) 
		{
			textViewUserName = (EditText)findViewById(R.id.LogonEditTextUsername);
			textViewUserName.setText(savedInstanceState.getString("usr"));

			// Runs after onCreate, so a logon that was in progress before recreation shows its
			// progress dialog again.
			if (savedInstanceState.getBoolean("logonprogress"))
			{
				if (progressBarLogOn == null)
					progressBarLogOn = ProgressDialog.show(this, "CallApp", "Logging on...");			

				progressBarLogOn.show();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Debug.Trace(this, "onCreate - Start");
		
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_logon);
						
		//Get the graphic signin button object
        buttonSignIn = (Button) findViewById(R.id.LogonButtonSignin);
        buttonSignIn.setOnClickListener(
                new View.OnClickListener() 
                	{
                    public void onClick(View v) 
                    {
                    	// The return value is not used here; feedback comes through the toast or
                    	// the progress dialog.
                    	checkUserAccountChanged();
                    }
                });
                
        //Get the graphic forgot passwrd button object
        buttonForgotPassword = (Button) findViewById(R.id.LogonButtonForgotPassword);
        buttonForgotPassword.setOnClickListener(
                new View.OnClickListener() 
                	{
                    public void onClick(View v) 
                    {
                    	Intent myIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.callservice.example/mobile/forgotpassword/index.php"));
     	    		   	startActivity(myIntent);
                    }
                });

        //Get the graphic new user button object
        buttonCreateUser = (Button) findViewById(R.id.LogonButtonNewUser);
        buttonCreateUser.setOnClickListener(
                new View.OnClickListener() 
                	{
                    public void onClick(View v) 
                    {
                    	String url = "https://www.callservice.example/mobile/signup";
                        
                        try
                        {
                            // Falls back to the plain signup address if building the site-specific
                            // one throws.
                            url = String.format("https://www.callservice.example/mobile/signup/?site=%s", getString(R.string.sitename));
                            
                        }
                        catch(Throwable ex)
                        {
                            
                        }
                        Log.i("newuser", String.format("url=%s", url));
                        
                    	Intent myIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
     	    		   	startActivity(myIntent);
                    }
                });
        
        // Get the graphic username text box
        textViewUserName = (EditText) findViewById(R.id.EditTextSettingsName);
        
        //
        // Setup keyhandlers
        //
        onFocusChangeListener = new View.OnFocusChangeListener()
        {
        	public void onFocusChange(View v, boolean hasFocus)
        	{
        		// Focusing the password box empties it, so the user always types a new password
        		// instead of editing the value set by updateUserAccount.
        		if(v instanceof EditText) 
        		{
        			if (hasFocus)
        			{
        				// Password clear
        				if (v == textViewPassword)
        				{
        					((EditText)v).setText("");
        				}
        			} 
        		}
        	}
        };
        
        // Get the graphic username text box
        textViewUserName = (EditText) findViewById(R.id.LogonEditTextUsername);
        
        // Get the graphic password text box
        textViewPassword = (EditText) findViewById(R.id.LogonEditTextPassword);
        
        
        // 
        // Setup edit events
        //
        textViewUserName.setOnKeyListener(onSoftKeyboardDonePress);
        textViewPassword.setOnKeyListener(onSoftKeyboardDonePress);
        // 
        // Setup focusevents
        //
        textViewUserName.setOnFocusChangeListener(onFocusChangeListener);
        textViewPassword.setOnFocusChangeListener(onFocusChangeListener);				
        
		Debug.Trace(this, "onCreate - Einde");
	}
	
	/**
	 * Maps a reported account state to UI feedback; LoggedOn also closes this screen. Other states
	 * only reach showStateDescription, which does nothing.
	 */
	public void UserStateChanged(IUserAccount.UserState eUserState)
	{
		//Confirm user is logged on and set flag though to user display panel to so if is authenticated
        switch (eUserState)
        {
            //If the user is successfully logged in
            case LoggedOn: 
            {
                ReportUserAccountCorrect(true, "");
                //Return to the main activity
                finish();
            }
            break;

            //If the account details are wrong
            case LoggedOnFailed: 
            {
                ReportUserAccountCorrect(false, "The given username or password was incorrect.");
            }
            break;

            //No internet connection available
            case NoInternet:
            {
            	ReportUserAccountCorrect(false, "No internet connection.");
            }
            break;            
        }
        
        //Pass on the state description (currently not displayed)
        showStateDescription(eUserState.toString());
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Register broadcastreceiver
		IntentFilter intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
		// From API 33 on, a receiver for app-internal broadcasts is registered with
		// RECEIVER_NOT_EXPORTED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, intentFilter);
		IntentFilter accountInfoFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(mReceiver, accountInfoFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mReceiver, accountInfoFilter);
		
		// Unless opened to change user, the kernel's current state is replayed so tabs and dialogs
		// match it at once.
		if (!getIntent().getBooleanExtra("ChangeUser", false))
			UserStateChanged(CKernel.getInstance().getCurrentUserState());
	    
	    IUserAccount.UserAccountInfo cUserAccountInfo = CKernel.getInstance().GetCurrentAccountInfo();
	    // Fills both boxes from the kernel's current account, which also resets the comparison
	    // baseline.
	    updateUserAccount(cUserAccountInfo.sUserName, cUserAccountInfo.sPassword);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Unregister broadcastreceiver
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	}
	
	private void logonStarted()
	{
		// Mark account changed
		userAccountChanged = true;
		
		// Log on was started, temporarly disable the signin button 
		buttonSignIn.setEnabled(false);
		
		// ProgressDialog.show creates and displays the dialog; later attempts reuse it and only
		// reshow it if hidden.
		if (progressBarLogOn == null)
			progressBarLogOn = ProgressDialog.show(this, "CallApp", "Logging on...");		

		if (!progressBarLogOn.isShowing())
			progressBarLogOn.show();
	}

	private void logonEnded()
	{
		// Re-enable the signin button 
		buttonSignIn.setEnabled(true);
		
		if (progressBarLogOn != null && progressBarLogOn.isShowing())
			progressBarLogOn.dismiss();		
	}
	
	/**
	 * Cleans the typed credentials and submits them only if they are non-empty and differ from the
	 * last account. Newlines and tabs are removed anywhere and spaces only at the ends, so "
	 * alice\t" becomes "alice". The username is compared ignoring case and the password exactly:
	 * with last values "Alice"/"pw", typing "alice"/"pw" gets the toast. Returns true only when
	 * the kernel accepted the change and the logon started.
	 */
	private Boolean checkUserAccountChanged()
	{
		//Get the updated username and password
        String sCurrentUsername = textViewUserName.getText().toString();
		String sCurrentPassword = textViewPassword.getText().toString();
        
        //Remove the tabs, spaces and newlines
        sCurrentUsername = sCurrentUsername.replaceAll("\n", "");
        sCurrentUsername = sCurrentUsername.replaceAll("\t", "");
        sCurrentUsername = sCurrentUsername.trim();
        
        //Remove the tabs, spaces and newlines
        sCurrentPassword = sCurrentPassword.replaceAll("\n", "");
        sCurrentPassword = sCurrentPassword.replaceAll("\t", "");
        sCurrentPassword = sCurrentPassword.trim();
        
	    // Are the values the same as the previous values?
        if ((sLastUsername != null && sLastUsername.equalsIgnoreCase(sCurrentUsername) && sLastPassword.compareTo(sCurrentPassword) == 0) || (sCurrentUsername == null) || (sCurrentUsername.equalsIgnoreCase("")) || (sCurrentPassword == null) || (sCurrentPassword.equalsIgnoreCase("")))
        {
        	Toast.makeText(this, "Please enter a different account", Toast.LENGTH_LONG).show();
        }
        else
        {
            //Ask the user kernel to verify the account settings and report if they are valid or not
        	sLastUsername = sCurrentUsername;
        	sLastPassword = sCurrentPassword;        	
        	
            if (CKernel.getInstance().SetChangedUserAccount(sCurrentUsername, sCurrentPassword))
            {
            	logonStarted();
                return true;
            }
        }
        
		return false;
	}
	
	public void showStateDescription(String text)
	{
	}
	
	/**
	 * Sets the boxes and the comparison baseline from a reported account; with an empty username
	 * the password is also empty.
	 */
	public void updateUserAccount(String sUsername, String sPassword)
    {
        //Update the username and password for the signin screen
        sLastUsername = sUsername;
        
    	//A known account shows a placeholder password
        if (sUsername != null && sUsername.compareTo("") != 0)
            sLastPassword = "1234";
        else
        	sLastPassword = "";   
        
        textViewUserName.setText(sUsername);
        textViewPassword.setText(sLastPassword);
    }

    /**
     * Ends any logon progress and applies the verdict. If the user had submitted a sign-in,
     * success shows a toast, enables all four tabs and opens the numpad, while failure shows
     * sReason in a dialog; only this branch returns true. Otherwise the verdict is a state replay:
     * success enables the tabs and opens the numpad only before the first logon, and failure
     * disables contacts, favorites and numpad but leaves the web tab unchanged.
     */
    public boolean ReportUserAccountCorrect(boolean bUserAccountWasCorrect, String sReason)
    {
    	boolean bReturnCode = false;
    	
    	logonEnded();
        
        // Was this a new logged in user account?
        if (userAccountChanged)
        {
        	// User account was changed, keep in mind we are back to unchanged now
        	userAccountChanged = false;

        	// Prepare message box to display the result
	    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
            
			// Account was corrected? 
        	if (bUserAccountWasCorrect)
            {
				// Remember the successful log on
				wasLoggedOn = true;
				
            	Toast.makeText(this, "Log on success", Toast.LENGTH_LONG).show();
        		
        		// Activate the tabs
        		CKernel.getInstance().EnableContactsTab(true);
            	CKernel.getInstance().EnableFavoritesTab(true);
            	CKernel.getInstance().EnableNumpadTab(true);
            	CKernel.getInstance().EnableWebTab(true);
            	
            	// Go to the numpad directly
            	CKernel.getInstance().ActivateNumpadTab();            	
        	}
        	else 
        	{
        		adb.setTitle("Log on failure");
        		adb.setMessage(sReason);
        		adb.setPositiveButton("Ok", null);
        		adb.show();
        	}
        	
        	bReturnCode = true;
        }            
        else // This was just initial logon ok..
        {
        	// Account is OK?
        	if (bUserAccountWasCorrect)
	        {
        		// Activate the tabs
        		CKernel.getInstance().EnableContactsTab(true);
            	CKernel.getInstance().EnableFavoritesTab(true);
            	CKernel.getInstance().EnableNumpadTab(true);
            	CKernel.getInstance().EnableWebTab(true);
            	
            	// Was logged on?
            	if (!wasLoggedOn)
            	{
            		// Go to the numpad only on first log on
            		CKernel.getInstance().ActivateNumpadTab();
            		wasLoggedOn = true;
            	}
	        }
	        else
	        {
	        	// Disable the contacts, favorites and numpad tabs
	        	CKernel.getInstance().EnableContactsTab(false);
	        	CKernel.getInstance().EnableFavoritesTab(false);
	        	CKernel.getInstance().EnableNumpadTab(false);
	        }
        }
        
        return bReturnCode;
    }

	public class MyBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			//The call logon state has changed so display an activity for the new state
			if(intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE") == 0)
	   		{
	   			//Get the new user calll state from the intent extras 
	   			int iCurrentUserState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
	   			// -1 is the default when the extra is missing; such broadcasts are ignored.
	   			if(iCurrentUserState != -1)
	   			{
	   				UserStateChanged(IUserAccount.UserState.parse(iCurrentUserState));
	   			}
	   		}
   			else if(intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO") == 0)
	   		{
	   			// Account-info broadcasts refresh the boxes and the baseline that
	   			// checkUserAccountChanged compares against.
	   			updateUserAccount(intent.getStringExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME"), intent.getStringExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_PASSWORD"));
	   		}
   		}
	}
}
