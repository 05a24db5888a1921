/*
 * Shows a searchable, filterable contact list with a header child fragment, an optional detail
 * pane and a dialpad button. Search callbacks and broadcasts set the filter on the shared
 * callHistoryModel and call findContacts; refreshContacts then runs updateContent, which builds a
 * ContactAdapter from the model's contacts and switches between the list and the empty or error
 * views. The first visible row is remembered per ContactFilterType and restored when a list is
 * shown again. Refreshes, traces and item lookups run under the shared CLock. A click builds a
 * Bundle for the host activity, which onAttach requires to implement
 * OnDisplayDetailFragmentListener.
 */
package app.calls;

import solredor.JavaVoipCommonCodebaseItf.CLock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.adapters.ContactAdapter;
import app.call.AppUserControl;
import app.call.CallHistoryModel.ContactFilterType;
import contacts.Contact;
import app.sms.ui.ContactDetailsFragment;
import logging.Logger;
import app.util.ResourceUtils;
import logging.ThreadGuard;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.Arrays;
import java.util.HashMap;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

/**
 * Both query callbacks return false, so the SearchView also carries out its own default handling
 * after the filter is applied here.
 */
public class ContactsFragment extends BaseFragment implements SearchView.OnQueryTextListener
{
	/**
	 * Last query applied to the model; used to ignore changes from empty text to empty text.
	 */
	private String searchText = "";
	private ListView contactsList;
	private TextView emptyMessageView;
	/**
	 * Raw map from ContactFilterType to an Integer row index; setLastPosition writes only
	 * non-negative values.
	 */
	private HashMap lastPositions = new HashMap();
	/**
	 * Child fragment in header_pane; updateContent casts it to ContactsHeaderFragment, so it must
	 * be set by onCreateView before any refresh with no contacts.
	 */
	private BaseFragment headerFragment = null;
	private View emptyDetailPane;
	private View emptyContactList;
	/**
	 * Set by hideMainPane in portrait and cleared by showMainPane; updateContent re-hides the pane
	 * after each refresh while it is true, because the switch can make the list visible again.
	 */
	private boolean headerHidden = false;
	FloatingActionButton dialpadButton;

	/**
	 * The title set here is applied to the action bar in onResume.
	 */
	public ContactsFragment()
	{
		m_eTabFragmentType = TabFragmentType.Contacts;
		m_eBodyFragmentType = BodyFragmentType.Contacts;
		mTitle = "Contacts";
	}

	/**
	 * Picks the contact source: with forceRefresh the passed array is ignored and
	 * getForcedContacts is used, a null array falls back to getContacts, and otherwise the
	 * caller's array is used. An adapter is built only for a non-empty array.
	 */
	private void updateContent(ContactFilterType contentView, Contact[] contacts, boolean forceRefresh)
	{
		ContactAdapter adapter = null;
		Logger.debug("FRAGMENT", "[" + getClass().getName() + "] updateContent() -> contentView: " + contentView.toString() + ", contacts: " + contacts + ", forced: " + forceRefresh);

		if (forceRefresh)
		{
			contacts = getApp().callHistoryModel.getForcedContacts();
		}
		else if(contacts == null)
		{
			contacts = getApp().callHistoryModel.getContacts();
		}

		if (contacts != null && contacts.length > 0)
		{
			adapter = new ContactAdapter(contentView, getApp(),  R.layout.listview_row_contacts_item, Arrays.asList(contacts), true);
			if(emptyContactList != null)
			{
				emptyContactList.setVisibility(View.GONE);
			}
		}
		else
		{
			// With no contacts the empty-search message appears only while the header holds search
			// text; otherwise emptyContactList keeps its current state.
			if(emptyContactList != null && ((ContactsHeaderFragment)headerFragment).hasSearchText() )
			{
				((TextView)emptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
				emptyContactList.setVisibility(View.VISIBLE);
			}
		}

		// Saves the scroll row of the outgoing adapter under that adapter's own filter before it
		// is replaced. For example, if the Phone list is scrolled to row 40 and the view switches
		// to Favorites, 40 is stored under Phone.
		if(contactsList != null && contactsList.getAdapter() != null)
		{
			setLastPosition(currentFilter(),contactsList.getFirstVisiblePosition());
		}

		Boolean showList = false;
		switch (contentView) 
		{
			// A Voip view without access hides the list, shows the reason and breaks. With access
			// there is no break, so control falls through to the shared list case below.
			case Voip:
			{
				AppUserControl.AccessResult result = new AppUserControl.AccessResult();
				if(! getApp().userControl.hasAccess(AppUserControl.AccessView.ViewVOIPContacts, result))
				{
					if (contactsList != null && emptyMessageView != null)
					{
						contactsList.setVisibility(View.GONE);
						emptyMessageView.setVisibility(View.VISIBLE);

						emptyMessageView.setText( getBaseResources().getString(R.string.MultipleContactsActivity_VoipContactUnavailable) + " " + result.reason );
					}
					break;
				}
			}

			case Favorites:
			case Phone:
			case All:
			{
				if (adapter != null) 
				{
					showList = true;
					// The new adapter is attached before notifyDataSetChanged is called on
					// whatever getAdapter now returns.
					contactsList.setAdapter(adapter);
					((BaseAdapter) contactsList.getAdapter()
							).notifyDataSetChanged();
				} 
				else 
				{
					// With no adapter the list is made INVISIBLE rather than GONE, and the old
					// adapter stays attached. The message is shown only while search text is
					// present, as above.
					showList = false;
					if(emptyContactList != null && ((ContactsHeaderFragment)headerFragment).hasSearchText())
					{
						((TextView)emptyContactList).setText(getBaseResources().getString(R.string.empty_search_result));
						emptyContactList.setVisibility(View.VISIBLE);
					}
					
				}

				if (contactsList != null) 
				{
					if (showList) 
					{
						contactsList.setVisibility(View.VISIBLE);
					} 
					else 
					{
						contactsList.setVisibility(View.INVISIBLE);
					}
				}

				if (emptyMessageView != null) 
				{
					emptyMessageView.setVisibility(View.GONE);
				}
				break;
			}

			default:
			    break;
		}

		// Restores the saved row for the new view only when the list is visible and the row fits
		// the adapter. For example, a saved 40 with a 12-row adapter is skipped.
		if (contactsList != null && contactsList.getVisibility() == View.VISIBLE)
		{
			int lastPosition = getLastPosition(contentView);
			if (lastPosition != -1) 
			{
				if (contactsList.getAdapter() != null && contactsList.getAdapter().getCount() > lastPosition) 
				{
					contactsList.setSelection(lastPosition);
				}
			}
		}

		if (headerHidden == true) 
		{
			hideMainPane();
		}
	}
	
	/**
	 * Static so fragments can be found by layout id, as the dialpad button does with
	 * DialerFragment.
	 */
	public static int getLayoutIds() 
	{
		return R.layout.fragment_contacts;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.debug("VIEW", "Creating Contacts Fragment");
		View view = inflater.inflate(getLayoutIds(), container, false);

		// Resets the model to not refreshing with an empty filter and runs findContacts, so each
		// newly created view starts unfiltered.
		getApp().callHistoryModel.setRefreshing(false);
		getApp().callHistoryModel.setFilter("");
		getApp().callHistoryModel.findContacts();	
		
		emptyContactList = view.findViewById(R.id.empty_contact_list);
		emptyMessageView = view.findViewById(R.id.MultipleContactsErrorMessage);
		
		contactsList = view.findViewById(R.id.ListViewMultipleContact);
		contactsList.setFastScrollEnabled(true);
		contactsList.setFastScrollAlwaysVisible(true);			
		contactsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				Logger.debug("FRAGMENT", "contacts.onclick");
				onContactClicked(parent, view, position, id);
			}
		});

		// Looking the header up by tag lets a fragment restored by the child manager be reused
		// instead of adding a second one.
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		headerFragment = (BaseFragment) fm.findFragmentByTag(ContactsHeaderFragment.class.getName());
		if (headerFragment == null) 
		{
			headerFragment = ContactsHeaderFragment.newInstance();
			transaction.replace(R.id.header_pane, headerFragment, ContactsHeaderFragment.class.getName());
			transaction.commit();
		}

		//detail pane
		emptyDetailPane = view.findViewById(R.id.empty_detail_pane_text);
		// The placeholder exists only in layouts that have it. It is shown when detail_pane holds
		// no fragment yet.
		if (emptyDetailPane != null)
		{
			if (getChildFragmentManager().findFragmentById(R.id.detail_pane) == null)
			{
				Drawable watermark = ResourceUtils.getDrawable(getBaseActivity(), R.drawable.ic_contact_acount_white_96dp);
				watermark.setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

				emptyDetailPane.setVisibility(View.VISIBLE);
			}
		}

		dialpadButton  = view.findViewById(R.id.fab_dialpad);
		dialpadButton.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// Replaces main_pane in the parent manager and adds the change to the back stack,
				// so Back returns to this fragment.
				FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
				BaseFragment frag = BaseFragment.getFragmentById(DialerFragment.getLayoutIds());
				transaction.replace(R.id.main_pane, frag, frag.getClass().getName());
				transaction.addToBackStack(frag.getClass().getName());
				transaction.commit();
			}
		});
		
		return view;
	}	
	
	/**
	 * Reads the filter from the attached adapter; callers must make sure an adapter is attached,
	 * as updateContent checks first.
	 */
	private ContactFilterType currentFilter()
	{
    	return ((ContactAdapter)contactsList.getAdapter()).getListType();
	}

	/**
	 * The lock covers only the trace. Returns -1 when nothing is stored for the view, which
	 * updateContent takes as no position to restore.
	 */
	private int getLastPosition(ContactFilterType contentView)
	{
		CLock.getInstance().myLock();
		try
		{
			ThreadGuard.trace(this,"getLastPosition - view=%s, position=%d",contentView, -1);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		if (lastPositions.containsKey(contentView))
		{
			return (Integer) lastPositions.get(contentView);
		}
		else
		{
			return -1;
		}
	}

	/**
	 * The item is read under CLock. Phone contacts pass their id and Voip contacts pass their
	 * name. A null item or another type sends only ContactDetailType. The placeholder is hidden
	 * before the listener shows a ContactDetailsFragment.
	 */
	private void onContactClicked(AdapterView parent, View view, int position, long id)
	{
		Contact c;
		CLock.getInstance().myLock();		
		try
		{
			c = (Contact) parent.getItemAtPosition(position);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		Bundle arguments = new Bundle();
		if (c != null)
		{
			switch (c.getType())
			{
				case Phone:
					arguments.putInt("ContactType", Contact.ContactType.Phone.getValue());
					arguments.putString("ContactId", c.getId());
					break;
				case Voip:
					arguments.putInt("ContactType", Contact.ContactType.Voip.getValue());
					arguments.putString("ContactName", c.getName());
					break;
				default:
					break;
			}
		}

		if (emptyDetailPane != null)
		{
			emptyDetailPane.setVisibility(View.GONE);
		}

		arguments.putInt("ContactDetailType", ContactDetailType.Contact.getValue());
		m_onDisplayDetailFragmentListener.onDisplayDetailFragment(arguments, this, new ContactDetailsFragment(), null, true);
	}

	private void setLastPosition(ContactFilterType contentView, int position)
	{
		CLock.getInstance().myLock();
		try
		{
			ThreadGuard.trace(this,"setLastPosition - view=%s, position=%d", contentView, position);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}

		// Negative positions are dropped, so the map holds only usable indices.
		if(position >= 0)
		{
			lastPositions.put(contentView, position);
		}
	}	
	
	/**
	 * Uses the model's current contact view; a null array makes updateContent load the model's
	 * list.
	 */
	public void refreshContacts(Contact[] contacts)
	{
		CLock.getInstance().myLock();
		try
		{			
			updateContent(getApp().callHistoryModel.getContactView(), contacts, false);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	@Override
	public boolean onQueryTextChange(String newText)
	{
		// Skips null and an empty query following an empty one. For example, "" after "ab" still
		// runs, which clears the filter.
		if(newText != null && (!newText.isEmpty() || !searchText.isEmpty()))
		{
			getApp().callHistoryModel.setFilter(newText);
			getApp().callHistoryModel.findContacts();
			searchText = newText;
			refreshContacts(null);
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query)
	{
        // Same rule as onQueryTextChange, applied on submit.
        if(query != null && (!query.isEmpty() || !searchText.isEmpty()))
        {
        	getApp().callHistoryModel.setFilter(query);
        	getApp().callHistoryModel.findContacts();
        	searchText = query;
        	refreshContacts(null);
        }
		
        return false;
	}

	/**
	 * Only portrait hides the header, the list and the empty message and marks headerHidden. If
	 * there is no view, headerHidden stays false. The dialpad button is hidden in any orientation.
	 */
	@Override
	public void hideMainPane()
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (getView() != null)
			{
				View header = getView().findViewById(R.id.header_pane);
				if (header != null)
				{
					header.setVisibility(View.GONE);
				}

				View actionList = getView().findViewById(R.id.ListViewMultipleContact);
				if (actionList != null)
				{
					actionList.setVisibility(View.GONE);
				}

				if (emptyContactList != null)
				{
					emptyContactList.setVisibility(View.GONE);
				}
				headerHidden = true;
			}
		}	
		
		dialpadButton.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Clears the loading flag and runs the permission check, which may refresh, before the
		// base class handles the call.
		getApp().callHistoryModel.setLoading(false);
		checkReadContactsPermission(true);
        super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a successful result with this one request code is handled, and only by tracing the
		// returned URI; data is read without a null check.
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case 1983212:
				{
					Uri contactData = data.getData();
					CLock.getInstance().myLock();
					try
					{
						ThreadGuard.trace(ContactsFragment.this, "contactData = %s", contactData);
					}
					finally
					{
						CLock.getInstance().myUnlock();
					}

					break;
				}
			}
		}
	}	
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// The host activity must implement the listener, or attaching fails. The reference is
		// cleared again in onDetach.
		if (!(context instanceof OnDisplayDetailFragmentListener))
		{
			throw new ClassCastException(context.toString() + " must implement " + getClass().getName() + ".OnItemSelectedListener");
		}

		m_onDisplayDetailFragmentListener = (OnDisplayDetailFragmentListener) context;
	}

	@Override
	public boolean onBackPressed()
	{
		Boolean handled = false;

		// The detail pane lives on the child back stack. With exactly one entry, popping it leaves
		// the pane empty, so the placeholder is shown first. With two entries it stays hidden.
		int entryCount = getChildFragmentManager().getBackStackEntryCount();

		if (emptyDetailPane != null)
		{
			if (entryCount == 1)
			{
				emptyDetailPane.setVisibility(View.VISIBLE);
			}
		}

		if (entryCount > 0)
		{
			try
			{
				getChildFragmentManager().popBackStack();
				// Reports handled only when popBackStack did not throw; with no entries Back is
				// left to the caller.
				handled = true;
			}
			catch (Exception ex)
			{
				Logger.error("CONTACTS", "onBackPressed() Failed -> error: " + ex.getMessage());
			}
		}

		return handled;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		m_onDisplayDetailFragmentListener = null;
	}
	
	@Override
	public boolean onKeyboardVisibilityChanged(boolean visible)
	{
		//Let HeaderFragment do its work
		if (headerFragment != null) 
		{
	    	Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);			

			// On screens whose height is at most small_screen_height, the footer is hidden while
			// the keyboard is up to free space; footer_pane is assumed to be in the layout.
			if(size.y <= (int)getResources().getDimension(R.dimen.small_screen_height))
			{		
				
				View parentView = getView();
				if (parentView != null)
				{
					View footerView = parentView.findViewById(R.id.footer_pane);
					if(visible)
					{
						footerView.setVisibility(View.GONE);
					}
					else
					{
						footerView.setVisibility(View.VISIBLE);
					}
				}				
			}
			
			// The header's answer becomes this fragment's answer; without a header the base class
			// decides.
			return headerFragment.onKeyboardVisibilityChanged(visible);
		} 
		else 
		{
			return super.onKeyboardVisibilityChanged(visible);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		Logger.debug("FRAGMENT", "[" + getClass().getName() + "] onResume()");
		// Rebuilds the list on each resume so changes made while paused appear.
		refreshContacts(null);
		
		getBaseActivity().getSupportActionBar().setTitle(mTitle);		
	}	

	@Override
	public void refreshPage(boolean bVisible)
	{
		Logger.info("FRAGMENT", "[" + getClass().getName() + "] Refresh Contacts -> bVisible: " + bVisible);

		// Only becoming visible does anything: the permission check, which may refresh, then the
		// base class and the header. The title is taken from the detail fragment if one is shown.
		if (bVisible)
		{	
			checkReadContactsPermission(bVisible);
			super.refreshPage(bVisible);

			if( headerFragment != null)
			{
				headerFragment.refreshPage(bVisible);
			}
			
			BaseFragment fragment = (BaseFragment)getChildFragmentManager().findFragmentById(R.id.detail_pane);
			if( fragment != null)
			{
				getBaseActivity().getSupportActionBar().setTitle(fragment.mTitle);
			}
		}
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription receivers)
	{	
		Logger.info("FRAGMENT", "[ContactsFragment] - registerBroadcastReceivers: Register receivers");
		receivers.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE",
		new BroadcastReceivers.ReceiverCallback()
		{		
			@Override
			public void receive(Intent intent)
			{
				// A change of user state can change Voip access, so the list is rebuilt.
				refreshContacts(null);
			}
		});		

		receivers.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CHANGED",
				new BroadcastReceivers.ReceiverCallback()
				{
					@Override
					public void receive(Intent intent)
					{
						Logger.debug("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

						// For a non-null filter other than Voip with READ_CONTACTS denied, the
						// fragment is stored as pendingFragment, permission is requested and the
						// refresh is skipped. A Voip or missing filter refreshes at once.
						ContactFilterType selectedFilter = (ContactFilterType)intent.getSerializableExtra("SelectedFilterView");
						BaseActivity activity = getBaseActivity();
						if(selectedFilter != null && selectedFilter != ContactFilterType.Voip)
						{
							if(activity!= null)
							{
								if(ResourceUtils.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED)
								{
									Logger.error("PERMISSION", "[" + getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
									activity.pendingFragment = ContactsFragment.this;
									ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 4);
									return;
								}
							}

						}

						refreshContacts(null);
					}

				});	
		
		receivers.subscribe("solredor.MobileVoip.BroadCastId.CONTACTS_CONTACT_FILTER_CHANGED",
				new BroadcastReceivers.ReceiverCallback()
				{
					@Override
					public void receive(Intent intent)
					{
						Contact[] contacts = null;
						Logger.debug("CONTACTS", "[" + getClass().getName() + "] > receive(): event: BROADCASTID_CONTACTS_CHANGED -> call update()");

						// When UpdateContacts is true, SearchText is applied (null becomes empty),
						// findContacts is run again and the forced contacts are passed on.
						// Otherwise null is passed and the model's list is used.
						boolean updateContacts = intent.getBooleanExtra("UpdateContacts", false);
						if(updateContacts)
						{
							String filterText = intent.getStringExtra("SearchText");

							if(filterText != null)
							{
								getApp().callHistoryModel.setFilter(filterText);
								getApp().callHistoryModel.findContacts();
							}
							else
							{
								getApp().callHistoryModel.setFilter("");
								getApp().callHistoryModel.findContacts();
							}

							contacts = getApp().callHistoryModel.getForcedContacts();
						}

						refreshContacts(contacts);
					}
				});
		
		receivers.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_FILTER",
		new BroadcastReceivers.ReceiverCallback()
		{
			@Override
			public void receive(Intent intent)
			{	
				String filter = intent.getStringExtra("solredor.MobileVoip.Value.SELECTED_FILTER");
				if(filter != null)
				{
					// Broadcasts with no SELECTED_FILTER extra are ignored.
					applyFilter(filter);
				}
			}
		});

		// The base class's subscriptions are added after these four.
		super.registerBroadcastReceivers(receivers);
	}	
	
	
	@Override
	public void showMainPane()
	{
		// Reverses hideMainPane except for the empty message. headerHidden is cleared only when a
		// view exists.
		dialpadButton.setVisibility(View.VISIBLE);
		if (getView() != null)
		{
			View header = getView().findViewById(R.id.header_pane);
			if (header != null)
			{
				header.setVisibility(View.VISIBLE);
			}

			View actionList = getView().findViewById(R.id.ListViewMultipleContact);
			if (actionList != null)
			{
				actionList.setVisibility(View.VISIBLE);
			}

			headerHidden = false;
		}
	}

	private void checkReadContactsPermission(boolean didBecomeVisible)
	{
		BaseActivity baseActivity = getBaseActivity();

		Logger.debug("FRAGMENT", "[" + getClass().getName() + "] Check History Permission -> visible: " + didBecomeVisible);

		if(didBecomeVisible)
		{
			// If permission is denied, this fragment is recorded as pendingFragment for the
			// activity and the request is made with no refresh. Otherwise the list refreshes,
			// including when there is no activity but the app is available.
			if(baseActivity != null && ResourceUtils.checkSelfPermission(baseActivity,	Manifest.permission.READ_CONTACTS)	== PackageManager.PERMISSION_DENIED)
			{
				Logger.error("PERMISSION", "[" + getClass().getName() + "] We've not been granted the READ_CONTACTS permission -> requestPermissions()");
				baseActivity.pendingFragment = this;
				ActivityCompat.requestPermissions(baseActivity,new String[]{Manifest.permission.READ_CONTACTS}, 4);
				return;
			}
			else if(getApp() != null)
			{
				refreshContacts(null);
			}
		}
	}

	/**
	 * Same as refreshContacts but reloads through getForcedContacts, under CLock.
	 */
	public void forceRefresh()
	{
		CLock.getInstance().myLock();
		try
		{
			updateContent(getApp().callHistoryModel.getContactView(), null, true);
		}
		finally
		{
			CLock.getInstance().myUnlock();
		}
	}

	/**
	 * Matches four labels, ignoring case, to a ContactFilterType. An unmatched label leaves the
	 * view unchanged, yet the toast still names it. No refresh runs here.
	 */
	public void applyFilter(String filter)
	{
		if (filter.equalsIgnoreCase("Favorites"))
		{
			getApp().callHistoryModel.setContactView(ContactFilterType.Favorites);
		}
		else if (filter.equalsIgnoreCase("Phone"))
		{
			getApp().callHistoryModel.setContactView(ContactFilterType.Phone);
		}
		else if (filter.equalsIgnoreCase("VOIP Users"))
		{
			getApp().callHistoryModel.setContactView(ContactFilterType.Voip);
		}
		else if (filter.equalsIgnoreCase("ALL Contacts"))
		{
			getApp().callHistoryModel.setContactView(ContactFilterType.All);
		}

		getApp().userControl.showToast(getResources().getString(R.string.toast_contact_filter_set) + "\n" + filter, Toast.LENGTH_SHORT, 0);
	}
}
