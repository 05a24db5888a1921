/*
 * Shared Android activity base for the app's screens: it tracks the foreground instance in static
 * fields, opens the call and main screens, and routes fragments into the main, detail and
 * bottom-sheet panes. onResume sets current, registers broadcast handlers for toasts, alert
 * dialogs, detail-view switches and top-up numbers, and replays stored permission results onto
 * pendingFragment. onPause unregisters those handlers and clears current. Detail views travel as
 * an Intent carrying a layout id and an optional target-fragment key, either broadcast or applied
 * directly. Back presses go through a dispatcher callback into onBackPressed, which lets the top
 * fragment act before popping the stack or asking to exit; initBottomNavigationView must run
 * before the tab methods that use the navigation view.
 */
package solredor.MobileVoip.ui.activities;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.call.AppSettings;
import app.call.AppUserControl;
import app.call.AppCallControl;

import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.SettingsFragment;

import app.calls.CallHistoryFragment;
import app.calls.ContactsFragment;
import app.calls.DialerFragment;
import app.calls.MessagesFragment;
import app.calls.MobileTopUpFragment;

import app.sms.ui.ComposeMessageFragment;
import app.sms.ui.ContactDetailsFragment;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import logging.Logger;
import diagnostics.CrashReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

/**
 * Abstract, so it is only ever instantiated through a subclass; most state below is static and
 * therefore shared by all instances, whichever subclass they are.
 */
public abstract class BaseActivity extends AppCompatActivity {

	/**
	 * Foreground activity: set in onResume and cleared in onPause only if it still points at the
	 * pausing instance. Toast and alert broadcasts are shown on this instance, and showAlertDialog
	 * also builds its dialogs with it as context.
	 */
	public static BaseActivity current;
	/**
	 * Last BaseActivity to run onCreate; it is not reset in onDestroy.
	 */
	public static BaseActivity instance;
	protected static BaseActivity lastPaused;

	/**
	 * Source of keys for targetFragments; it is pre-incremented, so the first key handed out is 1.
	 */
	private static int targetCounter = 0;
	/**
	 * Holds target fragments between sendSwitchDetailsView and switchToDetailsView, keyed by the
	 * id stored under "target" in the details bundle. switchToDetailsView removes each entry as it
	 * reads it, so an id is consumed once; an entry stays here if its intent is never handled.
	 */
	private static HashMap<Integer, BaseFragment> targetFragments = new HashMap<>();

	/**
	 * Visibility requested by the last openCallActivity or launchCallActivity call; being static,
	 * it survives the activity switch and is overwritten by the next launch.
	 */
	protected static boolean callVisible = true;

	/**
	 * Maps a permission name to its grant result from the latest onRequestPermissionsResult; it is
	 * static, filled there, and consumed and cleared by the next onResume of any BaseActivity.
	 */
	private static HashMap<String, Integer> permissionResults = new HashMap<>();

	/**
	 * Changed only through setActive, independently of the resume and pause flags below.
	 */
	private static boolean active = false;
	/**
	 * created and resumed are static, so they reflect the last lifecycle call of any BaseActivity:
	 * one activity's onDestroy sets created to false even while another is still alive.
	 */
	private static boolean created;
	private static boolean resumed;

    /**
     * Called at the end of onPause, after the receivers are unregistered; markResumed runs at the
     * very end of onResume, so resumed turns true only after pending permission work is done.
     */
    public static void markPaused() {
        resumed = false;
    }
    public static void markResumed() { resumed = true; }




	/**
	 * Set whether this activity is active or not
	 *
	 * @param state TRUE for active, FALSE for non active
	 */
	public static void setActive(boolean state) {
		Logger.debug("BASEACTIVITY", "[callSetActive] active: " + state);
		active = state;
	}

	/**
	 * Check if this activity is active or not
	 */
	public static boolean isActive() {
		return active;
	}

	/**
	 * True when some installed activity can handle the intent, so a caller can check before
	 * startActivity.
	 */
	public static boolean isIntentResolvable(Context context, Intent intentToResolve) {
		return intentToResolve.resolveActivity(context.getPackageManager()) != null;
	}


	public static boolean isCreated() {
		return created;
	}

	/**
	 * True only when CallActivity.instance is set and its activeScreen flag is on; setForeground
	 * turns that flag on in onResume and off in onPause.
	 */
	public static boolean isCallActivityShown() {
		return CallActivity.instance != null && CallActivity.instance.isActiveScreen();
	}


	/**
	 * Menu id of the last tab shown, with 0 meaning none. It is saved and restored under
	 * LastTabItem, and navigationListener compares against it to skip reselecting the same tab.
	 */
	protected int lastTabItem = 0;
	private boolean launchPending = false;
	private boolean rotationEnabled = false;
	/**
	 * Foreground flag reported by isActiveScreen; in this class only setForeground changes it, and
	 * only for MainActivity and CallActivity instances.
	 */
	protected boolean activeScreen = false;

	private static boolean sessionActive = false;

	public static boolean isSessionActive() {
		return sessionActive;
	}

	/**
	 * Other subclasses leave activeScreen false, so isActiveScreen only tells apart whether the
	 * main or call screen is in the foreground.
	 */
	private void setForeground(boolean state) {
		if (!(this instanceof MainActivity) && !(this instanceof CallActivity)) {
			return;
		}
		activeScreen = state;
	}


	/**
	 * Set whether the local client access session is active (e.g. logged on or in a call).
	 *
	 * @param state Current state of the local client access session
	 */
	public static void setSessionActive(boolean state) {
		sessionActive = state;
	}



	/******** ACTIVITIES ********/

	public void openCallActivity(boolean callViewVisibility) {
		// Cache the visibility setting
		callVisible = callViewVisibility;

		// Show Call Activity
		Intent intent = new Intent(this, CallActivity.class);
		// SINGLE_TOP delivers the intent to onNewIntent when the call screen is already on top
		// instead of stacking a second one. NEW_TASK starts it in the task matching its affinity,
		// and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// REORDER_TO_FRONT moves an existing call screen from further down the task to the top
		// rather than creating a new instance; launchCallActivity does not set this flag.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}


	public void openMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}


	protected Toast toast = null;

	/**
	 * Builds a custom-layout toast from the intent extras. toast is reset first, so after the call
	 * it is null when the layout lacks a message view, and otherwise holds the toast just shown.
	 */
	public void showPopupToast(Intent intent) {
		toast = null;
		String toastTitle = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TITLE");
		String toastText = intent.getStringExtra("solredor.MobileApplication.Value.POPUP_TOAST_TEXT");
		// Any non-zero duration, including the default 1 when the extra is missing, gives
		// LENGTH_LONG; only an explicit 0 gives LENGTH_SHORT.
		int toastDuration = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_DURATION", 1);
		// Gravity 0, the default, keeps the platform's toast position; any other value goes to
		// setGravity with no offset.
		int toastGravity = intent.getIntExtra("solredor.MobileApplication.Value.POPUP_TOAST_GRAVITY", 0);
		View layout = getLayoutInflater().inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));
		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView text = (TextView) layout.findViewById(R.id.message);
		// The title row is only made visible when a non-empty title is supplied, so a text-only
		// toast keeps the layout's own title visibility.
		if (title != null && toastTitle != null && !toastTitle.isEmpty()) {
			title.setText(toastTitle);
			title.setVisibility(View.VISIBLE);
		}

		if (text != null) {
			text.setVisibility(View.VISIBLE);
			text.setText(toastText);

			toast = new Toast(this);
			if (toastDuration != 0) {
				toast.setDuration(Toast.LENGTH_LONG);
			} else {
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			toast.setView(layout);
			if (toastGravity != 0) {
				toast.setGravity(toastGravity, 0, 0);
			}
			toast.show();
		}
	}



	public void startCall(int iType, String sPhoneNumber, String sName) {
		startCallActivity(iType, sPhoneNumber, sName, true);
	}

	/**
	 * AppCallControl calls this when the caller-id check let the call go ahead: the call screen is
	 * opened for it.
	 */
	public void onCallNotStarted(int iType, String sPhoneNumber, String sName) {
		startCall(iType, sPhoneNumber, sName);
	}

	/**
	 * The only launcher here that passes a callback number; the others send null for it.
	 */
	public void startCallWithCallBack(int iType, String sPhoneNumber, String sName, String sCallBackNumber) {
		launchCallActivity(iType, sPhoneNumber, sName, sCallBackNumber, true);
	}

	/**
	 * Type, number and callback number are always put into the extras, a null becoming a null
	 * extra. The name is added only when non-null, so a missing name shows up as an absent key.
	 */
	public void launchCallActivity(int iType, String sPhoneNumber, String sName, String sCallBackNumber, boolean bVisibility) {

		// Cache the visibility setting
		callVisible = bVisibility;

		// Show Call Activity
		Intent intent = new Intent(this, CallActivity.class);
		intent.putExtra("MobibleVoipCallActivity_Call_Type", iType);
		intent.putExtra("MobibleVoipCallActivity_Phone_Number", sPhoneNumber);
		intent.putExtra("MobibleVoipCallActivity_CallBack_Number", sCallBackNumber);
		if (sName != null)
			intent.putExtra("MobibleVoipCallActivity_Name", sName);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	public void startCallActivity(int iType, String sPhoneNumber, String sName, boolean bVisibility) {
		Logger.debug("BASEACTIVITY", "[startCallActivity] iType: " + iType + ", sPhoneNumber: " + sPhoneNumber + ", bVisibility: " + bVisibility);

		// Same launch without a callback number; startCall reaches this with visibility true.
		launchCallActivity(iType, sPhoneNumber, sName, null, bVisibility);
	}

	/******** FRAGMENTS ********/

	public boolean showFragment(Class newFragment, DrawerLayout drawerLayout, ListView drawerListView, String title, Bundle params) {
		// Returns false only when the diagnose page is refused during an active call or the
		// fragment cannot be created; a null class does nothing and returns true. If the class is
		// already the top fragment, that fragment is refreshed in place with the new params.
		// Otherwise an instance is shown in main_pane after popping the back-stack entries above
		// one for the same class.
		if (newFragment != null) {
			// Verifying Class that has to be opened as a Fragment
			if(newFragment.getName() == DiagnoseFragment.class.getName() && AppCallControl.getInstance().getActiveCallCount() != 0) {
				((MobileVoipApplication)this.getApplication()).userControl.showToast(getResources().getString(R.string.DrawerBaseActivity_DiagnoseCallActive), Toast.LENGTH_LONG, Gravity.CENTER);
				return false;
			}

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();

			Fragment topFragment = null;
			BaseFragment targetFragment = null;

			// The last non-null fragment in the manager's list counts as the top one. The last
			// fragment of exactly newFragment's class becomes the target; subclasses do not match.
			List<Fragment> fragments = manager.getFragments();
			for (Fragment fragment : fragments) {
				if (fragment != null) {
					Class fClass = fragment.getClass();
					if (fClass == newFragment) {
						targetFragment = (BaseFragment) fragment;
					}

					topFragment = fragment;
				}
			}

			// Check If target fragment is already the top most fragment in stack
			if (targetFragment == null || targetFragment != topFragment) {
				// An existing target that is not on top is reused without new arguments; only a
				// freshly created one receives params through setArguments.
				if (targetFragment == null) {
					try {
						// Class.newInstance needs a public no-argument constructor. Any failure,
						// including a class that is not a BaseFragment, is logged and reported as
						// false.
						targetFragment = (BaseFragment) newFragment.newInstance();
						targetFragment.setArguments(params);
					} catch (Throwable t) {
						Logger.exception("MobileVOIP", "Could not create fragment", t);
						return false;
					}
				}

				boolean alreadyInStack = false;

				// Clearing backstack in-order to update the new fragment
				int count = manager.getBackStackEntryCount();
				// Walks the back stack from the newest entry down, removing each entry above the
				// first one named after the target class. With entries [A, B, C] and target A, C
				// and then B are removed and A is kept, so the replace below adds no second A
				// entry. popBackStack is asynchronous, so the indices read here stay valid during
				// the loop.
				for (int i = count; i > 0; i--) {
					String name = manager.getBackStackEntryAt(i - 1).getName();
					if (targetFragment.getClass().getName().equals(name)) {
						alreadyInStack = true;
						break;
					}
					try {

						// Handling of SettingsFragment is special that's why manually checking it.
						if(SettingsFragment.class.getName().equals(name)) {
							// A SettingsFragment entry is closed through its own dismiss rather
							// than popBackStack. An exception from either call is only logged, and
							// the walk goes on with the next older entry.
							SettingsFragment settingsFragment = (SettingsFragment) manager.findFragmentByTag(name);
							settingsFragment.dismiss();
						}
						else {
							manager.popBackStack();
						}
					}  catch (Exception e) {
						Logger.error("BASE", "Error: " + e.getMessage());
					}
				}

				// MobileTopUpFragment also receives the params through applyParams, which reaches
				// a reused instance that the setArguments call above skipped.
				if(targetFragment.getClass() == MobileTopUpFragment.class){
					MobileTopUpFragment mobileTopUpFragment = (MobileTopUpFragment) targetFragment;
					mobileTopUpFragment.applyParams(params);
                }


				// Tag and back-stack name are both the class name, which the back-stack walk above
				// and the findFragmentByTag lookups match on. When the class already had an entry,
				// no second one is added.
				transaction.replace(R.id.main_pane, targetFragment, targetFragment.getClass().getName());
				if (!alreadyInStack) {
					transaction.addToBackStack(targetFragment.getClass().getName());
				}

				CrashReporter.log(this.getClass().getName() + ".showFragment() > title: " + title);

				transaction.commit();

				return true;
			}

			// Close the navigation Bar
			if (drawerLayout != null && drawerListView != null)
				drawerLayout.closeDrawer(drawerListView);

			// Top-fragment case: only this path closes the drawer, and the page is refreshed with
			// the new arguments instead of being replaced.
			targetFragment.setArguments(params);
			targetFragment.refreshPage(true);
			return true;
		}

		return true;
	}


	/**
	 * Unlike showFragment, this reuses an instance found by its class-name tag, never pops entries
	 * and always adds a back-stack entry, so repeated calls grow the stack. Creation and
	 * transaction failures are only logged.
	 */
	public void replaceMainFragment(Class newFragment) {
		if (newFragment != null) {
			FragmentManager manager = getSupportFragmentManager();
			BaseFragment target = (BaseFragment) manager.findFragmentByTag(newFragment.getName());
			if (target == null) {
				try {
					target = (BaseFragment) newFragment.newInstance();
				} catch (Throwable t) {
					Logger.exception("MobileVOIP", "Could not create fragment", t);
				}
			}

			if (target != null) {
				try {
					manager.beginTransaction()
							.replace(R.id.main_pane, target, target.getClass().getName())
							.addToBackStack(target.getClass().getName())
							.commit();
				} catch (Throwable t) {
					Logger.exception("MobileVOIP", "Could not replace fragment", t);
				}
			}
		}
	}


	public void sendSwitchDetailsView(Class fragmentClass, Bundle params) {
		sendSwitchDetailsView(fragmentClass, params, null);
	}

	public void sendSwitchDetailsView(Class fragmentClass, Bundle params, BaseFragment targetFragment) {
		sendSwitchDetailsView(fragmentClass, params, targetFragment, false);
	}

	/**
	 * Each fragment class used here must declare a public static getLayoutIds() returning an
	 * Integer; without it the call logs and returns without switching. The params become the
	 * intent's extras, next to a DetailsActivityBundle that carries the layout id and, optionally,
	 * a key into targetFragments.
	 */
	protected void sendSwitchDetailsView(Class fragmentClass, Bundle params, BaseFragment targetFragment, boolean directSwitch) {
		int layoutId;
		try {
			// Fragment classes provide their layout id through a static getLayoutIds()
			layoutId = (Integer) fragmentClass.getMethod("getLayoutIds").invoke(null);
		} catch (Throwable t) {
			Logger.error("MobileVOIP", String.format(Locale.US, "Could not find LayoutID for class %s, did you implement a static getLayoutIds() function?", fragmentClass.getName()));
			return;
		}

		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW");
		// replaceExtras makes the params the intent's extras, so the DetailsActivityBundle added
		// below sits beside the caller's keys and overwrites a params key of the same name.
		intent.replaceExtras(params);

		Bundle detailsBundle = new Bundle();
		detailsBundle.putInt("layout_id", layoutId);
		if (targetFragment != null) {
			// Keep the target fragment so the details view can be linked to it
			int targetId = ++targetCounter;
			CLock.getInstance().myLock();
			targetFragments.put(targetId, targetFragment);
			detailsBundle.putInt("target", targetId);
			CLock.getInstance().myUnlock();
		}
		intent.putExtra("DetailsActivityBundle", detailsBundle);

		// directSwitch applies the change at once in this activity; otherwise sendBroadcast sends
		// the intent to whichever receiver subscribes to its action.
		if (directSwitch) {
			switchToDetailsView(this, intent);
			return;
		}
		sendBroadcast(intent);
	}


	/**
	 * Reads the layout id and optional target key back out of the details bundle, asks
	 * BaseFragment.getFragmentById for the fragment and shows it in detail_pane with a back-stack
	 * entry. Each missing piece is logged and ends the call without any change.
	 */
	protected void switchToDetailsView(BaseActivity activity, Intent intent) {
		Bundle detailsBundle = intent.getBundleExtra("DetailsActivityBundle");
		if (detailsBundle == null) {
			Logger.error("MobileVOIP", "Missing DetailsActivityBundle for DetailsActivity");
			return;
		}

		// -1 is the sentinel for an absent layout_id.
		int layoutId = detailsBundle.getInt("layout_id", -1);
		if (layoutId == -1) {
			Logger.error("MobileVOIP", "Received invalid layout_id for SWITCH_VIEW broadcast");
			return;
		}

		BaseFragment targetFragment;
		if (detailsBundle.containsKey("target")) {
			int targetId = detailsBundle.getInt("target");
			// remove rather than get, so a target id is used at most once and the map does not
			// keep the fragment after delivery. An unknown id yields null, and the details
			// fragment then gets no target.
			targetFragment = targetFragments.remove(targetId);
		} else {
			targetFragment = null;
		}

		Fragment detailsFragment = BaseFragment.getFragmentById(layoutId);
		if (detailsFragment == null) {
			Logger.error("MobileVOIP", String.format(Locale.US, "Could not find a fragment for layout_id %d in SWITCH_VIEW broadcast (BaseActivity.switchToDetailsView)", layoutId));
			return;
		}

		if (targetFragment != null) {
			detailsFragment.setTargetFragment(targetFragment, 0);
		}
		// The fragment's arguments are all the intent extras: the caller's params plus the
		// DetailsActivityBundle itself.
		detailsFragment.setArguments(intent.getExtras());

		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			try {
				ft.replace(R.id.detail_pane, detailsFragment, detailsFragment.getClass().getName());
				ft.addToBackStack(detailsFragment.getTag());
				ft.commit();
			} catch (Exception e) {
				Logger.error("MAIN", "Error: " + e.getMessage());
			}
		}
	}


	/**
	 * Use this method to navigate on the specified tab
	 *
	 * @param tab    android.support.design.widget.BottomNavigationView.
	 *               This has to be provided via R.id.nav_{contacts|history|messages|...}
	 * @param params 1. for R.id.nav_messages: if not null this bundle will be used to launch the ComposeMessageFragment, containing the required informations for that
	 *               2. for R.id.nav_topup: unless null, this can be used to pass the phone number by "phonenumber" bundle key
	 */
	public void navigateToTab(int tab, Bundle params) {
		// Only positive ids are handled, so 0 or a negative value does nothing. With a non-empty
		// back stack, one platform back step runs first and pops the newest entry before the tab
		// is switched.
		if (tab > 0)  {
			// Check for back op
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				defaultBackPressed();
			}

			switch(tab) {
				case R.id.nav_messages: {
					// setSelectedItemId goes through navigationListener, which swaps the tab
					// fragment; the title is also set here.
					bottomNavigation.setSelectedItemId(tab);
					updateActionBarTitle(tab);

					// If parameters available use them to start a new message
					if (params != null) {
						// With params, a ComposeMessageFragment opens directly in the detail pane,
						// and the method returns so nothing else runs.
						sendSwitchDetailsView(ComposeMessageFragment.class, params, null, true);
						return;
					}
				} break;

				case R.id.nav_topup: {
					// The number, possibly null, is stored under TopUp_PhoneNumber before the tab
					// is selected, so the top-up page can read it when it loads. A null or empty
					// number sends no broadcast.
					String phoneNumber = null;
					if(params != null) {
						phoneNumber = params.getString("phonenumber", null);
					}

					// Cache this parameter, so we know where to take it from when we select the tab item
					MobileApplication.instance.storage.putString("TopUp_PhoneNumber", phoneNumber);

					// Select the tab item
					bottomNavigation.setSelectedItemId(tab);
					updateActionBarTitle(tab);

					// Check if we got a valid phone number from above
					if ((phoneNumber != null) && !phoneNumber.isEmpty()) {
						Intent bc = new Intent("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER");
						bc.putExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER", phoneNumber);
						// setPackage limits the broadcast to this app's own receivers.
						bc.setPackage(getPackageName());
						sendBroadcast(bc);
					}
				} break;

				case R.id.nav_contacts:
				case R.id.nav_settings:
				case R.id.nav_history: {
					bottomNavigation.setSelectedItemId(tab);
					updateActionBarTitle(tab);
				} break;

				default: {
				} break;
			}
		}
	}

	/**
	 * Cancels only the dialog from the latest showAlertDialog call; earlier dialogs are no longer
	 * referenced.
	 */
	public void cancelAlertDialog() {
		if (alertDialog != null)
			alertDialog.cancel();
	}


	protected AlertDialog alertDialog = null;
	protected AlertDialog.Builder builder = null;


	/**
	 * Looks up an alert by the id extra in userControl and shows it as either a custom-layout or a
	 * standard dialog, depending on the show_customdialog setting. Both builders use the static
	 * current activity as context, not this one. When no alert exists for the id, nothing is shown
	 * and the miss is only logged.
	 */
	public void showAlertDialog(Intent intent) {
		int alertId = intent.getIntExtra("solredor.MobileApplication.Value.ALERTDIALOG_ID", 0);
		Logger.debug("BASEACTIVITY", "showAlertDialog() -> (1) this: " + getLocalClassName() + ", alertId: " + alertId);

		// Clearing both fields first means a missing alert leaves alertDialog null, so a later
		// cancelAlertDialog does nothing.
		alertDialog = null;
		builder = null;

		// The alert lookup runs under the shared CLock, which is released in finally even if
		// getAlert throws. The builder is created only for a non-null alert, so builder != null
		// below implies alert != null.
		CLock.getInstance().myLock();
		AppUserControl.Alert alert;
		try {
			alert = ((MobileVoipApplication) getApplication()).userControl.getAlert(alertId);
			if (alert != null) {
				builder = new AlertDialog.Builder(new ContextThemeWrapper(current, R.style.AlertDialogCustom));
			}
		} finally {
			CLock.getInstance().myUnlock();
		}

		if (builder != null) {
			Logger.debug("BASEACTIVITY", "showAlertDialog() -> (2) this: " + getLocalClassName() + ", alertId: " + alertId);

			// Custom path: the title and message go into the inflated dialog_alert layout, and a
			// new builder with the AppTheme_AlertDialog style replaces the one made above.
			if (((MobileVoipApplication) getApplication()).settings.isEnabled(AppSettings.SettingKey.show_customdialog)) {
				// Custom layout dialog
				View layout = ((LayoutInflater) current.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.dialog_alert, (ViewGroup) findViewById(R.id.alertdialog_layout_root));
				TextView title = (TextView) layout.findViewById(R.id.CustomDialog_Title);
				if (alert != null) {
					title.setText(alert.title);
					((TextView) layout.findViewById(R.id.CustomDialog_Message)).setText(alert.message);
				}

				try {
					// If that constructor is not available at run time (NoSuchMethodError), the
					// plain builder without the style is used.
					builder = new AlertDialog.Builder(current, R.style.AppTheme_AlertDialog);
				} catch (NoSuchMethodError e) {
					builder = new AlertDialog.Builder(current);
				}

				if (alert != null) {
					AppUserControl.Alert.Button positiveButton = alert.positiveButton;
					if (positiveButton != null) {
						builder.setPositiveButton(positiveButton.text, positiveButton.listener);
					}
				}
				if (alert != null) {
					AppUserControl.Alert.Button negativeButton = alert.negativeButton;
					if (negativeButton != null) {
						builder.setNegativeButton(negativeButton.text, negativeButton.listener);
					}
				}

				// Both buttons keep the listeners supplied by the alert; the alertDialog field is
				// replaced on every call.
				alertDialog = builder.setView(layout).create();
				Logger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show custom alert dialog: " + alertId + " (alert: " + alert + " )");
				alertDialog.show();
				return;
			}

			// Normal dialog
			if (alert != null) {
				// Standard path: the title, the message and up to two buttons are set directly on
				// the builder made under the lock.
				builder.setTitle(alert.title);
				builder.setMessage(alert.message);
				AppUserControl.Alert.Button positiveButton = alert.positiveButton;
				if (positiveButton != null) {
					builder.setPositiveButton(positiveButton.text, positiveButton.listener);
				}
				AppUserControl.Alert.Button negativeButton = alert.negativeButton;
				if (negativeButton != null) {
					builder.setNegativeButton(negativeButton.text, negativeButton.listener);
				}
			}
			alertDialog = builder.create();
			Logger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", now show normal alert dialog: " + alertId + " (alert: " + alert + " )");
			alertDialog.show();
			return;
		}

		Logger.debug("BASEACTIVITY", "showAlertDialog() -> this: " + getLocalClassName() + ", Unable to create Alert Dialog Builder for id: " + alertId);
	}


	/*******
	 * BOTTOM NAVIGATION
	 *********/
	private BottomNavigationView bottomNavigation = null;
	private int navigationBarHeight = 0;
	private SettingsFragment navigationPadding;

	public void updateActionBarTitle(int menuId) {
		String title = null;
		Logger.debug("BASEACTIVITY", "[updateActionBarTitle] id: " + menuId);

		// Maps the five tab ids to fixed English titles; any other id leaves the current
		// action-bar title untouched.
		switch (menuId) {
			case R.id.nav_contacts: {
				title = "Contacts";
			}
			break;

			case R.id.nav_history: {
				title = "Recent";
			}
			break;

			case R.id.nav_messages: {
				title = "Message";
			}
			break;

			case R.id.nav_settings: {
				title = "More";
			}
			break;

			case R.id.nav_topup: {
				title = "Mobile Top Up";
			}
			break;
		}

		if (title != null) {
			getSupportActionBar().setTitle(title);
		}
		Logger.debug("BASEACTIVITY", "[updateActionBarTitle] title: " + getSupportActionBar().getTitle());
	}


	/**
	 * Shows the top-up tab only when the user state parses as LoggedOn and both the top-up setting
	 * and the access check pass. If the tab is hidden while selected, selection first moves to
	 * history so no hidden tab stays active. Needs initBottomNavigationView to have run.
	 */
	public void updateMenuItems() {

		AppUserControl.AccessResult accessResult = new AppUserControl.AccessResult();

		// Check whether the MobileTopUp item is enabled and accessible
		boolean topUpEnabled = getVoipApplication().settings.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
		boolean topUpAccess = getVoipApplication().userControl.hasAccess(AppUserControl.AccessView.MobileTopUp, accessResult);

		// Mobile TopUp
		MenuItem topupMenu = bottomNavigation.getMenu().findItem(R.id.nav_topup);

		// Check the login status
		if ( IUserAccount.UserState.parse(getVoipApplication().userControl.getUserState().getId()) == IUserAccount.UserState.LoggedOn ) {
			if (topUpEnabled && topUpAccess) {
				topupMenu.setVisible(true);
				return;
			}
			if (bottomNavigation.getSelectedItemId() == R.id.nav_topup) {
				bottomNavigation.setSelectedItemId(R.id.nav_history);
				updateActionBarTitle(R.id.nav_history);
			}
			topupMenu.setVisible(false);

		} else {
			// should be disabled
			topupMenu.setVisible(false);
		}
	}


	/**
	 * Refreshes the settings page only if one is currently registered under its class-name tag.
	 */
	public void refreshSettingsFragment() {
		FragmentManager manager = getSupportFragmentManager();
		SettingsFragment dlgFragment = (SettingsFragment) manager.findFragmentByTag(SettingsFragment.class.getName());
		if (dlgFragment != null) {
			dlgFragment.refreshPage(true);
		}
	}

	/**
	 * Compares with the requested orientation so that setRequestedOrientation is called only when
	 * the value differs.
	 */
	void applyOrientation(int orientation) {
		int currentOrientation = this.getRequestedOrientation();
		Logger.debug("Orientation", ">>> BaseActivity -> Current orientation: " + currentOrientation + "<<<");
		if (currentOrientation != orientation) {
			Logger.debug("Orientation", ">>> BaseActivity -> SET Current orientation: " + orientation + "<<<");
			this.setRequestedOrientation(orientation);
		} else {
			Logger.debug("Orientation", ">>> BaseActivity -> SKIP setting current orientation: " + orientation + "<<<");
		}
	}


	/**
	 * Reads the platform's navigation_bar_height dimension for portrait, or its landscape variant
	 * otherwise. getIdentifier returns 0 for an unknown name, which gives a height of 0.
	 */
	private int getNavigationBarHeight(Context activity, int orientation) {
		Resources resources = activity.getResources();
		int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
		if (resourceId > 0) {
			return resources.getDimensionPixelSize(resourceId);
		}

		return 0;
	}


	/******** ACTIVITY EVENTS ********/
	public void refresh() {
		updateTabs();
	}

	public void updateTabs() {
		Logger.debug("BASEACTIVITY", "[updateTabs]" + ((bottomNavigation != null) ? "" : "IGNORE -> mBottomNavigationView is not yet created"));
		// Can be called before initBottomNavigationView: without a navigation view it only logs.
		if (bottomNavigation != null) {
			updateActionBarTitle(bottomNavigation.getSelectedItemId());
			updateMenuItems();
		}
	}


	/**
	 * Created in the first onResume and reused afterwards, so the same object is registered on
	 * each resume and unregistered on each pause.
	 */
	private BroadcastReceivers broadcastSubscription = null;

	/**
	 * This function is used to provide all Broadcast handlers. It can be overridden in subclasses, and in that case you should call
	 * super.registerBroadcastReceivers() first
	 */
	protected void registerBroadcastReceivers(BroadcastSubscription subscription) {
		// Each handler is subscribed by action name. startBroadcastReceivers calls this before
		// register, so subscriptions a subclass adds after calling super are included.
		Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
		subscription.subscribe("solredor.MobileApplication.Value.POPUP_TOAST", new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent intent) {
				Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_POPUP_TOAST <<<<<<<<<<");

				// Toast and alert broadcasts act on the static current activity, which may not be
				// the instance whose subscription received them; a finishing activity gets no
				// toast.
				if(!current.isFinishing())
					current.showPopupToast(intent);
			}
		});
		subscription.subscribe("solredor.MobileApplication.Value.ALERTDIALOG", new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent intent) {
				Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  RECEIVED: BROADCASTID_ALERTDIALOG <<<<<<<<<<");
				current.showAlertDialog(intent);
			}
		});
		// Pages asked for by fragments (e.g. the volume control) open in this screen's detail pane.
		subscription.subscribe(BaseFragment.BROADCASTID_SWITCH_DETAILS_VIEW, new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent intent) {
				// Detail switches, by contrast, are applied to the activity that owns this
				// subscription.
				switchToDetailsView(BaseActivity.this, intent);
			}
		});
		subscription.subscribe("solredor.MobileVoip.BroadcastId.TOPUP_PHONENUMBER", new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent intent) {
				// The top-up number is only logged here.
				String phoneNumberTopUp = intent.getStringExtra("solredor.MobileVoip.Value.VALUE_TOPUP_PHONENUMBER");
				Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] > receive(): " + phoneNumberTopUp);
			}
		});
	}


	/**
	 * Order matters: the subscriptions must exist before register is called.
	 */
	private void startBroadcastReceivers(BroadcastSubscription sub)
	{
		registerBroadcastReceivers(sub);
		((BroadcastReceivers)sub).register();
	}


	private void stopBroadcastReceivers(BroadcastSubscription sub)
	{
		Logger.info("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  unregisterBroadcastReceivers() <<<<<<<<<<");
		((BroadcastReceivers)sub).unregister();
	}


	/**
	 * The title is the ask_for_exit string with the hello string as its format argument. Yes
	 * records exitRequested, logs the invoked analytics event and calls userControl.exit(). No
	 * only logs the cancel event and leaves the app running. Both analytics calls are skipped when
	 * MobileApplication.instance is null.
	 */
	protected void askForExit() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));

		// Prepare dialog message
		String message = String.format(Locale.US, getResources().getString(R.string.ask_for_exit), getResources().getString(R.string.hello));

		// Show dialog
		alertBuilder.setTitle(message);

		// Positive button
		alertBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.debug("BASEACTIVITY", "[askForExit()] >>> Application will Exit <<<");

				exitRequested = true;

				// Sending the analytics event
				MobileApplication mobileApplication = MobileApplication.instance;
				if (mobileApplication != null)
				{
					mobileApplication.getAnalytics().logEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), getResources().getString(R.string.AnalyticsEventAction_LogoutInvoked));
				}

				// Apply selected option
				((MobileVoipApplication) getApplication()).userControl.exit();
			}
		});

		// Negative button
		alertBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Sending the analytics event
				MobileApplication mobileApplication = MobileApplication.instance;
				if (mobileApplication != null)
				{
					mobileApplication.getAnalytics().logEvent(getResources().getString(R.string.FirebaseAnalyticsEvent_LogOut), getResources().getString(R.string.AnalyticsEventAction_LogoutCanceled));
				}

				// Do nothing (wait for another exit request)
			}
		});

		// Show dialog
		alertBuilder.show();
	}


	/**
	 * Set only by the Yes button of askForExit.
	 */
	private boolean exitRequested = false;

	@Override
	public void onBackPressed() {
		// Uses the last non-null fragment as the top one. If it has child back-stack entries, it
		// is asked first, and the platform default runs if it declines. Otherwise, with more than
		// one fragment and a BaseFragment on top, it is asked and the stack is popped if it
		// declines. With one fragment or a top that is not a BaseFragment, an empty back stack
		// brings askForExit and a non-empty one the platform default. With no fragments the exit
		// prompt also appears.
		Logger.debug("BASEACTIVITY", "[" + this.getClass().getName() + ".onBackPressed()");

		// Pass the event to the currently active fragment
		FragmentManager manager = getSupportFragmentManager();
		List<Fragment> fragments = manager.getFragments();

		Fragment topFragment = null;
		if (fragments != null) {

			for (Fragment fragment : fragments) {
				if (fragment != null) {
					topFragment = fragment;
				}
			}
		}

		if (topFragment != null) {

			// Pass onBackPressed to any child fragment manager
			FragmentManager childManager = topFragment.getChildFragmentManager();
			if (childManager.getBackStackEntryCount() > 0) {
				boolean isHandled = ((BaseFragment)topFragment).onBackPressed();

				if (!isHandled) {
					// Finally the fragment didn't handle, take up the request
					defaultBackPressed();
				}
			} else {
				// Non-Main Fragment
				if (fragments.size() > 1 && topFragment instanceof BaseFragment) {
					// Check if the fragment can handle the back press
					boolean isHandled = ((BaseFragment)topFragment).onBackPressed();
					if (!isHandled) {
						// Finally the fragment didn't handle, take up the request
						try {
							manager.popBackStack();
						} catch (Exception e) {
							Logger.error("VERIFY", "onBackPressed() Failed -> error: " + e.getMessage());
						}
					}
				} else {
					int backStackEntryCount = manager.getBackStackEntryCount();
					if (backStackEntryCount == 0) {
						askForExit();
					} else {
						try {
							// Finally the fragment didn't handle, take up the request
							defaultBackPressed();
						} catch (Exception e) {
							Logger.error("ACTIVITY", "onBackPressed() Failed -> error: " + e.getMessage());
						}
					}
				}
			}
		} else {
			askForExit();
		}
	}



	/**
	 * The platform's back handling (pop the back stack, else finish), past this activity's own
	 * dispatcher callback, which would route the press back into onBackPressed.
	 */
	private void defaultBackPressed() {
		// The callback is disabled so that the dispatcher, called from super.onBackPressed, falls
		// through to the platform handling instead of re-entering onBackPressed without end.
		backPressedCallback.setEnabled(false);
		try {
			super.onBackPressed();
		} finally {
			// finally re-enables the callback even if the super call throws, so the next press is
			// routed here again.
			backPressedCallback.setEnabled(true);
		}
	}

	/**
	 * Created in onCreate and registered with this activity as lifecycle owner, so the dispatcher
	 * drops it when the activity is destroyed.
	 */
	private OnBackPressedCallback backPressedCallback;

	public void onLaunchHook() {
		// Can be overridden by derived classes
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);



		// start Edge-to-Edge display
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

		// Ensure Edge-to-Edge applies margins to the root layout
		View mainLayout = findViewById(R.id.main_layout);
		// With edge-to-edge on, the insets listener is attached only when main_layout is already
		// present at this point in onCreate.
		if (mainLayout != null) {
			ViewCompat.setOnApplyWindowInsetsListener(mainLayout, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
					Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

					// Apply system bar insets as margins
					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
					// The system-bar insets become the top and bottom margins of the root layout;
					// left and right are not applied, and the insets are returned unconsumed so
					// child views still receive them.
					params.topMargin = systemBars.top;
					params.bottomMargin = systemBars.bottom;
					v.setLayoutParams(params);

					return insets;
				}
			});
		}

		// Activate the state listener
		created = true;
		// Set for every subclass, so instance keeps pointing at the most recently created
		// activity.
		instance = this;

		// Check if we should handle orientation
		if (rotationEnabled) {
			// With rotation enabled, the screen is pinned to its orientation at creation,
			// sensor-driven within landscape. Otherwise tablets, detected through the isTablet
			// resource, follow the sensor and phones are locked to portrait.
			switch(getResources().getConfiguration().orientation) {
				case Configuration.ORIENTATION_LANDSCAPE: {
					applyOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} break;

				case Configuration.ORIENTATION_PORTRAIT: {
					applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} break;
			}
		} else {
			// Lock screen rotation to portrait on phones
			if (getResources().getBoolean(R.bool.isTablet)) {
				applyOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			else {
				applyOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}


		// Get the current configuration
		Configuration configuration = getResources().getConfiguration();
		// Set the font scale to the default value (1.0)
		configuration.fontScale = 1;

		// Update the configuration with the new font scale
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Forcing fontScale to 1 makes scaledDensity equal density, so sp-sized text ignores the
		// user's system font size: density 2.75 gives scaledDensity 2.75 whatever the user's scale
		// was.
		metrics.scaledDensity = configuration.fontScale * metrics.density;
		getBaseContext().getResources().updateConfiguration(configuration, metrics);


		// Route the back button through the OnBackPressedDispatcher
		backPressedCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				// Every back event from the dispatcher lands in onBackPressed; defaultBackPressed
				// disables this callback to reach the platform behaviour.
				BaseActivity.this.onBackPressed();
			}
		};
		getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	protected void onDestroy() {
		// Deactivate the state listener
		created = false;
		// resumed is cleared too, so a destroyed activity cannot leave it true.
		resumed = false;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Records heap usage from getMemoryUsage in the crash log before the platform handling
		// runs.
		CrashReporter.log(this.getClass().getName() +".onLowMemory() > Running low on memory!! -> heap memory: used/available/max " + getMemoryUsage());
		super.onLowMemory();
	}


	@Override
	protected void onNewIntent(Intent intent) {
		Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onNewIntent() - Returning from background <<<<<<<<<<");
		super.onNewIntent(intent);
	}


	@Override
	protected void onPause() {
		Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
		setForeground(false);
		// current is cleared only if it still points here, so a newer activity that already
		// claimed it in onResume is left in place.
		if (current == this)
			current = null;
		super.onPause();

		stopBroadcastReceivers(broadcastSubscription); // We're not in foreground any longer, the broadcast receivers are registered again with the next onResume

		markPaused();
	}


	private int permissionRequestCode = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Records results for known request codes into the static permissionResults and sets
		// permissionRequestCode for onResume to act on; empty permission or result arrays change
		// nothing. Codes 2, 4, 6 and 7 are recorded only for a single-permission request, and
		// codes 1 and 9 record every pair. Any other code goes to the platform handler and resets
		// permissionRequestCode to 0.
		if (permissions.length > 0 && grantResults.length > 0) {
			Logger.error("PERMISSION", "[ACTIVITY] Request Permission Result for requestCode: " + requestCode + ", permission: " + permissions[0] + ", granted: " + grantResults[0]);
			// Earlier results are dropped first, so only the latest request's answers are kept.
			permissionResults.clear();
			switch (requestCode) {
				case 2:
				case 4:
				case 6:
				case 7: {
					if(permissions.length == 1) {
						permissionResults.put(permissions[0], grantResults[0]);
						permissionRequestCode = requestCode;
					}
				} break;

				case 1: {
					for (int i = 0; i < permissions.length; i++) {
						permissionResults.put(permissions[i], grantResults[i]);
					}
					permissionRequestCode = requestCode;
				} break;

				case 9: {
					for (int i = 0; i < permissions.length; i++) {
						permissionResults.put(permissions[i], grantResults[i]);
					}
					permissionRequestCode = requestCode;
				} break;

				default: {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
					permissionRequestCode = 0;
				} break;
			}
		}
	}



	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		CrashReporter.log("[" + this.getClass().getName() + "::onRestoreInstanceState()]");

		if (savedInstanceState != null) {
			// 0 when absent, which initBottomNavigationView treats as no saved tab and replaces
			// with history.
			lastTabItem = savedInstanceState.getInt("LastTabItem", 0);
		}

		super.onRestoreInstanceState(savedInstanceState);
	}



	@Override
	protected void onResume() {
		Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");

		if (broadcastSubscription == null)
			broadcastSubscription = new BroadcastReceivers(this);

		// current is set before the receivers are registered, because the toast and alert handlers
		// act on current.
		current = this;
		startBroadcastReceivers(broadcastSubscription);
		setForeground(true);

		// Replays a granted permission onto the fragment that asked for it. Code 7 (CALL_PHONE)
		// and code 2 (RECORD_AUDIO) resume a call or a selection, 6 (RECORD_AUDIO) starts the
		// diagnose test, 4 (READ_CONTACTS) refreshes contacts, and 9 (READ_CALL_LOG) loads or
		// refreshes the call log. A denial, an unknown code or a fragment of another type does
		// nothing.
		if (permissionResults != null && permissionResults.size() > 0 && pendingFragment != null) {
			switch (permissionRequestCode) {
				case 7: {
					if (permissionResults.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
						if (pendingFragment instanceof DialerFragment) {
							((DialerFragment) pendingFragment).continueCall();
						} else if (pendingFragment instanceof LocalAccessFragment) {
							((LocalAccessFragment) pendingFragment).callReceiver();
						}
						else if (pendingFragment instanceof ContactDetailsFragment) {
							((ContactDetailsFragment)pendingFragment).trackSelection();
						}
					}
				}
				break;

				case 2:
					if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						Logger.error("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> RECORD_AUDIO");
						if (pendingFragment instanceof DialerFragment) {
							((DialerFragment) pendingFragment).continueCall();
						}
						else if (pendingFragment instanceof ContactDetailsFragment) {
							((ContactDetailsFragment) pendingFragment).trackSelection();
						}
					}
					break;

				case 6:
					if (permissionResults.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
						if (pendingFragment instanceof DiagnoseFragment) {
							((DiagnoseFragment) pendingFragment).startTest();
						}
					}
					break;

				case 4: {
					if (permissionResults.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
						if (pendingFragment instanceof ContactsFragment) {
							((ContactsFragment) pendingFragment).forceRefresh();
						}
					}
				}
				break;

				case 9: {
					if (permissionResults.get(Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
						Logger.debug("PERMISSION", "[" + this.getClass().getName() + "] PERMISSION GRANTED -> READ_CALL_LOG");
						if(pendingFragment instanceof DialerFragment) {
							((DialerFragment) pendingFragment).loadCallLog();
						}
						else if(pendingFragment instanceof CallHistoryFragment) {
							MobileApplication.instance.phoneDataControl.refreshCallLog();
						}
					}
				}
				break;
			}
		}
		// pendingFragment and the results are cleared on every resume, used or not, so a grant
		// acts only on the first resume after its callback.
		pendingFragment = null;

		if (permissionResults != null)
			permissionResults.clear();

		super.onResume();

		markResumed();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores lastTabItem so that onRestoreInstanceState can read it back after recreation.
		outState.putInt("LastTabItem", lastTabItem);
		super.onSaveInstanceState(outState);
		Logger.debug("BASEACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<< LastTabItem: " + lastTabItem);
	}




	/*******************
	 ***** FRAGMENTS
	 ********************/

	/*******
	 * PROPERTIES
	 *********/
	public boolean isActiveScreen() {
		return activeScreen;
	}


	/*******
	 * EVENTS
	 *********/
	// Notifies every visible fragment about the keyboard visibility change
	public void notifyKeyboardVisibilityChanged(boolean isVisible) {
		// Only visible fragments are notified; each is cast to BaseFragment, so every visible
		// fragment here has to be one.
		Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<<");
		FragmentManager fManager = getSupportFragmentManager();
		List<Fragment> fragmentList = fManager.getFragments();
		for (Fragment oFragment : fragmentList) {

			// Ignore any not initialized fragments
			if (oFragment == null)
				continue;

			// ...also ignore any fragments that aren't visible (in focus)
			if (!oFragment.isVisible())
				continue;

			Logger.debug("ACTIVITY", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + isVisible + ") <<<<<<<<<< (" + oFragment.getClass().getName() + ")");
			((BaseFragment) oFragment).onKeyboardVisibilityChanged(isVisible);
		}
	}


	public void removeActiveCallView() {
		// Sent with no package set, to whichever receiver subscribes to this action.
		Intent intent = new Intent("solredor.MobileVoip.BroadCastId.REMOVE_ACTIVECALL_VIEW");
		sendBroadcast(intent);
	}


	/**
	 * Checks the backstack for any of the given strings and pops up to and including that entry.
	 * Especially useful when you have some nested backstack frames (e.g. modals within menus) and want to return to one such menu.
	 *
	 * @param names One or multiple entries of menu names the backstack is searched for (case-sensitive).
	 * @return True: Back-stack entry was popped up to, False: no matching entry was found or popping failed.
	 */
	public boolean popBackStackByName(String... names)
	{
		FragmentManager fm = getSupportFragmentManager();

		// Search backstack top-down for the given entries
		String stack_entry = null;
		int count = fm.getBackStackEntryCount();

		// Scans from the newest entry to the oldest and overwrites stack_entry on each match, so
		// the name kept is the one matching the oldest entry. For the stack [Settings, Menu,
		// Modal] and names ("Menu", "Modal"), Modal matches first, Menu overwrites it, and the
		// inclusive pop removes Modal and Menu.
		for (int i=count-1; i>=0; --i) {
			String entry_name = fm.getBackStackEntryAt(i).getName();

			for (String name : names) {
				// break leaves only this inner loop; the outer scan continues toward older
				// entries.
				if (!entry_name.equals(name)) continue;

				// Match found -> break out of the inner loop
				stack_entry = entry_name;
				break;// out of for-loop
			}
		}

		if (stack_entry != null) {
			try {
				// Match found -> process it
				fm.popBackStack(stack_entry, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				Logger.error("BASE", "Error: " + e.getMessage());
				return false;
			}
		}
		else {
			// No match returns false without touching the stack.
			return false;
		}

		return true;
	}



	public void selectNavigationItem(int menuId) {
		// Needs initBottomNavigationView to have run; the selection goes through
		// navigationListener before the title is set.
		bottomNavigation.setSelectedItemId(menuId);
		updateActionBarTitle(menuId);
	}


	protected void initBottomNavigationView() {

		// Must run after the content view containing bottom_navigation is set, and before any tab
		// method that uses bottomNavigation. The listener is attached before the first
		// setSelectedItemId, so the initial selection goes through it; a saved lastTabItem wins,
		// otherwise history is selected. The messages tab follows the sms setting, and the top-up
		// tab needs both its setting and access.
		AppUserControl.AccessResult accessResult = new AppUserControl.AccessResult();

		// Check whether the SMS tab and the MobileTopUp item are enabled and accessible
		boolean smsTabEnabled = getVoipApplication().settings.isEnabled(AppSettings.SettingKey.sms);
		boolean topUpEnabled = getVoipApplication().settings.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
		boolean topUpAccess = getVoipApplication().userControl.hasAccess(AppUserControl.AccessView.MobileTopUp, accessResult);

		// Get bottom navigation view
		bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);

		// Attach navigation listener
		bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);

		// Set selected tab header
		if (lastTabItem == 0) {
			bottomNavigation.setSelectedItemId(R.id.nav_history);
			updateActionBarTitle(R.id.nav_history);
		} else {
			bottomNavigation.setSelectedItemId(lastTabItem);
			updateActionBarTitle(lastTabItem);
		}

		MenuItem messagesMenu = bottomNavigation.getMenu().findItem(R.id.nav_messages);

		// Mobile TopUp
		MenuItem topupMenu = bottomNavigation.getMenu().findItem(R.id.nav_topup);

		messagesMenu.setVisible(smsTabEnabled);
		topupMenu.setVisible(topUpEnabled && topUpAccess);


		// Get navigation bar height
		navigationBarHeight = getNavigationBarHeight(this, getResources().getConfiguration().orientation);
		navigationPadding = new SettingsFragment(navigationBarHeight);

		Logger.debug("BASEACTIVITY", "[initBottomNavigationView] initialized");
	}

	/**
	 * Called for each tab selection, whether from a tap or from setSelectedItemId. It finds the
	 * tab's fragment through its static getLayoutIds and BaseFragment.getFragmentById. It always
	 * returns true, so the item is marked selected even when nothing is replaced.
	 */
	private BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {
			// Get selected menu item
			int menuID = item.getItemId();
			updateActionBarTitle(menuID);

			// Determine target fragment
			int layoutID;
			BaseFragment targetFragment = null;
			switch (menuID) {
				case R.id.nav_history: {
					layoutID = CallHistoryFragment.getLayoutIds();
					targetFragment = BaseFragment.getFragmentById(layoutID);
				}
				break;

				case R.id.nav_messages: {
					layoutID = MessagesFragment.getLayoutIds();
					targetFragment = BaseFragment.getFragmentById(layoutID);
				}
				break;

				case R.id.nav_contacts: {
					layoutID = ContactsFragment.getLayoutIds();
					targetFragment = BaseFragment.getFragmentById(layoutID);
				}
				break;

				case R.id.nav_topup: {
					layoutID = MobileTopUpFragment.getLayoutIds();
					targetFragment = BaseFragment.getFragmentById(layoutID);
				}
				break;

				case R.id.nav_settings: {
					layoutID = SettingsFragment.getLayoutIds();
					targetFragment = BaseFragment.getFragmentById(layoutID);
				}
				break;
			}

			// Get Fragment Manager instance
			if (targetFragment != null) {
				FragmentManager fragmentManager = getSupportFragmentManager();
				if (fragmentManager != null) {

					// Check back stack
					if (fragmentManager.getBackStackEntryCount() > 0) {
						// With entries on the back stack, reselecting lastTabItem does nothing.
						// Any other tab first pops one entry synchronously with
						// popBackStackImmediate, so later checks see the updated count.
						if (menuID == lastTabItem)
							return true;
						// Empty BackStack
						fragmentManager.popBackStackImmediate();
					}

					// Skips the transaction when fragments exist and the view already reports this
					// tab as selected; the first selection into an empty manager always proceeds.
					if (!fragmentManager.getFragments().isEmpty()) {
						if (bottomNavigation.getSelectedItemId() == menuID) {
							return true;
						}
					}

					// Select the selected fragment
					FragmentTransaction ft = fragmentManager.beginTransaction();

					try {
						// More goes into bottom_sheet_pane with a back-stack entry named by its
						// current tag, and a SettingsFragment is not added again while any
						// back-stack entry remains. Other tabs replace fragment_container without
						// a back-stack entry, so back does not step through tabs.
						if (menuID == R.id.nav_settings) {
							boolean willReplace = true;
							if (targetFragment.getClass() == SettingsFragment.class) {
								int count = fragmentManager.getBackStackEntryCount();
								if (count != 0) {
									willReplace = false;
								}
							}
							if (willReplace) {
								// setLastTabItem receives the tab shown before More, because
								// lastTabItem is only updated after this.
								targetFragment.setLastTabItem(lastTabItem);
								ft.replace(R.id.bottom_sheet_pane, targetFragment, targetFragment.getClass().getName());
								String tag = targetFragment.getTag();
								ft.addToBackStack(tag);
							}
						} else {
							lastTabItem = menuID;
							ft.replace(R.id.fragment_container, targetFragment, targetFragment.getClass().getName());
						}

						// lastTabItem is updated for every tab, More included, whether or not a
						// replace was queued; transaction errors are only logged.
						lastTabItem = menuID;
						ft.commit();
					} catch (Exception e) {
						Logger.debug("BASEACTIVITY", "Error: " + e.getMessage());
					}
				}
			}

			return true;
		}
	};


	/* PERMISSIONS */
	public BaseFragment pendingFragment = null; // The fragment that needs to be triggered again if this permission callback was successful

	/**
	 * Reads FirstTimePermission from the startup_prefs file, defaulting to true when the key is
	 * absent or reading throws; isFirstTimePolicy does the same for FirstTimePolicy. Neither
	 * method writes its flag.
	 */
	public boolean isFirstTimePermission() {
		SharedPreferences start_prefs;
		boolean first_time = true;
		try {
			start_prefs = this.getSharedPreferences("startup_prefs", MODE_PRIVATE);
			first_time = start_prefs.getBoolean("FirstTimePermission", first_time);
		} catch (Throwable t) {
			// Nothing to do. Taking default. 
		}
		return first_time;
	}

	public boolean isFirstTimePolicy() {
		SharedPreferences start_prefs;
		boolean first_time = true;
		try {
			start_prefs = this.getSharedPreferences("startup_prefs", MODE_PRIVATE);
			first_time = start_prefs.getBoolean("FirstTimePolicy", first_time);
		} catch (Throwable t) {
			// Nothing to do. Taking default. 
		}
		return first_time;
	}

	public void showCallScreen() {
		this.openCallActivity(true);
	}


	/* RESOURCES UTILITIES */
	public MobileVoipApplication getVoipApplication() {
		// The cast requires the application object to be a MobileVoipApplication, as the other
		// casts in this class do.
		return (MobileVoipApplication) getApplication();
	}

	public Drawable getDrawableById(int resourceId) {
		return ContextCompat.getDrawable(this, resourceId);
	}

	protected boolean isFirstTimeRun() {
		// getPreferences is private to the activity class, so each subclass keeps its own
		// FirstTimeRun flag, separate from startup_prefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		return prefs.getBoolean("FirstTimeRun", true);
	}

	/*
		CURRENT FRAGMENT UTILITIES
	 */
	public String getCurrentFragmentTag() {

		// Initialize
		String tag = "";
		// Returns the tag of the last non-null fragment in the manager's list, the same
		// top-fragment rule as onBackPressed: an empty string when there is none, and null when
		// that fragment has no tag.
		Fragment fragment = null;

		// Get fragment manager and list of fragments
		FragmentManager fManager = getSupportFragmentManager();
		List<Fragment> fragments = fManager.getFragments();

		// Proceed if the list is not null
		if (fragments != null) {

			// Search for the last
			for (Fragment tFragment : fragments) {

				// Ignore any not initialized fragments
				if (tFragment != null) {
					fragment = tFragment;
				}
			}
		}

		// Return tag
		if (fragment != null) {
			tag = fragment.getTag();
		} else {
			Logger.debug("BASEACTIVITY", "[getCurrentFragmentTag] tag: " + tag);
		}

		return tag;
	}


	/*
		CRASH REPORTINGS
	 */
	protected String getMemoryUsage()
	{
		// Values are in megabytes: used is the total minus the free heap, allocated is totalMemory
		// and max is maxMemory. With 64 MB allocated and 16 MB free, used prints as 48.00.
		Runtime runtime = Runtime.getRuntime();
		double maxMemory = runtime.maxMemory() / (1024.0*1024.0);
        double allocatedMemory = runtime.totalMemory() /(1024.0*1024.0) ;
        double usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / (1024.0*1024.0);

		return String.format(Locale.US, "(%.2f Mb / %.2f Mb / %.2f Mb)", usedMemory, allocatedMemory, maxMemory);
	}


	public String getProximitySensorInfo() {
		String infoText = "No proximity sensor detected";
		SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> prox_sensors_list = sensors.getSensorList(Sensor.TYPE_PROXIMITY);

		// Only the first proximity sensor is described. An empty list keeps the default text, and
		// a failed read replaces it with an error text.
		if (prox_sensors_list.size() > 0) {

			Sensor prox_sensor = prox_sensors_list.get(0);
			if(prox_sensor != null) try {
				infoText = String.format(Locale.US, "ProximitySensor{maxRange=%f minDelay=%d name=%s power=%f resolution=%f type=%d vendor=%s version=%d}",
					prox_sensor.getMaximumRange(),
					prox_sensor.getMinDelay(),
					prox_sensor.getName(),
					prox_sensor.getPower(),
					prox_sensor.getResolution(),
					prox_sensor.getType(),
					prox_sensor.getVendor(),
					prox_sensor.getVersion());
			} catch (Exception ex) {
				infoText = "getSensorList() returned a sensor, but no valid values could be read";
			}
		}

		return infoText;
	}
}
