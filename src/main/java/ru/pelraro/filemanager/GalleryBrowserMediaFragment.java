/*
 * Shows the images and videos of one media folder, a set of MediaStore bucket ids, in a grid whose
 * cells can be selected, and loads their thumbnails in the background. onAttach takes the folder
 * and the selection store from the host activity and reads the layout ids from the theme, and
 * onCreateView builds the grid. onStart starts loader 100 for images and loader 200 for videos,
 * and each result goes through handleCursor to populateList, which merges both cursors newest
 * first and asks for thumbnails of the visible range. loadThumbs runs one AsyncTask at a time that
 * fills thumbStore and pushes bitmaps to the image views that thumbViews maps to each media id.
 * Scrolling repeats that request through reloadThumbs, which skips a range it has already
 * requested.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.filemanager.media.OneToManyMap;
import ru.pelraro.filemanager.media.OrientedBitmap;
import ru.pelraro.filemanager.media.RotatedBitmapDrawable;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.filemanager.models.MediaThumbnail;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.util.log.Log;
import ru.filemanager.R;
import ru.pelraro.filemanager.widget.AdapterWrapper;

/**
 * Grid fragment for one folder, which is its own callback for both cursor loaders; thumbStore must
 * be set through setThumbStore before thumbnails load or cells bind, because both dereference it.
 */
@Log.LogConfig(level = Log.Level.V, tag = "GalleryBrowserMediaFragment")
public class GalleryBrowserMediaFragment extends GalleryBaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final Log logger = Log.forClass(GalleryBrowserMediaFragment.class);

    /**
     * Its bucketIds build the query's WHERE clause and its name becomes the action bar title.
     */
    private GalleryFoldersFragment.MediaFolderData folder;
    private AdapterWrapper<GridAdapter> adapter;
    private GridView gridView;
    /**
     * This is the host activity itself, cast in onAttach, so the activity must implement
     * FileSelectionStore.
     */
    private FileSelectionStore<MediaObjectInfo> selectionManager;
    /**
     * Holds one RotatedBitmapDrawable per media id, and getView casts entries to that type; an
     * entry with a null bitmap marks a thumbnail that could not be made.
     */
    private ImageCache thumbStore;

    /**
     * Filled in getView and read in onThumbLoaded, so a finished thumbnail reaches the views
     * currently bound to its id.
     */
    private final OneToManyMap<Object, CropCenterAndRotateImageView> thumbViews = new OneToManyMap<Object, CropCenterAndRotateImageView>();
    /**
     * Both layout ids come from the theme in readStyleAttributes, defaulting to gallery_list_item
     * and gallery_list.
     */
    private int itemLayoutId;
    private int galleryLayoutId;

    /**
     * Either cursor stays null until its loader delivers, or for good if the gallery params
     * exclude that media type; populateList skips a null cursor.
     */
    private Cursor imageCursor;
    private Cursor videoCursor;

    // Last requested thumbnail range, used to skip repeated requests
    private int lastFirstPosition = -1;
    /**
     * Starting at -1 means the first real range never matches; both fields are updated only when a
     * range actually yields items.
     */
    private int lastVisibleCount = -1;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        handleCursor(loader, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so a folder saved in the bundle replaces the one just
        // taken from the activity.
        if (savedInstanceState != null) {
            folder = savedInstanceState.getParcelable("folder");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // folder.name needs folder to be set by this point, through onAttach or the saved state.
        if (isAdded()) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_photos);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(folder.name);

            ((GalleryActivity) getActivity()).setSelectionMode(isSelectable());
        }
    }

    public boolean isSelectable() {
        // With no gallery params at all, selection is allowed.
        return galleryParams == null || galleryParams.allowSelection();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate.
        outState.putParcelable("folder", folder);
    }

    public void setFolder(GalleryFoldersFragment.MediaFolderData folder) {
        this.folder = folder;
    }

    public void setThumbStore(ImageCache thumbStore) {
        this.thumbStore = thumbStore;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, galleryParams keeps its earlier value, which may be null, and null
        // means every feature is allowed.
        if (getArguments() != null) {
            galleryParams = (GalleryParams) getArguments().getSerializable("GALLERY_SHOW_EXTRA_PARAMS");
        }
        // galleryLayoutId was already read from the theme in onAttach.
        View root = inflater.inflate(galleryLayoutId, container, false);
        gridView = (GridView) root.findViewById(R.id.gallery);

        adapter = new AdapterWrapper<GridAdapter>(new GridAdapter(getActivity()));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaObjectInfo info = (MediaObjectInfo) parent.getItemAtPosition(position);
                // When selection is not allowed, a click switches the activity into single-pick mode
                // and selects the item; otherwise it flips the item's selection.
                if (!isSelectable()) {
                    ((GalleryActivity) getActivity()).enableSinglePick();
                    // In single-pick mode the item is marked selected even if it already was.
                    selectionManager.setSelected(info, true);
                } else {
                    boolean isSelected = selectionManager.isSelected(info);
                    selectionManager.setSelected(info, !isSelected);
                }
                // Rebinding every cell refreshes the check marks before listeners are told the
                // selection changed.
                adapter.notifyDataSetChanged();
                selectionManager.onSelectionChanged();
            }
        });
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int position, int visibleCount, int i2) {
                // onScroll fires very often; reloadThumbs drops calls whose range has not changed.
                reloadThumbs(position, visibleCount);
            }

        });
        return root;
    }

    private void reloadThumbs(final int position, final int visibleCount) {
        logger.debug("GalleryBrowserMediaFragment:reloadThumbs start");
        if (position == lastFirstPosition && visibleCount == lastVisibleCount) {
            logger.debug("GalleryBrowserFoldersFragment:reloadThumbs start old request. Stop.");
            return;
        }
        // A null result, for an empty or unloaded list, records no range, so the same range is
        // tried again on the next scroll.
        final List<MediaObjectInfo> items = adapter.getWrappedAdapter().getVisibleItems(position, visibleCount);
        if (items != null) {
            lastFirstPosition = position;
            lastVisibleCount = visibleCount;
            // Passing true cancels the previous task, so only the newest range keeps loading;
            // scrolling from position 0 to 12 stops work on items 0..24 and starts on 12..36.
            loadThumbs(getActivity(), items.toArray(new MediaObjectInfo[]{}), new ThumbListener() {
                @Override
                public void onThumbLoaded(MediaThumbnail thumb) {
                    // One media id can map to several image views; a recycled cell's view is moved
                    // to its new id when it is bound, so only the cells showing this item get the
                    // bitmap.
                    Set<CropCenterAndRotateImageView> views = thumbViews.get(thumb.getMediaId());
                    if (views != null) {
                        for (CropCenterAndRotateImageView view : views) {
                            if (view != null) {
                                view.setImageBitmap(thumb.getBitmap());
                                view.setRotationDegrees(thumb.getOrientation());
                            }
                        }
                    }
                }

                @Override
                public void onThumbsInvalidated() {
                    // onPostExecute is not called for a cancelled task, so this full redraw
                    // happens only after a task finishes its whole range; the cells then rebind
                    // from thumbStore.
                    gridView.invalidateViews();
                }
            }, true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a GalleryActivity, which supplies the folder.
        setFolder(((GalleryActivity) activity).getFolder());
        selectionManager = (FileSelectionStore<MediaObjectInfo>) activity;
        // Done here rather than in onCreateView, because onCreateView already needs
        // galleryLayoutId.
        readStyleAttributes();
    }

    private void readStyleAttributes() {
        TypedArray attr = null;
        try {
            // A null AttributeSet with zero default style means the values come from the activity
            // theme alone.
            attr = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.Gallery,0,0);
            galleryLayoutId = attr.getResourceId(R.styleable.Gallery_fileGalleryLayout, R.layout.gallery_list);
            itemLayoutId = attr.getResourceId(R.styleable.Gallery_fileGalleryItemLayout, R.layout.gallery_list_item);
            // The spacing is -1 when the theme does not define the attribute.
            setSpacing((int) attr.getDimension(R.styleable.Gallery_fileSpacing, -1));
        } finally {
            // Recycled in finally so the TypedArray is returned even if a lookup throws.
            if (attr != null) {
                attr.recycle();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        CursorLoader cursorLoader = null;
        // Builds "bucket_id IN (...)"; for bucket ids 5 and 9 the loop gives "IN (5,9," and the
        // setLength call drops the trailing comma before ")" is added.
        StringBuilder where = new StringBuilder();
        where
                .append(MediaStore.Images.ImageColumns.BUCKET_ID)
                .append(" IN (");
        for (Long bucketId : folder.bucketIds) {
            where.append(bucketId).append(",");
        }
        where.setLength(where.length() - 1);
        where.append(")");
        // Id 100 queries images and id 200 queries videos with the same clause; any other id
        // returns a null loader. No sort order is passed, because populateList sorts.
        switch (id) {
            case 100:
                cursorLoader = new CursorLoader(
                        getActivity(),
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Images.Media.BUCKET_ID,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.DATE_TAKEN,
                                MediaStore.Images.Media._ID,
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.MIME_TYPE,
                                MediaStore.Images.Media.DATE_MODIFIED
                        },
                        where.toString(),
                        null,
                        null
                );
                break;
            case 200:
                cursorLoader = new CursorLoader(
                        getActivity(),
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Video.Media.BUCKET_ID,
                                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Video.Media.DATE_TAKEN,
                                MediaStore.Video.Media._ID,
                                MediaStore.Video.Media.DATA,
                                MediaStore.Video.Media.MIME_TYPE,
                                MediaStore.Video.Media.DATE_MODIFIED
                        },
                        where.toString(),
                        null,
                        null
                );
                break;
        }
        return cursorLoader;
    }

    public void handleCursor(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 100:
                // If images are excluded, the image cursor is never kept and the list is not
                // rebuilt for it; each kept cursor rebuilds the whole list from both cursors.
                if (galleryParams == null || (galleryParams != null && galleryParams.includeImages())) {
                    imageCursor = data;
                    populateList();
                }
                break;
            case 200:
                if (galleryParams == null || (galleryParams != null && galleryParams.includeVideos())) {
                    videoCursor = data;
                    populateList();
                }
                break;
        }
    }

    private void populateList() {
        final List<MediaObjectInfo> items = new ArrayList<MediaObjectInfo>();
        // moveToFirst returns false for an empty cursor, so no rows are read.
        if (imageCursor != null && imageCursor.moveToFirst()) {
            do {
                items.add(new MediaObjectInfo(
                        imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media._ID)),
                        imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA)),
                        imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)),
                        false
                ));
            } while (imageCursor.moveToNext());
        }
        if (videoCursor != null && videoCursor.moveToFirst()) {
            do {
                items.add(new MediaObjectInfo(
                        videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media._ID)),
                        videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Video.Media.DATA)),
                        videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED)),
                        true
                ));
            } while (videoCursor.moveToNext());
        }
        // Images and videos are merged into one list and ordered by date modified, newest first; two
        // references to the same object compare as equal.
        Collections.sort(items, Collections.reverseOrder(new Comparator() {
            @Override
            public int compare(Object o, Object o2) {
                return compareItems((MediaObjectInfo) o, (MediaObjectInfo) o2);
            }

            public int compareItems(MediaObjectInfo o1, MediaObjectInfo o2) {
                // Ascending by dateModified, then reversed: dates 100, 300, 200 come out as 300,
                // 200, 100. Collections.sort is stable, so among equal dates images stay ahead of
                // videos, since they were added first.
                return o1 == o2 ? 0 : Long.valueOf(o1.dateModified).compareTo(o2.dateModified);
            }
        }));
        // setItems notifies the grid, so the cells rebind at once.
        adapter.getWrappedAdapter().setItems(items);
        // Asks for the first visible position plus 20 items, with 5 more added in getVisibleItems,
        // because the grid's own visible count is not at hand here.
        reloadThumbs(gridView.getFirstVisiblePosition(), 20);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // A null list invalidates the adapter, so the grid shows no cells.
        adapter.getWrappedAdapter().setItems(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses an existing loader with the same id and redelivers its data, so
        // returning to the fragment does not query again.
        getLoaderManager().initLoader(100, null, this);
        getLoaderManager().initLoader(200, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker thread, unlike the cancel(false) used when a
        // newer range replaces the task.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    public FileSelectionStore<MediaObjectInfo> getSelectionManager() {
        return selectionManager;
    }

    /**
     * The single running thumbnail task, replaced on each new request and cancelled in onDestroy.
     */
    private AsyncTask<?, ?, ?> loadTask;
    /**
     * Loads missing thumbnails for the given items one by one on a background thread; a null array
     * does nothing. The listener gets each bitmap on the main thread, then one final call when the
     * whole batch is done.
     */
    public void loadThumbs(final Context context, final MediaObjectInfo[] requiredIds, final ThumbListener listener, boolean cancelCurrent) {
        if (requiredIds != null) {
            final ContentResolver resolver = context.getContentResolver();
            // cancel(false) does not interrupt; the old loop stops at its next isCancelled check.
            if (cancelCurrent && loadTask != null) {
                loadTask.cancel(false);
                loadTask = null;
            }

            loadTask = new AsyncTask<Object, MediaThumbnail, Void>() {
                protected Void loadThumbsInBackground(Object... params) {
                    for (MediaObjectInfo mediaInfo : requiredIds) {
                        if (isCancelled()) break;
                        // Any cached entry counts as loaded, including the empty one stored after
                        // a failure, so a failed thumbnail is not tried again while it stays
                        // cached.
                        boolean needLoad = thumbStore.get(mediaInfo.mediaId) == null;
                        if (!needLoad) continue;
                        final OrientedBitmap thumb = BitmapUtils.getThumbnail(resolver, mediaInfo.mediaId, mediaInfo.isVideo);
                        if (isCancelled()) return null;
                        if (thumb.getBitmap() != null) {
                            if (isCancelled()) return null;
                            // The bitmap goes to the listener directly, so the visible cells
                            // update without waiting for the cache; the cached drawable serves
                            // later getView calls.
                            publishProgress(new MediaThumbnail(mediaInfo.mediaId, thumb));
                            thumbStore.put(mediaInfo.mediaId, new RotatedBitmapDrawable(context.getResources(), thumb.getBitmap(), thumb.getOrientation()));
                        } else {
                            logger.verbose("No thumb received!");
                            if (isCancelled()) return null;
                            // Caching a drawable with no bitmap lets getView show the image or
                            // video placeholder instead of asking again.
                            RotatedBitmapDrawable drawable = new RotatedBitmapDrawable(getResources(), null, 0);
                            thumbStore.put(mediaInfo.mediaId, drawable);
                        }
                    }
                    return null;
                }

                protected void publishThumb(MediaThumbnail... params) {
                    // Runs on the main thread through onProgressUpdate, so the listener may touch
                    // views.
                    listener.onThumbLoaded(params[0]);
                }

                protected void finishLoading(Void param) {
                    listener.onThumbsInvalidated();
                }

                // The AsyncTask callbacks below only forward to the named methods above.
                @Override
                protected void onPostExecute(Void unused) {
                    finishLoading(unused);
                }

                @Override
                protected void onProgressUpdate(MediaThumbnail... values) {
                    publishThumb(values);
                }

                @Override
                protected Void doInBackground(Object... params) {
                    return loadThumbsInBackground(params);
                }
            };

            loadTask.execute();
        }
    }

    /**
     * Selects every item unless all are already selected, in which case it clears them all: with 3
     * items of which 2 are selected, only the third is set. An empty list counts as all selected
     * and changes nothing.
     */
    @Override
    public void toggleAll() {
        List<MediaObjectInfo> items = adapter.getWrappedAdapter().getItems();
        if (items == null) {
            return;
        }
        int selected = 0;
        for(MediaObjectInfo item : items) {
            selected = selectionManager.isSelected(item) ? selected + 1 : selected;
        }
        if (selected != items.size()) {
            for(MediaObjectInfo item : items) {
                if (!selectionManager.isSelected(item)) {
                    selectionManager.setSelected(item, true);
                }
            }
        } else {
            for(MediaObjectInfo item : items) {
                selectionManager.setSelected(item, false);
            }
        }
        // Same order as a click: redraw the check marks first, then notify the store.
        adapter.notifyDataSetChanged();
        selectionManager.onSelectionChanged();
    }

    /**
     * Holds the merged item list and binds each cell's thumbnail, video marker and check state,
     * taking bitmaps from thumbStore.
     */
    @Log.LogConfig(level = Log.Level.V, tag = "GridAdapter")
    private class GridAdapter extends BaseAdapter {

        /**
         * Null until the first cursor arrives and again after a loader reset; getCount and
         * getItemId treat null as empty.
         */
        private List<MediaObjectInfo> items;
        private final LayoutInflater inflater;

        private final Log logger = Log.forClass(GridAdapter.class);

        public GridAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        /**
         * A null list calls notifyDataSetInvalidated rather than notifyDataSetChanged, so the grid
         * drops its cells.
         */
        public void setItems(List<MediaObjectInfo> items) {
            this.items = items;
            if (items != null) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        // Visible range plus a few extra items ahead
        public List<MediaObjectInfo> getVisibleItems(int position, int count) {
            if (items == null || items.size() == 0) {
                return null;
            }
            int cnt = items.size();
            // With 30 items, position 12 and count 20: first = 12 and last = min(30, 37) = 30,
            // giving 18 items; a position beyond the list gives an empty range.
            int first = Math.min(cnt, Math.max(0, position));
            int last = Math.min(cnt, position + count + 5);
            // subList is a view backed by items; reloadThumbs copies it to an array straight away.
            return items.subList(first, last);
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        public MediaObjectInfo getItemAt(int position) {
            return items != null ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the MediaStore id, which is also the key in thumbViews and
            // thumbStore.
            return items != null ? items.get(position).mediaId : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaObjectInfo item = getItemAt(position);
            ViewHolder holder;
            if (convertView == null) {
                // A new cell starts with boundId 0, so the first bind always looks in the cache.
                convertView = inflater.inflate(itemLayoutId, null);
                holder = new ViewHolder();
                holder.thumb = (CropCenterAndRotateImageView) convertView.findViewById(R.id.gallery_item_image);
                holder.checkable = (CheckableView) convertView.findViewById(R.id.checkable);
                holder.container = convertView.findViewById(R.id.container);
                holder.boundId = 0;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The container's visibility follows item.isVideo here, and it is hidden again when
            // the cache holds no bitmap.
            holder.container.setVisibility(item.isVideo ? View.VISIBLE : View.GONE);
            // The plain placeholder background is set on every bind; the missing-bitmap case below
            // swaps it for the video background.
            holder.thumb.setBackgroundDrawable(placeholder);
            // Registering on every bind lets a thumbnail that finishes later find this view.
            thumbViews.put(item.mediaId, holder.thumb);
            // A cell that already shows this id's bitmap skips the cache lookup. The
            // missing-bitmap case leaves boundId unchanged and a cache miss sets it to -1, so the
            // next bind looks again.
            if (holder.boundId != item.mediaId) {
                RotatedBitmapDrawable thumb = (RotatedBitmapDrawable) thumbStore.get(item.mediaId);
                if (thumb != null) {
                    if (thumb.getBitmap() != null) {
                        holder.thumb.setRotationDegrees(thumb.getOrientation());
                        holder.thumb.setImageDrawable(thumb);
                        holder.boundId = item.mediaId;
                    } else {
                        holder.container.setVisibility(View.GONE);
                        // CENTER keeps the small placeholder icons at their own size instead of
                        // cropping them.
                        holder.thumb.setScaleType(ImageView.ScaleType.CENTER);
                        if (item.isVideo) {
                            holder.thumb.setBackgroundDrawable(videoBackground);
                            holder.thumb.setImageDrawable(videoPlaceholder);
                        } else {
                            holder.thumb.setImageDrawable(imagePlaceholder);
                        }
                    }
                } else {
                    holder.thumb.setImageDrawable(null);
                    holder.thumb.setImageDrawable(placeholder);
                    holder.boundId = -1;
                }
            }
            // The check state is set on every bind, even when the image is not rebound, so
            // selection changes show at once.
            holder.checkable.setChecked(selectionManager.isSelected(item));
            return convertView;
        }

        public List<MediaObjectInfo> getItems() {
            return items;
        }
    }

    /**
     * Per-cell view references kept in the cell's tag so that recycled cells skip findViewById.
     */
    private static class ViewHolder {
        CropCenterAndRotateImageView thumb;
        CheckableView checkable;
        View container;
        /**
         * Media id whose cached bitmap this cell shows: 0 for a new cell, -1 after a cache miss.
         */
        long boundId;
    }

    /**
     * Both methods are called on the main thread, from onProgressUpdate and onPostExecute.
     */
    private interface ThumbListener {
        public void onThumbLoaded(MediaThumbnail thumb);
        public void onThumbsInvalidated();
    }
}
