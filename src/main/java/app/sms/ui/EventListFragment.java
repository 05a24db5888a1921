/*
 * Shows recent AppLog events as one-line strings in a ListView. On each resume and refreshPage,
 * loadEvents fetches at most the configured number of events and refills the adapter in reverse
 * list order.
 */
package app.sms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import shared.MobileVoip.AppLog;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Debug page: the app's last events (AppLog), newest first, at most R.integer.eventsLimit of them.
 */
public class EventListFragment extends BaseFragment {

    private ArrayAdapter<String> eventsAdapter;

    public EventListFragment() {
        mTitle = "Events";
        // a body of the Call tab's container (ContainerFragment.setBodyFragment shows Call and Message bodies)
        m_eTabFragmentType = TabFragmentType.Call;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_eventlist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutIds(), container, false);
        eventsAdapter = new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) root.findViewById(R.id.eventlist)).setAdapter(eventsAdapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadEvents();
    }

    @Override
    public void refreshPage(boolean refresh) {
        super.refreshPage(refresh);
        loadEvents();
    }

    private void loadEvents() {
        if (eventsAdapter == null) {
            return;
        }
        // A new formatter for each load; the pattern has day, month and 24-hour time but no year.
        SimpleDateFormat time = new SimpleDateFormat("dd-MM HH:mm:ss", Locale.US);
        // The limit is read from resources on every load.
        List<AppLog.LogEvent> events = AppLog.EventLog.getLastEvents(getBaseResources().getInteger(R.integer.eventsLimit));
        // Cleared first, so each load replaces the rows rather than appending.
        eventsAdapter.clear();
        // Walks the list from the end, so the list's last event lands at the top of the view.
        for (int i = events.size() - 1; i >= 0; i--) {
            AppLog.LogEvent event = events.get(i);
            eventsAdapter.add(time.format(event.time) + " " + event.source + ": " + event.message);
        }
        eventsAdapter.notifyDataSetChanged();
    }
}
