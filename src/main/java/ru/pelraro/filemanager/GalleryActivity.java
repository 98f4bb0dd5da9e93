/*
 * Starts on a folders fragment, and when a folder is opened, swaps in a media grid built by the
 * subclass and pushes it on the back stack. Both screens share the params from the launching
 * intent and one ImageCache wrapped around the subclass's BitmapCache. Fragments report picks
 * through setSelected and onSelectionChanged. In single-pick mode the first non-empty selection
 * ends the activity; otherwise the menu is rebuilt so that OK and select all reflect the picks.
 * finishWithSelection turns the picked items into their paths.
 */
package ru.pelraro.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.filemanager.models.MediaObjectInfo;

/**
 * Picks photos and videos: the media folders first, then the media of one folder. In selection
 * mode several items are picked and "OK" returns them; otherwise the first item picked is
 * returned at once. The result is the set of file paths under EXT_FILE_SET.
 */
public abstract class GalleryActivity extends ActionBarActivity implements
        FolderNavigator<GalleryFoldersFragment.MediaFolderData>, FileSelectionStore<MediaObjectInfo> {

    private static final int MENU_DONE = 1;
    private static final int MENU_SELECT_ALL = 2;

    /**
     * Read from the "GALLERY_SHOW_EXTRA_PARAMS" extra, which gives null when missing, and passed
     * unchanged to every fragment.
     */
    private GalleryBaseFragment.GalleryParams params;
    private ImageCache imageCache;
    /**
     * The folder opened last, returned by getFolder.
     */
    private GalleryFoldersFragment.MediaFolderData folder;
    private final Set<MediaObjectInfo> selected = new LinkedHashSet<MediaObjectInfo>();
    private boolean selectionMode;
    private boolean singlePick;
    private boolean inFolder;
    private View.OnClickListener selectAllListener;
    /**
     * Starts true, so select all is enabled inside a folder until a fragment turns it off.
     */
    private boolean selectAllEnabled = true;

    protected abstract BitmapCache createImageAdapter();

    protected abstract GalleryBrowserMediaFragment createGridFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        params = (GalleryBaseFragment.GalleryParams) getIntent().getSerializableExtra("GALLERY_SHOW_EXTRA_PARAMS");
        imageCache = new ImageCache(createImageAdapter());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, GalleryFoldersFragment.newInstance(params))
                    .commit();
        }
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    public GalleryFoldersFragment.MediaFolderData getFolder() {
        return folder;
    }

    @Override
    public void openFolder(GalleryFoldersFragment.MediaFolderData folder) {
        this.folder = folder;
        GalleryBrowserMediaFragment grid = createGridFragment();
        Bundle args = new Bundle();
        args.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", params);
        grid.setArguments(args);
        // The grid gets the activity's shared cache directly rather than through its arguments.
        grid.setThumbStore(imageCache);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, grid)
                .addToBackStack(null)
                .commit();
        // Entering a folder is what makes select all appear in selection mode.
        setInFolder(true);
    }

    public void setInFolder(boolean inFolder) {
        this.inFolder = inFolder;
        supportInvalidateOptionsMenu();
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        supportInvalidateOptionsMenu();
    }

    /**
     * Outside selection mode a tap on an item picks it: the next selection ends the gallery.
     */
    public void enableSinglePick() {
        singlePick = true;
    }

    @Override
    public boolean isSelected(MediaObjectInfo item) {
        return selected.contains(item);
    }

    @Override
    public void setSelected(MediaObjectInfo item, boolean isSelected) {
        // Removing first means that re-selecting an item moves it to the end of the order; for
        // example, picking A, B, then A again leaves B, A.
        selected.remove(item);
        if (isSelected) {
            selected.add(item);
        }
    }

    @Override
    public void onSelectionChanged() {
        // With single pick on, the first batch that leaves anything selected returns at once,
        // skipping the OK step.
        if (singlePick && !selected.isEmpty()) {
            finishWithSelection();
        } else {
            supportInvalidateOptionsMenu();
        }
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
        // Outside selection mode the activity adds no items. Select all also needs an open folder,
        // and OK needs at least one pick.
        if (selectionMode) {
            if (inFolder) {
                menu.add(Menu.NONE, MENU_SELECT_ALL, Menu.NONE, android.R.string.selectAll)
                        .setEnabled(selectAllEnabled);
            }
            menu.add(Menu.NONE, MENU_DONE, Menu.NONE, android.R.string.ok)
                    .setEnabled(!selected.isEmpty())
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case MENU_DONE:
                finishWithSelection();
                return true;
            case MENU_SELECT_ALL:
                // A registered listener takes precedence. Otherwise the shown fragment toggles its
                // items if it is a GalleryBaseFragment, and any other fragment leaves the
                // selection unchanged.
                Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (selectAllListener != null) {
                    selectAllListener.onClick(null);
                } else if (current instanceof GalleryBaseFragment) {
                    ((GalleryBaseFragment) current).toggleAll();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void finishWithSelection() {
        // The paths go into a HashSet, so two items with the same path give one entry and the pick
        // order is not kept.
        HashSet<String> paths = new HashSet<String>();
        for (MediaObjectInfo info : selected) {
            paths.add(info.path);
        }
        setResult(RESULT_OK, new Intent().putExtra("EXT_FILE_SET", paths));
        finish();
    }
}
