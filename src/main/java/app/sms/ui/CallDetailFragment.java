/*
 * Builds a plain-text summary of the call held by the communication control and shows it in one
 * TextView. The text is rebuilt on every resume and every refreshPage, so it is only as current as
 * the latest of those; nothing here listens for call events.
 */
package app.sms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import app.call.AppCommunicationControl;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Debug page: an overview of the current (or last) call as the communication control holds it:
 * number, name, state, start time and charges.
 */
public class CallDetailFragment extends BaseFragment {

    private TextView overviewText;

    public CallDetailFragment() {
        mTitle = "Call Overview";
        // a body of the Call tab's container (ContainerFragment.setBodyFragment shows Call and Message bodies)
        m_eTabFragmentType = TabFragmentType.Call;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_overview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutIds(), container, false);
        overviewText = root.findViewById(R.id.overview_text);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        showOverview();
    }

    @Override
    public void refreshPage(boolean refresh) {
        super.refreshPage(refresh);
        showOverview();
    }

    private void showOverview() {
        // Before onCreateView there is no view to fill, and without the application there is
        // nothing to read.
        if (overviewText == null || getApp() == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // All fields are read while CLock is held, so they are taken together rather than across
        // another holder's changes. The finally releases the lock even if a getter throws.
        CLock.getInstance().myLock();
        try {
            AppCommunicationControl control = getApp().communicationControl;
            Date start = control.getCallStartTime();
            text.append("Number: ").append(control.getPhoneNumber()).append('\n');
            text.append("Name: ").append(control.getContactName()).append('\n');
            text.append("State: ").append(control.getCallState()).append('\n');
            text.append("Direction: ").append(control.getCallDirection()).append('\n');
            // Day-month-year with 24-hour time; a missing start time shows "-".
            text.append("Started: ").append(start != null ? new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(start) : "-").append('\n');
            text.append("Setup charge: ").append(control.getSetupCharge()).append('\n');
            text.append("Call charge: ").append(control.getCallCharge()).append('\n');
        } finally {
            CLock.getInstance().myUnlock();
        }
        // Set after the lock is released, so the lock is not held during the UI update.
        overviewText.setText(text.toString());
    }
}
