/*
 * Wires the bottom-bar home screen to the app's controls. onCreate sets the layout before the base
 * class, restores the last tab, builds the bottom bar and starts watching the keyboard; on a first
 * run it then opens the log-in page and asks for permissions once. As host, it places detail pages
 * in the right fragment manager, hides or restores the tab page beneath them, and shows or hides
 * the bottom bar on request. Broadcasts, the options menu and payment results are routed to the
 * matching pages, and the unread count is requested on each resume and arrives in updateBadge.
 */
package solredor.MobileVoip.ui.activities;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callerid.CallerIdFragment;
import app.callerid.GooglePayFragment;
import app.callerid.NotiBoxFragment;
import app.sms.ui.LoginFragment;

import app.util.ResourceUtils;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

/**
 * The home screen: the bottom bar (Recent, Messages, Contacts, Mobile Top Up, More) with its tab
 * pages in fragment_container, menu pages in main_pane, detail pages in detail_pane and the "More"
 * sheet in bottom_sheet_pane. It is the host the fragments report to (details to show, footer,
 * detail shown/closed, verified numbers). A first start opens the log-in page and asks for the
 * permissions the app works with.
 */
public class MainActivity extends DrawerBaseActivity implements BaseFragment.OnDisplayDetailFragmentListener,
        BaseFragment.OnDetailChangeListener, BaseFragment.OnFooterVisibilityListener, BaseFragment.OnUpdateVerifiedNumberListener {

    /**
     * Set in onCreate, so it refers to the most recently created home screen.
     */
    public static MainActivity instance;

    /** The provider's account recovery page (the page the older log-on screen opens too). */
    private static final String ACCOUNT_RECOVERY_URL = "https://www.callservice.example/mobile/forgotpassword/index.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content is set first: BaseActivity.onCreate looks up main_layout for the insets.
        setContentView(R.layout.activity_main);
        super.onCreate(savedInstanceState);
        instance = this;

        // The saved tab is needed before the bottom bar selects one.
        if (savedInstanceState != null) {
            // Falls back to 0 when the key is absent.
            lastTabItem = savedInstanceState.getInt("LastTabItem", 0);
        }
        initBottomNavigationView();
        watchKeyboard();

        // This only happens on a fresh start; after a recreate, the restored pages are kept as
        // they are.
        if (savedInstanceState == null && isFirstTimeRun()) {
            // LoginFragment clears FirstTimeRun (in this activity's preferences) at the first log-on.
            replaceMainFragment(LoginFragment.class);
        }

        // Checked on every create, restored ones included.
        if (isFirstTimePermission()) {
            requestStartupPermissions();
        }
    }

    /**
     * Last keyboard state seen by the layout listener. Because it starts false, a keyboard that is
     * already up at the first layout is reported once.
     */
    private boolean keyboardVisible = false;

    /**
     * Tells the shown pages when the soft keyboard comes up or goes away (notifyKeyboardVisibilityChanged).
     */
    private void watchKeyboard() {
        final View root = findViewById(R.id.main_layout);
        // Global layout fires on every layout pass, and the comparison with keyboardVisible
        // reports only real changes.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(root);
                // Missing insets, for example before the view is attached, count as keyboard
                // hidden.
                boolean visible = insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
                if (visible != keyboardVisible) {
                    keyboardVisible = visible;
                    notifyKeyboardVisibilityChanged(visible);
                }
            }
        });
    }

    private void requestStartupPermissions() {
        String[] permissions;
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU on, so it is asked for
        // only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.POST_NOTIFICATIONS};
        } else {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.WRITE_CALL_LOG, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE};
        }
        // Request code 1 marks this batch, and onRequestPermissionsResult reacts only to that
        // code.
        ActivityCompat.requestPermissions(this, permissions, 1);

        // The flag is written as soon as the dialog is requested, not when it is answered.
        // Dismissing the dialog without answering therefore does not bring it back on the next
        // start.
        SharedPreferences.Editor editor = getSharedPreferences("startup_prefs", MODE_PRIVATE).edit();
        editor.putBoolean("FirstTimePermission", false);
        editor.apply();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first start's request stands in for the pages' own requests (only one is shown at a
        // time): once the call log may be read, the Recent page gets it anew.
        if (requestCode == 1 && ResourceUtils.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            getVoipApplication().phoneDataControl.refreshCallLog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notifications badge follows the unread push messages (PhoneDataControl answers with updateBadge).
        getVoipApplication().phoneDataControl.requestUnreadPushCount(true);
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
        // The base subscriptions stay in place, and these two are added on top.
        super.registerBroadcastReceivers(subscription);
        // "Select now" of a missing caller ID opens the caller IDs.
        subscription.subscribe("solredor.MobileVoip.BroadcastId.CALLERID_REQUESTED", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                showFragment(CallerIdFragment.class, null, null, "Caller ID", null);
            }
        });
        subscription.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastReceivers.ReceiverCallback() {
            @Override
            public void receive(Intent intent) {
                // Any change of user state rebuilds the tabs; the intent's contents are not read.
                updateTabs();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the notifications item is handled here; every other item goes to the base activity.
        if (item.getItemId() == R.id.nav_notifications) {
            showFragment(NotiBoxFragment.class, null, null, "Notifications", null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Google Pay answers this activity (AutoResolveHelper); the payment page that asked gets the
     * result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The page is found by its class-name tag. If it is gone, for example closed before the
        // answer came, the result goes only to the base handling.
        Fragment paymentFragment = getSupportFragmentManager().findFragmentByTag(GooglePayFragment.class.getName());
        if (paymentFragment != null) {
            paymentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the number of unread notifications on the notifications badge (the badge is also the
     * button that opens them, so it stays shown at 0).
     */
    public void updateBadge(int unreadCount) {
        badgeCount = unreadCount;
        setupBadge();
    }

    public void showForgotPassword() {
        openWebsite(ACCOUNT_RECOVERY_URL);
    }

    /**
     * Both recovery actions lead to the same page.
     */
    public void showForgotUsername() {
        openWebsite(ACCOUNT_RECOVERY_URL);
    }

    private void openWebsite(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The category is added after the resolvability check, so the catch covers the case where
        // the stricter intent no longer resolves.
        if (isIntentResolvable(this, intent)) {
            try {
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                Logger.error("MAINACTIVITY", "openWebsite() -> " + e.getMessage());
            }
        }
        // Reached both when nothing can open the link and when starting failed; a successful start
        // returns before this.
        getVoipApplication().userControl.showToast(getResources().getString(R.string.AppUserControl_OpenWebsiteFailed), Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /******** HOST OF THE FRAGMENTS ********/

    /**
     * Shows the detail page (the given one, else a new one of the given class) with the arguments
     * in the detail pane (the asking page's own one, if it has one).
     */
    @Override
    public void onDisplayDetailFragment(Bundle tappedItem, BaseFragment fragment, BaseFragment displayFragment, Class<?> displayClass, Boolean bAddToBackstack) {
        // A given page wins over the class, which is instantiated through its no-argument
        // constructor.
        BaseFragment detail = displayFragment;
        if (detail == null && displayClass != null) {
            try {
                detail = (BaseFragment) displayClass.newInstance();
            } catch (Throwable t) {
                // Any failure to create the page is logged and nothing is shown. This includes a
                // class without a public no-argument constructor, an abstract class, or one that
                // is not a BaseFragment.
                Logger.exception("MAINACTIVITY", "Could not create fragment " + displayClass.getName(), t);
                return;
            }
        }
        // Neither a page nor a class was given, so there is nothing to show.
        if (detail == null) {
            return;
        }
        // A given page must not have its state saved already, because Fragment.setArguments then
        // throws.
        detail.setArguments(tappedItem);

        // A page with a detail pane of its own (the caller ID page) shows the detail there, as its child.
        FragmentManager manager = getSupportFragmentManager();
        // The check looks for detail_pane inside the asking page's view. A page with no view yet
        // falls back to the activity's manager.
        if (fragment != null && fragment.getView() != null && fragment.getView().findViewById(R.id.detail_pane) != null) {
            manager = fragment.getChildFragmentManager();
        }
        FragmentTransaction transaction = manager.beginTransaction();
        // Using the class name as the tag lets findFragmentByTag find the page, as
        // onActivityResult does for the payment page.
        transaction.replace(R.id.detail_pane, detail, detail.getClass().getName());
        // Null counts as false, and the page then replaces the previous detail without a back
        // step.
        if (bAddToBackstack != null && bAddToBackstack) {
            transaction.addToBackStack(detail.getClass().getName());
        }
        // commit runs later on the main thread, not at once, and throws if the activity's state is
        // already saved.
        transaction.commit();
    }

    /**
     * While a detail page is shown the tab page below steps back (hideMainPane: its list in
     * portrait and its floating button). When the last page over the tabs closes, the tab comes
     * back with its title (a page still shown below sets its own title when it resumes).
     */
    @Override
    public void onDetailChanged(Boolean bVisible, BaseFragment fragment) {
        // fragment must not be null, because its class is read for the log.
        Logger.debug("MAINACTIVITY", "[onDetailChanged] visible: " + bVisible + ", fragment: " + fragment.getClass().getName());
        // While the activity is finishing, the tab page is left as it is.
        if (isFinishing()) {
            return;
        }
        Fragment tab = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A tab that is not a BaseFragment, or has no view yet, is left alone in both branches.
        boolean tabShown = tab instanceof BaseFragment && tab.getView() != null;
        if (bVisible) {
            if (tabShown) {
                ((BaseFragment) tab).hideMainPane();
            }
        } else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (tabShown) {
                ((BaseFragment) tab).showMainPane();
            }
            updateTabs();
        }
    }

    /**
     * The bottom bar is the footer: pages hide it while they need the room (e.g. the keyboard is up).
     */
    @Override
    public void onViewFooterVisibilityListener(BaseFragment fragment, int iFooterVisibility) {
        // Looked up on each call, so a layout without the bar makes this a no-op. The value is any
        // of View.VISIBLE, INVISIBLE or GONE.
        View bottomNavigation = findViewById(R.id.bottom_navigation);
        if (bottomNavigation != null) {
            bottomNavigation.setVisibility(iFooterVisibility);
        }
    }

    /**
     * The home screen itself shows no account numbers; the caller ID page shows them.
     */
    @Override
    public void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo additionalNumber) {
        // Only logged here.
        Logger.debug("MAINACTIVITY", "[onUpdateVerifiedNumber] from " + fragment.getClass().getName());
    }
}
