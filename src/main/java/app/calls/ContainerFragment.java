package app.calls;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.sms.ui.CallDetailFragment;
import app.sms.ui.DebugSettingsFragment;
import app.sms.ui.EventListFragment;

import logging.Logger;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.BodyFragmentType;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;
import solredor.MobileVoip.ui.fragments.tabcontrol.CallTabControlFragment;

import shared.MobileVoip.BroadcastSubscription;

import app.util.ResourceUtils;

/**
 * Container for one tab. It builds the body fragment for the tab type in its arguments inside
 * body_pane, and forwards menu, back, visibility and detail calls to that body.
 */
public class ContainerFragment extends BaseFragment {

    /**
     * Null until onCreateView picks a body, and it stays null for tab types without one. Every
     * public method checks for it.
     */
    private BaseFragment bodyFragment = null;
    private View emptyDetailPaneText = null;
    /**
     * Changed only by setVisibility while a body exists. It gates the body's options menu.
     */
    private boolean menuVisible = false;
    
    /**
     * Constructor
     */
    public ContainerFragment() {
        
        // Fragments need a public no-argument constructor so the framework can recreate them.
        // State is passed through newInstance instead.
        super();
        
        // Logging
        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "]Constructor Container Fragment > Id: " + this.getId());
        
    }

    /**
     * A single layout serves every tab type. The body differs only in the fragment put into
     * body_pane.
     */
    public static int getLayoutIds() {
        
        return(R.layout.fragment_container);
        
    }
    
    /**
     * Only the tab type is stored. bMenuVisible is just logged, and the container starts with its
     * menu hidden until setVisibility(true).
     */
    public final static ContainerFragment newInstance(TabFragmentType eSelectedFragmentType, boolean bMenuVisible) {
        
        Logger.debug("CONTAINER", "ContainerFragment > newInstance Container type: " + eSelectedFragmentType.toString() + ", visible: " + bMenuVisible);

        ContainerFragment oContainerFragment = new ContainerFragment();
        
        // Arguments, unlike constructor parameters, are kept when the framework recreates the
        // fragment. onCreate, onResume and onCreateView read the same "TabFragmentType" key.
        Bundle oArguments = new Bundle(1);
        oArguments.putSerializable("TabFragmentType", eSelectedFragmentType);
        
        oContainerFragment.setArguments(oArguments);
        
        return(oContainerFragment);
        
    }

    /**
     * Hides the body pane and the center of the layout in portrait mode, and
     * the empty detail pane text.
     */
    @Override
    public void hideMainPane() {

        // Body pane and center are hidden only in portrait. In other orientations only the empty
        // detail text is hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && getView() != null) {

            // Get the body_pane and center_of_layout
            View oBodyPane        = getView().findViewById(R.id.body_pane);
            View oCenterOfLayout  = getView().findViewById(R.id.center_of_layout);

            if (oBodyPane != null) {

                oBodyPane.setVisibility(View.GONE);

            }

            if (oCenterOfLayout != null) {

                oCenterOfLayout.setVisibility(View.GONE);

            }

        }

        if (emptyDetailPaneText != null) {

            emptyDetailPaneText.setVisibility(View.GONE);

        }

    }

    /**
     * Returns an empty string, never null, when there is no body.
     */
    public String getBodyFragmentTag() {

        if (bodyFragment != null) {

            // Logging
            Logger.debug("CONTAINER", "getBodyFragmentTag (" + bodyFragment.getFragmentTag() + ")");

            return(bodyFragment.getFragmentTag());

        }

        return("");

    }

    @Override
    public boolean onBackPressed() {

        boolean bResult = false;

        if (getChildFragmentManager().getBackStackEntryCount() > 0) {

            try {

                // Pop the back stack and pick up the fragment now shown in the body pane
                FragmentManager oFragmentManager = getChildFragmentManager();
                oFragmentManager.popBackStackImmediate();
                // bodyFragment is reassigned to whatever body_pane now holds, which may be null.
                // The null check below covers that. If that fragment is not a BaseFragment the
                // cast throws and is caught, leaving bodyFragment unchanged.
                bodyFragment = (BaseFragment)oFragmentManager.findFragmentById(R.id.body_pane);
                bResult = true;

            }
            catch(Exception exc) {

                // Log the error
                Logger.error("CONTAINER", "onBackPressed() Failed -> error: " + exc.getMessage());
                // Any exception reports the back press as unhandled.
                bResult = false;

            }

        }

        // The watermark and empty detail text are shown only for a Message body whose back stack
        // is empty. Any other body, or none, hides the text.
        if (bodyFragment != null && bodyFragment.getBodyFragmentType() == BodyFragmentType.Message) {

            // Show the empty detail pane text when the back stack is empty
            if (emptyDetailPaneText != null && getChildFragmentManager().getBackStackEntryCount() == 0) {

                ResourceUtils.getDrawable(getBaseActivity(), R.drawable.ic_create_white_96dp)
                        .setColorFilter(ResourceUtils.getColor(getBaseActivity(), R.color.Watermark), PorterDuff.Mode.SRC_IN);

                emptyDetailPaneText.setVisibility(View.VISIBLE);

            }

        }
        else {

            if (emptyDetailPaneText != null) {

                emptyDetailPaneText.setVisibility(View.GONE);

            }

        }

        // Logging
        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] onBackPressed > done: " + bResult);

        return(bResult);

    }

    @Override
    public void onCreateOptionsMenu(Menu oMenu, MenuInflater oInflater) {

        super.onCreateOptionsMenu(oMenu, oInflater);

        // Only a container marked visible lets its body add menu items, so hidden containers add
        // none.
        if (menuVisible && bodyFragment != null) {

            Logger.debug("CONTAINER", "onCreateOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + ")" + ", " + Boolean.toString(menuVisible));

            bodyFragment.CreateOptionsMenu(oMenu, oInflater); 

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem oItem) {

        if (bodyFragment != null) {

            Logger.debug("CONTAINER", "onOptionsItemSelected (" + bodyFragment.getTabFragmentType().toString() + ")");

            bodyFragment.OptionsItemSelected(oItem); 

        }

        // Always false, whatever the body fragment did with the item, so normal menu processing
        // continues past this fragment.
        return(false);

    }

    @Override
    public void onPrepareOptionsMenu(Menu oMenu) {

        if (bodyFragment != null) {

            Logger.debug("CONTAINER", "onPrepareOptionsMenu (" + bodyFragment.getTabFragmentType().toString() + ")");

        }

        super.onPrepareOptionsMenu(oMenu);

    }

    @Override
    public void onCreate(Bundle oSavedInstance) {

        super.onCreate(oSavedInstance);

        // On a first create nothing is read here. onCreateView takes the type from the arguments.
        if (oSavedInstance != null) {

            // Retrieve the saved attributes...
            m_eTabFragmentType = (TabFragmentType)oSavedInstance.getSerializable("TabFragmentType");
            
            // The saved state lacks the tab type, so fall back to the arguments, where onPause
            // stores both types.
            if (m_eTabFragmentType == null) {
            
                // Retrieve from arguments...
                Bundle oArguments = getArguments();
                m_eTabFragmentType = (TabFragmentType)oArguments.getSerializable("TabFragmentType");
                m_eBodyFragmentType = (BodyFragmentType)oArguments.getSerializable("BodyFragmentType");

            }
            
            // After a restore both types are non-null. Missing values become Unknown.
            if (m_eTabFragmentType == null) {
                
                m_eTabFragmentType = TabFragmentType.Unknown;
                
            }
            
            if (m_eBodyFragmentType == null) {
                
                m_eBodyFragmentType = BodyFragmentType.Unknown;
                
            }

        }

        // Logging
        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + m_eTabFragmentType + " Body Type: " + m_eBodyFragmentType );

    }
    
    /**
     * OnResume: Override of the default BaseFragment method, defines what happens when the fragment
     * was resumed...
     */
    public void onResume() {

        super.onResume(); 

        // From arguments...
        Bundle oBundle = getArguments();

        // The view id is re-applied on every resume from the arguments. After onPause has run,
        // this is the body's tab type.
        if (oBundle != null) {

            // Return the launched type
            TabFragmentType eType = (TabFragmentType)oBundle.getSerializable("TabFragmentType");

            if (eType == null) {

                eType = TabFragmentType.Unknown;

            }

            // Set the ID to the specific type
            if (getView() != null) {

                // The id is the enum's value, the same scheme as in onCreateView. Unknown is used
                // when no type is stored.
                getView().setId(eType.getValue());

            }

        }

        if (bodyFragment != null) {

            // Logging
            Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onResume() > Container type: " + bodyFragment.getTabFragmentType().toString() );

        }
    }
    
    /**
     * OnPause: Override of the default BaseFragment method, defines what happens when the fragment
     * was paused...
     */
    public void onPause() {
        
        super.onPause();

        if (bodyFragment != null) {

            // Logging
            Logger.debug("CONTAINER", "[" + this.getClass().getName() + "] >>>>>>>>  onPause() > Container type: " + bodyFragment.getTabFragmentType().toString() );

            // To arguments...
            Bundle oOutState = getArguments();
            
            // The arguments bundle is kept with the fragment instance. Writing the body's tab type
            // here means onResume and a later onCreateView read that type back instead of the one
            // given to newInstance.
            if (oOutState != null) {
                
                oOutState.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
                oOutState.putSerializable("BodyFragmentType", bodyFragment.getBodyFragmentType());
                
            }
            else {
                
                // Not possible to store tab...
                Logger.warn("CONTAINER", "[" + this.getClass().getName() + "] >  onPause() > No bundle available!!" );
                
            }

        }

    }
    
    /**
     * OnCreateView is called after the OnCreate method, creates the layout
     * for this fragment.
     */
    @Override
    public View onCreateView(LayoutInflater oInflater, ViewGroup oContainer, Bundle oSavedInstance) {
        
        // This fragment contributes to the options menu
        setHasOptionsMenu(true);
           
        // Set the default type
        m_eTabFragmentType = TabFragmentType.Unknown;
        
        // Retrieve the view of the inflater
        View oInflatedView = oInflater.inflate(getLayoutIds(), oContainer, false);
        
        // From arguments...
        Bundle oBundle = getArguments();

        if (oBundle != null) {
            
            // Return the launched type
            m_eTabFragmentType = (TabFragmentType)oBundle.getSerializable("TabFragmentType");
            
        }
        
        // This replaces anything onCreate restored, so the arguments, not the saved state, decide
        // which body is built.
        if (m_eTabFragmentType == null) {
            
            m_eTabFragmentType = TabFragmentType.Unknown;
            
        }
        
        // Set the ID to the specific type
        oInflatedView.setId(m_eTabFragmentType.getValue());

        // Logging
        Logger.debug("CONTAINER", "[" + this.getClass().getName() + "]onCreateView >>> Container type: " + m_eTabFragmentType.toString() );
        
        // Get the fragment manager
        FragmentManager oFragmentManager = getChildFragmentManager();
        
        // Create a fragment transaction
        FragmentTransaction oFragmentTransaction = oFragmentManager.beginTransaction();
        
        // Get the empty detail pane text view
        emptyDetailPaneText = oInflatedView.findViewById(R.id.empty_detail_pane_text);
        
        // Put the body fragment for the type into the body pane
        switch(m_eTabFragmentType) {
        
            case Call: {
                
                // Get the default Tab Control body fragment
                bodyFragment = (BaseFragment)oFragmentManager.findFragmentByTag(CallTabControlFragment.class.getName());
                
                // A new fragment is made only when none comes back for the class-name key.
                // Otherwise the existing instance is kept as the body, so a restored child is not
                // added twice.
                if (bodyFragment == null) {
                    // Logging
                    Logger.debug("CONTAINER", "Creating Container Fragment (Creating new CallTabControlFragment)");

                    // Create the new fragment
                    bodyFragment = new CallTabControlFragment();
                    
                    // Add the new fragment
                    oFragmentTransaction.replace(R.id.body_pane,
                                                       bodyFragment,
                                                       bodyFragment.getClass().getName());

                }
                
                // Store the type
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
                
            } break;
            
            case Message: {
                
                // Get the messages fragment
                bodyFragment = (BaseFragment)oFragmentManager.findFragmentByTag(MessagesFragment.class.getName());
                
                // Re-create it?
                if (bodyFragment == null ||
                    bodyFragment.getClass().getName() != MessagesFragment.class.getName()) {

                    // Logging
                    Logger.debug("CONTAINER", "Creating Container Fragment (Creating new MessagesFragment)");

                    // Create the new fragment
                    bodyFragment = new MessagesFragment();
                    
                    // Add the new fragment
                    oFragmentTransaction.replace(R.id.body_pane,
                                                       bodyFragment,
                                                       bodyFragment.getClass().getName());

                }
                
                // Store the type
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();

            } break;
            
            case MobileTopUp: {
                
                // Get the mobile top-up fragment
                bodyFragment = (BaseFragment)oFragmentManager.findFragmentByTag(MobileTopUpFragment.class.getName());
                
                if (bodyFragment == null ||
                    bodyFragment.getClass().getName() != MobileTopUpFragment.class.getName()) {
                    // Logging
                    Logger.debug("CONTAINER", "Creating Container Fragment (Creating new MobileTopUpFragment)");

                    // Create the new fragment
                    bodyFragment = new MobileTopUpFragment();
                    
                    // Add the new fragment
                    oFragmentTransaction.replace(R.id.body_pane,
                                                       bodyFragment,
                                                       bodyFragment.getClass().getName());

                }
                
                // Store the type
                m_eBodyFragmentType = bodyFragment.getBodyFragmentType();

            } break;
            
            // For any other tab type there is no body. Menu, back, visibility and detail calls
            // then only log.
            default: {
                
                // Set to null (fallback)
                bodyFragment = null;
                m_eBodyFragmentType = BodyFragmentType.Unknown;
                
            } break;
            
        }
        
        // Commit the transaction
        oFragmentTransaction.commit();
        
        // Return the resulting view
        return(oInflatedView);
    }

    /**
     * OnSaveInstanceState is called when the activity going to the background, after
     * the activity comes back the onCreate method is called here the bundle will
     * the same as saved here...
     *
     * This method is used to store persistent data to support on activity removal.
     */
    @Override
    public void onSaveInstanceState(Bundle oOutState) {

        // Store info
        super.onSaveInstanceState(oOutState);

        // Nothing is saved without a body. onCreate then falls back to the arguments.
        if (bodyFragment != null) {

            oOutState.putSerializable("TabFragmentType", bodyFragment.getTabFragmentType());
            oOutState.putSerializable("BodyFragmentType", bodyFragment.getBodyFragmentType());

        }

    }

    /**
     * Returns Unknown rather than null when there is no body.
     */
    public TabFragmentType getFragmentType() {		

        TabFragmentType eType = TabFragmentType.Unknown;

        // Don't do anything if the body fragment is null
        if (bodyFragment != null) {

            // Logging
            Logger.debug("CONTAINER", "getFragmentType (" + bodyFragment.getTabFragmentType().toString() + ")");

            // Return the current type
            eType = bodyFragment.getTabFragmentType();
        }

        // Return our found type
        return(eType);
    }

    /**
     * This reflects the last setVisibility call made while a body existed, not the view's actual
     * visibility.
     */
    public boolean isContainerVisible() {
        
        return(menuVisible);
        
    }

    @Override
    protected void registerBroadcastReceivers(BroadcastSubscription oReceiver) {
        
        super.registerBroadcastReceivers(oReceiver);
        
    }

    public void removeDetailFragment(Intent oIntent) {

        // Don't do anything if the body fragment is null
        if (bodyFragment != null) {
            
            // Logging
            Logger.debug("CONTAINER", "removeDetailFragment ( " + bodyFragment.getTabFragmentType().toString() + " )");

            if (oIntent != null) {

                switch(bodyFragment.getTabFragmentType()) {

                case Call:
                case Message: {

                    bodyFragment.removeDetailFragment(oIntent);

                } break;

                case MobileTopUp: {

                    // Nothing to remove

                } break;

                default: {

                    // Fatal error...
                    Logger.error("CONTAINER", 
                                                  " ******** removeDetailFragment: Unsupported mTabFragmentType: " +
                                                  bodyFragment.getClass().getName() + 
                                                  " ********, Should not be possible!");

                } break;


                }

            }

        }
        else {

            // No body fragment to act on
            Logger.warn("CONTAINER", "removeDetailFragment could not be removed, BodyFragment is NULL.");

        }

    }

    /**
     * In portrait only DebugSettingsFragment, EventListFragment and CallDetailFragment go on the
     * back stack. In any other orientation every fragment does. For example, a MessagesFragment in
     * portrait is swapped in without a back entry, so Back will not return to the previous body.
     */
    public void setBodyFragmentFor(BaseFragment oBodyFragment,
                                                    Intent oIntent) {

        boolean bDirectAddToStack = true;

        // Check if the user is operating in portrait mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Only these types are added to the back-stack in portrait mode
            if (oBodyFragment.getClass() != DebugSettingsFragment.class &&
                oBodyFragment.getClass() != EventListFragment.class &&
                oBodyFragment.getClass() != CallDetailFragment.class) {

                bDirectAddToStack = false;

            }

        }

        setBodyFragment(oBodyFragment, oIntent, bDirectAddToStack);

    }

    /**
     * With no body, menuVisible keeps its previous value. The page is refreshed only when becoming
     * visible, never when hidden.
     */
    @Override
    public void setVisibility(boolean bIsVisible) {
        
        if(bodyFragment != null) {
            
            menuVisible = bIsVisible;            

            // Logging
            Logger.debug("CONTAINER",  "Refresh setVisibility ("   +
                                                   bodyFragment.getTabFragmentType().toString()  +
                                                   ")" + ", " + 
                                                   Boolean.toString(menuVisible));
            
            if(bIsVisible) {
                
                // Refresh...
                bodyFragment.refreshPage(bIsVisible);
        
            }        

        }
        else {
            
            // No body fragment to act on
            Logger.warn("CONTAINER", "setVisibility could not be set, BodyFragment is NULL.");
            
        }

    }
    
    /**
     * Shows the body pane and the center of the layout.
     */
    @Override
    public void showMainPane() {
        
        // Unlike hideMainPane there is no orientation check, and the empty detail text is left as
        // it is.
        if(getView() != null) {
        
            // Get the fragment view
            View oFragmentView = getView();
            
            // Get the body_pane and center_of_layout for use
            View oBodyPane        = oFragmentView.findViewById(R.id.body_pane);
            View oCenterOfLayout  = oFragmentView.findViewById(R.id.center_of_layout);
            
            // Check that there were views
            if (oBodyPane != null) {
                
                oBodyPane.setVisibility(View.VISIBLE);
                
            }
            
            if(oCenterOfLayout != null) {
                
                oCenterOfLayout.setVisibility(View.VISIBLE);
                
            }
            
        }

    }

    /**
     * Replaces the body fragment, optionally adding it to the back stack.
     */
    public void setBodyFragment(BaseFragment oBodyFragment,
                                                 Intent oIntent,
                                                 boolean bDirectAddToStack) {

        // Don't do anything if the body fragment is null
        if (oBodyFragment != null) {
            
            // Store the new body fragment
            bodyFragment = oBodyFragment;
            
            // Store the type
            m_eBodyFragmentType = bodyFragment.getBodyFragmentType();
            
            // Logging
            Logger.debug("CONTAINER", "setBodyFragment (" + bodyFragment.getTabFragmentType().toString() + ") to: " + bodyFragment.getClass().getName() );

            // bodyFragment and m_eBodyFragmentType are already updated before this switch. For
            // MobileTopUp and unsupported types no transaction runs, so they can then name a
            // fragment that is not in body_pane.
            switch(bodyFragment.getTabFragmentType()) {

            case Call:
            case Message: {

                // Get the fragment manager
                FragmentManager oFragmentManager = getChildFragmentManager();
                
                // Create a fragment transaction
                FragmentTransaction oFragmentTransaction = oFragmentManager.beginTransaction();
                
                // Get the current selected item
                BaseFragment oSelectedFragment = (BaseFragment)oFragmentManager.findFragmentById(R.id.body_pane);

                // Check for null
                if (oSelectedFragment != null) {

                    // The back stack is cleared when leaving DebugSettingsFragment for anything
                    // but CallDetailFragment, when leaving CallDetailFragment for anything but
                    // EventListFragment, and always when leaving EventListFragment. So the chain
                    // DebugSettings, CallDetail, EventList keeps its history and every other move
                    // starts fresh. Any exception is only logged, and the replace below still
                    // runs.
                    try {

                        // Clear the whole back stack for these transitions
                        if (((oSelectedFragment.getClass() == DebugSettingsFragment.class) && (oBodyFragment.getClass() != CallDetailFragment.class)) ||
                            ((oSelectedFragment.getClass() == CallDetailFragment.class)  && (oBodyFragment.getClass() != EventListFragment.class)) ||
                            (oSelectedFragment.getClass() == EventListFragment.class)) {

                            // Pop the back stack
                            oFragmentManager.popBackStack(oFragmentManager.getBackStackEntryAt(0).getName(),
                                                                FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        }

                    }
                    catch(Exception exc) {

                        // Log the error
                        Logger.error("CONTAINER", "Error: " + exc.getMessage());

                    }

                }

                // Add the new fragment
                oFragmentTransaction.replace(R.id.body_pane,
                                                   bodyFragment,
                                                   bodyFragment.getClass().getName());

                // Add it to the back stack when requested
                if (bDirectAddToStack) {

                    oFragmentTransaction.addToBackStack(bodyFragment.getTag());

                }

                // Commit the transaction
                oFragmentTransaction.commit();

            } break;

            case MobileTopUp: {

                // Nothing to replace

            } break;

            default: {

                // Logging
                Logger.error("CONTAINER", 
                                              " ******** setBodyFragment: Unsupported mTabFragmentType: " +
                                              bodyFragment.getClass().getName() + ", " +
                                              bodyFragment.getTabFragmentType().toString() +
                                              " ********, Should not be possible!");

            } break;

            }

        }
        else {

            // No body fragment to act on
            Logger.warn("CONTAINER", "setBodyFragment could not be set, BodyFragment is NULL.");

        }
    }

    /**
     * Only a Message body takes a detail fragment. Call and MobileTopUp ignore it.
     */
    public void attachDetailFragment(Fragment oDetailFragment) {

        // Don't do anything if the body fragment is null
        if (bodyFragment != null) {

            // Logging
            Logger.debug("CONTAINER", "setDetailFragment (" + bodyFragment.getTabFragmentType().toString() + ")" );

            // The empty text is hidden for any non-null detail, even for Call and MobileTopUp
            // bodies where nothing is attached.
            if (oDetailFragment != null) {

                // Hide the empty detail pane text
                if (emptyDetailPaneText != null) {

                    emptyDetailPaneText.setVisibility(View.GONE);

                }

                switch(bodyFragment.getTabFragmentType()) {

                // A Message tab is assumed to have a MessagesFragment as body. Any other body
                // class throws here.
                case Message: {

                    ((MessagesFragment)bodyFragment).openDetailFragment(oDetailFragment);

                } break;

                case Call:
                case MobileTopUp: {

                    // Do nothing

                } break;

                default: {

                    // Fatal error...
                    Logger.error("CONTAINER", 
                                                  " ******** setDetailFragment: Unsupported mTabFragmentType: " +
                                                  bodyFragment.getClass().getName() + 
                                                  " ********, Should not be possible!");

                } break;

                }

            }

        }
        else {

            // No body fragment to act on
            Logger.warn("CONTAINER", "setDetailFragment could not be set, BodyFragment is NULL.");

        }

     }
    
    @Override
    public boolean onKeyboardVisibilityChanged(final boolean bKeyboardVisible) {

        // When the base class has handled the event, the footer and relayout are skipped entirely.
        if (super.onKeyboardVisibilityChanged(bKeyboardVisible)) {

            // Event handle in the inherited class, stop notification here...
            return(true);

        }

        // Return value
        boolean bResult = false;

        // Get the outer count layout...
        View oOuterLayout = getView();
        // The relayout target is the whole view by default. It becomes the footer pane only when
        // the footer was just made visible.
        View oRelayoutTarget = oOuterLayout;

        if (oOuterLayout != null) {

            // Get the footer_pane to show/hide... (to make much more room available if the user)
            // needs it...
            View oFooterPane = getView().findViewById(R.id.footer_pane);

            if (bKeyboardVisible) {

                // Hide when the keyboard is visible
                Logger.debug("Footer", "Hiding footer");

                if (oFooterPane != null) {

                    oFooterPane.setVisibility(View.GONE);

                }

            }
            else {

                // Show when the keyboard is not visible
                Logger.debug("Footer", "Showing footer");

                if (oFooterPane != null) {

                    oFooterPane.setVisibility(View.VISIBLE);

                    // Change the relayout target to the footer pane
                    oRelayoutTarget = oFooterPane;

                }

            }

        }

        if (oRelayoutTarget != null) {

            final View oRelayoutView = oRelayoutTarget;

            // Posted with a 1 ms delay so it runs after the current pass. oRelayoutTarget is non-null
            // only when getView() was non-null, so this call has a view.
            getView().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // if we are in a layout, we will invalidate once we finish...
                    if (!oRelayoutView.isInLayout()) {

                        // Request a layout
                        oRelayoutView.requestLayout();

                    }

                    // Invalidate the relayout target
                    oRelayoutView.invalidate();

                }

            }, 1);
        }

        // Return our status
        return (bResult);

    }
    
    /**
     * nVisibility takes a View visibility constant such as VISIBLE or GONE. Nothing happens when
     * there is no view or no footer pane.
     */
    public void setFooterVisibility(int nVisibility) {
        
        View oOuterLayout = getView();
        
        if (oOuterLayout != null) {

            // Get the footer_pane to show/hide... (to make much more room available if the user)
            // needs it...
            View oFooterPane = oOuterLayout.findViewById(R.id.footer_pane);

            if (oFooterPane != null) {
            
                oFooterPane.setVisibility(nVisibility);
                
            }
            
        }
        
    }

}
