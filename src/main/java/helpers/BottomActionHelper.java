/*
 * Drives the chooser views of one host page and reports choices by broadcast. bind(root) must come
 * first for the other calls to reach any views. It finds the overlay, the selector and one button
 * per entry of CALL_TYPES, then wires the buttons and hides them. The current type is shown as the
 * selected state of its button. Every close goes through hide(). destroy() drops listeners and
 * view references, after which the view calls do nothing.
 */
package helpers;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;

/**
 * The call-type chooser shown over a page: a dimming overlay (R.id.bottom_action_overlay) with a
 * row of buttons (R.id.bottom_action_selector) for VoIP, local access, call back, top up and SMS.
 * A tap on a button broadcasts BOTTOM_ACTION_SELECTOR with the button's id as the selected call
 * type; whenever the chooser closes it broadcasts BOTTOM_ACTION_SELECTOR_GONE.
 */
public class BottomActionHelper {

    public static final String BROADCASTID_BOTTOM_ACTION_SELECTOR = "solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR";
    public static final String BROADCASTID_BOTTOM_ACTION_SELECTOR_GONE = "solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE";
    public static final String VALUE_SELECTED_CALLTYPE = "solredor.MobileVoip.Value.SELECTED_CALLTYPE";

    /**
     * The order ties each id to its slot in buttons; the id itself is the call type that is
     * broadcast.
     */
    private static final int[] CALL_TYPES = {
            R.id.fab_voip_type,
            R.id.fab_local_access_type,
            R.id.fab_call_back_type,
            R.id.fab_topup_type,
            R.id.fab_sms_type
    };

    private final BaseFragment host;
    private View overlay;
    private View selector;
    private final View[] buttons = new View[CALL_TYPES.length];
    /**
     * VoIP stays the current type until a button is tapped or showType sets another.
     */
    private int currentType = R.id.fab_voip_type;

    public BottomActionHelper(BaseFragment host) {
        this.host = host;
    }

    /**
     * Finds the chooser in the page's view and starts it hidden.
     */
    public void bind(View root) {
        overlay = root.findViewById(R.id.bottom_action_overlay);
        selector = root.findViewById(R.id.bottom_action_selector);
        for (int i = 0; i < CALL_TYPES.length; i++) {
            final int type = CALL_TYPES[i];
            buttons[i] = root.findViewById(type);
            // A layout without one of the buttons leaves its slot null; the other buttons still
            // work.
            if (buttons[i] != null) {
                buttons[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onTypeSelected(type);
                    }
                });
            }
        }
        // Hides without a GONE broadcast, since setVisible sends nothing.
        setVisible(false);
    }

    /**
     * A tap on the overlay outside the buttons closes the chooser.
     */
    public void setOverlayClickListener(View root) {
        // Looks the overlay up in the given view, so it works without bind, but destroy() only
        // clears the listener on the overlay that bind found.
        View view = root.findViewById(R.id.bottom_action_overlay);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        }
    }

    /**
     * Opens the chooser with the top of its buttons at y = bottom (pixels from the top of the
     * overlay), e.g. right under the row that was tapped; near the end of the page the buttons
     * stay just inside it.
     */
    public void show(final int bottom) {
        setVisible(true);
        if (selector != null && overlay != null) {
            // the sizes are known once the now visible chooser has been laid out
            selector.post(new Runnable() {
                @Override
                public void run() {
                    // The runnable can run after destroy() has cleared the views.
                    if (selector == null || overlay == null) {
                        return;
                    }
                    // Clamps into 0 to overlay height minus selector height. With an overlay 1000
                    // high and a selector 300 high, bottom 800 gives 700 and bottom -50 gives 0. A
                    // selector taller than the overlay also gives 0.
                    int top = Math.max(0, Math.min(bottom, overlay.getHeight() - selector.getHeight()));
                    // Translation is relative to the laid-out place, so subtracting getTop() puts
                    // the selector's top at y = top.
                    selector.setTranslationY(top - selector.getTop());
                }
            });
        }
    }

    public int getCurrentType() {
        return currentType;
    }

    /**
     * Marks the button of this type as the current one, and opens (at its own place) or closes
     * the chooser.
     */
    public void showType(int type, boolean show) {
        currentType = type;
        markCurrent();
        if (show) {
            if (selector != null) {
                // Back at its laid-out place, undoing any move made by show().
                selector.setTranslationY(0);
            }
            setVisible(true);
        } else {
            // Closing goes through hide(), so receivers get the GONE broadcast if the chooser was
            // open.
            hide();
        }
    }

    public void destroy() {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                buttons[i].setOnClickListener(null);
            }
            buttons[i] = null;
        }
        if (overlay != null) {
            overlay.setOnClickListener(null);
        }
        overlay = null;
        selector = null;
    }

    private void onTypeSelected(int type) {
        Logger.debug("BOTTOMACTION", "[BottomActionHelper] selected call type: " + type);
        currentType = type;
        markCurrent();
        // The choice is broadcast before hide(), so receivers get the selected type before the
        // GONE broadcast.
        Intent intent = new Intent(BROADCASTID_BOTTOM_ACTION_SELECTOR);
        intent.putExtra(VALUE_SELECTED_CALLTYPE, type);
        send(intent);
        hide();
    }

    private void hide() {
        // Read before hiding, so a second close in a row sends no further GONE broadcast; the
        // overlay decides when it exists, else the selector.
        boolean wasShown = overlay != null ? overlay.getVisibility() == View.VISIBLE
                : selector != null && selector.getVisibility() == View.VISIBLE;
        setVisible(false);
        if (wasShown) {
            send(new Intent(BROADCASTID_BOTTOM_ACTION_SELECTOR_GONE));
        }
    }

    private void markCurrent() {
        for (int i = 0; i < CALL_TYPES.length; i++) {
            if (buttons[i] != null) {
                // Exactly the button matching currentType is selected, or none when no id matches.
                buttons[i].setSelected(CALL_TYPES[i] == currentType);
            }
        }
    }

    private void setVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        if (overlay != null) {
            overlay.setVisibility(visibility);
        }
        if (selector != null) {
            selector.setVisibility(visibility);
        }
    }

    private void send(Intent intent) {
        FragmentActivity activity = host.getActivity();
        // Without an activity the broadcast is dropped, not queued.
        if (activity != null) {
            activity.sendBroadcast(intent);
        }
    }
}
