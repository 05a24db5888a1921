/*
 * Shows the provider's account page each time the activity resumes. When PhoneSpecific.isGalaxyS
 * is false, the page loads in an embedded WebView. When it is true, CKernel switches to the numpad
 * tab and the page is handed to an external viewer. The URL comes from accountPageUrl, which reads
 * the product number under CLock and ThreadGuard.
 */
package solredor.MobileVoip;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;
import solredor.Media.PhoneSpecific;
import solredor.Jumblo.R;

import logging.ThreadGuard;

import java.util.Locale;

public class WebActivity extends Activity {
	
	private WebView webview;

	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.layout_web);

	    webview=(WebView)findViewById(R.id.WebViewWebBrowser);

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded back into this WebView and true is returned, so navigation
                // stays inside it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
          });        

	  }

	@Override
	protected void onResume() {
	    super.onResume();

	    String sUrl = accountPageUrl();
	    // Instance() is called only for its side effect; its return value is discarded.
	    PhoneSpecific.Instance();
	    if (PhoneSpecific.isGalaxyS())
	    {
	    	// On these devices the WebView is not used: the numpad tab is activated and the URL
	    	// goes to whatever activity handles ACTION_VIEW.
	    	CKernel.getInstance().ActivateNumpadTab();
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));

			startActivity(myIntent);
	    } else {
		    webview.loadUrl(sUrl);
	    }
	}

	/**
	 * The provider's account page, for the installed product where the engine knows it (also the
	 * page of the More pane's Account).
	 */
	public static String accountPageUrl() {
		IUserAccount.WxxProduct cWxxProduct = new IUserAccount.WxxProduct();
		boolean known;
		// The lock is taken before ThreadGuard.enter and released after ThreadGuard.exit in the
		// finally block, so both are undone even when GetWxxProductNr throws.
		CLock.getInstance().myLock();
		ThreadGuard.enter();
		try {
			known = UserAccount.getInstance().GetWxxProductNr(cWxxProduct);
		} finally {
			ThreadGuard.exit();
			CLock.getInstance().myUnlock();
		}
	    if (known)
	    {
	    	String urlformat = "https://www.callservice.example/mobile/myaccount.php?product=%d";
	        // Locale.US keeps the product number in ASCII digits whatever the device locale, so
	        // product 12 always yields a product=12 query.
	        return String.format(Locale.US, urlformat, cWxxProduct.wxxProductNr);
	    }
	    return "https://www.callservice.example/mobile/myaccount.php";
	}

	  
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    webview.destroy();
	    webview = null;
	}

}
