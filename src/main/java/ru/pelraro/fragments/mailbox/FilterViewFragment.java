/*
 * Shows one mail filter read-only: its senders as disabled bubbles, its destination folder and its
 * mark-as-read setting. On a fresh start the filter is fetched by the id and account name in the
 * arguments; after recreation it is taken from saved state under "state_filter". The edit action
 * opens the editor with request code 100. When the editor returns OK with an "updated_filter_id",
 * that filter is loaded and shown, and its id is written back into the arguments so the next edit
 * opens the updated filter.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.mailbox.newmail.StringPair;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.addressbook.AddressbookAutoCompleteAdapter;
import ru.pelraro.mailbox.content.Filter;

public class FilterViewFragment extends Fragment {

    private Filter filter;

    private CompoundLetterView fromView;
    private TextView folderView;
    private CheckBox readCheckBox;

    private final FilterLoader.FilterLoadListener filterCallback = new FilterLoader.FilterLoadListener() {
        @Override
        public void onFilterLoaded(Filter f) {
            filter = f;
            // Writing into the arguments also means onActivityResult and later edits read the
            // current id.
            getArguments().putString("filter_id", f.getId());
            showFilter(f);
        }
    };

    public static FilterViewFragment newInstanceFromIntent(Intent intent) {
        return newInstance(intent.getStringExtra("filter_id"), intent.getStringExtra("account_name"));
    }

    public static FilterViewFragment newInstance(String filterId, String accountName) {
        FilterViewFragment f = new FilterViewFragment();
        Bundle b = new Bundle();
        b.putString("filter_id", filterId);
        b.putString("account_name", accountName);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.filter, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filter);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        toolbar.inflateMenu(R.menu.filter_view);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handle = false;
                if (menuItem.getItemId() == R.id.toolbar_action_filter_edit) {
                    String filterId = getArguments().getString("filter_id");
                    String accountName = getArguments().getString("account_name");

                    // The editor is started by an action string from resources, with the same two
                    // extras that FilterEditFragment reads from its arguments.
                    Intent filterIntent = new Intent(getString(R.string.action_edit_filter));
                    filterIntent.putExtra("filter_id", filterId);
                    filterIntent.putExtra("account_name", accountName);
                    startActivityForResult(filterIntent, 100);
                    handle = true;
                }
                return handle;
            }
        });

        fromView = (CompoundLetterView) v.findViewById(R.id.from);
        // The address icon is hidden and no autocomplete adapter is set, so no sender can be
        // picked or completed here.
        fromView.findViewById(R.id.users_icon).setVisibility(View.INVISIBLE);
        fromView.setAddressAdapter((AddressbookAutoCompleteAdapter) null);

        folderView = (TextView) v.findViewById(R.id.folder);
        readCheckBox = (CheckBox) v.findViewById(R.id.mark_as_read);

        // Called only after all views are found, because showFilter writes into them.
        restoreState(savedInstanceState);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100 && data != null) {
                // The account stays the one from the arguments; only the filter id comes from the
                // editor.
                String filterId = data.getStringExtra("updated_filter_id");
                new FilterLoader(getActivity().getApplicationContext(), filterCallback).loadFilter(filterId, getArguments().getString("account_name"));
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState == null) {
            new FilterLoader(getActivity().getApplicationContext(), filterCallback).loadFilter(getArguments().getString("filter_id"),
                    getArguments().getString("account_name"));
        } else {
            filter = (Filter)savedInstanceState.getSerializable("state_filter");
            // A null saved filter, as when the load had not finished before recreation, leaves the
            // views empty and starts no new load.
            if (filter != null) {
                showFilter(filter);
            }
        }
    }

    private void showFilter(Filter f) {
        // Old bubbles are cleared first so that showing the filter again after an edit does not
        // duplicate senders.
        fromView.removeBubbles();
        for (FilterCondition fc : f.getFrom()) {
            if(fc.isFromField()) {
                fromView.addItem(new StringPair(fc.getValue()));
            }
        }
        // Disabled after filling so the bubbles cannot be changed.
        fromView.setEnabled(false);

        folderView.setText(f.getDestFolderName(getActivity()));
        readCheckBox.setChecked(f.isMarkRead());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores null if the load has not finished yet.
        outState.putSerializable("state_filter", filter);
    }
}
