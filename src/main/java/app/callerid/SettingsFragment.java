/*
 * Builds the More sheet's grid from a fixed list of ten cards, then shows or hides cards by id as
 * the login state and brand settings allow. updateItems repeats this after the view is built, on
 * every resume and on every page refresh. lastTabItem comes from the setter and
 * navigationBarHeight from the constructor. Both survive recreation through the saved state
 * bundle. They decide where dismiss returns to and how much bottom padding the grid gets.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SettingsGridAdapter;
import app.call.AppSettings;

import audio.EchoCancellerControl;

import logging.Logger;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;

/**
 * The "More" page: a grid of cards in the bottom sheet pane (SettingsGridAdapter acts on a tap).
 * Logged off it offers registration and the forgotten user name or password (as far as the brand
 * allows them), logged on the caller ID, account and local access pages; customer service,
 * volume control, diagnose and the proximity switch are always there. Closing the sheet selects
 * the tab that was shown before it again.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * One card. The id is what SettingsGridAdapter dispatches on: the layout of the page the card
     * opens, or the icon of a card that acts by itself.
     */
    public static class SettingsItem {
        private final int id;
        private final String title;
        private final int iconResource;

        public SettingsItem(int id, String title, int iconResource) {
            this.id = id;
            this.title = title;
            this.iconResource = iconResource;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public int getIconResource() {
            return iconResource;
        }
    }

    /**
     * Added to the grid's bottom padding; it is 0 from the no-argument constructor, which Android
     * uses when it recreates a fragment, so onCreate restores it from the saved state.
     */
    private int navigationBarHeight = 0;
    /**
     * 0 means there is no previous tab; dismiss then pops the sheet itself instead of selecting a
     * tab.
     */
    private int lastTabItem = 0;
    private SettingsGridAdapter adapter;

    public SettingsFragment() {
        mTitle = "More";
    }

    /**
     * @param navigationBarHeight height of the system navigation bar, kept free below the grid
     */
    public SettingsFragment(int navigationBarHeight) {
        this();
        this.navigationBarHeight = navigationBarHeight;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_settings;
    }

    /**
     * The bottom navigation item (menu id) that was selected before the sheet opened.
     */
    @Override
    public void setLastTabItem(int iTabItemOrdinal) {
        lastTabItem = iTabItemOrdinal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current values serve as defaults, so a bundle without these keys keeps what the
            // constructor or setter gave.
            lastTabItem = savedInstanceState.getInt("LastTabItem", lastTabItem);
            navigationBarHeight = savedInstanceState.getInt("NavigationBarHeight", navigationBarHeight);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("LastTabItem", lastTabItem);
        outState.putInt("NavigationBarHeight", navigationBarHeight);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutIds(), container, false);
        // a tap beside the cards closes the sheet
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        RecyclerView grid = view.findViewById(R.id.settings_grid);
        // Three cards per row.
        grid.setLayoutManager(new GridLayoutManager(getContext(), 3));
        // Adds the bar height to the layout's own bottom padding, so the last row clears the bar;
        // for example, 16 plus 48 gives 64 pixels.
        grid.setPadding(grid.getPaddingLeft(), grid.getPaddingTop(), grid.getPaddingRight(), grid.getPaddingBottom() + navigationBarHeight);

        // All ten cards are created here; updateItems, called right after, hides those that do not
        // apply, so the first frame already fits the user state.
        adapter = new SettingsGridAdapter(this, createItems());
        grid.setAdapter(adapter);
        updateItems();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItems();
    }

    @Override
    public void refreshPage(boolean refresh) {
        super.refreshPage(refresh);
        updateItems();
    }

    @Override
    public boolean onBackPressed() {
        dismiss();
        // Always reports the back press as handled after starting to close the sheet.
        return true;
    }

    /**
     * Closes the sheet. Selecting the previous tab again takes the sheet off the back stack (the
     * navigation does that for any tab); without a previous tab the sheet removes itself.
     */
    public void dismiss() {
        // A detached fragment has no activity or fragment manager to act on, so a repeated dismiss
        // after the sheet is gone does nothing.
        if (!isAdded()) {
            return;
        }
        BaseActivity activity = getBaseActivity();
        if (activity != null && lastTabItem != 0) {
            activity.selectNavigationItem(lastTabItem);
        } else {
            try {
                // Pops back to and including the entry named by this fragment's tag;
                // popBackStackImmediate throws IllegalStateException once the state is saved, and
                // that case is only logged.
                getParentFragmentManager().popBackStackImmediate(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException e) {
                Logger.error("SETTINGS", "dismiss() failed -> error: " + e.getMessage());
            }
        }
    }

    private ArrayList<SettingsItem> createItems() {
        boolean proximityEnabled;
        CLock.getInstance().myLock();
        ThreadGuard.enter();
        try {
            // The proximity flag is read once, under the same CLock and ThreadGuard pair the other
            // control calls use, and fixes the card's icon for this build of the grid.
            proximityEnabled = EchoCancellerControl.getInstance().isProximityEnabled();
        } finally {
            ThreadGuard.exit();
            CLock.getInstance().myUnlock();
        }

        ArrayList<SettingsItem> items = new ArrayList<SettingsItem>();
        // Cards that act by themselves use their icon as their id, and cards that open a page use
        // that page's layout; updateItems addresses cards by these ids, so they must not collide.
        items.add(new SettingsItem(R.drawable.ic_person_add_white_36dp, "Register", R.drawable.ic_person_add_white_36dp));
        items.add(new SettingsItem(R.drawable.ic_forgot_username_white_36dp, "Forgot Username", R.drawable.ic_forgot_username_white_36dp));
        items.add(new SettingsItem(R.drawable.ic_forgot_password_white_36dp, "Forgot Password", R.drawable.ic_forgot_password_white_36dp));
        items.add(new SettingsItem(R.layout.fragment_callerid, "Caller ID", android.R.drawable.ic_menu_call));
        items.add(new SettingsItem(R.layout.fragment_account, "Account", R.drawable.ic_contact_acount_white_96dp));
        items.add(new SettingsItem(R.layout.fragment_localaccess_wizard, "Local Access", android.R.drawable.sym_action_call));
        items.add(new SettingsItem(R.layout.fragment_volume_control, "Volume Control", R.drawable.ic_volume_control_36dp));
        // The id is the "on" icon whatever the state, so the card keeps one id while only its
        // shown icon follows the proximity flag.
        items.add(new SettingsItem(R.drawable.ic_proximity_on_36dp, "Proximity Sensor",
                proximityEnabled ? R.drawable.ic_proximity_on_36dp : R.drawable.ic_proximity_off_36dp));
        items.add(new SettingsItem(R.layout.fragment_diagnose, "Diagnose", android.R.drawable.ic_menu_info_details));
        items.add(new SettingsItem(R.layout.fragment_feedback, "Customer Service", android.R.drawable.ic_dialog_email));
        return items;
    }

    /**
     * Shows the cards that fit the user state and the brand's settings.
     */
    private void updateItems() {
        MobileVoipApplication app = getApp();
        // refreshPage or onResume can come before onCreateView created the adapter, or while
        // getApp returns null; both cases skip the update.
        if (adapter == null || app == null) {
            return;
        }
        boolean loggedOn = app.userControl.getUserState() == IUserAccount.UserState.LoggedOn;
        AppSettings settings = app.settings;

        // Example: logged off with sign_up enabled shows Register, while a disabled
        // forgot_password hides that card; logged on hides all three whatever the settings say.
        setVisible(R.drawable.ic_person_add_white_36dp, !loggedOn && settings.isEnabled(AppSettings.SettingKey.sign_up));
        setVisible(R.drawable.ic_forgot_username_white_36dp, !loggedOn && settings.isEnabled(AppSettings.SettingKey.forgot_username));
        setVisible(R.drawable.ic_forgot_password_white_36dp, !loggedOn && settings.isEnabled(AppSettings.SettingKey.forgot_password));
        // These three follow the login state alone; cards not named in this method are never shown
        // or hidden here.
        setVisible(R.layout.fragment_callerid, loggedOn);
        setVisible(R.layout.fragment_account, loggedOn);
        setVisible(R.layout.fragment_localaccess_wizard, loggedOn);
    }

    private void setVisible(int id, boolean visible) {
        adapter.updateItemVisibility(id, visible ? View.VISIBLE : View.GONE);
    }
}
