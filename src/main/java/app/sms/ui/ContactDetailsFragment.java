/*
 * Shows one contact's phone numbers and that contact's call history, and lets the user pick a
 * number and start a call of a chosen type. onCreate reads the contact identity and detail type
 * from the arguments or saved state, then loadContact resolves a Contact through the app's phone
 * data control and fills the parallel labels and numbers arrays and the avatar bitmaps.
 * onCreateView turns those arrays into de-duplicated ContactItem rows and links a row tap to the
 * bottom action selector. onResume runs fillView to reload everything and bind the adapters, then
 * sizes both lists after layout. The selector's broadcast hands the chosen call type to
 * onCallTypeSelected, which checks CALL_PHONE or RECORD_AUDIO permission before AppCallControl
 * starts the call.
 */
package app.sms.ui;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import app.adapters.CallLogAdapter;
import app.adapters.PhoneNumberAdapter;
import app.call.AppSettings;
import app.call.AppUserControl;
import app.call.AppCallControl;

import avatar.AvatarCache;
import helpers.BottomActionHelper;
import app.data.ContactItem;

import logging.Logger;
import contacts.Contact;
import app.util.ResourceUtils;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.ContactDetailType;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

public class ContactDetailsFragment extends BaseDetailFragment
{
	/**
	 * Rows of the number list, built in onCreateView from numbers and labels; loadCallLogs reads
	 * each row's value as the number to query history for.
	 */
	private ArrayList contactItems 					= new ArrayList();
	/**
	 * Merged, sorted history for every shown number; cleared and refilled by loadCallLogs. Its
	 * size decides whether the history list is shown and how onResume splits the height.
	 */
	private ArrayList callLogs						= new ArrayList();
	private String contactNumber;
	private String contactId;
	private String contactName;
	/**
	 * Set only while large avatars are enabled in settings and a photo was found on the contact or
	 * in AvatarCache.
	 */
	private Bitmap largeAvatarBitmap; // Used to display the large contact Avatar.
	/**
	 * Taken from the contact, or fetched from phone data control when the contact has none; if it
	 * stays null, onCreateView tints the view with the placeholder colour instead.
	 */
	private Bitmap smallAvatarBitmap;
	/**
	 * Parallel to numbers: onCreateView pairs numbers[i] with labels[i], so both arrays must
	 * follow the same entry order.
	 */
	private String[] labels;
	private String[] numbers;
	/**
	 * Picks the lookup in loadContact: by id for Phone, by name for Voip, by name then number for
	 * Unknown.
	 */
	private Contact.ContactType contactType 	= Contact.ContactType.Unknown;
	/**
	 * History shows only the number the fragment was opened with; Contact shows every number of
	 * the contact.
	 */
	private ContactDetailType detailType		= ContactDetailType.Unknown;
	/**
	 * Id of the last chosen action button; -1 until the selector reports one, and trackSelection
	 * only calls when it is above 0.
	 */
	private int callTypeId						= -1;
	/**
	 * Highlighted row of the number list; -1 means no highlight.
	 */
	private int selectedRow						= -1;
	/**
	 * Static, so shared by every instance of this class; onCreateView resets it to 0 whenever at
	 * least one row exists.
	 */
	private static int selectedIndex;
	/**
	 * Pixel height of one number row, read in onCreateView and used as the unit for list heights
	 * in onResume.
	 */
	private int itemHeight						= 0;
	private RelativeLayout detailsHolder;
	private ImageView largeAvatar;				// Displays the large contact Avatar.
	private ImageView smallAvatar;
	private PhoneNumberAdapter contactAdapter;
	private CallLogAdapter historyAdapter;
	private BottomActionHelper bottomSelector;
	private TextView name;
	private ListView contactList;
	private ListView historyList;

	/**
	 * Row the user last tapped; onCallTypeSelected does nothing while it is null, and its value is
	 * the number that gets dialled.
	 */
	private ContactItem selectedItem;

	public ContactDetailsFragment()
	{
		mTitle = "Contact Details";
	}
	
	/**
	 * Called from onResume and on every call-log-changed broadcast, so it rebuilds both lists from
	 * fresh data each time. The history query uses contactItems, so history follows whichever rows
	 * onCreateView built.
	 */
	private void fillView()
	{
		// loadContact must run first because it can replace contactName with the resolved
		// contact's name, or with "" when none is found, and loadCallLogs queries history by that
		// name.
		this.loadContact();
		this.loadCallLogs();

		// A new adapter is made on each call over the same contactItems list, replacing the one
		// bound before.
		contactAdapter = new PhoneNumberAdapter(getActivity(), R.layout.listview_row_contactdetails_item, contactItems, this);
		contactList.setAdapter(contactAdapter);
		contactAdapter.notifyDataSetChanged();

		// With no history the list is hidden, and onResume then sizes only the number list.
		if(callLogs != null && callLogs.size() > 0)
		{
			historyAdapter = new CallLogAdapter(getActivity(), R.layout.listview_row_history_calldetails_item, callLogs, true);
			historyList.setAdapter(historyAdapter);
			historyAdapter.notifyDataSetChanged();

			historyList.setVisibility(View.VISIBLE);
		}
		else
			historyList.setVisibility(View.GONE);
	}
	
	/**
	 * With no app or data control the contact stays null and contactName becomes "". For Unknown,
	 * a name equal to the number ignoring case skips the name lookup: name "+4912", number "+4912"
	 * goes straight to findContactByPhone.
	 */
	private void loadContact()
	{
		Contact contact = null;
		AvatarCache ac = AvatarCache.getInstance();

		if(this.getApp() != null && this.getApp().phoneDataControl != null && this.contactType != null)
		{
			switch (this.contactType)
			{
				case Phone:
					if(this.contactId != null)
						contact = this.getApp().phoneDataControl.findContactById(this.contactId);
					break;
				case Voip:
					if(this.contactName != null)
						contact = this.getApp().phoneDataControl.findContactByName(this.contactName);
					break;
				case Unknown:
					if (this.contactName != null &&
							this.contactNumber != null &&
							this.contactName.compareToIgnoreCase(this.contactNumber) != 0)
					{
						contact = this.getApp().phoneDataControl.findContactByName(this.contactName);
					}
					if (this.contactNumber != null && contact == null)
					{
						contact = this.getApp().phoneDataControl.findContactByPhone(this.contactNumber);
					}
					if (contact == null)
					{
						// Neither lookup matched, so a local Contact is built with just the name
						// and the one number under the "unspecified" label.
						contact = new Contact();
						// A null or empty name falls back to the number, so the header still shows
						// something.
						if (this.contactName == null || this.contactName.isEmpty())
							this.contactName = this.contactNumber;
						contact.setName(this.contactName);
						if (this.contactNumber != null)
							contact.addNumber(this.contactNumber, getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED));
					}
					break;
			}
		}
		if(contact != null)
		{
			contactName = contact.getName();

			// Sized to the phone entries with a minimum of 1, so labels[0] always exists for the
			// single-number path below.
			if(contact.getPhoneEntries().length > 0)
				labels = new String[contact.getPhoneEntries().length];
			else
				labels = new String[1];

			// The label is copied from the first entry whose number matches contactNumber ignoring
			// case.
			if (detailType != ContactDetailType.Contact)
			{
				for (Contact.ContactMatch match : contact.getPhoneEntries())
				{
					if (match.number.compareToIgnoreCase(contactNumber) == 0)
					{
						labels[0] = match.label;
						break;
					}
				}

				// With no matching entry or a blank label, the "unspecified" string is used.
				if(labels[0] == null || labels[0].isEmpty())
					labels[0] = getResources().getString(R.string.CManagedContactQueryNew_UNSPECIFIED);

				numbers = new String[1];
				numbers[0] = contactNumber;
			}
			else
			{
				// Every entry's label is copied in entry order; numbers come from getPhoneNumbers,
				// which must have the same order for the index pairing in onCreateView.
				int counter = 0;
				for ( Contact.ContactMatch contactMatch : contact.getPhoneEntries() )
				{
					labels[counter++] = contactMatch.label;
				}

				numbers = new String[contact.getPhoneNumbers().size()];
				numbers = contact.getPhoneNumbers().toArray(numbers);
			}

			// The avatar is fetched only when the contact has none, and smallAvatarBitmap is set
			// only if one was obtained.
			if(!contact.hasAvatar())
				contact.setAvatar(this.getApp().phoneDataControl.getContactAvatar(contact.getId()));

			if(contact.hasAvatar())
				smallAvatarBitmap = contact.getAvatar();

			// If we're configured to show Avatars, retrieve them
			if(this.getApp().settings.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars) == true)
			{
				// The first AvatarCache hit is stored on the contact as its photo, so later loads
				// of the same Contact object reuse it.
				if(!contact.hasPhoto())
				{
					// Obtain the photo image
					Bitmap photo = ac.getAvatar(contact.getId());
					if(photo != null)
					{
						contact.setPhoto(photo);
						largeAvatarBitmap = contact.getPhoto();
					}
				}
				else
					largeAvatarBitmap = contact.getPhoto();
			}
		}
		else
		{
			// No contact found: the name is cleared, while labels and numbers keep whatever they
			// held before.
			contactName = "";
		}
	}
	
	/**
	 * Appends each row number's history, looked up by contact name plus number, then sorts the
	 * merged list by the entries' natural ordering. If contactName is null, callLogs is left
	 * untouched.
	 */
	private void loadCallLogs()
	{

		if(this.contactName != null)
		{
			callLogs.clear();

			for (int i = 0; i < contactItems.size(); i++)
			{

				String number = ((ContactItem) contactItems.get(i)).value;

				if (number != null)
				{
					// Without the app or its data control the loop stops at the first non-null
					// number, leaving callLogs empty.
					if(this.getApp() != null && this.getApp().phoneDataControl != null)
					{
						ArrayList historyCalls = this.getApp().phoneDataControl.getHistoryCalls(this.contactName, number);
						if (historyCalls != null && historyCalls.size() > 0)
						{
							callLogs.addAll(historyCalls);
						}
					}
					else
						break;
				}
			}

			if(callLogs.size() > 0)
				Collections.sort(callLogs);
		}
	}
	
	/**
	 * Writes only non-empty strings and non-null enums, under the keys that onCreate and
	 * onActivityCreated read back. A missing key then falls back to their defaults: null strings,
	 * type 0, detail type -1.
	 */
	private void saveState(Bundle outState)
	{
		if(this.contactId != null && !this.contactId.isEmpty())
			outState.putString("ContactId", this.contactId);

		if(this.contactName != null && !this.contactName.isEmpty())
			outState.putString("ContactName", this.contactName);

		if(this.contactNumber != null && !this.contactNumber.isEmpty())
			outState.putString("ContactNumber", this.contactNumber);

		if(this.contactType != null)
			outState.putInt("ContactType", this.contactType.getValue());

		if(this.detailType != null)
			outState.putInt("ContactDetailType", this.detailType.getValue());
	}
	
	/**
	 * Static layout id that onCreateView inflates.
	 */
	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_contactdetails;
	}
	
	/**
	 * Reads the static selectedIndex, so the value is the same for every instance.
	 */
	public int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	/**
	 * callTypeId is stored before any check, so trackSelection can retry the call with it later.
	 * Local access needs CALL_PHONE; VoIP and callback need RECORD_AUDIO. If the permission is
	 * denied, an alert is shown and the method returns without calling. Any other id skips the
	 * checks.
	 */
	public void onCallTypeSelected (int callType)
	{
		callTypeId = callType;

		if(this.selectedItem != null)
		{
			switch (callTypeId)
			{
				case R.id.fab_local_access_type:
					// Before we can actually make a call, we need to check if the CALL_PHONE permission has been granted - if not, request it
					if (this.getBaseActivity() != null)
					{
						// The permission is only checked when a base activity is present; without
						// one the switch breaks straight to startCall.
						if (ResourceUtils.checkSelfPermission(this.getBaseActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_DENIED)
						{
							Logger.warn("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the CALL_PHONE permission -> requestPermissions()");
							this.getApp().userControl.showAlert(this.getBaseResources().getString(R.string.Permission_Title),
											  this.getBaseResources().getString(R.string.Permission_Explanation_PhoneCall),
											  new AppUserControl.AlertInfo.DialogButton(this.getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener()
											  {
												  public void onClick(DialogInterface dialog, int button)
                                                  {
                                                      BaseActivity activity = ContactDetailsFragment.this.getBaseActivity();
                                                      // If the user has permanently denied the permission, Android will not show the permission
                                                      //	dialog anymore. In this case the App settings are opened for manual granting of the
                                                      //	requested permission.
                                                      if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE) == true)
                                                      {
                                                          // This fragment is set as the activity's
                                                          // pendingFragment before the request is made, with
                                                          // request code 7 for CALL_PHONE.
                                                          activity.pendingFragment = ContactDetailsFragment.this;
                                                          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, 7);
                                                      }
                                                      else
                                                      {
                                                          ContactDetailsFragment.this.openAppInfoPage();
                                                      }
												  }
											  }), new AppUserControl.AlertInfo.DialogButton(this.getResources().getString(R.string.Global_ButtonTextCancel), null));
							return;
						}
					}
					// Reached when CALL_PHONE is granted or no activity exists, so the call starts
					// below.
					break;
				case R.id.fab_voip_type:
				case R.id.fab_call_back_type:
					// Before we can actually make a call, we need to check if the RECORD_AUDIO permission has been granted - if not, request it
					if(this.getBaseActivity() != null)
					{
						if (ResourceUtils.checkSelfPermission(this.getBaseActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
						{
							Logger.warn("PERMISSION", "[" + getClass().getName() + "] onItemClick() -> We've not been granted the RECORD_AUDIO permission -> requestPermissions()");
							this.getApp().userControl.showAlert(this.getBaseResources().getString(R.string.Permission_Title),
											  this.getBaseResources().getString(R.string.Permission_Explanation_RecordAudio),
											  new AppUserControl.AlertInfo.DialogButton(this.getResources().getString(R.string.Global_ButtonTextOk), new DialogInterface.OnClickListener()
											  {
												  public void onClick(DialogInterface dialog, int button)
                                                  {
                                                      BaseActivity activity = ContactDetailsFragment.this.getBaseActivity();
                                                      // If the user has permanently denied the permission, Android will not show the permission
                                                      //	dialog anymore. In this case the App settings are opened for manual granting of the
                                                      //	requested permission.
                                                      if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO) == true)
                                                      {
                                                          // Same flow as the phone case, but for RECORD_AUDIO
                                                          // with request code 2.
                                                          activity.pendingFragment = ContactDetailsFragment.this;
                                                          ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);
                                                      } else
                                                      {
                                                          ContactDetailsFragment.this.openAppInfoPage();
                                                      }
												  }
											  }), new AppUserControl.AlertInfo.DialogButton(this.getResources().getString(R.string.Global_ButtonTextCancel), null));
							return;
						}
					}
			}
			// Dials the tapped row's number under contactName, tagged with the "Contact Details"
			// origin string.
			AppCallControl.getInstance().startCall("Contact Details", callTypeId, selectedItem.value, contactName, getBaseActivity());
		}
	}
	
	/**
	 * Writes the static field, which affects every instance of this class.
	 */
	public void setSelectedIndex(int number)
	{
		selectedIndex = number;
	}
	
	/**
	 * Restarts the call with the remembered callTypeId. It expects selectedItem to be set, as it
	 * is whenever onCallTypeSelected got past its null check.
	 */
	public void trackSelection()
	{
		if (callTypeId > 0 && this.selectedItem.value != null && this.contactName != null)
		{
			AppCallControl.getInstance().startCall("Contact Details", callTypeId, selectedItem.value, contactName, this.getBaseActivity());
		}
	}
	
	/**
	 * Runs after onCreate and overwrites the fields onCreate derived with the saved values. A
	 * missing int falls back to 0 for the contact type and -1 for the detail type.
	 */
	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if(savedInstanceState != null)
		{
			this.contactId = savedInstanceState.getString("ContactId", null);
			this.contactName = savedInstanceState.getString("ContactName", null);
			this.contactNumber = savedInstanceState.getString("ContactNumber", null);
			this.contactType = Contact.ContactType.fromValue(savedInstanceState.getInt("ContactType", 0));
			this.detailType = ContactDetailType.valueOf(savedInstanceState.getInt("ContactDetailType", -1));
		}
	}

	/**
	 * The host must implement both listener interfaces, otherwise ClassCastException is thrown.
	 * Both references are cleared again in onDetach.
	 */
	@Override public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// This makes sure that the parent Activity implements the OnDetailChangeListener
		if (!(context instanceof BaseFragment.OnDetailChangeListener))
		{
			throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnDetailChangeListener");
		}
		m_onDetailChangeListener = (BaseFragment.OnDetailChangeListener)context;

		// This makes sure that the parent Activity implements the OnItemSelectedListener
		if (!(context instanceof BaseFragment.OnDisplayDetailFragmentListener))
		{
			throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
		}
		m_onDisplayDetailFragmentListener = (BaseFragment.OnDisplayDetailFragmentListener)context;
	}

	/**
	 * A fresh start reads the arguments and a recreation reads the saved state. History forces the
	 * Unknown type with a name and number; for Contact, Phone keeps only the id and Voip keeps
	 * only the name.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = null;
		if(savedInstanceState == null)
			arguments = this.getArguments();
		else
			arguments = savedInstanceState;

		if(arguments != null)
		{
			this.detailType = ContactDetailType.valueOf(arguments.getInt("ContactDetailType", -1));
			// A detail type other than History or Contact leaves the fields at their initial
			// values.
			switch (this.detailType)
			{
				case History:
					this.contactType = Contact.ContactType.Unknown;
					this.contactName = arguments.getString("ContactName");
					this.contactNumber = arguments.getString("ContactNumber");
					break;
				case Contact:
					this.contactType = Contact.ContactType.fromValue(arguments.getInt("ContactType", 0));
					switch (this.contactType)
					{
						case Phone:
							this.contactId = arguments.getString("ContactId");
							this.contactName = null;
							break;
						case Voip:
							this.contactId = null;
							this.contactName = arguments.getString("ContactName");
							break;
					}
					break;
			}
			// Fills numbers, labels and avatars here because onCreateView needs them before
			// onResume's fillView runs.
			this.loadContact();
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(this.getLayoutIds(), container, false);

		// Set the Listview
		contactList = v.findViewById(R.id.ListViewPhoneList);

		// When scrolling stops, the list snaps to a whole row: with a 100px row and top -40, 40 <=
		// 50 selects the first visible row; with top -70 it selects the next row.
		contactList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (scrollState == SCROLL_STATE_IDLE)
				{
					View childView = view.getChildAt(0);
					int top = -childView.getTop();
					int firstVisiblePosition = view.getFirstVisiblePosition();

					if (top <= childView.getHeight() / 2)
					{
						view.setSelection(firstVisiblePosition);
					}
					else
					{
						view.setSelection(firstVisiblePosition + 1);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{

			}
		});

		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id )
			{
				// If we're not yet logged in, ask the user to log in
				if (((MobileVoipApplication)ContactDetailsFragment.this.getBaseActivity().getApplication()).userControl.getUserState() != IUserAccount.UserState.LoggedOn)
				{
					ContactDetailsFragment.this.showLoginPopup();
					return;
				}

				ContactDetailsFragment.this.selectedItem = (ContactItem)parent.getItemAtPosition(position);

				if(ContactDetailsFragment.this.selectedItem != null)
				{

					selectedRow = position;

					// Set the item we've touched as the new highlighted row
					contactAdapter.setHighlightPosition(selectedRow);

					// Estimated offset for the selector, worked as row height times position+1: a
					// 60px row at position 2 gives 180. Past the list's measured height, it is
					// clamped to the list height when the tapped row is the last visible one,
					// otherwise to one row height.
					int bottom = view.getHeight() * (position+1);

					if(bottom > ContactDetailsFragment.this.contactList.getMeasuredHeight())
					{
						if(position == ContactDetailsFragment.this.contactList.getLastVisiblePosition())
						{
							bottom = ContactDetailsFragment.this.contactList.getMeasuredHeight();
						}
						else
						{
							bottom = view.getHeight();
						}
					}

					// Display the bottom action selector dialog
					bottomSelector.show (bottom);

					// Make sure the changes in the adapter are reflected
					contactAdapter.notifyDataSetChanged();
				}
			}
		});

		historyList = v.findViewById(R.id.ListViewHistoryDetailsCallsCalls);

		detailsHolder = v.findViewById(R.id.contact_details_holder);

		name = v.findViewById(R.id.ContactDetailsTextViewName);


		// Holds number+label strings to drop duplicate pairs: the same number stored twice as
		// "Mobile" gives one row, but "Home" and "Mobile" give two.
		Vector controlVector = new Vector();

		if(this.contactName != null)
			name.setText(this.contactName);


		// Rows, avatars and selectedIndex are set up only when loadContact produced numbers.
		if(numbers != null)
		{
			contactItems.clear();
			int i = 0;
			for ( String number : numbers )
			{
				if (!controlVector.contains(number + labels[i]))
				{
					contactItems.add(new ContactItem(number, labels[i]));
					controlVector.add(number + labels[i]);

				}
				i++;

			}


			// If we're configured to show Avatars, retrieve them
			if(this.getApp().settings.isEnabled(AppSettings.SettingKey.show_SmallContactAvatars) == true)
			{
				// Find the small avatar image view
				smallAvatar = v.findViewById(R.id.ContactDetailsImageViewAvatar);
				smallAvatar.setVisibility(View.VISIBLE);

				if(smallAvatarBitmap != null)
				{
					smallAvatar.clearColorFilter();
					smallAvatar.setImageBitmap(smallAvatarBitmap);
				}
				else
				{
					// No bitmap, so the placeholder colour is applied as a tint.
					smallAvatar.setColorFilter(ResourceUtils.getColor(this.getBaseActivity(), R.color.PlaceholderAvatar));
				}
			}

			if (this.getApp().settings.isEnabled(AppSettings.SettingKey.show_LargeContactAvatars) == true)
			{
				// The view id is resolved by name through getIdentifier, which returns 0 if no
				// such id exists.
				int id = getResources().getIdentifier("ContactDetailsLargePhoto", "id", getPackageName());
				largeAvatar = v.findViewById(id);
				if (largeAvatarBitmap != null)
					largeAvatar.setImageBitmap(largeAvatarBitmap);
			}

			if (contactItems.size() > 0)
			{
				selectedIndex = 0;
			}
		}

		// Read here so the layout runnable posted in onResume has it.
		itemHeight = getResources().getDimensionPixelSize(R.dimen.contact_details_item_height);

		// Row taps call show on this helper; it is bound to this view and destroyed in
		// onDestroyView.
		bottomSelector = new BottomActionHelper(this);
		// Configure and initialize the bottom action selector components
		bottomSelector.bind(v);
		// Set onClick listener on the overlay layer
		bottomSelector.setOverlayClickListener(v);

		return v;
	}

	@Override public void onDestroy()
	{
		// Tells the host the detail is gone, the counterpart of the true sent in onResume.
		m_onDetailChangeListener.onDetailChanged(Boolean.FALSE, this);

		super.onDestroy();
	}


	@Override public void onDestroyView()
	{
		// The selector is bound to this view, so it is torn down with it.
		bottomSelector.destroy();
		super.onDestroyView();
	}

	@Override public void onDetach()
	{
		super.onDetach();

		// Drops the host references taken in onAttach.
		this.m_onDetailChangeListener = null;
		this.m_onDisplayDetailFragmentListener = null;
	}

	@Override public void onPause()
	{
		super.onPause();
		
		// State is written into the arguments bundle, so a later fresh onCreate reading the same
		// arguments sees the latest values.
		Bundle savedInstanceState = getArguments();
		if(savedInstanceState != null)
		{
			this.saveState(savedInstanceState);
		}
	}

	@Override public void onResume()
	{
		super.onResume();

		// fillView runs first so callLogs and contactItems are current before the heights are
		// worked out.
		fillView();

		m_onDetailChangeListener.onDetailChanged(Boolean.valueOf(true), this);

		//ListView / History Liste gleichmäßig zur Verfügung stehenden Platz anpassen.
		View parentView = getView();
		if (parentView == null)
			return;

		// Posted so it runs after layout, when detailsHolder and contactList report real heights.
		parentView.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (callLogs.size() > 0)
				{
					// Worked example: holder 900, list top 200, row 60. History gives the number
					// list 60 and the history list 640; Contact with 3 rows gives min(180, 120) =
					// 120 and 580.
					int availableSpace = detailsHolder.getHeight() - contactList.getTop();
					int firstListViewHeight = 0;
					int secondListViewHeight = 0;

					switch (detailType)
					{

						case History:
							firstListViewHeight = itemHeight;
							secondListViewHeight = availableSpace - itemHeight;
							break;
						case Contact:
							// The number list is capped at two rows; further rows scroll.
							firstListViewHeight = contactItems.size() * itemHeight < 2*itemHeight ? contactItems.size() * itemHeight : 2*itemHeight;
							secondListViewHeight = availableSpace - (firstListViewHeight);
							break;

					}

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contactList.getLayoutParams();
					layoutParams.height = firstListViewHeight; // This is in pixels
					contactList.setLayoutParams(layoutParams);
					layoutParams = (RelativeLayout.LayoutParams) historyList.getLayoutParams();
					layoutParams.height = secondListViewHeight; // This is in pixels
					historyList.setLayoutParams(layoutParams);
				}
				else
				{
					// No history: the number list gets one row for History and up to two rows for
					// Contact, and the history list stays hidden by fillView.
					int availableSpace = 0;

					switch (detailType)
					{

						case History:
							availableSpace = itemHeight;
							break;
						case Contact:
							availableSpace = contactItems.size() * itemHeight < 2*itemHeight ? contactItems.size() * itemHeight : 2*itemHeight;
							break;

					}

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contactList.getLayoutParams();
					layoutParams.height = availableSpace; // This is in pixels
					contactList.setLayoutParams(layoutParams);
				}
			}
		});
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saves into the outState bundle after super, under the keys read back in onCreate and
		// onActivityCreated.
		this.saveState(outState);
	}

	/**
	 * Three subscriptions: the selected call type is forwarded to onCallTypeSelected, the selector
	 * closing clears the highlight, and a call log change rebuilds the view.
	 */
	@Override protected void registerBroadcastReceivers(BroadcastSubscription broadcastRegister)
	{
		Logger.info("FRAGMENT", "[ContactDetailsFragment] - registerBroadcastReceivers: Register receivers");

		// Register the "on call type selected" broadcast receiver
		broadcastRegister.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new BroadcastReceivers.ReceiverCallback()
		{
			@Override public void receive(Intent intent)
			{
				// Notify ourselves about the selection of a button
				onCallTypeSelected(intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", -1));
			}
		});

		// Register the "bottom action selector is gone" broadcast receiver
		broadcastRegister.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR_GONE", new BroadcastReceivers.ReceiverCallback()
		{
			@Override public void receive(Intent intent)
			{
				// The selector was dismissed, so the row highlight is removed.
				selectedRow = -1;
				contactAdapter.setHighlightPosition(selectedRow);
				contactAdapter.notifyDataSetChanged();
			}
		});

		// Register the call log list changed broadcast receiver
		broadcastRegister.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastReceivers.ReceiverCallback()
		{
			@Override public void receive(Intent intent)
			{
				Logger.debug("CONTACTDETAILS", "[receive] BROADCASTID_CALL_LOG_CHANGED received");
				// Reloads the contact and history and rebinds both adapters.
				fillView();
			}
		});
	}
}
