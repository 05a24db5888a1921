/*
 * Shows settings entries as a grid of cards in a RecyclerView hosted by a settings dialog. Binding
 * copies each entry's title, icon and id onto its card. A click dismisses the dialog, then uses
 * the card's id to open a screen, show an alert or toast, or toggle the proximity sensor.
 * updateItemVisibility hides an entry by moving it out of the shown list into hiddenItems, and
 * shows it again by copying it back to the front, notifying the grid each time.
 */
package app.adapters;

import solredor.JavaVoipCommonCodebaseItf.CLock;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;
import solredor.JavaVoipCommonCodebaseItf.UserAccount.UserAccount;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import audio.EchoCancellerControl;

import solredor.Jumblo.R;
import solredor.MobileVoip.ui.activities.BaseActivity;
import solredor.MobileVoip.ui.activities.MainActivity;
import solredor.MobileVoip.ui.widgets.SettingsCardview;

import fragments.AccountActivity;
import app.callerid.CallerIdFragment;
import app.callerid.DiagnoseFragment;
import app.callerid.FeedbackActivity;
import app.callerid.LocalAccessFragment;
import app.callerid.RegistrationFragment;
import app.callerid.SettingsFragment;

import telephony.NetworkInfoUtil;

import java.util.ArrayList;
import java.util.List;

import app.sms.ui.VolumeControlFragment;

import shared.MobileVoip.MobileApplication;

import app.call.AppUserControl;

import logging.ThreadGuard;

public class SettingsGridAdapter extends
		RecyclerView.Adapter {

	/**
	 * The caller's own list; hiding and showing entries mutate it directly.
	 */
	List items;
	SettingsFragment dialog;
	LayoutInflater inflater;
	/**
	 * Entries removed from the grid, kept so that a later show request can put them back.
	 */
	List hiddenItems;
	
	public class GridViewHolder extends RecyclerView.ViewHolder {
		TextView text;
		ImageView icon;
		SettingsCardview cardView;

		public GridViewHolder(View v) {
			super(v);

			text = v.findViewById(R.id.gridText);
			icon = v.findViewById(R.id.gridIcon);
			cardView = v.findViewById(R.id.cardview_generic);
		}
	}

	public SettingsGridAdapter(SettingsFragment dialog, List items) {
		this.items=items;
		this.dialog = dialog;
	
		// Reads the fragment's context once, so the adapter must be built while the fragment has
		// one.
		this.inflater = LayoutInflater.from(dialog.getContext());

		hiddenItems = new ArrayList();
		
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((GridViewHolder) holder, position);
	}

	public void bindItem(GridViewHolder holder, int position) {
		holder.text.setText(((SettingsFragment.SettingsItem)items.get(position)).getTitle());
		holder.icon.setImageResource(((SettingsFragment.SettingsItem)items.get(position)).getIconResource());
		// The entry's id becomes the card's menuId, which the click handler switches on.
		holder.cardView.menuId = ((SettingsFragment.SettingsItem)items.get(position)).getId();

		// Set on every bind, replacing any listener left from the row's earlier entry.
		holder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				SettingsCardview cv = (SettingsCardview) view;
				
				TextView text =  view.findViewById(R.id.gridText);				
				CharSequence menuName = text.getText();
				IUserAccount.WxxProduct installedProduct = new IUserAccount.WxxProduct();
								
				// The dialog closes before any branch runs, including branches that only show a
				// toast or do nothing.
				dialog.dismiss();
				
				// the card's menu id is the icon or layout resource of the selected entry
				switch (cv.menuId)
				{
				case R.drawable.ic_person_add_white_36dp:
												
					// Registration needs a network connection; without one, an alert with a single
					// OK button is shown instead.
					if (NetworkInfoUtil.isConnected(BaseActivity.current))
					{
						MobileApplication.instance.getAnalytics().trackEvent(BaseActivity.current.getResources().getString(R.string.AnalyticsCategories_LoginDetail),
								BaseActivity.current.getResources().getString(R.string.AnalyticsEventAction_NewUser),
								BaseActivity.current.getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
								1);
						
						BaseActivity.current.showFragment(RegistrationFragment.class, null, null, "Register", null);
					}
					else
					{
				        // no internet
				        MobileApplication.instance.userControl.showAlert(BaseActivity.current.getString(R.string.SettingsActivity_UpdateLoggingInTextNoInternet), BaseActivity.current.getString(R.string.SettingsActivity_CreateUserNoConnection), new AppUserControl.AlertInfo.DialogButton(BaseActivity.current.getString(R.string.Global_ButtonTextOk), null), null);
					}
					
					break;
				case R.drawable.ic_forgot_username_white_36dp:
					MobileApplication.instance.getAnalytics().logEvent(BaseActivity.current.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
							BaseActivity.current.getResources().getString(R.string.AnalyticsEventAction_ForgotUsername),
							BaseActivity.current.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
					
					((MainActivity)BaseActivity.current).showForgotUsername();
					break;
				case R.drawable.ic_forgot_password_white_36dp:
					MobileApplication.instance.getAnalytics().logEvent(BaseActivity.current.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
							BaseActivity.current.getResources().getString(R.string.AnalyticsEventAction_ForgotPassword),
							BaseActivity.current.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOff));
					
					((MainActivity)BaseActivity.current).showForgotPassword();
					break;

				case R.layout.fragment_feedback:
					BaseActivity.current.showFragment(FeedbackActivity.class, null, null, "Customer Service", null);
					break;
				case R.layout.fragment_volume_control:
					BaseActivity.current.showFragment(VolumeControlFragment.class, null, null, "Volume Control", null);	
					break;
				case R.layout.fragment_diagnose:
					BaseActivity.current.showFragment(DiagnoseFragment.class, null, null, "Diagnose", null);	
					break;	
				case R.drawable.ic_proximity_on_36dp:
										
					// Takes the shared lock and then enters the thread guard. The finally block
					// releases them in reverse order even if toggling throws.
					CLock.getInstance().myLock();
					ThreadGuard.enter();
					try
					{
						boolean enabled = EchoCancellerControl.getInstance().isProximityEnabled();
						// Inverts the current state, so each tap flips the sensor between enabled
						// and disabled.
						enabled = enabled == false;
						EchoCancellerControl.getInstance().setProximitySensorEnabled(enabled);
						MobileApplication.instance.userControl.showToast("Proximity Sensor is " + (enabled == true ? "enabled" : "disabled"), Toast.LENGTH_SHORT, Gravity.CENTER);										
						MobileApplication.instance.getApplicationType();

						// The icon on the tapped card is swapped to match the new state. The
						// analytics event is logged only when that icon is found.
						ImageView cardViewIcon = view.findViewById(R.id.gridIcon);
						
						if (cardViewIcon != null)
						{
							if (enabled == true)
								cardViewIcon.setImageResource(R.drawable.ic_proximity_on_36dp);
							else
								cardViewIcon.setImageResource(R.drawable.ic_proximity_off_36dp);

							MobileApplication application = MobileApplication.instance;
							if (application != null)
								application.getAnalytics().logEvent(view.getResources().getString(R.string.FirebaseAnalyticsEvent_Menu),
										view.getResources().getString(R.string.AnalyticsEventAction_ProximitySensor),
										view.getResources().getString(R.string.AnalyticsEventAction_UserStateLoggedOn));

						}
					}
					finally
					{					
						ThreadGuard.exit();
						CLock.getInstance().myUnlock();
					}
					break;
				case R.layout.fragment_callerid:
					BaseActivity.current.showFragment(CallerIdFragment.class, null, null, "Caller ID", null);	
					break;	
				case R.layout.fragment_account:

					// GetWxxProductNr fills installedProduct; when it returns false, nothing
					// happens for this entry.
					if (UserAccount.getInstance().GetWxxProductNr(installedProduct))
					{
						switch(installedProduct.wxxProductNr)
						{
						// For these three product numbers, a toast with the menu name and product
						// number is shown instead of the account screen.
						case 606:
						case 193:
						case 207:
							Toast.makeText(view.getContext(), menuName + "wxxProductNr: " + installedProduct.wxxProductNr, Toast.LENGTH_SHORT).show();
							break;
						
						default:
							BaseActivity.current.showFragment(AccountActivity.class, null, null, "Account", null);
							break;
						}
					}
					
					break;	
				case R.layout.fragment_localaccess_wizard:
					BaseActivity.current.showFragment(LocalAccessFragment.class, null, null, "Local Access", null);	
					break;	
				}
			}
		});
	}

	@Override
	public GridViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// Every card uses the same grid layout; viewType is not consulted.
		View view=inflater.inflate(R.layout.settings_grid_layout, parent, false);
		return new GridViewHolder(view);
	}

	/**
	 * Any visibility other than GONE, VISIBLE and INVISIBLE alike, is treated as a request to show
	 * the entry.
	 */
	public void updateItemVisibility(int id, int visibility) {
		if (visibility == View.GONE) {
			for (SettingsFragment.SettingsItem item : (List<SettingsFragment.SettingsItem>) items) {
				if (item.getId() == id) {
					hiddenItems.add(item);
					// Removing while iterating works only because the loop breaks right after;
					// another pass of the for-each would throw ConcurrentModificationException.
					items.remove(item);
					notifyDataSetChanged();
					break;
				}
			}
		} else {
			// An entry that is already shown is not added again.
			boolean exists = false;
			for (SettingsFragment.SettingsItem item: (List<SettingsFragment.SettingsItem>) items) {
				if (item.getId() == id) {
					exists = true;
				}
			}
			if (!exists) {
				for (SettingsFragment.SettingsItem item : (List<SettingsFragment.SettingsItem>) hiddenItems) {
					if (item.getId() == id) {
						// A re-shown entry goes to the front rather than its former place, and it
						// is not removed from hiddenItems.
						items.add(0, item);
						notifyDataSetChanged();
						break;
					}
				}
			}
		}
	}

}
