/*
 * Builds a scrolling list of filter rows from a table of names and a table of types, marks the row
 * that matches the contact model's current filter, and shows the list in a focusable PopupWindow
 * at a position in the window. Tapping a row broadcasts that row's name within the app's package
 * and closes the popup. An instance keeps only one popup: show() first closes any earlier one.
 */
package popup;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import java.util.ArrayList;

import app.adapters.FilterAdapter;
import app.call.CallHistoryModel.ContactFilterType;
import app.data.FilterItem;

import shared.MobileVoip.MobileApplication;

import solredor.Jumblo.R;

/**
 * The contact filter popup of the contacts header. It lists the filters with the current one
 * selected; a choice is broadcast as BOTTOM_ACTION_SELECTOR_FILTER with the filter's label, which
 * the contacts screen applies.
 */
public class ActionPopup {
    /**
     * Entry i of the names belongs to entry i of the types; both tables need the same length and
     * order, because rows are matched and broadcast by index.
     */
    private static final String[] FILTER_NAMES = {"Favorites", "Phone", "VOIP Users", "ALL Contacts"};
    private static final ContactFilterType[] FILTER_TYPES = {ContactFilterType.Favorites, ContactFilterType.Phone, ContactFilterType.Voip, ContactFilterType.All};

    private final Activity activity;
    private PopupWindow popup = null;

    private ActionPopup(Activity activity) {
        this.activity = activity;
    }

    public static ActionPopup create(Activity activity) {
        return new ActionPopup(activity);
    }

    /**
     * Opens the list right-aligned to right, just below an anchor whose top is at top (window
     * coordinates below the status bar) and which is anchorHeight high. The list is kept above the
     * navigation bar and scrolls when it does not fit.
     */
    public void show(int top, int right, int anchorHeight, int navigationBarHeight) {
        dismiss();

        // Read on every show(), so the selected mark follows filter changes made elsewhere.
        ContactFilterType currentFilter = MobileApplication.instance.callHistoryModel.getContactView();
        ArrayList<FilterItem> items = new ArrayList<>();
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            items.add(new FilterItem(FILTER_NAMES[i], FILTER_TYPES[i] == currentFilter));
        }

        FilterAdapter adapter = new FilterAdapter(activity, R.layout.action_contact_filter, items);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        // Rows go into a plain LinearLayout rather than a recycling list, so every row is built
        // once, up front, which suits the four fixed entries.
        for (int i = 0; i < items.size(); i++) {
            // Copied into a final local so that each click listener keeps its own row's name.
            final String filter = FILTER_NAMES[i];
            View row = adapter.getView(i, null, list);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(filter);
                }
            });
            list.addView(row);
        }
        ScrollView content = new ScrollView(activity);
        content.addView(list);

        View decorView = activity.getWindow().getDecorView();
        int y = top + anchorHeight;
        // Measured with no limits to get the full height of all rows.
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The height is the smaller of the list's height and the room between the anchor's bottom
        // and the navigation bar. Example: decor 1920, navigation bar 120, y 400 and a list of
        // 1600 give 1400, and the rest scrolls.
        int height = Math.min(content.getMeasuredHeight(), decorView.getHeight() - navigationBarHeight - y);

        // A focusable popup takes key input, such as the back key, away from the activity while it
        // is showing.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        // With END gravity the x offset counts from the right edge, so the width minus right puts
        // the popup's right side at right.
        popup.showAtLocation(decorView, Gravity.TOP | Gravity.END, decorView.getWidth() - right, y);
    }

    public void dismiss() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        // Cleared even when the popup was no longer showing, so the field never holds a closed
        // popup.
        popup = null;
    }

    private void select(String filter) {
        Intent intent = new Intent("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER");
        intent.putExtra("solredor.MobileVoip.Value.SELECTED_FILTER", filter);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(activity.getPackageName());
        activity.sendBroadcast(intent);
        // Closes after sending, so the popup goes away whether or not any receiver handles the
        // choice.
        dismiss();
    }
}
