/*
 * Screen with a master switch and a list of social networks and services that can be picked for
 * push notifications. The list is read from a JSON value in default SharedPreferences. Three
 * selections back it: the adapter's in-memory list, the stored "checked" id set, and a "reserved"
 * copy of the checked set taken just before each send so it can be rolled back. Toggling the
 * switch, or pressing Back after the selection changed, stores the sets, records this screen as
 * last modified and calls PushSettingsActivity.sendSettings. The "already_send" flag keeps one
 * visit from sending twice, and the base-class send callbacks lock the controls until a result
 * arrives.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.NetworkUtils;

public class SocialPushFilterActivity extends PushBaseSettingsActivity {


    /**
     * Name of the JSON array, inside the "push_social_networks_and_services_id" object, that lists
     * this screen's items.
     */
    private String dataSetKey;
    /**
     * SharedPreferences key of the stored set of selected item ids.
     */
    private String checkedDataSetKey;
    /**
     * SharedPreferences key of the snapshot of the checked set taken before the last send;
     * resetToReservedSelection copies it back.
     */
    private String reservedCheckedDataSetKey;
    protected String emptyDatasetTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_switch_preference_activity);
        // setupSwitch reads the stored switch value through the key set by super.onCreate, and it
        // must follow setContentView because it looks up views in this layout.
        setupSwitch(findSwitch());
        // Extras must be read before the header and adapter are built, since both use these keys
        // and the empty-list title.
        readIntentExtras();
        setupListHeader();
        // The header is added before the adapter is set, which older ListView versions require.
        setListAdapter(createListAdapter());
        // restoreState needs the adapter to exist, because a reset writes into the adapter's
        // selected list.
        restoreState();
        setListVisible(readStoredValue());
        // Each new visit starts with "already_send" false, so a later Back may send once.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("already_send", false).commit();
    }

    private SwitchCompat findSwitch() {
        return (SwitchCompat) findViewById(R.id.switch_widget);
    }

    private void setupListHeader() {
        ListView listView = getListView();
        View header = getLayoutInflater().inflate(R.layout.push_filter_header, null);
        // Setting even a null listener marks the header clickable, so taps on it do nothing.
        header.setOnClickListener(null);
        listView.addHeaderView(header);
        ((TextView) findViewById(android.R.id.empty)).setText(emptyDatasetTitle);
    }

    private void readIntentExtras() {
        dataSetKey = getIntent().getStringExtra("extra_data_set_key");
        checkedDataSetKey = getIntent().getStringExtra("extra_checked_dataset_key");
        reservedCheckedDataSetKey = getIntent().getStringExtra("extra_reserved_checked_dataset_key");
        emptyDatasetTitle = getIntent().getStringExtra("extra_empty_dataset_title");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alreadySend = prefs.getBoolean("already_send", false);
        final boolean pushRegistered = isPushRegistered();
        // A send needs network, a registered push, no earlier send during this visit and a changed
        // selection.
        if (NetworkUtils.isNetworkAvailable(this) && !alreadySend && pushRegistered && isSelectionChanged()) {
            // The reserved snapshot must take the old stored set before saveCheckedSelection
            // overwrites it with the adapter's selection.
            saveReservedSelection();
            saveCheckedSelection();
            prefs.edit().putString("push_settings_last_modified_screen", getPrefKey()).commit();
            PushSettingsActivity.sendSettings(this, prefs.getBoolean("push", true));
        } else if (!NetworkUtils.isNetworkAvailable(this) || !pushRegistered) {
            if (isSelectionChanged()) {
                resetToReservedSelection();
            }
        }
        // Whichever branch ran, the changed flag is cleared and the visit is marked as sent.
        setSelectionChanged(false);
        prefs.edit().putBoolean("already_send", true).commit();
    }

    @Override
    protected void onSettingsSendStarted() {
        // Controls stay disabled from the start of a send until the error or update callback.
        setControlsEnabled(false);
    }

    @Override
    protected void onSettingsError() {
        setControlsEnabled(true);
    }

    @Override
    protected void onSettingsUpdated() {
        setControlsEnabled(true);
        // After an update the switch is set from the stored value rather than left as the user
        // toggled it.
        getSwitch().setChecked(readStoredValue());
    }

    boolean hasCheckedItems() {
        Set<String> selectedItems = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(
                checkedDataSetKey, Collections.<String>emptySet());
        // Reads the stored set, not the adapter's in-memory selection; a missing key counts as
        // empty.
        return !selectedItems.isEmpty();
    }

    protected void setControlsEnabled(boolean value) {
        getSwitch().setEnabled(value);

        // The list's enabled state changes only while the list is visible.
        if(getListView().getVisibility() == View.VISIBLE) {
            setListEnabled(value);
        }
    }

    protected void setListEnabled(boolean value) {
        ((FilterAdapter) getListAdapter()).setEnabledState(value);
    }

    private final Map<String, String> loadSocialItems() {
        final Map<String, String> items = new TreeMap<String, String>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Expected shape: the property named by dataSetKey holds an array of objects with a
            // string "name" and an integer "id". For example
            // [{"name":"B","id":2},{"name":"A","id":1}] gives A→"1", B→"2"; the TreeMap sorts by
            // name, and a repeated name keeps its last id.
            final String json = sharedPreferences.getString("push_social_networks_and_services_id", null);
            if (json != null) {
                final JSONObject servicesJson = new JSONObject(json);
                final JSONArray servicesArray = servicesJson.getJSONArray(dataSetKey);

                for (int i = 0; i < servicesArray.length(); i++) {
                    JSONObject current = (JSONObject) servicesArray.get(i);
                    String compoundLabel = current.getString("name");
                    String id = String.valueOf(current.getInt("id"));
                    items.put(compoundLabel, id);
                }
            }
        } catch (JSONException e) {
            // A JSONException, such as a missing array for dataSetKey, ends the loop, and the
            // entries read so far are returned. An array element that is not an object throws
            // ClassCastException, which this catch does not handle.
            e.printStackTrace();
        }
        return items;
    }

    protected void restoreState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean restore = preferences.getBoolean("state_need_restored", false);
        String lastChangedPref = preferences.getString("push_settings_last_modified_screen", null);
        // Rolls back only when the restore flag is set and this screen's key was the last one
        // recorded; otherwise the flags stay as they are.
        if (restore && lastChangedPref != null && lastChangedPref.equals(getPrefKey())) {
            resetToReservedSelection();
            preferences.edit().putBoolean("state_need_restored", false).commit();
            preferences.edit().putBoolean("already_send", false).commit();
        }
    }

    protected ListAdapter createListAdapter() {
        Set<String> selectedItems = PreferenceManager.getDefaultSharedPreferences(this).getStringSet(
                checkedDataSetKey, Collections.<String>emptySet());
        // Copied into a list so the adapter gets a list rather than the stored set.
        List<String> stringList = new ArrayList<String>(selectedItems);
        List<FilterItem> filterItems = buildItems();
        return new FilterAdapter(this, filterItems, stringList);
    }

    protected void resetToReservedSelection() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> selectedItems = prefs.getStringSet(reservedCheckedDataSetKey, Collections.<String>emptySet());
        // Resetting also clears "already_send" and sets this screen's switch preference to whether
        // any id remains checked, so an empty reserved set turns the switch off.
        prefs.edit().putStringSet(checkedDataSetKey, selectedItems).commit();
        prefs.edit().putBoolean("already_send", false).commit();
        final boolean hasCheckedItems = hasCheckedItems();
        prefs.edit().putBoolean(getPrefKey(), hasCheckedItems).commit();
        setSwitchChecked(hasCheckedItems);

        // The adapter's selected list is replaced in place; no notifyDataSetChanged follows here.
        List<String> list = ((FilterAdapter) getListAdapter()).getSelectedValues();
        list.clear();
        list.addAll(selectedItems);
    }

    protected void saveReservedSelection() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> selectedItems = prefs.getStringSet(checkedDataSetKey, Collections.<String>emptySet());
        prefs.edit().putStringSet(reservedCheckedDataSetKey, selectedItems).commit();
    }

    protected void saveCheckedSelection() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        List<String> list = ((FilterAdapter) getListAdapter()).getSelectedValues();
        // The HashSet drops duplicate ids before they are stored.
        prefs.edit().putStringSet(checkedDataSetKey, new HashSet<>(list)).commit();
    }

    protected void selectAll() {
        FilterAdapter adapter = (FilterAdapter) getListAdapter();
        adapter.saveSelection();
        adapter.notifyDataSetChanged();
    }

    protected void clearSelection() {
        List<String> list = ((FilterAdapter) getListAdapter()).getSelectedValues();
        // The adapter is not refreshed here; in onCheckedChanged the list is hidden right
        // afterwards.
        list.clear();
    }

    protected boolean isSelectionChanged() {
        FilterAdapter adapter = (FilterAdapter) getListAdapter();
        return adapter.isChanged();
    }


    protected void setSelectionChanged(boolean value) {
        FilterAdapter adapter = (FilterAdapter) getListAdapter();
        adapter.setChanged(value);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
        // The row click in SwitchActivity has already toggled the switch, so on failure the switch
        // is set back and nothing is stored or sent.
        if (!NetworkUtils.isNetworkAvailable(SocialPushFilterActivity.this)) {
            getSwitch().setChecked(!isChecked);
            showNetworkError(SocialPushFilterActivity.this);
        } else if (!isPushRegistered()) {
            getSwitch().setChecked(!isChecked);
            showLoginRequired(SocialPushFilterActivity.this);
        } else {
            // Only turning the switch on marks the selection as changed.
            if (isChecked) {
                selectAll();
                setSelectionChanged(true);
            } else {
                clearSelection();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putString("push_settings_last_modified_screen", getPrefKey()).commit();
            saveReservedSelection();
            saveCheckedSelection();

            setListVisible(isChecked);
            PushSettingsActivity.sendSettings(this, isChecked);
            // Marks the send, so the following Back does not send again.
            prefs.edit().putBoolean("already_send", true).commit();
            // The superclass updates the label and stores isChecked under this screen's key.
            super.onCheckedChanged(buttonView, isChecked);
        }
    }


    protected void setListVisible(boolean visibility) {
        ListView listView = getListView();
        View empty = findViewById(android.R.id.empty);
        // The list and the empty view, which shows emptyDatasetTitle, are never visible together.
        listView.setVisibility(visibility ? View.VISIBLE : View.GONE);
        empty.setVisibility(!visibility ? View.VISIBLE : View.GONE);
    }

    private List<FilterItem> buildItems() {
        Map<String, String> filterItems = loadSocialItems();
        List<FilterItem> items = new ArrayList<FilterItem>();
        for (Map.Entry<String, String> line : filterItems.entrySet()) {
            items.add(new SocialItem(line.getKey(), line.getValue()));
        }
        return items;
    }

    /**
     * Wraps one JSON entry: getTitle returns the id, getSubtitle returns the name, and every item
     * reports itself as selected.
     */
    private static class SocialItem implements FilterItem {

        private final String label;

        private final String value;

        private SocialItem(String label, String value) {
            this.label = label;
            this.value = value;
        }

        @Override
        public String getSubtitle(Context context) {
            return label;
        }

        @Override
        public String getTitle() {
            return value;
        }

        @Override
        public boolean isSelected() {
            return true;
        }
    }
}
