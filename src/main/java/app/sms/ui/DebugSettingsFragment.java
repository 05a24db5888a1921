/*
 * Lists the app's settings in a ListView through an ArrayAdapter that is cleared and refilled on
 * each resume and refreshPage. loadSettings asks AppSettings for two maps, and addRows turns each
 * map into labelled rows.
 */
package app.sms.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import app.call.AppSettings;

import solredor.Jumblo.R;
import solredor.MobileVoip.enums.TabFragmentType;
import solredor.MobileVoip.ui.fragments.tabcontrol.BaseFragment;

/**
 * Debug page: every setting the app runs with, the server's (label) settings first, then the
 * user's, as "name = value" rows in name order.
 */
public class DebugSettingsFragment extends BaseFragment {

    private ArrayAdapter<String> settingsAdapter;

    public DebugSettingsFragment() {
        mTitle = "Debug Settings";
        // a body of the Call tab's container (ContainerFragment.setBodyFragment shows Call and Message bodies)
        m_eTabFragmentType = TabFragmentType.Call;
    }

    public static int getLayoutIds() {
        return R.layout.detail_fragment_debugsettings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutIds(), container, false);
        // The adapter owns the list behind the ListView, and rows are added only through it.
        settingsAdapter = new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        ((ListView) root.findViewById(R.id.debugsettings_list)).setAdapter(settingsAdapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadSettings();
    }

    @Override
    public void refreshPage(boolean refresh) {
        super.refreshPage(refresh);
        loadSettings();
    }

    private void loadSettings() {
        if (settingsAdapter == null || getApp() == null) {
            return;
        }
        AppSettings settings = getApp().settings;
        // Cleared first so that repeated refreshes replace the rows instead of stacking
        // duplicates.
        settingsAdapter.clear();
        addRows("Server", settings.serverSettings());
        addRows("User", settings.userSettings());
        settingsAdapter.notifyDataSetChanged();
    }

    private void addRows(String source, Map<String, ?> values) {
        // A missing map adds no rows and does not stop the other source.
        if (values == null) {
            return;
        }
        // Copied into a TreeMap to sort by key whatever the source order. For example, keys "b"
        // and "a" give "Server: a = …" before "Server: b = …". Values print through their
        // toString.
        for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(values).entrySet()) {
            settingsAdapter.add(source + ": " + entry.getKey() + " = " + entry.getValue());
        }
    }
}
