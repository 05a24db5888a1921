/*
 * Shows the account's caller-ID choices as a list and lets the user pick, add, verify or remove
 * the number used as caller ID. reloadPhoneNumbers rebuilds the shared phoneVerifyInfos list from
 * userControl: first the VOIP-in number if there is one, then the stored numbers, then a "no
 * caller ID" row and, for all but one application type, an "add" row. It then binds that list to a
 * new CallerIdAdapter. Taps and the context menu change userControl and then reload; removals are
 * first written back through savePhoneNumbers. Two broadcast subscriptions react to verification
 * results: a failed number is dropped and saved, the wizard is popped, and a verified number is
 * remembered so CheckPendingVerification can select it later. Most reads and writes of the list
 * happen while holding CLock.
 */
package app.callerid;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.ConfigurationStorage.IConfigurationStorage;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.call.AppUserControl;
import logging.Logger;
import app.sms.ui.VerificationWizardFragment;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.VerificationState;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;
import androidx.core.content.ContextCompat;

public class CallerIdFragment extends BaseFragment {
	
	/**
	 * Rows in display order. The adapter is built on this same list, so click positions and
	 * getView index it directly. The 6 is only the initial capacity.
	 */
	private ArrayList phoneVerifyInfos = new ArrayList(6);
	private ListView listView; // ListView for CallerId (PhoneNumbers)
	
	/**
	 * The two sentinel rows are always recognised by identity (==), never by their text, and
	 * savePhoneNumbers keeps them out of what it stores.
	 */
	private static final UserAccount.PhoneVerifyInfo noCallerIdInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "No CallerId"), false);
	private static final UserAccount.PhoneVerifyInfo addCallerIdInfo = new UserAccount.PhoneVerifyInfo(new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.Unspecified, "Add CallerId"),false);
	
	/**
	 * The row whose number equals the current caller ID, or null when none matches; null makes the
	 * "no caller ID" row draw as checked.
	 */
	private UserAccount.PhoneVerifyInfo selectedInfo;
	
	/**
	 * Set when a verification succeeds or reports already-verified. Once the stored list shows
	 * that number as verified, CheckPendingVerification selects it and resets this to "". Before
	 * the first result it is null, which matches no number.
	 */
	private String pendingPhoneNumber;
	
	public CallerIdFragment()
	{
		mTitle = "Caller ID";
	}
	
	/**
	 * A fresh adapter is set on every reload rather than updating the old one. Passing false keeps
	 * the "not verified" label visible.
	 */
	private void populateList(ArrayList phoneVerifyInfos) {
		boolean hideNotificationIcon = false;
		BaseAdapter adapter = new CallerIdAdapter(getActivity(), R.layout.listview_row_callerid_item, phoneVerifyInfos, hideNotificationIcon);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns the first row whose number matches phoneNumber ignoring case and, when checkType is
	 * true, whose type is also phoneType. Returns null if nothing matches.
	 */
	private UserAccount.PhoneVerifyInfo findPhoneVerifyInfo(String phoneNumber, UserAccount.PhoneNumberType phoneType, boolean checkType) {
		CLock.getInstance().myLock();
		try
		{
			for (Object object : phoneVerifyInfos) {
				UserAccount.PhoneVerifyInfo item = (UserAccount.PhoneVerifyInfo) object;
				UserAccount.PhoneInfo info = item.phoneInfo;
				if ((info != null) && info.phoneNr.equalsIgnoreCase(phoneNumber) && ((info.phoneNrType == phoneType) || (checkType == false)))
					return item;
			}
			return null;
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Any SIM state other than absent counts as present, including unknown or not-ready states.
	 */
	public static boolean hasSimCard(Context context)
	{
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
	}
	
	/**
	 * Runs on the PHONE_VERIFICATION_UPDATE broadcast. Only the read of the phone-number info is
	 * done under the lock; the loop that follows reads the list it returned. The loop stops at the
	 * first row with the pending number. If that row is still unverified, pendingPhoneNumber is
	 * kept so a later update can select it. The list is reloaded in every case.
	 */
	private void CheckPendingVerification()
	{
		
		
		CLock.getInstance().myLock();
		UserAccount.PhoneNumberInfo pni = getApp().userControl.getPhoneNumberInfo();
		CLock.getInstance().myUnlock();
		
		List<UserAccount.PhoneVerifyInfo> phoneVerifyInfoList = pni.phoneVerifyInfoList;
		
		
		for (UserAccount.PhoneVerifyInfo i : phoneVerifyInfoList)
		{
			if (i.phoneInfo.phoneNr.equals(pendingPhoneNumber))
			{
				if (i.verified)
				{
					selectPhoneNumber(i);
					pendingPhoneNumber = "";
				}
				
				break;
			}
		}
		
		reloadPhoneNumbers();
		
		
	}
	
	/**
	 * Popping to the name of the first entry with POP_BACK_STACK_INCLUSIVE clears the whole child
	 * back stack, the wizard included. popBackStackImmediate can throw, for example after state
	 * was saved, so the error is logged instead.
	 */
	private void removeWizardFromBackstack()
	{
		// remove the verification wizard from the child backstack
		try
		{
			FragmentManager fm = getChildFragmentManager();
			int backStackCount = fm.getBackStackEntryCount();
			if (backStackCount > 0)
			{
				Logger.debug("VERIFY", "[CallerIDFragment::removeWizardFromBackstack] fragment: " + fm.getBackStackEntryAt(0).getName());
				fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			
		} catch (java.lang.Exception ex)
		{
			Logger.error("VERIFY", "Error: " + ex.getMessage());
		}
	}
	
	
	/**
	 * Writes the visible real numbers back as the account's whole phone-number list. The current
	 * caller ID is cleared when it is non-empty and no saved number matches it, ignoring case.
	 * Example: after the row "123" is removed while "123" is the caller ID, callerIdValid stays
	 * false and SetCallerId("") runs. This must run before reloadPhoneNumbers, because a reload
	 * rebuilds the list from userControl and would bring a removed row back.
	 */
	private void savePhoneNumbers()
	{
		
		
		CLock.getInstance().myLock();
		try
		{
			Logger.debug("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers]" + " " + "call -> getApp().mUserControl.GetCallerId()");
			String useCallerId = getApp().userControl.GetCallerId();
			Logger.debug("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers]" + " " + "call -> use callerid: " + useCallerId);
			
			boolean callerIdValid = false;
			
			ArrayList<UserAccount.PhoneInfo> newNumbers = new ArrayList<UserAccount.PhoneInfo>();
			
			for (Object object : phoneVerifyInfos)
			{
				UserAccount.PhoneVerifyInfo item = (UserAccount.PhoneVerifyInfo) object;
				// The VOIPIn row comes from pni.VoipInNr on every reload, and the two sentinel rows
				// are added by every reload, so they are kept out of the numbers written back.
				if ((item != noCallerIdInfo) && (item != addCallerIdInfo) && (item.phoneInfo != null) && (item.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn))
				{
					newNumbers.add(item.phoneInfo);
					if ((useCallerId != null) && (useCallerId.compareToIgnoreCase(item.phoneInfo.phoneNr) == 0))
						callerIdValid = true;
				}
			}
			
			
			UserAccount.PhoneInfo[] phoneInfoArray = new UserAccount.PhoneInfo[newNumbers.size()];
			newNumbers.toArray(phoneInfoArray);
			if (phoneInfoArray.length > 0)
			{
				Logger.debug("PHONENUMBER", "[CallerIDFragment::savePhoneNumbers]" + " " + "call -> getApp().mUserControl.SetPhoneNumbers(), number[0]: " + phoneInfoArray[0].phoneNr);
			}
			getApp().userControl.setPhoneNumbers(phoneInfoArray, false);
			
			if ((useCallerId != null) && (useCallerId.compareTo("") != 0) && (!callerIdValid))
				getApp().userControl.SetCallerId("", false);
			
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * The "no caller ID" row clears the caller ID, and a verified row makes its number the caller
	 * ID. Any other row only triggers a reload. The reload recomputes selectedInfo from the stored
	 * caller ID, so the assignments here do not decide what ends up checked.
	 */
	private void selectPhoneNumber(UserAccount.PhoneVerifyInfo phoneInfo)
	{
		
		CLock.getInstance().myLock();
		try
		{
			
			if (phoneInfo == noCallerIdInfo)
			{
				selectedInfo = null;
				getApp().userControl.SetCallerId("", true);
			} else if (phoneInfo.verified)
			{
				selectedInfo = phoneInfo;
				getApp().userControl.SetCallerId(phoneInfo.phoneInfo.phoneNr, false);
			}
			
			reloadPhoneNumbers();
			
		} finally
		{
			CLock.getInstance().myUnlock();
		}
	}
	
	/**
	 * Opens the verification wizard for an existing number, starting at the method-selection state
	 * and passing the number and its type id in the argument bundle.
	 */
	private void startVerification(UserAccount.PhoneVerifyInfo pvi) {
		Bundle arguments = new Bundle();
		arguments.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationSelectMethod.getValue());
		arguments.putString("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber", pvi.phoneInfo.phoneNr);
		arguments.putInt("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", pvi.phoneInfo.phoneNrType.getId());
		mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
				getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdVerify),
				getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
				1);
		m_onDisplayDetailFragmentListener.onDisplayDetailFragment(arguments, this, new VerificationWizardFragment(), null, true);
	}
	
	/**
	 * Called both with and without CLock already held by this thread, for example from
	 * selectPhoneNumber and from the remove handler. selectedInfo becomes the last row whose
	 * number equals the caller ID exactly, case-sensitive, unlike the case-insensitive check in
	 * savePhoneNumbers. With an empty caller ID no row matches, so the "no caller ID" row shows as
	 * checked. The VOIP-in row is always marked verified.
	 */
	private void reloadPhoneNumbers() {
		CLock.getInstance().myLock();
		try
		{
			selectedInfo = null;
			phoneVerifyInfos.clear();
			String useCallerId = getApp().userControl.GetCallerId();
			UserAccount.PhoneNumberInfo pni = getApp().userControl.getPhoneNumberInfo();
			String voipInNr = pni.VoipInNr;
			if ((voipInNr != null) && (voipInNr.length() > 0))
			{
				UserAccount.PhoneVerifyInfo pvi = new UserAccount.PhoneVerifyInfo(
						new UserAccount.PhoneInfo(UserAccount.PhoneNumberType.VOIPIn, pni.VoipInNr), true
				);
				if (pvi.phoneInfo.phoneNr.equals(useCallerId))
					selectedInfo = pvi;
				
				phoneVerifyInfos.add(pvi);
			}
			
			for (UserAccount.PhoneVerifyInfo pvi : pni.phoneVerifyInfoList)
			{
				if (pvi.phoneInfo.phoneNr.equals(useCallerId))
					selectedInfo = pvi;
			}
			
			
			// The stored rows are added themselves, not copies, so the identity comparisons with
			// selectedInfo found above still hold.
			phoneVerifyInfos.addAll(pni.phoneVerifyInfoList);
			
			phoneVerifyInfos.add(noCallerIdInfo);
			
			if (this.getBaseActivity().getVoipApplication().userControl.getApplicationType() != IConfigurationStorage.ApplicationType.Callmi)
			{
				phoneVerifyInfos.add(addCallerIdInfo);
			}
			
			populateList(phoneVerifyInfos);
			
			// Passes the freshly read phone-number info to the host activity after every rebuild.
			m_onUpdateVerifiedNumberListener.onUpdateVerifiedNumber(this, pni);
		} finally {
			CLock.getInstance().myUnlock();
		}
	}
	
	public static int getLayoutIds()
	{
		return R.layout.fragment_callerid;
	}
	
	/**
	 * Hides the main pane only in portrait; in other orientations it stays visible.
	 */
	@Override
	public void hideMainPane()
	{
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (getView() != null) {
				View mainPaneView = getView().findViewById(R.id.main_pane);
				if (mainPaneView != null) {
					mainPaneView.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void showMainPane()
	{
		if (getView() != null) {
			View mainPaneView = getView().findViewById(R.id.main_pane);
			if (mainPaneView != null) {
				mainPaneView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The last non-null fragment in the child manager is treated as the visible one and gets the
	 * first chance to handle Back. If it does not, the child back stack is popped. Returns false
	 * only when the child back stack is empty, so the host handles Back.
	 */
	@Override
	public boolean onBackPressed()
	{
		FragmentManager fm = getChildFragmentManager();
		Boolean gotBackStack = false;
		if (fm.getBackStackEntryCount() > 0)
		{
			List<Fragment> fragments = fm.getFragments();

			Fragment curVisibleFragment = null;
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment != null) {
						curVisibleFragment = fragment;
					}
				}
			}

			if (curVisibleFragment != null)
				gotBackStack = ((BaseFragment) curVisibleFragment).onBackPressed();
			if (!gotBackStack)
			{
				try
				{
					fm.popBackStack();
					gotBackStack = true;
				} catch (Exception ex) {
					Logger.error("VERIFY", "onBackPressed() Failed -> error: " + ex.getMessage());
				}
			}
		}
		return gotBackStack;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(getLayoutIds(), container, false);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// swallows clicks on the root view
			}
		});
		// `arguments` is computed but not read below.
		Bundle arguments = savedInstanceState != null ? savedInstanceState : getArguments();
		
		// add listener to ListView
		listView = rootView.findViewById(R.id.pnListViewPhoneList);
		// Verified rows and both sentinel rows act directly. Tapping an unverified real row
		// records it as the verification number and opens the wizard for it.
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserAccount.PhoneVerifyInfo phoneInfo = (UserAccount.PhoneVerifyInfo) phoneVerifyInfos.get(position);
				
				if ((phoneInfo.verified) || (phoneInfo == addCallerIdInfo) || (phoneInfo == noCallerIdInfo)) {
					if (phoneInfo == addCallerIdInfo)
					{
						// The count includes the sentinel rows and any VOIP-in row. For example, 5
						// stored numbers plus the two sentinel rows make 7 and block adding; with
						// a VOIP-in row, 4 stored numbers already reach 7.
						if (parent.getCount() >= 7)
						{
							getApp().userControl.showToast(getBaseResources().getString(R.string.PhoneNumbersActivity_MaxCalleridReached), Toast.LENGTH_LONG, Gravity.NO_GRAVITY);
							return;
						}
						
						Bundle args = new Bundle();
						
						// With a SIM present the wizard starts in auto-verify; otherwise it starts
						// in the manual add-caller-ID state.
						if (hasSimCard(getContext()))
							args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.verificationAutoVerify.getValue());
						else
							args.putInt("MobibleVoipApplication_Broadcast_Verification_Value_State", VerificationState.addCallerId.getValue());
						
						mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_CallerID),
								getBaseActivity().getResources().getString(R.string.AnalyticsEventAction_CallerIdAdd),
								getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
								1);
						
						m_onDisplayDetailFragmentListener.onDisplayDetailFragment(args, CallerIdFragment.this, new VerificationWizardFragment(), null, true);
					} else {
						selectPhoneNumber(phoneInfo);
					}
					} else {
					getApp().userControl.SetVerificationNumber(phoneInfo.phoneInfo.phoneNr);
					startVerification(phoneInfo);
				}
			}
		});
		// The row is found through the tag set in getView. Only stored numbers get a remove entry;
		// the sentinel rows and the VOIP-in row, which cannot be saved, get none.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
				final UserAccount.PhoneVerifyInfo pvi = (UserAccount.PhoneVerifyInfo) info.targetView.getTag();
				
				if ((pvi != noCallerIdInfo) && (pvi != addCallerIdInfo) && (pvi != null) && (pvi.phoneInfo.phoneNrType != UserAccount.PhoneNumberType.VOIPIn)) {
					contextMenu.add(0, 1, 1, R.string.context_menu_remove_call_history)
							.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem item) {
									CLock.getInstance().myLock();
									try
									{
										// Clears the selection when the removed row was selected,
										// then removes, saves and reloads in that order so the
										// removal persists.
										if (pvi == selectedInfo)
											selectedInfo = null;
										phoneVerifyInfos.remove(pvi);
										mTracker.trackEvent(getResources().getString(R.string.AnalyticsCategories_CallerID),
												getResources().getString(R.string.AnalyticsEventAction_CallerIdRemove),
												getResources().getString(R.string.AnalyticsEventLabel_TotalClicks), 1);
										
										Logger.debug("PHONENUMBER", "[CallerIDFragment::setOnMenuItemClickListener]" + " " + "call -> savePhoneNumbers");
										savePhoneNumbers();
										reloadPhoneNumbers();
									} finally {
										CLock.getInstance().myUnlock();
									}
									return true;
								}
							});
					// The item added just above is the menu's first item; its title is re-set as a
					// span so it is drawn in red.
					MenuItem item = contextMenu.getItem(0);
					SpannableString s = new SpannableString(item.getTitle().toString());
					s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
					item.setTitle(s);
				}
			}
		});
		
		
		FloatingActionButton btnCloseSubView = rootView.findViewById(R.id.close_subview);
		btnCloseSubView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		
		// Fills the list from current data before the account control refresh is triggered.
		reloadPhoneNumbers();
		getApp().mAccountControl.Refresh();
		return rootView;
	}
	
	/**
	 * The host activity must implement both listener interfaces. A ClassCastException is thrown at
	 * attach time rather than failing later in a click or reload.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		if (context instanceof OnDisplayDetailFragmentListener)
			m_onDisplayDetailFragmentListener = (OnDisplayDetailFragmentListener) context;
		else
			throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnItemSelectedListener");
		
		
		if (context instanceof BaseFragment.OnUpdateVerifiedNumberListener)
			m_onUpdateVerifiedNumberListener = (OnUpdateVerifiedNumberListener) context;
		else
			throw new ClassCastException(context.toString() + " must implement " + this.getClass().getName() + ".OnUpdateVerifiedNumberListener");
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
		m_onDisplayDetailFragmentListener = null;
		m_onUpdateVerifiedNumberListener = null;
	}
	
	/**
	 * Two seconds (2 * 1000 ms) after resuming, a PHONE_VERIFICATION_UPDATE broadcast is sent.
	 * This is the action subscribed in registerBroadcastReceivers, so it ends in
	 * CheckPendingVerification. The no-argument Handler posts to the looper of the thread running
	 * onResume.
	 */
	@Override
	public void onResume()
	{
		
		super.onResume();
		getBaseActivity().getSupportActionBar().setTitle(mTitle);


		Handler handler = new Handler();
		final Runnable r = new Runnable() {
			public void run() {
				Intent updateCallerId = new Intent("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE");
				try {
					getBaseActivity().sendBroadcast(updateCallerId);
				}
				catch (java.lang.Exception ex)
				{
					Logger.error("VERIFY", "Error: " + ex.getMessage());
				}
			}
		};

		handler.postDelayed(r, 2 * 1000);
	}
	
	//=================== Broadcast targets ==========================
	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription bs)
	{
		super.registerBroadcastReceivers(bs);
		
		bs.subscribe("solredor.MobileVoip.BroadCastId.PHONE_VERIFICATION_UPDATE", new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent i) {
				CheckPendingVerification();
			}
		});
		
		
		// Missing extras default to: success false, clean-backstack false, remove-number true, and
		// result code rcUnknown.
		bs.subscribe("MobibleVoipApplication_Broadcast_Verification_Done", new BroadcastReceivers.ReceiverCallback() {
			@Override
			public void receive(Intent i) {
				CallerIdAdapter adapter = (CallerIdAdapter) listView.getAdapter();
				final String phoneNumber = i.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumber");
				final UserAccount.PhoneNumberType numberType = UserAccount.PhoneNumberType.parse(i.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Phonenumbertype", -1));
				final boolean success = i.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Success", false);
				final boolean cleanBackstack = i.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Clean_Backstack", false);
				final boolean removeNumberFromList = i.getBooleanExtra("MobibleVoipApplication_Broadcast_Verification_Remove_Number", true);
				final AppUserControl.VerificationInfo.ResultCode resultCode = AppUserControl.VerificationInfo.ResultCode.fromValue(i.getIntExtra("MobibleVoipApplication_Broadcast_Verification_Value_Result_Code", AppUserControl.VerificationInfo.ResultCode.rcUnknown.getValue()));
				final String popupMessage = i.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Alert");
				final String popupTitle = i.getStringExtra("MobibleVoipApplication_Broadcast_Verification_Value_Title");
				int verifiedCounter = 0;
				
				for (int j = 0; j < adapter.getCount(); j++) {
					UserAccount.PhoneVerifyInfo phoneVerifyInfo = (UserAccount.PhoneVerifyInfo) adapter.getItem(j);
					if (phoneVerifyInfo.phoneInfo == null)
						continue;
					verifiedCounter++;
					if (verifiedCounter >= 5)
						break;
				}
				
				// On failure the matching number and type are removed, then saved and reloaded.
				// When removal is not requested, numberRemoved stays true, so the list is still
				// saved and reloaded unchanged. A requested removal that finds no matching row
				// only logs a warning.
				if ((!success) && (phoneNumber != null)) {
					boolean numberRemoved = true;
					if (removeNumberFromList) {
						UserAccount.PhoneVerifyInfo pvi = findPhoneVerifyInfo(phoneNumber, numberType, true);
						numberRemoved = (pvi != null) && phoneVerifyInfos.remove(pvi);
					}
					
					if (numberRemoved) {
						Logger.debug("PHONENUMBER", "[CallerIDFragment::receive]" + " " + "Event: " + "BROADCAST_VERIFICATION_DONE" + " , call -> savePhoneNumbers");
						savePhoneNumbers();
						reloadPhoneNumbers();
					} else
					{
						Logger.warn("FRAGMENT", "[" + this.getClass().getName() +  "] number: " + phoneNumber + " not removed!");
					}
					
				}
				
				// A success, or an explicit clean-backstack request, closes the wizard by clearing
				// the child back stack.
				if (success || cleanBackstack) {
					removeWizardFromBackstack();
				}

				// Success or rcAlreadyVerified marks the number as pending for
				// CheckPendingVerification. The alert is shown only when both title and message
				// are non-empty.
				if (success || (resultCode == AppUserControl.VerificationInfo.ResultCode.rcAlreadyVerified))
				{
					pendingPhoneNumber = phoneNumber;

					if ((popupMessage != null) && (!popupMessage.isEmpty()) && (popupTitle != null) && (!popupTitle.isEmpty()))
						getApp().userControl.showAlert(popupTitle,
								popupMessage,
								new AppUserControl.AlertInfo.DialogButton(
										getResources().getString(R.string.Global_ButtonTextOk),
										null
								), null
						);
				}
				
			}
		});
	}
	
	/**
	 * Adapter over phoneVerifyInfos. Each row's content is read from the fragment's list by
	 * position, and the row is drawn in one of three ways: the add row, the "no caller ID" row, or
	 * a real number.
	 */
	private class CallerIdAdapter
			extends ArrayAdapter {
		
		private boolean hideUnverifiedIcon;
		
		public CallerIdAdapter(Context context, int layout, ArrayList items, boolean hideUnverifiedIcon) {
			super(context, layout, items);
			this.hideUnverifiedIcon = hideUnverifiedIcon;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			// Recycled rows are reused, so each branch below sets the visibility of the labels it
			// uses and always sets the icon.
			if (view == null) {
				LayoutInflater layoutInflater = getLayoutInflater();
				view = layoutInflater.inflate(R.layout.listview_row_callerid_item, parent, false);
			}
			UserAccount.PhoneVerifyInfo phoneInfo = (UserAccount.PhoneVerifyInfo) phoneVerifyInfos.get(position);
			// The tag is what the context-menu listener reads back to find the row's data.
			view.setTag(phoneInfo);
			
			TextView phoneType = view.findViewById(R.id.phone_type);
			TextView phoneNumber = view.findViewById(R.id.phone_number);
			TextView phoneVerified = view.findViewById(R.id.phone_verified);
			TextView phoneNotVerified = view.findViewById(R.id.phone_notverified);
			ImageView imageview = view.findViewById(R.id.notification_icon);
			RelativeLayout rowLayout = view.findViewById(R.id.phonerowlayout);
			
			if (phoneInfo == addCallerIdInfo)
			{
				phoneNumber.setVisibility(View.GONE);
				phoneVerified.setVisibility(View.GONE);
				phoneNotVerified.setVisibility(View.GONE);
				phoneType.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewAddCallerId));
				imageview.setImageResource(R.drawable.ic_add_white_48dp);
				rowLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
			} else {
				if (phoneInfo == noCallerIdInfo)
				{
					phoneNumber.setVisibility(View.GONE);
					phoneVerified.setVisibility(View.GONE);
					phoneNotVerified.setVisibility(View.GONE);
					phoneType.setText(getBaseResources().getString(R.string.PhoneNumbersActivity_GetViewNoCallerId));
					rowLayout.setBackgroundColor(ContextCompat.getColor(getBaseActivity(), R.color.ListRowDisabled));
					
					if (selectedInfo == null)
						imageview.setImageResource(R.drawable.btn_radio_checked_24dp);
					else
						imageview.setImageResource(R.drawable.btn_radio_unchecked_24dp);
				} else
				{
					phoneNumber.setVisibility(View.VISIBLE);
					
					phoneType.setText(phoneInfo.phoneInfo.phoneNrType.toString());
					phoneNumber.setText(phoneInfo.phoneInfo.phoneNr);
					if (phoneInfo.verified) {
						phoneNotVerified.setVisibility(View.GONE);
						phoneVerified.setVisibility(View.VISIBLE);
						
						if (phoneInfo == selectedInfo)
							imageview.setImageResource(R.drawable.btn_radio_checked_24dp);
						else
							imageview.setImageResource(R.drawable.btn_radio_unchecked_24dp);
					} else {
						phoneNotVerified.setVisibility(View.VISIBLE);
						phoneVerified.setVisibility(View.GONE);
						imageview.setImageResource(R.drawable.btn_radio_unchecked_disabled_24dp);
					}
					
					// VOIP-in rows hide both verification labels but keep the radio icon chosen in
					// the verified branch above.
					if (phoneInfo.phoneInfo.phoneNrType == UserAccount.PhoneNumberType.VOIPIn) {
						phoneVerified.setVisibility(View.GONE);
						phoneNotVerified.setVisibility(View.GONE);
						
					}
				}
			}
			
			
			// Applied last so it overrides whatever the branches above set.
			if (hideUnverifiedIcon)
				phoneNotVerified.setVisibility(View.GONE);
			
			return view;
		}
	}

}
