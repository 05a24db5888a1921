/*
 * Fills four TextViews from two sources. At creation it uses the communication control's current
 * Phone2Phone information. After that it uses each UPDATE broadcast, whose extras carry the same
 * fields per side under A and B prefixes. Both paths end in show, which writes the number and a
 * status line of state, connected time and rate. The endingCall flag is reset each time the view
 * is built, and it keeps the end button and endCall from acting twice.
 */
package app.sms.ui;

import solredor.JavaVoipCommonCodebaseItf.Phone2PhoneControl.IPhone2PhoneControl;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Locale;

import app.call.AppCallControl;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The screen of a running call back (phone to phone): the provider first calls the user's own
 * phone (A side), then the number called (B side). Each side shows its number, its state, how long
 * it is connected and its rate, as the Phone2Phone.UPDATE broadcasts report them. The end button
 * ends the call back; when it has ended (by the user or the provider) AppCommunicationControl
 * calls endCall(), which closes the call screen.
 */
public class CallBackFragment extends BaseFragment {

    private TextView aNumberView;
    private TextView aStatusView;
    private TextView bNumberView;
    private TextView bStatusView;
    /**
     * Set by endCall; while it is true the end button does nothing.
     */
    private boolean endingCall = false;

    public CallBackFragment() {
        mTitle = "Call Back";
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutIds(), container, false);
        aNumberView = root.findViewById(R.id.callback_a_number);
        aStatusView = root.findViewById(R.id.callback_a_status);
        bNumberView = root.findViewById(R.id.callback_b_number);
        bStatusView = root.findViewById(R.id.callback_b_status);

        FloatingActionButton endCallFab = root.findViewById(R.id.fab_end_call);
        endCallFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!endingCall) {
                    // Ends the call at the provider; AppCommunicationControl then calls endCall().
                    getApp().communicationControl.endCallBackSession();
                }
            }
        });

        FloatingActionButton hideFab = root.findViewById(R.id.fab_hide_active_call);
        hideFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only leaves the screen; the call back itself keeps running.
                getActivity().onBackPressed();
            }
        });

        // Reset whenever the view is rebuilt, so a flag left from an earlier call back does not
        // block the end button.
        endingCall = false;
        showInformation(getApp().communicationControl.getPhone2PhoneInfo());
        return root;
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        subscription.subscribe("solredor.MobileVoip.Phone2Phone.UPDATE", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Both sides are redrawn from every broadcast, even when only one has changed.
                showSide(aNumberView, aStatusView, intent, "A");
                showSide(bNumberView, bStatusView, intent, "B");
            }
        });
        super.registerBroadcastReceivers(subscription);
    }

    /**
     * Closes the call screen once the call back has ended. Runs once; AppCommunicationControl
     * may report the end more than once.
     */
    public void endCall() {
        Logger.debug("CALLBACK", "[" + getClass().getName() + "] endCall() > endingCall: " + endingCall);
        if (endingCall) {
            return;
        }
        endingCall = true;
        AppCallControl.getInstance().stopCall((BaseActivity) getActivity());
    }

    private void showInformation(IPhone2PhoneControl.CallInformation information) {
        if (information != null) {
            showSide(aNumberView, aStatusView, information.ASideInfo);
            showSide(bNumberView, bStatusView, information.BSideInfo);
        } else if (bNumberView != null) {
            // Before the provider reports, the number being called is known.
            String name = getApp().communicationControl.getContactName();
            String number = getApp().communicationControl.getPhoneNumber();
            bNumberView.setText(name != null && !name.isEmpty() ? name + " (" + number + ")" : number);
        }
    }

    /**
     * A null Charge means the side has no rate, and the rate part of the status is left out.
     */
    private void showSide(TextView numberView, TextView statusView, IPhone2PhoneControl.SideInfo side) {
        String rate = null;
        if (side.Charge != null) {
            rate = getApp().communicationControl.formatCharge(side.Charge.Tariff, side.Charge.Interval);
        }
        show(numberView, statusView, side.Nr, side.State, side.ConnectedSecs, rate);
    }

    /**
     * Reads the extras named prefix plus field; for example, side "B" reads
     * solredor.MobileVoip.Phone2Phone.BNR and BSTATE. A missing extra gives 0, so the state is
     * whatever SideState.parse makes of 0, and the time is omitted.
     */
    private void showSide(TextView numberView, TextView statusView, Intent intent, String side) {
        String prefix = "solredor.MobileVoip.Phone2Phone." + side;
        String rate = null;
        // The rate is shown only when the broadcast marks the charge valid; otherwise tariff and
        // interval are ignored.
        if (intent.getBooleanExtra(prefix + "CHARGEVALID", false)) {
            rate = getApp().communicationControl.formatCharge(intent.getLongExtra(prefix + "TARIF", 0), intent.getIntExtra(prefix + "INTERVAL", 0));
        }
        show(numberView, statusView, intent.getStringExtra(prefix + "NR"),
                IPhone2PhoneControl.SideState.parse(intent.getIntExtra(prefix + "STATE", 0)),
                intent.getIntExtra(prefix + "CONNECTEDSECS", 0), rate);
    }

    private void show(TextView numberView, TextView statusView, String number, IPhone2PhoneControl.SideState state, int connectedSecs, String rate) {
        // Broadcasts or the initial fill may come before onCreateView has set the views.
        if (numberView == null || statusView == null) {
            return;
        }
        numberView.setText(number);
        StringBuilder status = new StringBuilder(state.toString());
        if (connectedSecs > 0) {
            // Hours do not wrap: 3725 seconds gives 1:02:05 and 90000 gives 25:00:00. Locale.US
            // keeps the digits ASCII.
            status.append(String.format(Locale.US, "  %d:%02d:%02d", connectedSecs / 3600, (connectedSecs / 60) % 60, connectedSecs % 60));
        }
        if (rate != null) {
            status.append("  ").append(rate);
        }
        statusView.setText(status.toString());
    }
}
