/*
 * Builds a feedback page whose Send button turns the typed message into a plain-text ACTION_SEND
 * intent offered through a chooser. sendFeedback is the only path out. It refuses blank text with
 * a toast. It then gathers the app version and user name, each falling back to an empty string.
 * Finally it either starts the chooser, clears the field and pops this page, or shows a toast that
 * no mail app exists. The close button leaves through the activity's back handling.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The customer service page: the user writes a message, Send hands it to a mail app with a
 * subject naming the app and the phone, and the user name and app version below the text.
 */
public class FeedbackActivity extends BaseFragment {

    /**
     * Set in onCreateView and read only by sendFeedback.
     */
    private EditText feedbackText;

    public FeedbackActivity() {
        mTitle = "Customer Service";
    }

    public static int getLayoutIds() {
        return R.layout.fragment_feedback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // swallows clicks on the root view
            }
        });

        feedbackText = view.findViewById(R.id.feedback_text);

        Button sendButton = view.findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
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

    private void sendFeedback() {
        // Trimmed first, so a message of only spaces or line breaks counts as empty and is
        // refused.
        String message = feedbackText.getText().toString().trim();
        if (message.isEmpty()) {
            getApp().userControl.showToast(getBaseResources().getString(R.string.HistoryDetailsSmsActivity_NoMessage), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }

        // Stays empty when the package lookup fails; the mail then carries "Version: " with
        // nothing after it.
        String version = "";
        try {
            version = getBaseActivity().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("FEEDBACK", "No version name: " + e.getMessage());
        }
        String userName = "";
        IUserAccount.UserAccountInfo accountInfo = getApp().userControl.getUserAccountInfo();
        // A missing account record and a record without a name both leave the user line blank
        // instead of failing.
        if (accountInfo != null && accountInfo.sUserName != null) {
            userName = accountInfo.sUserName;
        }

        Intent mail = new Intent(Intent.ACTION_SEND);
        mail.setType("text/plain");
        mail.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + getApp().getBrandName() + " Android [" + Build.MODEL + " " + Build.VERSION.RELEASE + "]");
        // Example: for the message Hi, the body is Hi, an empty line, then the User line and the
        // Version line, each ended by a newline.
        mail.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + "User: " + userName + "\n" + "Version: " + version + "\n");

        // Checked first, so a phone without a matching app goes straight to the toast; the catch
        // covers startActivity failing anyway, and both cases end at the same toast.
        if (BaseActivity.isIntentResolvable(getBaseActivity(), mail)) {
            try {
                startActivity(Intent.createChooser(mail, getBaseResources().getString(R.string.FeedbackActivity_TextSendMail)));
                // Clearing and popping happen only after the chooser started, so on failure the
                // user keeps the typed message.
                feedbackText.setText("");
                getBaseActivity().popBackStackByName(getFragmentTag());
                return;
            } catch (ActivityNotFoundException e) {
                Logger.error("FEEDBACK", "No mail app: " + e.getMessage());
            }
        }
        getApp().userControl.showToast(getBaseResources().getString(R.string.FeedbackActivity_NoMailClient), Toast.LENGTH_LONG, Gravity.CENTER);
    }
}
