/*
 * Builds the Call tab's inner two-page pager. The layout comes from
 * TabControlFragment.getLayoutIds, the tab strip is tied to the pager, and the adapter creates the
 * Recent and Contacts pages in the child fragment manager.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.calls.CallHistoryFragment;
import app.calls.ContactsFragment;
import app.calls.ContainerFragment;

import logging.Logger;

import solredor.Jumblo.R;

import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;

/**
 * Body of the Call tab of TabControlFragment: a second tab control with the pages Recent
 * (CallHistoryFragment) and Contacts (ContactsFragment), in the same pager-and-strip layout as
 * TabControlFragment. Details of its pages are popped from this fragment's own back stack
 * (BaseFragment.removeDetailFragment).
 */
public class CallTabControlFragment extends BaseFragment {

    public CallTabControlFragment() {
        // Set in the constructor so the types are in place however the framework recreates the
        // fragment, which it does through this no-argument constructor.
        m_eTabFragmentType = TabFragmentType.Call;
        m_eBodyFragmentType = BodyFragmentType.History;
    }

    /**
     * The page TabControlFragment shows for the Call tab: a ContainerFragment of that type, which
     * puts a CallTabControlFragment into its body pane (ContainerFragment.onCreateView).
     */
    public static Fragment newInstance(TabFragmentType type) {
        // Returns the container rather than this class, and the container creates this fragment in
        // turn.
        return ContainerFragment.newInstance(type, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");
        View root = inflater.inflate(TabControlFragment.getLayoutIds(), container, false);

        ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
        SlidingTabLayout tabs = (SlidingTabLayout) root.findViewById(R.id.sliding_tabs);

        // The child fragment manager keeps the pages nested in this fragment, so they live and go
        // with it instead of with the activity.
        pager.setAdapter(new CallPagesAdapter(getChildFragmentManager()));
        tabs.setViewPager(pager);
        return root;
    }

    private static class CallPagesAdapter extends FragmentPagerAdapter {

        CallPagesAdapter(FragmentManager fm) {
            // Only the page on screen is resumed, so work a page does on resume waits until that
            // page is selected.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is Recent and any other position is Contacts. getCount limits positions
            // to 0 and 1, and getPageTitle must keep the same order.
            if (position == 0) {
                return new CallHistoryFragment();
            }
            return new ContactsFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Recent" : "Contacts";
        }
    }
}
