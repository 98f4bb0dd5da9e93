/*
 * Hosts one folder fragment at a time in the content area and keeps the picked paths in an
 * insertion-ordered set that survives recreation through the saved state. Fragments report picks
 * through setSelected and onSelectionChanged, and they register a select-all action. Each change
 * rebuilds the options menu, whose OK item ends the activity with the picked paths. Opening a
 * folder pushes a new fragment on the back stack, so back or up returns to the previous folder.
 */
package ru.pelraro.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Picks files from the device storage, one folder at a time; "OK" returns the paths picked, in
 * the order they were picked, as an ArrayList under EXT_FILE_SET.
 */
public abstract class FileBrowserActivity extends ActionBarActivity implements
        FolderNavigator<String>, FileSelectionStore<String> {

    private static final int MENU_DONE = 1;
    private static final int MENU_SELECT_ALL = 2;
    private static final String STATE_SELECTED = "selected";

    /**
     * Keeps the order of first picks and ignores a path picked twice.
     */
    private final Set<String> selected = new LinkedHashSet<String>();
    private View.OnClickListener selectAllListener;
    private boolean selectAllEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The set is refilled before super.onCreate brings back the fragments, so they find their
        // picks already in place.
        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList(STATE_SELECTED);
            if (saved != null) {
                selected.addAll(saved);
            }
        }
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // After recreation the fragment manager restores the shown fragment itself, and adding one
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ExternalFileBrowserFragment.newInstance(null))
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(STATE_SELECTED, new ArrayList<String>(selected));
    }

    @Override
    public void openFolder(String path) {
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, ExternalFileBrowserFragment.newInstance(path))
                .addToBackStack(null)
                .commit();
    }

    /**
     * The folder shown now becomes the title.
     */
    public void onFolderOpened(String path) {
        setTitle(path);
    }

    @Override
    public boolean isSelected(String path) {
        return selected.contains(path);
    }

    @Override
    public void setSelected(String path, boolean isSelected) {
        if (isSelected) {
            selected.add(path);
        } else {
            selected.remove(path);
        }
    }

    @Override
    public void onSelectionChanged() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void setSelectAllListener(View.OnClickListener listener) {
        selectAllListener = listener;
    }

    @Override
    public void setSelectAllEnabled(boolean enabled) {
        selectAllEnabled = enabled;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, android.R.string.selectAll)
                .setEnabled(selectAllEnabled && selectAllListener != null);
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, android.R.string.ok)
                .setEnabled(!selected.isEmpty())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_SELECT_ALL:
                // The listener receives a null view. This branch is reached only through the
                // enabled item, which requires a registered listener.
                selectAllListener.onClick(null);
                return true;
            case MENU_DONE:
                // The result is a copy in picking order; for example, picking b then a gives [b,
                // a].
                setResult(RESULT_OK, new Intent().putExtra("EXT_FILE_SET", new ArrayList<String>(selected)));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
