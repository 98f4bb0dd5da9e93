/*
 * Gallery grid fragment that adds quick selection on top of the base fragment's view. When the
 * fragment is selectable, a GridSelectionListener is attached to the selector view; it turns grid
 * positions into MediaObjectInfo items and sends select, deselect and lookup calls to the shared
 * selection manager.
 */
package ru.pelraro.mediabrowser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.my.mail.R;

import ru.pelraro.filemanager.GalleryBrowserMediaFragment;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.fragments.view.MultiSelectGridView;

public class MediaBrowserFragment extends GalleryBrowserMediaFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        MultiSelectGridView listView = (MultiSelectGridView) view.findViewById(R.id.selector);
        GridView gridView = (GridView) view.findViewById(R.id.gallery);
        // Both views must be in the inflated layout; passing null turns quick selection off when
        // the fragment is not selectable.
        listView.setQuickSelectable(isSelectable() ? new GridSelectionListener(gridView) : null);
        return view;
    }

    private class GridSelectionListener extends MultiSelectGridView.AdapterQuickSelectable {

        private final GridView gridView;

        public GridSelectionListener(GridView gridView) {
            super(gridView);
            this.gridView = gridView;
        }

        @Override
        public void select(long index) {
            setSelected(getMediaObject(index), true);
        }

        @Override
        public void deselect(long index) {
            setSelected(getMediaObject(index), false);
        }

        @Override
        public boolean isSelected(long index) {
            return getSelectionManager().isSelected(getMediaObject(index));
        }

        /**
         * Order: store the new state, refresh the grid so the item redraws, then call
         * onSelectionChanged.
         */
        private void setSelected(MediaObjectInfo item, boolean checked) {
            getSelectionManager().setSelected(item, checked);
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
            getSelectionManager().onSelectionChanged();
        }

        private MediaObjectInfo getMediaObject(long index) {
            // The long position is narrowed to int and must lie within the adapter's range.
            return (MediaObjectInfo) gridView.getItemAtPosition((int) index);
        }
    }
}
