/*
 * Shows the account page in a web view with JavaScript on. onCreateView builds the view. The page
 * is loaded the first time onResume runs, and onDestroyView destroys the web view. The floating
 * close button acts as the back key.
 */
package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import solredor.Jumblo.R;
import solredor.MobileVoip.WebActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The account page: the provider's "my account" web page for the installed product, shown in a
 * web view in which its links open too.
 */
public class AccountActivity extends BaseFragment {

    private WebView webView;

    public AccountActivity() {
        mTitle = "Account";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        // A click listener makes the root clickable, so taps on empty parts of the page do not
        // reach views behind it.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallows clicks on the root view
            }
        });

        webView = view.findViewById(R.id.WebViewWebBrowser);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the web view load every link itself rather than handing it
                // to another app.
                return false;
            }
        });

        FloatingActionButton closeButton = view.findViewById(R.id.close_subview);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        String url = WebActivity.accountPageUrl();
        // the page is loaded once; coming back keeps where the user is in it
        if (webView.getUrl() == null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Frees the web view's resources with the view. onResume only runs again after
            // onCreateView has made a new one.
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
