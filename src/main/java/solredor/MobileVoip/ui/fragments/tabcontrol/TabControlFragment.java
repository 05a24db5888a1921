/*
 * Builds and maintains a swipeable home screen of tabs: Call always, Message when the SMS setting
 * is on, and MobileTopUp when the user is logged on, the top-up setting is enabled and access is
 * granted. onViewCreated creates a fresh TabPagerAdapter, fills it with TabPage entries and binds
 * it to the ViewPager and the sliding tab strip. onResume and the user-state broadcast later call
 * updateMobileTopUpTab to add or remove the top-up tab as the login state changes. The adapter
 * holds the ordered page list and the index of the visible page, which its page-change callback
 * updates and which drives fragment visibility and analytics. The selected tab index and the title
 * are written to the arguments bundle on pause and read back on resume.
 */
package solredor.MobileVoip.ui.fragments.tabcontrol;

import solredor.JavaVoipCommonCodebaseItf.UserAccount.IUserAccount;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.call.AppSettings;
import app.call.AppUserControl;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.enums.TabFragmentType;

import java.util.ArrayList;
import java.util.List;

import app.calls.ContainerFragment;

import shared.MobileVoip.BroadcastSubscription;
import shared.MobileVoip.BroadcastReceivers;

/**
 * Each instance has its own adapter, pager and tab strip; onViewCreated replaces them.
 */
public class TabControlFragment extends BaseFragment {
    /**
     * Created in onViewCreated, so the methods that dereference it without a null check need the
     * view to exist first; goToTab is the only one here that checks.
     */
    private TabPagerAdapter mAdapter;
    private ViewPager mPager;
    private SlidingTabLayout mSlidingTabLayout;

    /**
     * On a newly constructed fragment getArguments() is null, so an empty bundle is attached here;
     * onPause and onResume rely on it to store and restore the selected tab.
     */
    public TabControlFragment() {
        mTitle = "Home";

        if (getArguments() == null)
            setArguments(new Bundle());
    }

    /**
     * Linear scan by type that skips null entries; an empty page list yields false.
     */
    private boolean containsTabFragment(TabFragmentType type) {
        for (TabPage page : mAdapter.getItems()) {
            if (page != null) {
                if (page.getType() == type)
                    return true;
            }
        }

        return false;
    }

    public static int getLayoutIds() {
        return R.layout.fragment_tabcontrol;
    }

    /**
     * Syncs the top-up tab with a user state id and is called from onResume and the
     * CURRENT_USER_STATE broadcast. The tab is added only when the state parses to LoggedOn, the
     * setting is on, access is granted and the tab is absent. Any other parsed state removes the
     * tab if it is present.
     */
    private void updateMobileTopUpTab(int iCurrentUserState) {
        // Out-parameter for hasAccess; its contents are not read in this method.
        AppUserControl.AccessResult refMobileTopUpAccessResult = new AppUserControl.AccessResult();
        boolean isAllowed = getApp().settings.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
        boolean isUserPermitted = getApp().userControl.hasAccess(AppUserControl.AccessView.MobileTopUp, refMobileTopUpAccessResult);
        final TabFragmentType targetFragmentType = TabFragmentType.MobileTopUp;
        boolean isTabAvailable = containsTabFragment(targetFragmentType);

        if (IUserAccount.UserState.parse(iCurrentUserState) == IUserAccount.UserState.LoggedOn) {
            //
            // Logged in, show MobileTopUp tab
            //
            Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() < LOGGED ON, show MobileTopUp");

            if (isAllowed && isUserPermitted && !isTabAvailable) {
                Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() < Add MobileTopUp Tab");

                // Order matters: the page is added, then the adapter is notified, then the strip
                // is rebound so it rebuilds its titles from the new count.
                mAdapter.addTab(targetFragmentType);

                mAdapter.notifyDataSetChanged();

                mSlidingTabLayout.setViewPager(mPager);
            }
        }
        else {
            //
            // User logged off... hide MobileTopUp Tab
            //

            Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() < LOGGED OFF, hide MobileTopUp (" + Integer.toString(mAdapter.getCount()) + ")");

            if (isTabAvailable) {
                // The top-up page's position in the page list; it differs from the enum value
                // when a tab before it (Message) is missing.
                int position = 0;
                // This loop cannot run past the end because isTabAvailable guarantees a match. For
                // example, pages [Call, Message, MobileTopUp] give position 2, and [Call,
                // MobileTopUp] give 1.
                while (mAdapter.getItems().get(position).getType() != targetFragmentType)
                    position++;
                // getItem returns the page's fragment, creating one through TabPage.getFragment if
                // none exists; destroyItem detaches it from the pager before the page entry
                // disappears.
                Fragment f = mAdapter.getItem(position);
                if         (f != null) {
                    mAdapter.destroyItem(mPager, position, f);
                }

                mAdapter.removeTab(targetFragmentType);
                // When the removed page was the visible one, the stored index steps back one.
                // Example: visible page 2, top-up removed at 2, so mVisiblePage becomes 1 and the
                // pager moves there below.
                if (mAdapter.mVisiblePage == position)
                    mAdapter.mVisiblePage--;

                // Because getItemPosition returns POSITION_NONE, this notification makes the pager
                // discard and rebuild every page view for the shortened list.
                mAdapter.notifyDataSetChanged();

                mSlidingTabLayout.setViewPager(mPager);

                mPager.setCurrentItem(mAdapter.mVisiblePage);

                Logger.debug("TABCONTROL", "[" + getClass().getName() + "] > receive() -> REMOVED from tabs (" + Integer.toString(mAdapter.getCount()) + ")");
            }
        }
    }

    /**
     * Reads the tab type field of the fragment at the pager's current index; this needs
     * onViewCreated to have run.
     */
    public TabFragmentType getCurrentFragmentType() {
        int selectedTabPos = mPager.getCurrentItem();

        return ((BaseFragment)mAdapter.getItem(selectedTabPos)).m_eTabFragmentType;
    }

    public BaseFragment getCurrentTabFragment() {
        int selectedTabPos = mPager.getCurrentItem();
        return (BaseFragment)mAdapter.getItem(selectedTabPos);
    }

    /**
     * pos counts every entry, null ones included, so it stays equal to the adapter index. If no
     * page matches, or mPager is null, the loop runs to the end and only logs. A null mAdapter
     * does nothing at all.
     */
    public void goToTab(TabFragmentType type){
        if (mAdapter != null) {
            int pos = 0;
            for (TabPage page : mAdapter.getItems()) {
                if (page != null) {
                    if (page.getType() == type) {

                        // Lazy instantiation
                        if (page.getFragment() == null)
                            mAdapter.getItem(pos);

                        if (mPager != null)
                        {
                            mPager.setCurrentItem(pos);
                            return;
                        }
                    }
                }

                pos += 1;
            }

            Logger.debug("TABCTRL", "TabPage NOT found! (" + type.toString() + ")");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onCreateView() <<<<<<<<<<");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutIds(), container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        Bundle args = getArguments();
        if (args != null) {
            // Stores the pager index so onResume can restore it; mPager must already be set here.
            int selectedTab = mPager.getCurrentItem();
            args.putInt("SelectedTab", selectedTab);
            args.putCharSequence("Title", mTitle);

            Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onPause() > selectedTab: " + Integer.toString(selectedTab));
        }
        else
        {
            Logger.warn("TABCONTROL", "[" + getClass().getName() + "] >  onPause() > No bundle available!!");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        MobileVoipApplication theApp = (MobileVoipApplication)getBaseActivity().getApplication();
        int iCurrentUserState = theApp.userControl.getUserState().getId();
        // The top-up tab is updated before the saved index is restored, so the index applies to
        // the current page list.
        updateMobileTopUpTab(iCurrentUserState);

        Bundle args = getArguments();
        if (args != null) {
            // -1 marks that no selection was saved; in that case the pager keeps its current item.
            int selectedTab = args.getInt("SelectedTab", -1);
            mTitle = args.getCharSequence("Title");
            if (selectedTab >= 0) {
                mPager.setCurrentItem(selectedTab);

                Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onResume() > selectedTab: " + Integer.toString(selectedTab));
            }
        }
        // getBaseActivity() is dereferenced again here, so it must be non-null during onResume as
        // it was above.
        getBaseActivity().refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        // mPager is null until onViewCreated runs, so the index is saved only when the view
        // exists; the title is saved either way.
        if (mPager != null)
            args.putInt("SelectedTab", mPager.getCurrentItem());
        args.putCharSequence("Title", mTitle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The child fragment manager nests the tab fragments under this fragment; addTab searches
        // it so fragments restored after recreation are reused and not duplicated.
        FragmentManager fragmentManager = getChildFragmentManager();

        // Check if we are allowed to show the mobile top up tab
        AppUserControl.AccessResult refMobileTopUpAccessResult = new AppUserControl.AccessResult();

        boolean isSMSActive     = getApp().settings.isEnabled(AppSettings.SettingKey.sms);
        boolean isTopupAllowed  = getApp().settings.isEnabled(AppSettings.SettingKey.show_mobile_top_up);
        boolean isUserPermitted = getApp().userControl.hasAccess(AppUserControl.AccessView.MobileTopUp, refMobileTopUpAccessResult);

        mTitle = getResources().getString(R.string.tabcontrol_fragment_title);
        Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>>  onViewCreated() <<<<<<<<<<");

        // Find the view pager
        mPager = (ViewPager) view.findViewById(R.id.pager);

        // Find the sliding tab layout
        mSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        // Create and set the view pager adapter
        Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> Create mAdapter <<<<<<<<<<");

        // A new adapter is created on every view creation. Tabs are added after setAdapter, and
        // the notifyDataSetChanged at the end makes the pager pick them up.
        mAdapter = new TabPagerAdapter(fragmentManager);
            mPager.setAdapter(mAdapter);
            // Keeps up to two pages on each side of the current one alive; with at most three
            // tabs, all pages stay instantiated.
            mPager.setOffscreenPageLimit(2);

            mAdapter.addTab(TabFragmentType.Call);
            if (isSMSActive)
                mAdapter.addTab(TabFragmentType.Message);

            final TabFragmentType targetFragmentType = TabFragmentType.MobileTopUp;
            boolean isTabAvailable = containsTabFragment(targetFragmentType);

            Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() < No MobileTopUp permission?? -> isAllowed: " + isTopupAllowed + " IsUserPermitted: " + isUserPermitted + " isTabAvailable: " + isTabAvailable);

            // Compares the state enum directly, while updateMobileTopUpTab parses an integer id
            // into the same enum.
            if (getApp().userControl.getUserState() == IUserAccount.UserState.LoggedOn) {
                Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> SHOW MobileTopUp Tabpage");

                //
                // Logged in, show MobileTopUp tab
                //
                if (isTopupAllowed && isUserPermitted) {
                    mAdapter.addTab(targetFragmentType);
                }
            }
            else
            {
                Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> current state: " + getApp().userControl.getUserState().toUserFriendlyString() + " HIDE MobileTopUp TabPage");
                    // This branch runs only when the user is not logged on, and the top-up tab was
                    // never added above.
                    Fragment f = mAdapter.getItem(targetFragmentType.getValue());
                    if (f != null) {
                        mAdapter.destroyItem(mPager, targetFragmentType.getValue(), f);
                    }

                    // removeTab does nothing when no page of this type exists.
                    mAdapter.removeTab(targetFragmentType);
            }

            // Hides the strip based on the two settings, not on how many tabs were actually added.
            if (!isSMSActive && !isTopupAllowed) {
                mSlidingTabLayout.setVisibility(View.GONE);
            }

            // Assign the view pager to the tab strip
            Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> setViewPager(mPager) <<<<<<<<<<");

            mSlidingTabLayout.setViewPager(mPager);

            // Listen to tab changes
            Logger.debug("TABCONTROL", "[" + getClass().getName() + "] >>>>>>>> onViewCreated() -> setOnPageChangeListener for mAdapter <<<<<<<<<<");

            // The adapter is the page-change listener, so swipes and tab taps reach onPageSelected
            // and update mVisiblePage.
            mSlidingTabLayout.setOnPageChangeListener(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription subscriptions) {
        super.registerBroadcastReceivers(subscriptions);

        // The state id comes from an int extra and defaults to -1 when the extra is absent; the
        // value is then parsed by updateMobileTopUpTab.
        subscriptions.subscribe("solredor.MobileVoip.BroadCastId.CURRENT_USER_STATE", new BroadcastReceivers.ReceiverCallback() {
            public void receive(Intent intent) {
                int iCurrentUserState = intent.getIntExtra("solredor.MobileVoip.Value.CURRENT_USER_STATE", -1);

                updateMobileTopUpTab(iCurrentUserState);
            }
        });
    }

    @Override
    public void removeDetailFragment(Intent data) {
        // Forwards to the fragment on the current tab; the null check covers getItem returning
        // null for an index outside the list.
        ContainerFragment currentTab = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
        if (currentTab != null) {
            currentTab.removeDetailFragment(data);
        }
    }

    public void setDetailFragment(BaseFragment fragment) {
        // Same lookup as removeDetailFragment; the detail fragment is attached to whichever tab is
        // visible at call time.
        ContainerFragment currentTab = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
        if (currentTab != null) {
            currentTab.attachDetailFragment(fragment);
        }
    }

    public void setMainFragment(final BaseFragment fragment, final Intent args) {
        // Replaces the body of the current tab's container with the given fragment and intent
        // arguments.
        ContainerFragment currentTab = (ContainerFragment) mAdapter.getItem(mPager.getCurrentItem());
        if (currentTab != null) {
            currentTab.setBodyFragmentFor(fragment, args);
        }
    }

    /**
     * Holds the ordered TabPage list that defines tab positions, and tracks which page is visible
     * for visibility toggling and analytics.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private List<TabPage> mTabPages;
        FragmentManager mFragmentManager;
        private int mVisiblePage;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            mFragmentManager = fm;
            // The field has no initialiser, so it is always null here and a new empty list is
            // created.
            if (mTabPages == null)
                mTabPages = new ArrayList<TabPage>();
            else
                mTabPages.clear();

            // -1 means no page has been selected yet, so the first setVisiblePage skips hiding a
            // previous fragment.
            mVisiblePage = -1;
        }

        /**
         * Appends a page of the given type. It first reuses a fragment of that type already held
         * by the fragment manager, for example one restored after recreation. Each managed
         * fragment is cast to BaseFragment for the type check.
         */
        public void addTab(TabFragmentType type) {
            List<Fragment> fragments = mFragmentManager.getFragments();
            Fragment newFragment = null;
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment != null && ((BaseFragment) fragment).getTabFragmentType() == type) {
                        newFragment = fragment;
                        break;
                    }
                }
            }

            // Types not handled by the switch keep an empty title and no newly created fragment.
            String tabTitle = "";
            switch (type) {
                case Call:
                   tabTitle = getBaseResources().getString(R.string.tab_title_call);
                   if (newFragment == null) {
                       newFragment = CallTabControlFragment.newInstance(type);
                   }
                   break;

                case Message:
                  tabTitle = getBaseResources().getString(R.string.tab_title_message);
                  if (newFragment == null) {
                      newFragment = ContainerFragment.newInstance(type, false);
                  }
                  break;

                case MobileTopUp:
                    tabTitle = getBaseResources().getString(R.string.tab_title_topup);
                    if (newFragment == null) {
                        newFragment = ContainerFragment.newInstance(type, false);
                    }
                    break;
            }

            TabPage tabPage = TabPage.newInstance(newFragment, tabTitle, type);
            try {
                mTabPages.add(tabPage);
            } catch (Exception e) {
                Logger.debug("ADAPTER", "[" + getClass().getName() + "] addTab > Exception: " + e.getMessage());
            }
        }

        @Override
        public int getCount() {
            return mTabPages.size();
        }

        /**
         * Returns null for positions at or past the end of the list.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment     = null;
            String   fragmentTag  = null;
            if (mTabPages != null && position < getCount()) {
                fragment    = mTabPages.get(position).getFragment();
                fragmentTag = mTabPages.get(position).getName();
            }

            if (fragment != null) {
                Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  getItem > pos: " + Integer.toString(position) + " fragment: " + fragment.getClass().getName() + " name: " + fragmentTag);
            }

            return fragment;
        }

        /**
         * In this method you should return the position of the object that is passed as the parameter. If the object does not exist any more,
         * POSITION_NONE should be returned.
         *
         * @param object
         * @return
         */
        @Override
        public int getItemPosition(Object object) {
            // Reporting every object as gone makes each notifyDataSetChanged rebuild all page
            // views, so pages added or removed by type are always reflected, at the cost of
            // rebuilding unchanged ones.
            return POSITION_NONE;
        }

        public List<TabPage> getItems() {
            return mTabPages;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is the TabPage name taken from the string resources in addTab; there
            // is no bounds check here.
            String tabTitle = mTabPages.get(position).getName();
            Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  getPageTitle > pos: " + Integer.toString(position) + " name: " + tabTitle);

            return tabTitle;
        }

       /**
         * This method is called while the page is being scrolled.
         *
         * @param position
         */
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        /**
         * @param position This is the new position of the page that is being selected.
         */
        @Override
        public void onPageSelected(int position) {
            Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  onPageSelected(" + Integer.toString(position) + ") <<<<<<<<<<");

            // Every selection goes through setVisiblePage, which also hides the previously visible
            // fragment.
            setVisiblePage(position);
        }

        /**
         * This method is used to detect when the state of the ViewPager changes, such as moving to an IDLE state from the DRAGGING state. It may be
         * useful to execute a certain piece of code once the animation has completed such as updating
         * the data in the fragment underneath.
         *
         * @param state
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Removes only the first page of the given type. The break is required because iterating
         * on after removing from the list inside a for-each throws
         * ConcurrentModificationException.
         */
        public void removeTab(TabFragmentType type) {
            for (TabPage tabPage : mTabPages) {
                if (tabPage.getType() == type) {
                    mTabPages.remove(tabPage);

                    break;
                }
            }
        }

        /**
         * Hides the previously visible fragment when one was recorded, shows the fragment at pos
         * and records pos. It then reports an analytics event and screen, using the body
         * fragment's tag for container fragments.
         */
        public void setVisiblePage(int pos) {
            if (mVisiblePage >= 0)
            {
                BaseFragment oldFragment = (BaseFragment) getItem(mVisiblePage);
                Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(pos) + "), old visible page: " + Integer.toString(mVisiblePage) + " fragment: " + oldFragment.getClass().getName());

                oldFragment.setVisibility(false);
            }

            BaseFragment fragment = (BaseFragment)getItem(pos);
            Logger.debug("ADAPTER", "[" + getClass().getName() + "] >>>>>>>>  setVisiblePage(" + Integer.toString(pos) + "), set visible page: " + Integer.toString(pos) + " fragment: " + fragment.getClass().getName());

            fragment.setVisibility(true);

            mVisiblePage = pos;

            String analyticsTag = fragment.getFragmentTag();
            Logger.debug("FRAGMENT", "[" + getClass().getName() + "], Current fragment name: " + analyticsTag);

            if (fragment instanceof ContainerFragment) {
                analyticsTag = ((ContainerFragment) fragment).getBodyFragmentTag();
            }

            // Counts one click per selection, with the tab type as the event action.
            mTracker.trackEvent(getBaseActivity().getResources().getString(R.string.AnalyticsCategories_TabControl),
                        fragment.getTabFragmentType().toString(),
                    getBaseActivity().getResources().getString(R.string.AnalyticsEventLabel_TotalClicks),
                    1);

            mTracker.trackScreen(analyticsTag);
        }
    }

    /**
     * Pairs a tab's fragment with its display name and type; list order in the adapter gives its
     * position.
     */
    public static class TabPage {
        private Fragment fragment = null;
        private String   name     = null;
        private TabFragmentType type = null;

        public TabPage() {
        }

        public TabPage(Fragment newFragment, String newName, TabFragmentType type) {
            this.fragment = newFragment;
            this.name     = newName;
            this.type     = type;
        }

        public static final TabPage newInstance(Fragment fragment, String name, TabFragmentType type) {
            TabPage page = new TabPage(fragment, name, type);
            Logger.debug("ADAPTER", "[" + TabPage.class.getName() + "] >>>>>>>>  newInstance > fragment: " + fragment.getClass().getName() + " name: " + name);
            return page;
        }

        /**
         * Creates a fragment lazily on first access. It is always a ContainerFragment with a false
         * flag, whatever the page type.
         */
        public Fragment getFragment() {
            if (fragment == null) {
                fragment = ContainerFragment.newInstance(type, false);
            }
            return fragment;
        }

        public String getName() {
            return this.name;
        }

        public TabFragmentType getType() {
            return type;
        }

        public void setFragment(Fragment newFragment) {
            this.fragment = newFragment;
        }

        public void setName(String newName) {
            this.name = newName;
        }

        public void setType(TabFragmentType newType) {
            this.type = newType;
        }
    }
}
