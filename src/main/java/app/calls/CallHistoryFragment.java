/*
 * Shows the device's call history as a list, opens a contact-detail pane for a tapped call,
 * deletes a call's log range from a context menu, and swaps the main pane to the dialer from a
 * floating button. The list comes from the application's phoneDataControl. loadHistory fetches it
 * on each resume, and the CALL_LOG_CHANGED broadcast fetches it again; both redraw through
 * fillView when the result is non-null. refreshPage also fetches when the page becomes visible but
 * does not redraw. The broadcast path and refreshPage also request read and write call-log
 * permissions, marking this fragment as the activity's pendingFragment first. The host activity
 * must implement OnDisplayDetailFragmentListener, which opens the detail fragments.
 */
package app.calls;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.HistoryCallAdapter;
import app.call.CallHistoryModel;
import app.call.PhoneDataControl;
import app.sms.ui.ContactDetailsFragment;
import logging.Logger;
import app.util.ResourceUtils;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.MobileApplication;

public class CallHistoryFragment extends BaseFragment{
	/**
	 * Layout inflated by onCreateView.
	 */
	public static int getLayoutIds(){
		return R.layout.fragment_call_history;
	}
	
	private View mEmptyDetailPaneText;
	/**
	 * Raw list of CallHistoryModel.CallEntry items, null until the first fetch; it is replaced on
	 * every fetch and read by fillView and by the item-click and context-menu handlers.
	 */
	private ArrayList mHistorySequenceCallElementList = null; 
	private ListView mHistoryListView;
	/**
	 * Looked up by id and null-checked at each use, so the layout may omit it.
	 */
	private View mEmptyHistoryView;
	/**
	 * hideMainPane and showMainPane use this without a null check, so they must only run after
	 * onCreateView has set it.
	 */
	private FloatingActionButton mDialpadButton;

	public CallHistoryFragment()
	{
		super();
		m_eTabFragmentType = TabFragmentType.History;
		m_eBodyFragmentType = BodyFragmentType.History;
		// onResume puts this title back on the action bar.
		mTitle = "Recent";
		
		mHistorySequenceCallElementList = null;
	}
	
	/**
	 * When visible, requests both call-log permissions if either is denied. It then re-reads the
	 * history into the field whatever the permission result, because the request is asynchronous.
	 * Nothing is redrawn here; the list view keeps its old adapter until fillView runs.
	 */
	private void ensureCallLogPermission(boolean visible)
	{
		BaseActivity activity = getBaseActivity();
		Logger.debug("FRAGMENT", "[" + this.getClass().getName() + "] Check History Permission -> visible: " + visible);
		if (visible == true)
		{
			if(activity != null)
			{
				if ((ResourceUtils.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) ||
						(ResourceUtils.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED))
				{
					// We've not been granted the permission
				    Logger.error("PERMISSION", "["+ this.getClass().getName() +"] checkPermission() -> We've not been granted the READ_CALL_LOG permission -> requestPermissions()");
				    activity.pendingFragment = this;
				    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
				}
			}
			
			MobileApplication app = getApp();
			if (app != null)
			{
				this.mHistorySequenceCallElementList = app.phoneDataControl.getHistorySequenceCalls();
			}
		}
	}
	
	@Override
	public void refreshPage(boolean visible)
	{
		// The permission check and fetch run before the base refresh.
		ensureCallLogPermission(visible);
		super.refreshPage(visible);
		
		// Check if we have a detail pane showing and use its title to update the action bar title
		BaseFragment fragment = (BaseFragment)this.getChildFragmentManager().findFragmentById(R.id.detail_pane);
		if (fragment != null)
		{
			BaseActivity activity = getBaseActivity();
			activity.getSupportActionBar().setTitle(fragment.mTitle);
		}
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription builder) {
		super.registerBroadcastReceivers(builder);
		
		Logger.debug("CALLHISTORY", "CallHistoryFragment - registerBroadcastReceivers");
		// On a call-log change, repeats the permission request and then refetches and redraws; a
		// null result leaves the current adapter in place.
		builder.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastReceivers.ReceiverCallback() {
			
			@Override
			public void receive(Intent intent) {
				Logger.debug("CALLLOG", "[receive] Call Log Changed < BROADCASTID_CALL_LOG_CHANGED >");
				BaseActivity activity = getBaseActivity();
				if(activity != null)
				{
					if ((ResourceUtils.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED) ||
							(ResourceUtils.checkSelfPermission(activity, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_DENIED))
					{
						// We've not been granted the permission
					    Logger.error("PERMISSION", "["+ this.getClass().getName() +"] receive() < BROADCASTID_CALL_LOG_CHANGED > -> We've not been granted the READ_CALL_LOG permission  -> requestPermissions()");
					    // Inside the callback, a bare this is the callback object, so the fragment
					    // is named through CallHistoryFragment.this; the log line above therefore
					    // reports the callback's class name.
					    activity.pendingFragment = CallHistoryFragment.this;
					    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG}, 9);
					}
				}
				Logger.debug("CALLHISTORY", "["+ this.getClass().getName() +"] receive() < BROADCASTID_CALL_LOG_CHANGED > Call GetHistorySequenceCalls()");
				
				mHistorySequenceCallElementList = getApp().phoneDataControl.getHistorySequenceCalls();
				if (mHistorySequenceCallElementList != null)
					fillView(mHistorySequenceCallElementList);
			}
		});
	}
	
	/**
	 * Given a list, it shows the empty-history view only when the size is 0 and binds a fresh
	 * adapter, so a list of 0 entries still gets an adapter with no rows. Given null, it unbinds
	 * the adapter and shows the empty view.
	 */
	private void fillView(ArrayList historySequenceCallElementList)
	{
		Logger.debug("HISTORY", "[fillView()]");
		if(historySequenceCallElementList != null)
		{
			Logger.debug("HISTORY", "[fillView()] -> historySequenceCallElementList: "+ historySequenceCallElementList.size() +"("+ mHistorySequenceCallElementList.size() + ")");
			
			if (mEmptyHistoryView != null)
			{
				if (historySequenceCallElementList.size() > 0)
				{
					Logger.debug("HISTORY", "[fillView] HIDE EMPTY LIST MESSAGE!!");
					mEmptyHistoryView.setVisibility(View.GONE);
				}
				else
					mEmptyHistoryView.setVisibility(View.VISIBLE);
			}
			
			// The adapter is built over the field rather than the parameter; every caller passes
			// the field, so both name the same list.
			HistoryCallAdapter adapter = new HistoryCallAdapter(getApp(), R.layout.listview_row_history_calls, mHistorySequenceCallElementList, this);
			mHistoryListView.setAdapter(adapter); 
			adapter.notifyDataSetChanged();

		}
		else
		{
			mHistoryListView.setAdapter(null);
			if (mEmptyHistoryView != null)
			{
				Logger.debug("HISTORY", "[fillView] SHOW EMPTY LIST MESSAGE!!");
				mEmptyHistoryView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Closes detail panes for a number. Each ContactDetailsFragment whose ContactNumber argument
	 * equals the number exactly pops one entry from the child back stack, so two such fragments
	 * mean two pops. Any error is caught and logged rather than thrown to the menu handler.
	 */
	private void removeDetailsForNumber(String number)
	{
		try
		{
			FragmentManager fragMan = this.getChildFragmentManager();
			if (fragMan != null && fragMan.getFragments() != null)
			{
				FragmentTransaction transaction = fragMan.beginTransaction();
				Iterator i = fragMan.getFragments().iterator();
				while (i.hasNext())
				{
					Fragment frag = (Fragment)i.next();
					if (frag instanceof ContactDetailsFragment)
					{
						Bundle args = frag.getArguments();
						if (args != null)
						{
							// A missing argument falls back to "", which never equals a non-empty
							// number.
							String currNumber = args.getString("ContactNumber", "");
							if (number.compareTo(currNumber) == 0)
							{
								try
								{
									fragMan.popBackStack();
								}
								catch(Exception ex)
								{
									Logger.error("VERIFY", "Error: "+ ex.getMessage());
								}
							}
						}
					}
				}

				transaction.commit();
			}
		}
		catch (Throwable e)
		{
			Logger.error("HISTORY", e.toString());
		}
	}
	
	/**
	 * Unlike the other fetch paths, this only logs a denied read permission and does not request
	 * it. It still fetches, and redraws only for a non-null list.
	 */
	public void loadHistory()
	{
		BaseActivity activity = getBaseActivity();
		if(activity != null)
		{
			if (ResourceUtils.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
			{
				// We've not been granted the permission
			    Logger.error("PERMISSION", "["+ this.getClass().getName() +"] getHistory() -> We've not been granted the READ_CALL_LOG permission");
			}
		}
		
		MobileApplication app = getApp();
		if (app != null)
		{
			mHistorySequenceCallElementList = app.phoneDataControl.getHistorySequenceCalls();
			if (mHistorySequenceCallElementList != null)
			{
				fillView(mHistorySequenceCallElementList);
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// History is refreshed in the data layer before the base class's activity-created
		// handling.
		getApp().phoneDataControl.updateHistory(false);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		
		// Attaching to a host without the listener fails at once with ClassCastException instead
		// of failing later on the first tapped row.
		if (activity instanceof OnDisplayDetailFragmentListener)
			m_onDisplayDetailFragmentListener = (OnDisplayDetailFragmentListener)activity;
		else
			throw new ClassCastException(activity.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Dropping the listener keeps the detached fragment from holding the activity.
		m_onDisplayDetailFragmentListener = null;
	}

	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (mHistorySequenceCallElementList == null)
			Logger.debug("HISTORY", " mHistorySequenceCallElementList is EMPTY!!");
		// fillView is skipped for a null list, so the null case is handled just below by showing
		// the empty view directly.
		this.loadHistory();
		if (mHistorySequenceCallElementList == null && mEmptyHistoryView != null)
		{
			Logger.debug("HISTORY", "[onResume] SHOW EMPTY LIST MESSAGE!!");
			mEmptyHistoryView.setVisibility(View.VISIBLE);
		}
		
		// Restore last page title
		BaseActivity activity = this.getBaseActivity();
		// Resets the title that refreshPage may have replaced with a detail pane's title.
		activity.getSupportActionBar().setTitle(this.mTitle);
	}
	

	@Override
	public void hideMainPane()
	{
		// In portrait the list is hidden so the detail pane can take the screen; in other
		// orientations the list stays. The dialpad button is hidden in both cases.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (this.getView() != null)
			{
				View fragmentView = this.getView().findViewById(R.id.ListViewHistory);
				if (fragmentView != null)
					fragmentView.setVisibility(View.GONE);
			}
		}
		mDialpadButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void showMainPane()
	{
		// Restores the button and the list in every orientation.
		mDialpadButton.setVisibility(View.VISIBLE);
		if (getView() != null)
		{
			View fragmentView = this.getView().findViewById(R.id.ListViewHistory);
			if (fragmentView != null)
				fragmentView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onBackPressed()
	{
		Boolean eatIt = false;
		FragmentManager fragMan = this.getChildFragmentManager();
		int backStackCount = fragMan.getBackStackEntryCount();
		
		// With exactly one entry, the pop below empties the detail pane, so the placeholder is
		// shown first.
		if (mEmptyDetailPaneText != null && backStackCount == 1)
			mEmptyDetailPaneText.setVisibility(View.VISIBLE);
		
		// Returns true only when a pop was issued; with an empty child back stack it returns false
		// so the caller handles back itself.
		if (backStackCount > 0)
		{
			try
			{
				fragMan.popBackStack();
				eatIt = true;
			}
			catch (Exception ex)
			{
				Logger.error("HISTORY", "onBackPressed() Failed -> error: " + ex.getMessage());
			}
		}
		return eatIt;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{	
		Logger.debug("VIEW", "Creating Calls Fragment");
		
		View vg = inflater.inflate(getLayoutIds(), container, false);
		
		mEmptyHistoryView = vg.findViewById(R.id.empty_history_list);

		mHistoryListView = vg.findViewById(R.id.ListViewHistory);
		
		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				// The position is checked against the current list, since the list can be replaced
				// after the rows are drawn.
				if (mHistorySequenceCallElementList != null && mHistorySequenceCallElementList.size() > position)
				{
					CallHistoryModel.CallEntry callEntry = (CallHistoryModel.CallEntry)mHistorySequenceCallElementList.get(position);
					Bundle args = new Bundle();
					args.putString("ContactName", callEntry.name);
					args.putString("ContactNumber", callEntry.number);
					args.putInt("ContactDetailType", ContactDetailType.History.getValue());
					
					// Tell the detail page which list the entry was picked from
					args.putInt("Contact", ContactDetailType.History.getValue());
					
					if (mEmptyDetailPaneText != null)
						mEmptyDetailPaneText.setVisibility(View.GONE);
					
					// The detail fragment receives the name and number; removeDetailsForNumber
					// later finds it by the ContactNumber argument.
					m_onDisplayDetailFragmentListener.onDisplayDetailFragment(args, CallHistoryFragment.this, new ContactDetailsFragment(), null, true);
				}
			}
		});
		
		mHistoryListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				if  (mHistorySequenceCallElementList != null) {
					// The entry is taken from the list the rows were drawn from, because the list
					// field can be replaced before the rows are redrawn.
					final CallHistoryModel.CallEntry callEntry = (CallHistoryModel.CallEntry)mHistoryListView.getItemAtPosition(info.position);
					// Title is the remove string, followed by ": " and the number when the row's
					// entry is non-null, for example "<remove text>: 5551234".
					menu.add(0, 1, 1, String.format(Locale.US, getResources().getString(R.string.context_menu_remove_call_history) + (callEntry != null ? ": " + callEntry.number : "")))
					.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							if (callEntry != null) {
								// The detail pane for the number is closed before its log entries
								// between the entry's start and end times are deleted.
								removeDetailsForNumber(callEntry.number);
							
								PhoneDataControl data = MobileApplication.instance.phoneDataControl;
								
								if (data != null)
									data.deleteCallLogRange(callEntry.number, callEntry.startDate.getTime(), callEntry.endDate.getTime());
							}
							
							return true;
						}
					});	
					// Index 0 is the item just added when the menu starts empty; its title is
					// recoloured red through a span.
					MenuItem menuItem = menu.getItem(0);
					
					SpannableString s = new SpannableString(menuItem.getTitle());
				    s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
				    menuItem.setTitle(s);
				}	
			}
		});		
		mEmptyDetailPaneText = vg.findViewById(R.id.empty_detail_pane_text);
		// The placeholder is shown only when no detail fragment is already attached, for example
		// one restored with the fragment.
		if ((mEmptyDetailPaneText != null) && (this.getChildFragmentManager().findFragmentById(R.id.detail_pane) == null))
		{
			Drawable d = ResourceUtils.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
			d.setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);
			mEmptyDetailPaneText.setVisibility(View.VISIBLE);
		}
		
		mDialpadButton = vg.findViewById(R.id.fab_dialpad);
		mDialpadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialer replaces the parent's main pane and is added to the back stack under
				// its class name, so back returns to this list.
				FragmentTransaction transaction = CallHistoryFragment.this.getParentFragmentManager().beginTransaction();
			    
				BaseFragment f = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());
				transaction.replace(R.id.main_pane, f, f.getClass().getName());
			    transaction.addToBackStack(f.getClass().getName());
			    transaction.commit();
			}
		});
		
		return vg;
	}
	
}
