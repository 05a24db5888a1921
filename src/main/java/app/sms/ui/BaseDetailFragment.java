/*
 * An abstract subclass of BaseFragment that adds no state or behaviour; its constructor only calls
 * BaseFragment's.
 */
package app.sms.ui;

import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Base of the pages shown in a detail pane (compose message, contact details, volume control,
 * login). Everything they share comes from BaseFragment.
 */
public abstract class BaseDetailFragment extends BaseFragment {

    public BaseDetailFragment() {
        super();
    }
}
