/*
 * Base class for the app's fragments. It maps layout ids to new fragment instances, logs lifecycle
 * callbacks and keeps per-screen state: the action bar title, a detail-pane flag and a broadcast
 * receiver. On each resume it creates the receiver if needed, calls the registerBroadcastReceivers
 * hook so a subclass can add subscriptions, and then registers; onPause unregisters. Calling
 * remove() only sets a flag, and the next onResume then pops the activity back stack instead of
 * registering. The remaining helpers cover clipboard phone numbers, child back-stack pops,
 * keyboard events passed down to child fragments, system bar heights and a login prompt.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.details.ActiveCallFragment;

import logging.Logger;

import tracking.ScreenTracker;

import app.sms.ui.CallBackFragment;
import app.sms.ui.ComposeMessageFragment;
import app.sms.ui.ContactDetailsFragment;
import app.sms.ui.DebugSettingsFragment;
import app.sms.ui.EventListFragment;
import app.sms.ui.LoginFragment;
import app.sms.ui.CallDetailFragment;
import app.sms.ui.VolumeControlFragment;

import app.calls.CallHistoryFragment;
import app.calls.ContactsFragment;
import app.calls.ContainerFragment;
import app.calls.DialerFragment;
import app.calls.MessagesFragment;
import app.calls.MobileTopUpFragment;

import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.LocalAccessFragment;
import app.callerid.NotiBoxFragment;
import app.callerid.SettingsFragment;

import app.verification.AddCallerIdFragment;
import app.verification.AutoVerifyCallerIdFragment;
import app.verification.EnterCodeFragment;
import app.verification.VerificationSelectMethodFragment;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

import java.util.List;

public abstract class BaseFragment extends Fragment {

	//Begin of Static Variables and Functions
	public static final String BROADCASTID_SWITCH_DETAILS_VIEW = "solredor.MobileVoip.BroadCastId.SWITCH_DETAILS_VIEW";

	/**
	 * Builds a new instance on every call, chosen by the layout resource id. An id with no case
	 * returns null, so callers that cast or use the result must pass a listed id.
	 */
	public static BaseFragment getFragmentById(int iFragmentId) {
		switch (iFragmentId) {
		case R.layout.wizard_fragment_verification_selectmethod:
			return new VerificationSelectMethodFragment();
		case R.layout.wizard_fragment_verification_entercode:
			return new EnterCodeFragment();
		case R.layout.wizard_fragment_autoverify_callerid:
			return new AutoVerifyCallerIdFragment();
		case R.layout.wizard_fragment_add_callerid_enterinformation:
			return new AddCallerIdFragment();
			
			//Main menu pages
		case R.layout.fragment_callerid:
			return new CallerIdFragment();
		// These three layout ids all produce a SettingsFragment.
		case R.layout.bottomsheet_persistent:
		case R.layout.fragment_settings:
		case R.layout.bottom_sheet_layout:
			return new SettingsFragment();
		case R.layout.fragment_diagnose:
			return new DiagnoseFragment();
		case R.layout.fragment_notibox:
			return new NotiBoxFragment();
		case R.layout.fragment_localaccess_wizard:
			return new LocalAccessFragment();
		case R.layout.fragment_call_history:
			return new CallHistoryFragment();
		case R.layout.fragment_messages:
			return new MessagesFragment();
		case R.layout.fragment_contacts:
			return new ContactsFragment();
		case R.layout.fragment_mobiletopup:
			return new MobileTopUpFragment();
			
		case R.layout.detail_fragment_compose_message:
			return new ComposeMessageFragment();
		case R.layout.detail_fragment_debugsettings:
			return new DebugSettingsFragment();
		case R.layout.detail_fragment_callback:
			return new CallBackFragment();
		case R.layout.detail_fragment_contactdetails:
			return new ContactDetailsFragment();
		case R.layout.detail_fragment_dialer:
			return new DialerFragment();
		case R.layout.detail_fragment_overview:
			return new CallDetailFragment();

		case R.layout.fragment_login:
			return new LoginFragment();
		case R.layout.fragment_volume_control:
			return new VolumeControlFragment();
		case R.layout.detail_fragment_eventlist:
			return new EventListFragment();
		case R.layout.detail_fragment_activecall:
			return new ActiveCallFragment();
		}
		
		return null;
	}
	//End of Static Variables and Functions
	
	protected OnDisplayDetailFragmentListener m_onDisplayDetailFragmentListener;
	protected OnDetailChangeListener m_onDetailChangeListener;
	protected OnFooterVisibilityListener m_onFooterVisibilityListener;
	protected OnUpdateVerifiedNumberListener m_onUpdateVerifiedNumberListener;
	protected OnContactsFilterListener m_onContactsFilterChangedListener;
	protected OnContainerItemChangedListener m_onContainerItemChangedListener;
	public CharSequence mTitle;
	/**
	 * Created on the first onResume and reused on later resumes. It stays null if the fragment was
	 * flagged as removed before its first resume.
	 */
	private BroadcastReceivers mBroadcastReceiver = null;
	/**
	 * Set by remove(). onResume then pops the back stack and skips broadcast registration.
	 */
	private boolean mRemoved = false;
	/**
	 * Taken from the application in onCreate and used by onResume to report screen views.
	 */
	protected ScreenTracker mTracker;

	/**
	 * Written to both the saved state and the arguments bundle under the key ShowDetailFragment.
	 */
	protected boolean mShowDetailFragment = false;
	protected TabFragmentType m_eTabFragmentType = TabFragmentType.Unknown;
	protected BodyFragmentType m_eBodyFragmentType = BodyFragmentType.Unknown;

	/**
	 * Matches by class name, ignoring case, not by identity, so any instance of the same class
	 * counts as added. Null entries are skipped and a null list gives false. The fragment argument
	 * must be non-null, because its class name is read for the log line.
	 */
	public boolean IsFragmentAdded(List<Fragment> fragments, Fragment fragment) {
		boolean bResult = false;
		if (fragments != null) {
			for (Fragment addedFragment : fragments) {
				if (addedFragment == null) continue;
				if (addedFragment.getClass().getName().equalsIgnoreCase(fragment.getClass().getName())) {
					bResult = true;
					break;
				}
			}
		}

		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  IsFragmentAdded > fragment: " + fragment.getClass().getName() + " bResult: " + Boolean.toString(bResult));

		return bResult;
	}

	/**
	 * Every non-null element must be a BaseFragment, because each element is cast before the null
	 * check. The index counts only non-null entries, so the message "No fragments available" also
	 * covers a list holding only nulls.
	 */
	protected void ListAllFragments(String tag, List<Fragment> fragments) {
		if (fragments != null) {
			int iIndex = 0;
			for (Object o : fragments) {
				BaseFragment fragment = (BaseFragment)o;
				if (fragment != null) {
					if (fragment.getClass() == ContainerFragment.class) {
						ContainerFragment containerFragment = (ContainerFragment)fragment;
						Logger.debug(tag, Integer.toString(iIndex) + ". ContainerFragment: " + containerFragment.getFragmentType().toString());
					} else
						Logger.debug(tag, Integer.toString(iIndex) + ". " + fragment.getClass().getName());
					iIndex++;
				}
			}
			if (iIndex == 0) Logger.debug(tag, "No fragments available");
		}
	}

	/**
	 * The intent must carry a non-null String array extra named "tag". The scan runs from the top
	 * of the child back stack down and overwrites its match each time, so the entry kept is the
	 * deepest one whose name is in the array. Example: stack A,B,C with tags {B,C} selects B, and
	 * the inclusive pop then removes both B and C.
	 */
	public void removeDetailFragment(Intent intent) {
		String[] detailFragmentTagsToDelete = intent.getStringArrayExtra("tag");

		String detailFragmentTagToDelete = null;

		FragmentManager fragmentManager = getChildFragmentManager();

		for (int iIndex = fragmentManager.getBackStackEntryCount() - 1; iIndex >= 0; iIndex--) {
			String detailFragmentTagCurrent = fragmentManager.getBackStackEntryAt(iIndex).getName();
			for (String detailFragmentTagTest : detailFragmentTagsToDelete) {
				if (detailFragmentTagCurrent.equals(detailFragmentTagTest)) {
					detailFragmentTagToDelete = detailFragmentTagCurrent;
					break;
				}
			}
		}

		if (detailFragmentTagToDelete != null) {
			try {
				fragmentManager.popBackStack(detailFragmentTagToDelete, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} catch (Exception e) {
				Logger.error("FRAGMENT", "Error: " + e.getMessage());
			}
		}
	}

	/**
	 * Returns the first clip item only if its text is under 30 characters and, once spaces are
	 * removed, contains nothing but digits, '*', '#' and '+'. Example: "12 34#" gives "1234#",
	 * while "(12)" gives null. Any exception, such as an item without text, also ends in null.
	 */
	protected String getClipboardString() {
		try {
			ClipboardManager clipboard = (ClipboardManager) getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = clipboard.getPrimaryClip();
				if (clip != null) {
					ClipData.Item item = clip.getItemAt(0);
					if (item != null && item.getText().length() < 30) {
						String tmpText = item.getText().toString().replace(" ", "");
						if (tmpText != null) {
							if (tmpText.matches("([0-9\\*#\\+]+)")) {
								return tmpText;
							}
						}
					}
				}
			}
		} catch (Throwable e) {
		}
		return null;
	}

	/**
	 * Null or empty values are ignored, and clipboard errors are swallowed.
	 */
	protected void setClipboardString(String label, String value) {
		if (value == null || value.isEmpty()) return;
		try {
			ClipboardManager clipboard = (ClipboardManager) getBaseActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				ClipData clip = ClipData.newPlainText(label, value);
				clipboard.setPrimaryClip(clip);
			}
		} catch (Throwable e) {
		}
	}

	public static interface OnDisplayDetailFragmentListener {
		void onDisplayDetailFragment(Bundle tappedItem, BaseFragment fragment, BaseFragment displayFragment, Class<?> displayClass, Boolean bAddToBackstack);
	}

	public static interface OnDetailChangeListener {
        public void onDetailChanged(Boolean bVisible, BaseFragment fragment);
	}

	public static interface OnFooterVisibilityListener {
        public void onViewFooterVisibilityListener(BaseFragment fragment, int iFooterVisibility);
	}

	public static interface OnUpdateVerifiedNumberListener {
        public void onUpdateVerifiedNumber(BaseFragment fragment, UserAccount.PhoneNumberInfo additionalNumber);
	}

	/**
	 * Interfaces nested in a class are implicitly static, so this one behaves like the others.
	 */
	public interface OnContactsFilterListener {
		public void OnContactsFilterChanged(BaseFragment fragment, Bundle extras);
	}

	public static interface OnContainerItemChangedListener {
		void onContainerItemChanged(int iTabIndex, BaseFragment fragment);
	}

	@Override
	public void onAttach(Context context) {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onAttach() <<<<<<<<<<");
		super.onAttach(context);	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreate() <<<<<<<<<<");
		super.onCreate(savedInstanceState);
		// getApp() goes through the hosting activity, which is available here because onAttach
		// runs before onCreate.
		mTracker = getApp().getTracker();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onSaveInstanceState() <<<<<<<<<<");
		super.onSaveInstanceState(outState);

		if (outState != null) {
			// onPause writes the same key into the arguments bundle, so the flag is kept in both
			// places.
			outState.putBoolean("ShowDetailFragment", mShowDetailFragment);
		}
	}

	@Override
	public void onStart() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStart() <<<<<<<<<<");
		super.onStart();		
	}
	
	@Override
	public void onPause() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() <<<<<<<<<<");
		// the receiver is not created when the fragment was resumed after being removed
		if (mBroadcastReceiver != null)
			mBroadcastReceiver.unregister();
		// getArguments() is null when the fragment was created without arguments. In that case
		// only the saved-state copy holds the flag.
		Bundle arguments = getArguments();
		if (arguments != null) {
			arguments.putBoolean("ShowDetailFragment", mShowDetailFragment);
		}
		super.onPause();
	}

	@Override
    public void onResume() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "], Current fragment name: " + getFragmentTag());
		// Screens are reported by class name unless the name contains ".container" or
		// ".tabcontrol", ignoring case. Any subclass in this package therefore falls under the
		// second test and is never tracked.
		if (!getFragmentTag().toLowerCase().contains(".container") &&
			!getFragmentTag().toLowerCase().contains(".tabcontrol")
			)
			mTracker.trackScreen(getFragmentTag());
		
		// Asks the activity to rebuild its options menu, so it reflects the fragment now resumed.
		getBaseActivity().invalidateOptionsMenu();
		
		// A removed fragment pops the activity's top-level back stack right away and registers no
		// receivers. This is why onPause has to allow for a null receiver.
		if (mRemoved) {
			Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<< REMOVED");
			try {
				getBaseActivity().getSupportFragmentManager().popBackStackImmediate();
			}
			catch (Exception e) {
				Logger.error("FRAGMENT", "Error: " + e.getMessage());
			}			
		} else {
			Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() <<<<<<<<<<");
			if (mTitle != null) {
				ActionBar actionBar = getBaseActivity().getSupportActionBar();
				if (actionBar != null) {
					actionBar.setTitle(mTitle);
					getBaseActivity().getWindow().getDecorView();
				}
			}
			if (mBroadcastReceiver == null)
				mBroadcastReceiver = new BroadcastReceivers(getActivity());
			// The hook runs on every resume, before register(), so a subclass adds its
			// subscriptions each time the receiver is registered again.
			registerBroadcastReceivers(mBroadcastReceiver);
			mBroadcastReceiver.register();
		}
		super.onResume();
	}
	
	@Override
	public void onStop() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onStop() <<<<<<<<<<");
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroyView() <<<<<<<<<<");
		super.onDestroyView();		
	}
	
	@Override
	public void onDestroy() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDestroy() <<<<<<<<<<");
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onDetach() <<<<<<<<<<");
		super.onDetach();
	}

	/**
	 * Passes the event down to child fragments that are both added and visible, recursing through
	 * their own children. The first one that returns true stops the search. Children are cast to
	 * BaseFragment, so every child in this manager must extend this class.
	 */
	public boolean onKeyboardVisibilityChanged(boolean bVisible) {
		if (getChildFragmentManager() != null) {
			List<Fragment> fragments = getChildFragmentManager().getFragments();
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment != null && fragment.isVisible() && fragment.isAdded()) {
						Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  onKeyboardVisibilityChanged(" + bVisible + ") <<<<<<<<<< (" + fragment.getClass().getName() + ")");
						if (((BaseFragment) fragment).onKeyboardVisibilityChanged(bVisible))
							return true;
					}
				}
			}
		}
		return false;
	}
	
	protected MobileVoipApplication getApp() {
		Activity activity = getBaseActivity();
		if (activity != null)
			return (MobileVoipApplication)activity.getApplication();
		else
			return null;
	}
	
	/**
	 * Climbs to the topmost ancestor fragment and returns that ancestor's activity, or this
	 * fragment's own activity when it has no parent. The cast requires the host to be a
	 * BaseActivity.
	 */
	protected BaseActivity getBaseActivity() {
		Fragment fragment = getParentFragment();
		Fragment parent = null;
		while (fragment != null) {
			parent = fragment.getParentFragment();
			if (parent != null)
				fragment = parent;
			else
				break;
		}
		if (fragment != null)
			return (BaseActivity)fragment.getActivity();
		else	
			return (BaseActivity)getActivity();
	}
	
	public Resources getBaseResources() {
		return getActivity().getResources();
	}

	/**
	 * The fully qualified class name. onResume uses it for screen tracking, and
	 * replaceMainFragment uses the same string as the tag and back-stack name.
	 */
	public String getFragmentTag() {
		return this.getClass().getName();
	}

	protected String getPackageName() {
		MobileVoipApplication application = getApp();
		if (application != null)
			return application.getPackageName();
		else
			return null;
	}

	/**
	 * Hook with no subscriptions here. It is called on every non-removed resume with the receiver
	 * that is about to be registered.
	 */
	protected void registerBroadcastReceivers(BroadcastSubscription subscriber) {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  registerBroadcastReceivers() <<<<<<<<<<");
	}

	/**
	 * In this class only the soft keyboard is hidden, and only while a view exists. The refresh
	 * argument is not read.
	 */
	public void refreshPage(boolean refresh) {
		if (getView() != null) {
			InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	/**
	 * Only marks the fragment; the actual pop happens in the next onResume.
	 */
	public void remove() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] >>>>>>>>  remove() <<<<<<<<<<");
		mRemoved = true;	
	}
	
	/**
	 * Walks the view tree depth first and sets the bold font from assets on each TextView whose
	 * direct parent is a Toolbar. Errors are ignored.
	 */
	private void overrideHeaderFont(View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideHeaderFont(child);
				}
			} else if (v instanceof TextView && v.getParent() instanceof Toolbar) {
				((TextView) v).setTypeface(Typeface.createFromAsset(getBaseActivity().getAssets(), getString(R.string.font_default_bold)));
			}
		} catch (Exception e) {
	        // ignore
		}
	}
	
	/**
	 * Does nothing once the fragment is detached from its activity. The class name serves as both
	 * tag and back-stack name, so popBackStack can later target this entry by that name.
	 */
	protected void replaceMainFragment(BaseFragment fragment) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.main_pane, fragment, fragment.getClass().getName());
			fragmentTransaction.addToBackStack(fragment.getClass().getName());
			fragmentTransaction.commit();
		}
	}
	
	public void CreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
	}
	
	public void OptionsItemSelected(MenuItem item) {
	}

	//Additional APIs
	public void setFragmentTitle(String title) {
		mTitle = title;
	}

	public void setFilter(Intent intent) {
	}
	
	public void setVisibility(boolean show) {
	}

	public void setActiveCall(Intent intent) {
	}

	/**
	 * If no activity handles the details screen for this package, the general list of installed
	 * apps is opened instead.
	 */
	protected void openAppInfoPage() {
		try {
			// Open the specific App Info page:
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			// Open the generic Apps page:
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}

	/**
	 * Returns 0 when the visible frame starts at the very top of the screen, meaning no status bar
	 * sits above the window. Otherwise it returns the platform's status_bar_height dimension, or 0
	 * if that resource is missing.
	 */
	protected int getStatusBarHeight() {
		int result = 0;

		Rect visibleRect = new Rect();
		//getWindow() represents the Window of this activity.
		//getDecorView() returns the top-most View in the hierarchy of this Window
		//getWindowVisibleDisplayFrame fills a Rect that tells us which part of the screen our Window is showing in.
		getBaseActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
		if (visibleRect.top > 0) {
			int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = this.getResources().getDimensionPixelSize(resourceId);
			}
		}

		return result;
	}

	protected int getNavigationBarHeight() {
		Resources resources = getBaseActivity().getResources();
		int resourceId;
		// The platform keeps separate dimensions for each orientation. The value is read whether
		// or not a navigation bar is actually shown, and 0 is returned when the resource id is not
		// found.
		if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			resourceId = getResources().getIdentifier("navigation_bar_height_landscape", "dimen", "android");
		} else
			resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	public void setLastTabItem(int iTabItemOrdinal) {
	}

    /**
     * A cancelable prompt. The positive button swaps a LoginFragment into the main pane through
     * getFragmentById, which maps this layout to LoginFragment, so the cast holds. The negative
     * button only closes the dialog.
     */
    protected void showLoginPopup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getBaseResources().getString(R.string.AppUserControl_PermissionDialogTitle));
        builder.setMessage(getBaseResources().getString(R.string.AppUserControl_NotLoggedOn));
        builder.setCancelable(true);

        builder.setPositiveButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextLogIn), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                LoginFragment loginFragment = (LoginFragment) getFragmentById(R.layout.fragment_login);
                replaceMainFragment(loginFragment);
                dialog.cancel();
            }
        });

        builder.setNegativeButton(getBaseResources().getString(R.string.LayoutSettings_ButtonTextBack), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

	/**
	 * Default implementations only log an error. Subclasses with a main pane override them.
	 */
	public void showMainPane() {
		Logger.error("FRAGMENT", "[" + this.getClass().getName() + "] showMainPane is beeing called, however it is not implemented");
	}
	public void hideMainPane() {
		Logger.error("FRAGMENT", "[" + this.getClass().getName() + "] hideMainPane is beeing called, however it is not implemented");
	}
	/**
	 * Returns false, so nothing is consumed at this level.
	 */
	public boolean onBackPressed() {
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] onBackPressed() > fragment: " + this.getClass().getName());
		return false;
	}

	/**
	 * Keeps the last position whose item equals the string, so items A,B,A searched for A give 2.
	 * With no match the result is 0, the same as a match at the first position.
	 */
	protected int getSpinnerItemIndex(Spinner spinner, String searchString){
		int iIndex = 0;
		for (int iItem = 0; iItem < spinner.getCount(); iItem++) {
			if (spinner.getItemAtPosition(iItem).equals(searchString)) {
				iIndex = iItem;
			}
		}
		return iIndex;
	}

	/**
	 * Both types start as Unknown, and this class never changes them.
	 */
	public TabFragmentType getTabFragmentType() {
		return m_eTabFragmentType;
	}

	public BodyFragmentType getBodyFragmentType() {
		return m_eBodyFragmentType;
	}
}
