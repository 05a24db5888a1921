/*
 * Shows the account settings screen: user name and balance from CKernel, the app version, and
 * buttons that open the logon screen or send the browser to the provider's signup and account
 * pages. Values are loaded from CKernel in onCreate and again in onResume. While the activity is
 * in the foreground, a receiver applies broadcast balance, user-state and account-name changes. A
 * user state other than LoggedOn, whether read on resume or broadcast, starts LogonActivity, and
 * LoggedOn enables the contacts, favorites, numpad and web tabs.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.Jumblo.R;

public class SettingsActivity extends Activity {
	public static  SettingsActivity instance;

	private Button buttonChangeUser;
	private Button buttonCreateUser;
	private Button buttonBuyCredit;
	private EditText textViewUserName;
	private TextView textViewBalance;
	private TextView textViewVersion;
	MyBroadcastReceiver mReceiver = new MyBroadcastReceiver();	

    @Override  
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    Debug.Trace(this, "onCreate - Start");
    	onRestoreInstanceState(savedInstanceState);

		super.onCreate(savedInstanceState);
	    // Window features must be requested before setContentView, so this call stays ahead of it.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_settings);

		buttonChangeUser = (Button)findViewById(R.id.ButtonSettingsChangeUser);
		buttonChangeUser.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			Intent myIntent = new Intent(SettingsActivity.this, LogonActivity.class);
			// LogonActivity receives ChangeUser set to true here; a logon started by
			// UserStateChanged carries no such extra.
			myIntent.putExtra("ChangeUser", true);
			startActivity(myIntent);
			}
		});
		
		buttonCreateUser = (Button)findViewById(R.id.ButtonSettingsCreateUser);
		buttonCreateUser.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// The plain signup address is the fallback: if the site-name lookup or the formatting
			// throws, the empty catch leaves this value in place.
			String url = "https://www.callservice.example/mobile/signup";
			
			try {
			    String urlformat = "https://www.callservice.example/mobile/signup/?site=%s";

			    // The site query value comes from the R.string.sitename resource.
			    url = String.format(urlformat, getString (R.string.sitename));
			}  catch (Throwable thrown) {
            }
			
			Log.i("newuser", String.format("url=%s", url));

			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(myIntent);
			}
		});
		
		buttonBuyCredit = (Button)findViewById(R.id.ButtonSettingsBuyCredit);
		buttonBuyCredit.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			
			String sUrl;
			IUserAccount.WxxProduct cWxxProduct = new IUserAccount.WxxProduct();
			// A known product number is passed as the product query value, so product 12 gives a
			// product=12 query; otherwise the bare account page is opened.
			if (UserAccount.getInstance().GetWxxProductNr(cWxxProduct) == true)
			{
				String urlformat = "https://www.callservice.example/mobile/myaccount.php?product=%d";
		        sUrl = String.format(urlformat, cWxxProduct.wxxProductNr);
			} else {
				String urlformat = "https://www.callservice.example/mobile/myaccount.php";
		        // With no format specifiers, String.format returns the address unchanged.
		        sUrl = String.format(urlformat);
			}
			
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
			startActivity(myIntent);
			}
		});

		textViewUserName = (EditText)findViewById(R.id.EditTextSettingsName);

		// The name is shown at creation and reloaded on every onResume and on each
		// CURRENT_ACCOUNT_INFO broadcast.
		IUserAccount.UserAccountInfo cUserAccountInfo = CKernel.getInstance().GetCurrentAccountInfo();
		textViewUserName.setText(cUserAccountInfo.sUserName);
        
		textViewBalance = (TextView)findViewById(R.id.TextViewSettingsBalance);

		textViewVersion = (TextView)findViewById(R.id.TextViewSettingsVersion);

	    Debug.Trace(this, "onCreate - Einde");
	}

	public void UpdateBalanceInfo(String sBalanceInfo)
	{
	    Debug.Trace(this, "UpdateBalanceInfo - sBalanceInfo=%s", sBalanceInfo);
		textViewBalance.setText(sBalanceInfo);
	}

    /**
     * Called with the state read on resume and with each broadcast state, so every resume in a
     * non-LoggedOn state starts LogonActivity again.
     */
    public void UserStateChanged(IUserAccount.UserState eUserState)
    {
    	switch(eUserState)
  	    {
  	    case LoggedOn:
  	    	CKernel.getInstance().EnableContactsTab(true);
  	    	CKernel.getInstance().EnableFavoritesTab(true);
  	    	CKernel.getInstance().EnableNumpadTab(true);
  	    	CKernel.getInstance().EnableWebTab(true);
  	    	break;
  	    default:
  			
  			Intent myIntent = new Intent(this, LogonActivity.class);
  			startActivity(myIntent);
  	    	break;
  	    }  	
    }
    
    @Override
    protected void onResume(){
      super.onResume();
        
      IntentFilter intentFilter;

      // One receiver object is registered under three actions, not exported from Android 13 on,
      // and removed by the single unregisterReceiver in onPause.
      intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.USERBALANCE_INFORMATION");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      else
        registerReceiver(mReceiver, intentFilter);

      intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      else
        registerReceiver(mReceiver, intentFilter);

      intentFilter = new IntentFilter("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      else
        registerReceiver(mReceiver, intentFilter);

      // The user state is checked first, and the rest of the refresh still runs even when
      // LogonActivity is being started.
      UserStateChanged(CKernel.getInstance().getCurrentUserState());
      
      IUserAccount.UserAccountInfo cUserAccountInfo = CKernel.getInstance().GetCurrentAccountInfo();

      UpdateBalanceInfo(CKernel.getInstance().GetUserBalanceInformation());

      try {
          // versionName comes from this package's own package info; if that lookup fails, the view
          // keeps its previous text.
          textViewVersion.setText("v."+getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
      } catch (PackageManager.NameNotFoundException e) {
      }

      textViewUserName.setText(cUserAccountInfo.sUserName);
      
    }

    
    @Override
    protected void onPause(){
      super.onPause();
      
      unregisterReceiver(mReceiver);
    }
    
    @Override
    protected void onDestroy(){
      super.onDestroy();
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.USERBALANCE_INFORMATION") == 0)
            {
              UpdateBalanceInfo( intent.getStringExtra("solredor.MobileVoip.Value.USERBALANCE_INFORMATION"));
            } else if (intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE") == 0)
            {
            	// A broadcast without the state extra gives -1 and is ignored rather than parsed.
            	int iCurrentUserState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);
            	if (iCurrentUserState != -1)
            	{
            		UserStateChanged(IUserAccount.UserState.parse(iCurrentUserState));
            	}
            } else if (intent.getAction().compareTo("solredor.MobileVoip.BroadCastId.CURRENT_ACCOUNT_INFO") == 0)
            {
            	// Only the user name is taken from the account-info broadcast.
            	textViewUserName.setText(intent.getStringExtra("solredor.MobileVoip.Value.CURRENT_ACCOUNT_INFO_USERNAME"));
            } 
        }
    }

}
