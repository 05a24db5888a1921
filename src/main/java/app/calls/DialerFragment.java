/*
 * Builds the dial pad. Twelve keys append characters to the number field and the delete key trims
 * it. For a logged-on user with a non-empty number, the call button opens BottomActionHelper's
 * selector. The chosen type comes back in the BOTTOM_ACTION_SELECTOR broadcast to
 * onCallTypeSelected, which stores it and either requests the permission the type needs or goes
 * straight to continueCall. The recent-call list is refilled on resume, on CALL_LOG_CHANGED and
 * from loadCallLog, and the row tap reads from the list last shown.
 */
package app.calls;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

import app.adapters.HistoryCallAdapter;
import app.call.AppCallControl;
import app.call.CallHistoryModel;
import app.util.ResourceUtils;

import helpers.BottomActionHelper;

import logging.Logger;

import shared.MobileVoip.BroadcastReceivers;
import shared.MobileVoip.BroadcastSubscription;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Dial pad. The keys build the number; the call button opens the call-type selector, and the
 * chosen type places the call through AppCallControl, once the permission that type needs is
 * granted. Under the pad the recent calls are listed; a tap on one puts its number in the field.
 */
public class DialerFragment extends BaseFragment
{
	/**
	 * Character i belongs to keyIds[i] in onCreateView, so both must keep the same order: index 10
	 * is * and index 11 is #.
	 */
	private static final String KEYS = "0123456789*#";

	private TextView numberView;
	private ListView callLogList;
	/**
	 * The list the adapter currently shows; the row tap indexes into it, and it stays null until a
	 * read call log has been shown.
	 */
	private ArrayList callLog = null;
	private BottomActionHelper bottomSelector;
	/**
	 * The chosen call type (an R.id.fab_* id), -1 until one is chosen. continueCall repeats the
	 * call with it once a missing permission has been granted.
	 */
	private int callTypeId = -1;

	public DialerFragment()
	{
		mTitle = "Dialer";
	}

	public static int getLayoutIds()
	{
		return R.layout.detail_fragment_dialer;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.debug("VIEW", "Creating Dialer Fragment");
		View view = inflater.inflate(getLayoutIds(), container, false);

		numberView = view.findViewById(R.id.number);

		int[] keyIds = {R.id.imagebutton0, R.id.imagebutton1, R.id.imagebutton2, R.id.imagebutton3, R.id.imagebutton4, R.id.imagebutton5,
				R.id.imagebutton6, R.id.imagebutton7, R.id.imagebutton8, R.id.imagebutton9, R.id.imagebuttonstar, R.id.imagebuttonpound};
		for (int i = 0; i < keyIds.length; i++)
		{
			// Each listener captures its own one-character string; for example, i = 10 gives "*".
			final String key = KEYS.substring(i, i + 1);
			view.findViewById(keyIds[i]).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					numberView.append(key);
				}
			});
		}
		// A long press on 0 gives the international prefix
		view.findViewById(R.id.imagebutton0).setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				numberView.append("+");
				// Returning true consumes the long press, so the normal click does not also append
				// a 0.
				return true;
			}
		});

		// Delete removes the last character; a long press clears the number
		View deleteButton = view.findViewById(R.id.imagebuttondelete);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CharSequence number = numberView.getText();
				if (number.length() > 0)
				{
					// Example: "0123" becomes "012"; an empty field is left alone instead of
					// cutting with an end of -1.
					numberView.setText(number.subSequence(0, number.length() - 1));
				}
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				numberView.setText("");
				return true;
			}
		});

		view.findViewById(R.id.imagebuttoncall).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (numberView.length() == 0)
				{
					return;
				}
				// Calls need a logged on account
				if (getApp().userControl.getUserState() != IUserAccount.UserState.LoggedOn)
				{
					showLoginPopup();
					return;
				}
				// The selector opens at the call button (its y within this page)
				int[] buttonLocation = new int[2];
				int[] pageLocation = new int[2];
				v.getLocationInWindow(buttonLocation);
				getView().getLocationInWindow(pageLocation);
				// Example: a button at y 1500 in the window and the page at y 200 give 1300, the
				// offset passed to show.
				bottomSelector.show(buttonLocation[1] - pageLocation[1]);
			}
		});

		callLogList = view.findViewById(R.id.ListViewHistory);
		callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				// The size check ignores a position beyond the list currently held.
				if (callLog != null && callLog.size() > position)
				{
					numberView.setText(((CallHistoryModel.CallEntry) callLog.get(position)).number);
				}
			}
		});

		bottomSelector = new BottomActionHelper(this);
		bottomSelector.bind(view);
		bottomSelector.setOverlayClickListener(view);

		// The call log is asked for once per view; BaseActivity calls loadCallLog when granted.
		BaseActivity activity = getBaseActivity();
		if (ResourceUtils.checkSelfPermission(activity, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_DENIED)
		{
			// pendingFragment lets BaseActivity reach this fragment when the permission result
			// comes in.
			activity.pendingFragment = this;
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CALL_LOG}, 9);
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// The selector is torn down before the view goes, because it was bound to this view in
		// onCreateView.
		bottomSelector.destroy();
		super.onDestroyView();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showCallLog();
	}

	@Override
	protected void registerBroadcastReceivers(BroadcastSubscription subscription)
	{
		super.registerBroadcastReceivers(subscription);

		subscription.subscribe("solredor.MobileVoip.BroadcastId.BOTTOM_ACTION_SELECTOR", new BroadcastReceivers.ReceiverCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				// -1 stands for a missing extra; it matches no type, needs no permission and fails
				// the check in continueCall, so nothing is dialled.
				onCallTypeSelected(intent.getIntExtra("solredor.MobileVoip.Value.SELECTED_CALLTYPE", -1));
			}
		});
		subscription.subscribe("solredor.MobileVoip.BroadCastId.CALL_LOG_CHANGED", new BroadcastReceivers.ReceiverCallback()
		{
			@Override
			public void receive(Intent intent)
			{
				showCallLog();
			}
		});
	}

	/**
	 * Local access calls need CALL_PHONE, VoIP and call back calls RECORD_AUDIO. Without it the
	 * permission is requested (codes 7 and 2) and BaseActivity calls continueCall once granted.
	 */
	private void onCallTypeSelected(int callType)
	{
		// Stored before any permission check, because continueCall reads it later, possibly after
		// a permission dialog.
		callTypeId = callType;

		String permission = null;
		int requestCode = 0;
		if (callType == R.id.fab_local_access_type)
		{
			permission = Manifest.permission.CALL_PHONE;
			requestCode = 7;
		}
		else if (callType == R.id.fab_voip_type || callType == R.id.fab_call_back_type)
		{
			permission = Manifest.permission.RECORD_AUDIO;
			requestCode = 2;
		}

		// Types other than the three named above need no permission and go straight to
		// continueCall.
		BaseActivity activity = getBaseActivity();
		if (permission != null && ResourceUtils.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED)
		{
			Logger.warn("PERMISSION", "[" + getClass().getName() + "] onCallTypeSelected() -> We've not been granted the " + permission + " permission -> requestPermissions()");
			activity.pendingFragment = this;
			ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
			return;
		}

		continueCall();
	}

	/**
	 * Places the call of the chosen type to the number in the field. Nothing happens before a type
	 * is chosen or while the field is empty.
	 */
	public void continueCall()
	{
		String number = numberView.getText().toString();
		// Generated R.id values are positive, so callTypeId > 0 separates a chosen type from the
		// -1 default.
		if (callTypeId > 0 && !number.isEmpty())
		{
			// The number is read when the call is placed, so a number edited during a permission
			// dialog is the one dialled.
			AppCallControl.getInstance().startCall("Dialer", callTypeId, number, null, getBaseActivity());
		}
	}

	/**
	 * Reads the call log again; the list follows with CALL_LOG_CHANGED.
	 */
	public void loadCallLog()
	{
		getApp().phoneDataControl.refreshCallLog();
		showCallLog();
	}

	/**
	 * Shows the recent calls as far as they are read; a call log still being read leaves the list
	 * as it is.
	 */
	private void showCallLog()
	{
		ArrayList calls = getApp().phoneDataControl.getHistorySequenceCalls();
		// A null result leaves callLog and the adapter as they were, so the row tap keeps indexing
		// the list that is displayed.
		if (calls != null)
		{
			callLog = calls;
			// A new adapter replaces the old one on every refresh instead of updating it in place.
			callLogList.setAdapter(new HistoryCallAdapter(getApp(), R.layout.listview_row_history_calls, calls, this));
		}
	}
}
