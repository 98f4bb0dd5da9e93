/*
 * Edits an existing mail filter by reusing the new-filter form. On a fresh start it loads the
 * filter by the id and account name in its arguments, then fills the sender bubbles, the
 * mark-as-read box and the destination folder from it. The loaded filter is kept as the baseline
 * and is saved and restored under "filter". The showProgressDialog override compares the form's
 * parameters with that baseline and opens a FilterUpdateDialog only if something changed. The
 * dialog's OK result, with request code 103, is passed on as the activity's result.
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

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.ctrl.dialogs.BaseMailDialog;
import ru.pelraro.ctrl.dialogs.FilterUpdateDialog;
import ru.pelraro.fragments.mailbox.newmail.StringPair;
import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.util.Flurry;

public class FilterEditFragment extends NewFilterFragment {

    /**
     * Baseline that the form is compared with; null until the loader calls back or saved state
     * restores it.
     */
    private Filter filter;

    private FilterLoader.FilterLoadListener filterCallback = new FilterLoader.FilterLoadListener() {
        @Override
        public void onFilterLoaded(Filter f) {
            // Both the folder's name and its id are set, so the saved parameters carry the same
            // folder; the save button's state is refreshed afterwards.
            filter = f;
            addFromConditions(f);
            getMarkAsReadBox().setChecked(f.isMarkRead());
            getFolderView().setText(f.getDestFolderName(getActivity()));
            setFolderId(f.getDestFolder());
            updateSaveButton();
        }
    };

    private void addFromConditions(Filter f) {
        for (FilterCondition fc : f.getFrom()) {
            // Only conditions on the sender field become bubbles; other kinds of condition are not
            // shown in this form.
            if(fc.isFromField()) {
                getFromView().addItem(new StringPair(fc.getValue()));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("filter", filter);
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        // Without saved state nothing is restored here, and onCreateView starts the load instead.
        if (savedInstanceState != null) {
            super.restoreState(savedInstanceState);
            restoreFilter(savedInstanceState);
        }
    }

    private void restoreFilter(Bundle savedInstanceState) {
        filter = (Filter) savedInstanceState.getSerializable("filter");
    }

    public static Fragment newInstance(String filterId, String accountName) {
        Fragment fragment = new FilterEditFragment();
        Bundle b = new Bundle();
        b.putString("filter_id", filterId);
        b.putString("account_name", accountName);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Skipped on recreation, because restoreState has already brought the filter back from
        // saved state.
        if (savedInstanceState == null) {
            new FilterLoader(getActivity().getApplicationContext(), filterCallback).loadFilter(getArguments().getString("filter_id"),
                    getArguments().getString("account_name"));
        }
        return v;
    }

    @Override
    protected void setupToolbar() {
        getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        getToolbar().setTitle(R.string.edit_filter);
        // Clearing before inflating keeps repeated calls from stacking menu items, so only the
        // filter_edit menu is present.
        getToolbar().getMenu().clear();
        getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                boolean handle = false;
                if (menuItem.getItemId() == R.id.toolbar_action_save_filter) {
                    saveFilter();
                    handle = true;
                }
                return handle;
            }
        });
        getToolbar().inflateMenu(R.menu.filter_edit);
    }

    @Override
    protected void showProgressDialog() {
        FilterParameters parametres = buildParameters();
        // With no changes nothing is sent and the screen simply closes.
        if (hasChanges(parametres)) {
            BaseMailDialog dialog = FilterUpdateDialog.newInstance(getArguments().getString("account_name"), parametres, getArguments().getString("filter_id"));
            // Request code 103 routes the dialog's result back to onActivityResult below.
            dialog.setTargetFragment(this, 103);
            dialog.show(getFragmentManager(), "progress_dialog");
        } else {
            getActivity().finish();
        }
    }

    private boolean hasChanges(FilterParameters parametres) {
        // Any difference counts: a different folder, a different mark-as-read value,
        // apply-to-inbox turned on, or a different sender list; the filter must already be loaded.
        return     filter.getDestFolder() != parametres.getFolderId()
                || filter.isMarkRead() != parametres.isMarkAsRead()
                || isApplyToInbox()
                || !sameConditions(filter, parametres.getNames());
    }

    private static boolean sameConditions(Filter f, List<String> from) {
        List<String> old = new ArrayList<String>();
        for (FilterCondition fc : f.getFrom()) {
            if(fc.isFromField()) {
                old.add(fc.getValue());
            }
        }
        // List equality depends on order, so senders ["a","b"] against ["b","a"] count as a
        // change.
        return old.equals(from);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 103 && data != null) {
                // The dialog's data becomes the activity's result, so the screen that opened this
                // editor receives it when the activity finishes.
                getActivity().setResult(Activity.RESULT_OK, data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void logFilterCreated() {
        Flurry.logFiltersEdit();
    }
}
