/*
 * Base for screens with a navigation drawer. It fills a notification badge in the options menu and
 * a balance line in the balance view, and it redraws the balance on balance and user-state
 * broadcasts. drawerLayout and drawerToggle receive back, configuration, menu and post-create
 * events, and each use is skipped while they are null. The balance work in onResume and in the
 * broadcast callback runs only when onCreate found a balance_view.
 */
package solredor.MobileVoip.ui.activities;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.call.AppSettings;
import app.call.AppUserControl;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;

import drawer.DrawerToggle;
import app.util.ResourceUtils;

import logging.Logger;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

public abstract class DrawerBaseActivity extends BaseActivity{

    private DrawerLayout drawerLayout;
    private DrawerToggle drawerToggle;
    protected String greeting;
    private View balanceView;
    /**
     * Unread count shown by setupBadge; onCreate resets it to 0.
     */
    protected int badgeCount;

    /**
     * The notifications item's action view, set in onCreateOptionsMenu and null until the menu is
     * created, so setupBadge does nothing before then.
     */
    TextView badgeView;

    protected void setupBadge() {
        Logger.debug("DRAWERBASEACTIVTY", "[setupBadge]");
        if (badgeView != null) {
            // Counts above 99 are capped, so 150 shows "99" and 7 shows "7". The badge is made
            // visible for any count, 0 included.
            badgeView.setText(String.valueOf(Math.min(badgeCount,99)));

            if (badgeView.getVisibility() != View.VISIBLE) {
                badgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onUserStateChanged(final IUserAccount.UserState state) {
    }

    @Override
    public void onBackPressed() {
        Logger.debug("DRAWERACTIVITY", "[onBackPressed]");
        // An open drawer is closed and the back press ends there; only when the drawer is closed
        // does it go to the base class.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug("DRAWERACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onConfigurationChanged() <<<<<<<<<<");
        super.onConfigurationChanged(newConfig);
        if(drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug("DRAWERACTIVITY", "[onCreate]");
        super.onCreate(savedInstanceState);
        greeting = getResources().getString(R.string.hello);
        badgeCount = 0;
        // Found only if the content view holding balance_view is set by the time super.onCreate
        // returns. Otherwise it stays null and all balance, unread-count and user-state work is
        // skipped.
        balanceView = findViewById(R.id.balance_view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.debug("DRAWERBASEACTIVTY", "[onCreateOptionsMenu] total menu items: " + menu.size());
        getMenuInflater().inflate(R.menu.drawer_menu, menu);
        final MenuItem notificationsItem = menu.findItem(R.id.nav_notifications);
        final View view = notificationsItem.getActionView();
        // The cast requires the notifications item's action view in drawer_menu to be a TextView.
        // That action view takes clicks itself, so the listener below forwards them to
        // onOptionsItemSelected as a normal menu selection would.
        badgeView = (TextView) view;

        setupBadge();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(notificationsItem);
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("DRAWERACTIVITY", "[onOptionsItemSelected]");
        // The drawer toggle handles its own item first, and any item it leaves goes to the base
        // class.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Logger.debug("DRAWERACTIVITY", "[onPostCreate]");
        super.onPostCreate(savedInstanceState);
        if(drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Logger.debug("DRAWERACTIVITY", "[onPrepareOptionsMenu] menu items: " + menu.size());
        // Returns exactly what the base class returns.
        if (super.onPrepareOptionsMenu(menu)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        Logger.debug("DRAWERACTIVITY", "[onResume]");

        // The balance, the unread push count request and the user-state check all depend on the
        // balance view existing, and they run before super.onResume.
        if (balanceView != null) {
            Logger.debug("DRAWERACTIVITY", "[onResume] Setup balance");
            setupBalance();
            Logger.debug("DRAWERACTIVITY", "[onResume] Get push messages");
            getVoipApplication().phoneDataControl.requestUnreadPushCount(true);

            Logger.debug("DRAWERACTIVITY", "[onResume] Get user state");
            final IUserAccount.UserState state = getVoipApplication().userControl.getUserState();
            onUserStateChanged(state);
            // Only the NoInternet state acts here: a long toast is shown and a fast reconnect is
            // requested from the connection monitor.
            if (state == IUserAccount.UserState.NoInternet) {
                getVoipApplication().userControl.showToast("Connection is lost, trying to reconnect ...", Toast.LENGTH_LONG, Gravity.NO_GRAVITY);

                getVoipApplication().connectionMonitor.onFastReconnect();
            }
        }

        super.onResume();
    }

    /** Shows the balance as the user control has it (the balance view must exist). */
    private void setupBalance() {
            // balanceView must be non-null; both callers check it first.
            final TextView balance = (TextView) balanceView.findViewById(R.id.balance);

            AppUserControl userControl = ((MobileVoipApplication) getApplication()).userControl;

            // A null amount clears the text; otherwise the amount string is shown as given.
            if (userControl.getBalance().amount == null) {
                balance.setText("");
            } else {

                balance.setText(userControl.getBalance().amount);
            }
            // Text, color and visibility are all reapplied on each call. A low balance switches to
            // the BalanceLow color, and the show_balance setting hides the line without clearing
            // it.
            if (userControl.getBalance().isLow) {
                balance.setTextColor(ResourceUtils.getColor(getBaseContext(), R.color.BalanceLow));
            } else {
                balance.setTextColor(ResourceUtils.getColor(getBaseContext(), R.color.Balance));
            }
            if (getVoipApplication().settings.isEnabled(AppSettings.SettingKey.show_balance)) {
                balance.setVisibility(View.VISIBLE);
            } else {
                balance.setVisibility(View.GONE);
            }
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription s) {
        Logger.debug("DRAWERACTIVITY", "[registerBroadcastReceivers]");
        super.registerBroadcastReceivers(s);
        // A new balance (after log-on and every charge) and a new user state (log-off) are shown at once.
        BroadcastReceivers.ReceiverCallback balanceChanged = new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                if (balanceView != null) {
                    setupBalance();
                }
            }
        };
        // Both ids share one callback, which redraws only when the balance view exists.
        s.subscribe("solredor.Scydo.BroadCastId.BROADCASTID_USERBALANCE_INFORMATION_DRAWER", balanceChanged);
        s.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", balanceChanged);
    }
}
