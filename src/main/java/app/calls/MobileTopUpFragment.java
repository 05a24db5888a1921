/*
 * Shows the number a Mobile Top Up is for, kept in phoneNumber whether or not the view exists yet.
 * onCreateView uses the stored TopUp_PhoneNumber only when nothing was set before. It then applies
 * the fragment's arguments, which win when they carry a number.
 */
package app.calls;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import shared.MobileVoip.MobileApplication;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * The Mobile Top Up tab: the mobile number to top up. The number comes as "phonenumber" through
 * applyParams, or, when the tab was selected by navigateToTab, from the app storage where that
 * cached it as "TopUp_PhoneNumber".
 */
public class MobileTopUpFragment extends BaseFragment
{
	private String phoneNumber = null;
	private TextView phoneNumberView = null;

	public MobileTopUpFragment()
	{
		m_eTabFragmentType = TabFragmentType.MobileTopUp;
		mTitle = "Mobile Top Up";
	}

	public static int getLayoutIds()
	{
		return R.layout.fragment_mobiletopup;
	}

	/**
	 * Takes the number of the "phonenumber" key; without one the number stays as it is.
	 */
	public void applyParams(Bundle params)
	{
		if (params != null && params.getString("phonenumber") != null)
		{
			phoneNumber = params.getString("phonenumber");
		}
		// Null until onCreateView runs, so an earlier call only stores the number, and
		// onCreateView shows it once the view exists.
		if (phoneNumberView != null)
		{
			phoneNumberView.setText(phoneNumber);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(getLayoutIds(), container, false);
		phoneNumberView = view.findViewById(R.id.topup_phonenumber);

		// Checked before the arguments are applied, so a number given to applyParams before the
		// view existed is not replaced by the stored one.
		if (phoneNumber == null)
		{
			phoneNumber = MobileApplication.instance.storage.getString("TopUp_PhoneNumber", null);
		}
		applyParams(getArguments());

		return view;
	}
}
