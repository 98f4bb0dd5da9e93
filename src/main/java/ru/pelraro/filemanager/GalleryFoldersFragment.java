/*
 * Builds a grid of media folders from the device's MediaStore image and video tables and fills
 * each cell with up to four thumbnails loaded in the background. Two CursorLoaders deliver the
 * image and video cursors. Once both are present, every row is grouped by bucket name, with files
 * under the DCIM directories merged into one combined folder, and each folder keeps its total, its
 * selected count and its four most recently modified items. Scrolling requests thumbnails for the
 * visible range: an AsyncTask fills the shared image cache and, on the UI thread, pushes each
 * bitmap into every view registered for that media id in imageViews. Loaders start in onResume and
 * are destroyed in onPause, and the host activity must supply the image cache, folder navigation
 * and the selection store.
 */
package ru.pelraro.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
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
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.R;
import ru.pelraro.filemanager.media.BitmapUtils;
import ru.pelraro.filemanager.media.FileUtils;
import ru.pelraro.filemanager.media.OneToManyMap;
import ru.pelraro.filemanager.media.OrientedBitmap;
import ru.pelraro.filemanager.media.RotatedBitmapDrawable;
import ru.pelraro.filemanager.models.MediaObjectInfo;
import ru.pelraro.filemanager.widget.CheckableView;
import ru.pelraro.filemanager.widget.CropCenterAndRotateImageView;
import ru.pelraro.util.log.Log;
import ru.pelraro.filemanager.widget.AdapterWrapper;

/**
 * Fragment showing one grid cell per media folder; it implements the raw LoaderCallbacks
 * interface, so onLoadFinished receives an Object that is cast to Cursor before use.
 */
@Log.LogConfig(level = Log.Level.V, tag = "GalleryBrowserFoldersFragment")
public class GalleryFoldersFragment extends GalleryBaseFragment implements LoaderManager.LoaderCallbacks
{

    /**
     * Loader ids; onCreateLoader, onCursorLoaded and onLoaderReset switch on them to tell the
     * image query from the video query.
     */
    private static final int IMAGE_LOADER = 100;

    private static final int VIDEO_LOADER = 200;

    /**
     * Layout for the whole fragment; set by readStyleAttributes in onAttach, which runs before
     * onCreateView inflates it.
     */
    private int itemLayoutRes;

    /**
     * Cell layouts for folders showing one, two, three or four thumbnails; layoutForInfos picks
     * one by how many leading thumbnail entries are non-null.
     */
    private int singleLayoutRes;

    private int doubleLayoutRes;

    private int tripleLayoutRes;

    private int quadLayoutRes;

    private static final Log LOG = Log.forClass(GalleryFoldersFragment.class);

    private GridView gridView;

    private AdapterWrapper<FoldersAdapter> adapter;

    /**
     * Latest cursors from the two loaders; rebuildFolders does nothing until both are non-null,
     * and each is closed when replaced or in onDestroy.
     */
    private Cursor imagesCursor;

    private Cursor videosCursor;

    /**
     * Both are the host activity, cast in onAttach; the first opens a tapped folder, the second
     * answers whether a media id is selected.
     */
    private FolderNavigator<MediaFolderData> folderListener;

    private FileSelectionStore<MediaObjectInfo> selectionStore;

    /**
     * Maps each media id to every thumbnail view bound to it in getView, so one background load
     * can update all cells showing that item.
     */
    private OneToManyMap<Long, CropCenterAndRotateImageView> imageViews = new OneToManyMap<Long, CropCenterAndRotateImageView>();

    /**
     * Last visible range passed to reloadThumbs, or -1 when there is none; used both to drop
     * repeated scroll callbacks and to replay a range requested before folders existed.
     */
    private int pendingStart = -1;

    private int pendingCount = -1;

    private ImageCache imageCache;

    /**
     * Thumbnail task currently running, or null; at most one is kept, since each new range cancels
     * the previous task.
     */
    private AsyncTask<?, ?, ?> thumbsTask;

    public OneToManyMap<Long, CropCenterAndRotateImageView> getImageViews()
    {
        return imageViews;
    }

    /**
     * The gallery options go into the arguments bundle, which the framework keeps across fragment
     * re-creation; onCreateView reads them back under the same key.
     */
    public static GalleryFoldersFragment newInstance(GalleryParams extraParams)
    {
        GalleryFoldersFragment f = new GalleryFoldersFragment();
        f.setArguments(createArguments(extraParams));
        return f;
    }

    protected static Bundle createArguments(GalleryParams extraParams)
    {
        Bundle args = new Bundle(1);
        args.putSerializable("GALLERY_SHOW_EXTRA_PARAMS", extraParams);
        return args;
    }

    public void setImageCache(ImageCache imageCache)
    {
        this.imageCache = imageCache;
    }

    /**
     * Shows the cached thumbnail for info in the slot, or a grey blank when info is null or the
     * bitmap isn't cached yet. A slot already showing this id is left alone; imageId is updated
     * only when a cached bitmap is applied, so an uncached slot is drawn later by ReloadThumbsTask
     * through imageViews.
     */
    private void bindSlot(ImageInfo info, ThumbSlot slot)
    {
        RotatedBitmapDrawable bmp = null;
        if (info != null)
        {
            if (slot.imageId == info.id)
            {
                return;
            }
            bmp = (RotatedBitmapDrawable) imageCache.get(info.id);
        }

        if (bmp != null)
        {
            slot.imageId = info.id;
            applyImage(info, slot.thumbView, bmp);
        }
        else
        {
            slot.thumbView.setBackgroundColor(0xFFCCCCCC);
            slot.thumbView.setImageDrawable(null);
        }
    }

    /**
     * Draws the bitmap rotated by its stored orientation; when no drawable or no bitmap is given,
     * centres the video or image placeholder on its matching background instead.
     */
    private void applyImage(final ImageInfo info, final CropCenterAndRotateImageView imageView,
                            RotatedBitmapDrawable bmp)
    {
        Bitmap image = null;
        if (bmp != null)
        {
            image = bmp.getBitmap();
        }
        if (image != null)
        {
            imageView.setImageBitmap(image);
            imageView.setRotationDegrees(bmp.getOrientation());
            imageView.setBackgroundDrawable(imageBackground);
        }
        else
        {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (info.isVideo)
            {
                imageView.setBackgroundDrawable(videoBackground);
                imageView.setImageDrawable(videoPlaceholder);
            }
            else
            {
                imageView.setBackgroundDrawable(imageBackground);
                imageView.setImageDrawable(imagePlaceholder);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // A null value here makes rebuildFolders include both images and videos.
        this.galleryParams = (GalleryParams) getArguments()
            .getSerializable("GALLERY_SHOW_EXTRA_PARAMS");

        View v = inflater.inflate(itemLayoutRes, container, false);

        gridView = (GridView) v.findViewById(R.id.grid);

        // The grid sees only the wrapper; the fragment reaches the inner FoldersAdapter through
        // getWrappedAdapter to set folders and take sublists.
        adapter =
            new AdapterWrapper<FoldersAdapter>(new FoldersAdapter(getActivity()));

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped item, taken from the adapter the grid holds, is cast to a folder and
                // handed to the host activity's navigator.
                MediaFolderData folder = (MediaFolderData) parent.getAdapter().getItem(position);
                folderListener.openFolder(folder);
            }
        });

        gridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
                public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // onScroll fires many times with the same range while the grid moves; reloadThumbs
                // drops repeats of the last range.
                reloadThumbs(firstVisibleItem, visibleItemCount);
            }
        });

        return v;
    }

    /**
     * Runs before onCreateView, so the cache and style attributes are ready when the grid is
     * inflated. The activity must be a GalleryActivity that also implements FolderNavigator and
     * FileSelectionStore, or these casts throw ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        setImageCache(((GalleryActivity) activity).getImageCache());
        folderListener = (FolderNavigator<MediaFolderData>) activity;
        selectionStore = (FileSelectionStore<MediaObjectInfo>) activity;
        readStyleAttributes();
    }

    /**
     * Reads the layouts and thumbnail size from the theme's GalleryFolders attributes, falling
     * back to the bundled layouts; a missing thumbSize passes -1 to setThumbnailSize. The
     * TypedArray is recycled in finally even if a lookup throws.
     */
    private void readStyleAttributes()
    {
        TypedArray a = null;
        try
        {
            a = getActivity().getTheme().obtainStyledAttributes(null, R.styleable.GalleryFolders, 0, 0);
            itemLayoutRes = a.getResourceId(R.styleable.GalleryFolders_foldersLayout, R.layout.gallery_folders);
            singleLayoutRes = a.getResourceId(R.styleable.GalleryFolders_singleItemLayout, R.layout.folder_item_single);
            doubleLayoutRes = a.getResourceId(R.styleable.GalleryFolders_doubleItemLayout, R.layout.folder_item_double);
            tripleLayoutRes = a.getResourceId(R.styleable.GalleryFolders_tripleItemLayout, R.layout.folder_item_triple);
            quadLayoutRes = a.getResourceId(R.styleable.GalleryFolders_quadItemLayout, R.layout.folder_item_quad);
            int height = a.getDimensionPixelSize(R.styleable.GalleryFolders_thumbSize, -1);
            setThumbnailSize(height);
        }
        finally
        {
            if (a != null)
            {
                a.recycle();
            }
        }
    }

    @Override
    public void onFoldersReady()
    {

    }

    /**
     * Both queries take the same six columns for every image or video on external storage, with no
     * filter, ordered by DATE_MODIFIED with no direction, which SQL treats as ascending. An
     * unknown id returns null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Loader<Cursor> loader = null;
        String sortOrder;
        switch (id)
        {
            case IMAGE_LOADER:
                sortOrder = MediaStore.Images.Media.DATE_MODIFIED;
                String[] fields = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED};
                loader =
                    new CursorLoader(getActivity(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fields, null, null,
                        sortOrder);
                break;
            case VIDEO_LOADER:
                sortOrder = MediaStore.Video.Media.DATE_MODIFIED;
                String[] vFields = {MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_MODIFIED};

                loader =
                    new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vFields, null, null,
                        sortOrder);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object object)
    {
        onCursorLoaded(loader, (Cursor) object);
    }

    /**
     * Swaps in the new cursor for its loader, closing the one it replaces, then rebuilds; the
     * rebuild proceeds only once both cursors have arrived, so the first of the two deliveries
     * builds nothing.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor)
    {
        switch (loader.getId())
        {
            case IMAGE_LOADER:
                if (imagesCursor != null)
                {
                    imagesCursor.close();
                    imagesCursor = null;
                }
                imagesCursor = cursor;
                rebuildFolders();
                break;
            case VIDEO_LOADER:
                if (videosCursor != null)
                {
                    videosCursor.close();
                    videosCursor = null;
                }
                videosCursor = cursor;
                rebuildFolders();
                break;
        }
    }

    /**
     * Regroups every row of both cursors into fresh folders and hands them to the adapter. Videos
     * are added before images, so on equal dates a video ranks ahead. The combined folder comes
     * first when it holds any bucket; the others follow in HashMap order, which is unspecified.
     */
    private void rebuildFolders()
    {
        if (videosCursor != null && imagesCursor != null)
        {
            Map<String, MediaFolderData> folderMap = new HashMap<String, MediaFolderData>();
            MediaFolderData initialFolder = new MediaFolderData(getString(R.string.all_media));

            initialFolder.all = true;

            // No parameters means both media kinds are shown.
            if (galleryParams == null || (galleryParams != null && galleryParams.includeVideos()))
            {
                boolean isVideo = true;
                addCursorFolders(videosCursor, folderMap, initialFolder, isVideo);
            }

            if (galleryParams == null || (galleryParams != null && galleryParams.includeImages()))
            {
                boolean isVideo = false;
                addCursorFolders(imagesCursor, folderMap, initialFolder, isVideo);
            }

            List<MediaFolderData> folders = new ArrayList<MediaFolderData>();

            // The combined folder gains bucket ids only from DCIM rows, so it is listed only when
            // at least one such row exists.
            if (initialFolder.bucketIds != null && initialFolder.bucketIds.size() > 0)
            {
                folders.add(initialFolder);
            }

            folders.addAll(folderMap.values());

            if (folders.size() > 0)
            {
                adapter.getWrappedAdapter().setFolders(folders);

                // The pending range is cleared before replaying it, or reloadThumbs would see the
                // same range and return early. If no range was recorded, start and count are -1,
                // which match the cleared values, so nothing loads until the grid reports a
                // scroll.
                int start = pendingStart;
                pendingStart = -1;

                int count = pendingCount;
                pendingCount = -1;
                reloadThumbs(start, count);
            }
            else
            {
                // With no folders at all, a dialog says there is no media and its OK button
                // finishes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.no_media_title);
                builder.setMessage(R.string.no_media_message);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        getActivity().finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Walks every row from the first; a null or empty cursor adds nothing. Columns are looked up
     * by the Images constant names, which are the same column names the video projection uses, so
     * one routine reads both cursors.
     */
    private void addCursorFolders(Cursor cursor, Map<String, MediaFolderData> folderMap, MediaFolderData initialFolder,
                                  boolean isVideo)
    {
        String[] dcimDirs = FileUtils.getDcimDirectories();
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                long bucketId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                addCursorRow(cursor, folderMap, initialFolder, dcimDirs, bucketId, bucketName, isVideo);
            }
            while (cursor.moveToNext());
        }
    }

    /**
     * Rows outside DCIM are grouped by lowercased bucket name, so buckets whose names differ only
     * in case share one folder. Each row raises the folder's total; a selected row also raises
     * matchedCount and goes into matchedThumbs instead of thumbs.
     */
    private void addCursorRow(Cursor cursor, Map<String, MediaFolderData> folderMap, MediaFolderData initialFolder,
                              String[] dcimDirs, long bucketId, String bucketName, boolean isVideo)
    {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        path = path.toLowerCase();
        long dateModified = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
        // The lowercased path is tested against each DCIM directory string as a prefix, and the
        // first match ends the scan.
        boolean fromDcim = false;
        for (String dir : dcimDirs)
        {
            if (path.startsWith(dir))
            {
                fromDcim = true;
                break;
            }
        }
        // Files under these directories are grouped into the combined folder
        MediaFolderData folder;
        if (fromDcim)
        {
            folder = initialFolder;
            folder.bucketIds.add(bucketId);
        }
        else
        {
            folder = folderMap.get(bucketName.toLowerCase());
            if (folder == null)
            {
                folder = new MediaFolderData(bucketId, bucketName);
                folderMap.put(folder.name.toLowerCase(), folder);
            }
        }

        folder.totalCount++;
        // Selection is checked with a probe object carrying only the row id; its other fields are
        // null, 0 and false.
        final boolean isChecked = selectionStore.isSelected(new MediaObjectInfo(id, null, 0L, false));
        if (isChecked)
        {
            folder.matchedCount++;
            // Both calls pass descending as true, so each array holds the rows with the latest
            // DATE_MODIFIED, newest first.
            insertImageInfo(folder.matchedThumbs, id, dateModified, true, isVideo);
        }
        else
        {
            insertImageInfo(folder.thumbs, id, dateModified, true, isVideo);
        }
    }

    // Inserts into a fixed-size array kept sorted by date, dropping the last entry when full
    private void insertImageInfo(ImageInfo[] thumbs, long id, long dateModified, boolean descending, boolean isVideo)
    {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.id = id;
        imageInfo.dateModified = dateModified;
        imageInfo.isVideo = isVideo;
        // Example: with dates [50, 40, null, null], inserting 45 passes 50, stops at 40, shifts 40
        // to index 2 and gives [50, 45, 40, null]. Inserting 10 into a full [50, 40, 30, 20]
        // passes every entry and stores nothing, and an equal date lands after the existing one.
        for (int i = 0; i < thumbs.length; i++)
        {
            if (thumbs[i] == null)
            {
                thumbs[i] = imageInfo;
                break;
            }

            // && binds tighter than ||, so this reads as descending with an entry at least as new,
            // or ascending with an entry at most as new; either way the new item belongs further
            // along.
            if (descending && thumbs[i].dateModified >= dateModified || !descending
                && thumbs[i].dateModified <= dateModified)
            {
                continue;
            }
            // Shifting from the end overwrites the last entry, which is how a full array drops its
            // oldest item.
            for (int j = thumbs.length - 1; j > i; j--)
            {
                thumbs[j] = thumbs[j - 1];
            }
            thumbs[i] = imageInfo;
            break;
        }
    }

    /**
     * Clears the cursor reference without closing it; the rebuild that follows returns early
     * because a cursor is missing, leaving the adapter's current folders in place.
     */
    @Override
    public void onLoaderReset(Loader loader)
    {
        switch (loader.getId())
        {
            case IMAGE_LOADER:
                imagesCursor = null;
                rebuildFolders();
                break;
            case VIDEO_LOADER:
                videosCursor = null;
                rebuildFolders();
                break;
        }
    }

    /**
     * Sets the up indicator and title and tells GalleryActivity it is at folder level; isAdded
     * guards the activity casts.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        if (isAdded())
        {

            ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setHomeAsUpIndicator(R.drawable.ic_home_up);

            ((ActionBarActivity) getActivity()).getSupportActionBar()
                .setTitle(R.string.folders_title);

            ((GalleryActivity) getActivity()).setInFolder(false);
        }

        // Cleared so the first scroll callback after resuming is never taken as a repeat of a
        // range from before the pause.
        pendingStart = -1;
        pendingCount = -1;

        // initLoader reuses a loader that still exists or creates one through onCreateLoader;
        // since onPause destroys both, each resume runs fresh queries.
        getLoaderManager().initLoader(IMAGE_LOADER, null, this);
        getLoaderManager().initLoader(VIDEO_LOADER, null, this);
    }

    /**
     * Destroying the loaders stops MediaStore updates while paused; the support LoaderManager
     * calls onLoaderReset for a loader that had delivered data, which clears that cursor field.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        getLoaderManager().destroyLoader(IMAGE_LOADER);
        getLoaderManager().destroyLoader(VIDEO_LOADER);
    }

    /**
     * Closes any cursor the fragment still holds.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (imagesCursor != null)
        {
            imagesCursor.close();
            imagesCursor = null;
        }

        if (videosCursor != null)
        {
            videosCursor.close();
            videosCursor = null;
        }
    }

    /**
     * cancel(false) does not interrupt the worker; doInBackground checks isCancelled between items
     * and stops, and a cancelled AsyncTask does not get onPostExecute.
     */
    @Override
    public void onDetach()
    {
        if (thumbsTask != null)
        {
            thumbsTask.cancel(false);
            LOG.debug("onDetach() cancel task");
            thumbsTask = null;
        }

        super.onDetach();
    }

    /**
     * A zero count, or a repeat of the last range, is ignored. Any task already running is
     * cancelled before a new one starts on the visible sublist.
     */
    private void reloadThumbs(int startItem, int count)
    {
        if (count == 0)
        {
            return;
        }
        LOG.debug("reloadThumbs start");
        if (startItem == pendingStart && count == pendingCount)
        {
            LOG.debug("reloadThumbs start old request. Stop.");
            return;
        }

        // The range is recorded before the sublist check, so a request made while the adapter is
        // still empty is kept and replayed by rebuildFolders.
        pendingStart = startItem;
        pendingCount = count;

        if (thumbsTask != null)
        {
            thumbsTask.cancel(false);
            LOG.debug("cancel previous task");
            thumbsTask = null;
        }
        LOG.debug("reloadThumbs start download local thumbs");
        // Example: with 5 folders, start 3 and count 4 give the sublist of folders 3 and 4. Null
        // means the adapter has no folders yet.
        List<MediaFolderData> result = adapter.getWrappedAdapter().getSublist(startItem, count);
        if (result == null)
        {
            LOG.debug("reloadThumbs: sublist is empty!");
            return;
        }

        // The worker thread uses only these passed-in objects; the fragment is reached only
        // through a weak reference, and only on the UI thread.
        thumbsTask = new ReloadThumbsTask(this, result, getActivity()
            .getContentResolver(), imageCache, getResources());

        thumbsTask.execute();
    }

    /**
     * Called by ReloadThumbsTask from onPostExecute, so the finished task is no longer cancelled
     * by the next range.
     */
    public void clearThumbsTask()
    {
        thumbsTask = null;
    }

    /**
     * Finds or loads thumbnails for each folder in the visible range and publishes each item as it
     * becomes available. Being static with a weak fragment reference, it does not keep the
     * fragment reachable; once the fragment is collected, progress and completion do nothing.
     */
    @Log.LogConfig(level = Log.Level.V, tag = "ReloadThumbsTask")
    private static class ReloadThumbsTask extends AsyncTask<Object, ImageInfo, Void>
    {

        private static final Log LOG = Log.forClass(ReloadThumbsTask.class);

        private final WeakReference<GalleryFoldersFragment> fragmentRef;

        final List<MediaFolderData> folders;

        final ContentResolver contentResolver;

        final ImageCache imageCache;

        final Resources resources;

        public ReloadThumbsTask(GalleryFoldersFragment fragment, List<MediaFolderData> folders,
                                ContentResolver contentResolver, ImageCache imageCache, Resources resources)
        {
            fragmentRef = new WeakReference<GalleryFoldersFragment>(fragment);
            this.folders = folders;
            this.contentResolver = contentResolver;
            this.imageCache = imageCache;
            this.resources = resources;
        }

        @Override
        protected Void doInBackground(Object... params)
        {
            for (MediaFolderData folder : folders)
            {
                if (isCancelled())
                {
                    break;
                }
                // Prefers the selected items' thumbnails when any exist, the same choice getView
                // makes, so the bitmaps loaded are the ones the cells show.
                ImageInfo[] infos = folder.matchedThumbs[0] != null ? folder.matchedThumbs : folder.thumbs;
                for (ImageInfo info : infos)
                {
                    if (isCancelled())
                    {
                        return null;
                    }
                    if (info != null)
                    {
                        // An item already in the cache is published without loading it again.
                        if (imageCache.get(info.id) != null)
                        {
                            publishProgress(info);
                        }
                        else
                        {
                            // Decoding runs on the worker thread; the cancel check after it skips
                            // caching and publishing once the range has been replaced or the
                            // fragment detached.
                            OrientedBitmap thumb = BitmapUtils.getThumbnail(contentResolver, info.id, info.isVideo);
                            if (isCancelled())
                            {
                                return null;
                            }
                            imageCache.put(info.id,
                                new RotatedBitmapDrawable(resources, thumb.getBitmap(), thumb.getOrientation()));
                            publishProgress(info);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread: reads the bitmap from the cache by id and applies it to every
         * view getView registered under that id. Only the first info is used, since each
         * publishProgress call passes one.
         */
        @Override
        protected void onProgressUpdate(ImageInfo... infos)
        {
            if (fragmentRef.get() != null)
            {
                RotatedBitmapDrawable bmp = (RotatedBitmapDrawable) imageCache.get(infos[0].id);
                if (bmp == null)
                {
                    LOG.verbose("onProgressUpdate info is null!");
                }
                else
                {
                    Set<CropCenterAndRotateImageView> views = fragmentRef.get().getImageViews().get(infos[0].id);
                    if (views != null)
                    {
                        LOG.verbose("onProgressUpdate views is not null!");
                        for (CropCenterAndRotateImageView view : views)
                        {
                            LOG.verbose("onProgressUpdate applyImage");
                            fragmentRef.get().applyImage(infos[0], view, bmp);
                        }
                    }
                    else
                    {
                        LOG.verbose("onProgressUpdate views is null!");
                    }
                }
            }
        }

        /**
         * Clears the fragment's task field if the fragment is still reachable.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            if (fragmentRef.get() != null)
            {
                fragmentRef.get().clearThumbsTask();
            }
        }
    }

    /**
     * Serves the folder list built by rebuildFolders; each row has one of four view types by how
     * many thumbnails it shows, so a recycled view always comes with the matching layout.
     */
    @Log.LogConfig(level = Log.Level.V, tag = "FoldersAdapter")
    private class FoldersAdapter extends BaseAdapter
    {

        private final LayoutInflater inflater;

        private final Log LOG = Log.forClass(FoldersAdapter.class);

        private List<MediaFolderData> folders;

        private final String countLabel;

        public FoldersAdapter(Context context)
        {
            countLabel = context.getString(R.string.selected_of);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null list invalidates the grid; any other list reports a data change.
         */
        public void setFolders(List<MediaFolderData> folders)
        {
            this.folders = folders;
            if (folders != null)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }
        }

        /**
         * Caps both start and end at the list size, so a range past the end gives an empty list;
         * returns null when there are no folders. The result is a view backed by folders, not a
         * copy.
         */
        public List<MediaFolderData> getSublist(int eventStart, int count)
        {
            if (folders == null || folders.size() == 0)
            {
                return null;
            }
            final int dataSize = folders.size();

            final int start = Math.min(eventStart, dataSize);
            final int end = Math.min(dataSize, eventStart + count);

            LOG.debug("getDataSublist start=" + start + " end=" + end);

            return folders.subList(start, end);
        }

        @Override
        public int getCount()
        {
            return folders != null ? folders.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return folders != null ? folders.get(position) : null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * The chosen array always has a first entry: every folder gets at least one row, and if
         * none of its rows is selected they are all in thumbs.
         */
        @Override
        public int getItemViewType(int position)
        {
            MediaFolderData folder = (MediaFolderData) getItem(position);
            ImageInfo[] thumbs = folder.matchedThumbs[0] != null ? folder.matchedThumbs : folder.thumbs;
            return computeViewType(thumbs);
        }

        /**
         * Maps one, two or three thumbnails to types 1, 2 and 3 and four to 0, keeping every type
         * within 0 to getViewTypeCount() minus 1 as BaseAdapter requires.
         */
        private int computeViewType(ImageInfo[] thumbs)
        {
            return thumbs[1] == null ? 1 : thumbs[2] == null ? 2 : thumbs[3] == null ? 3 : 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 4;
        }

        /**
         * Inflates only when there is no recycled view, since a recycled one has the same view
         * type and layout. It then registers the shown thumbnails' views in imageViews, binds any
         * cached bitmaps, and shows either the plain total or a selected-of-total line, depending
         * on whether the folder has selected items.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            MediaFolderData folder = (MediaFolderData) getItem(position);

            ImageInfo[] infos = folder.matchedThumbs[0] != null ? folder.matchedThumbs : folder.thumbs;

            View itemView = convertView;

            if (itemView == null)
            {
                ImageInfo[] src = folder.matchedThumbs[0] != null ? folder.matchedThumbs : folder.thumbs;
                itemView = createView(src, position, convertView, parent);
            }

            // bindThumbs registers exactly as many views as the layout has thumbnail slots, so no
            // id maps to a slot missing from a smaller layout.
            FolderViewHolder h = (FolderViewHolder) itemView.getTag();
            if (infos[1] == null)
            {
                bindThumbs(infos, h, 1);
            }
            else if (infos[2] == null)
            {
                bindThumbs(infos, h, 2);
            }
            else if (infos[3] == null)
            {
                bindThumbs(infos, h, 3);
            }
            else
            {
                bindThumbs(infos, h, 4);
            }

            h.title.setText(folder.name);

            if (h.checkBox != null)
            {
                h.checkBox.setChecked(folder.matchedCount > 0);
            }

            if (folder.matchedThumbs[0] != null)
            {
                bindSlots(folder.matchedThumbs, h.slots);
            }
            else
            {
                bindSlots(folder.thumbs, h.slots);
            }

            String total = String.valueOf(folder.totalCount);
            if (h.countView != null)
            {
                h.countView.setText(total);
                h.countView.setVisibility(folder.matchedCount > 0 ? View.GONE : View.VISIBLE);
            }

            if (h.detailView != null)
            {
                // Example: 2 selected of 7 shows "2", the selected_of label and "7" joined by
                // spaces.
                h.detailView.setText(String.valueOf(folder.matchedCount) + " " + countLabel + " " + total);
                h.detailView.setVisibility(folder.matchedCount > 0 ? View.VISIBLE : View.GONE);
            }

            return itemView;
        }

        /**
         * Uses the same counting as computeViewType, so each view type always has its own layout.
         */
        private int layoutForInfos(ImageInfo[] infos)
        {
            return
                infos[1] == null ? singleLayoutRes : infos[2] == null ? doubleLayoutRes : infos[3] == null
                        ? tripleLayoutRes : quadLayoutRes;
        }

        /**
         * convertView is always null here, since getView calls this only without a recycled view.
         * Inflates without a parent and builds the holder; in smaller layouts the missing thumb
         * views, checkbox or count views come back null, which bindSlots and getView step around.
         */
        private View createView(ImageInfo[] infos, int position, View convertView, ViewGroup parent)
        {
            View folderView = convertView;
            if (folderView == null)
            {
                final int layout = layoutForInfos(infos);

                folderView = inflater.inflate(layout, null);

                FolderViewHolder h = new FolderViewHolder();
                h.title = (TextView) folderView.findViewById(R.id.folder_name);

                h.slots[0].thumbView = (CropCenterAndRotateImageView) folderView.findViewById(R.id.thumb_1);
                h.slots[1].thumbView = (CropCenterAndRotateImageView) folderView.findViewById(R.id.thumb_2);
                h.slots[2].thumbView = (CropCenterAndRotateImageView) folderView.findViewById(R.id.thumb_3);
                h.slots[3].thumbView = (CropCenterAndRotateImageView) folderView.findViewById(R.id.thumb_4);

                h.checkBox = (CheckableView) folderView.findViewById(R.id.folder_check);

                h.countView = (TextView) folderView.findViewById(R.id.folder_count);

                h.detailView = (TextView) folderView.findViewById(R.id.folder_selected_count);

                folderView.setTag(h);
            }

            return folderView;
        }

        /**
         * Adds each of the first count slot views under its media id; OneToManyMap lets one id
         * hold several views.
         */
        private void bindThumbs(ImageInfo[] infos, FolderViewHolder holder, int count)
        {
            for (int i = 0; i < count; i++)
            {
                imageViews.put(infos[i].id, holder.slots[i].thumbView);
            }
        }

        /**
         * Binds as many slots as the layout chosen for this array has, in order.
         */
        private void bindSlots(ImageInfo[] infos, ThumbSlot[] slots)
        {
            if (infos[1] == null)
            {
                bindSlot(infos[0], slots[0]);
            }
            else if (infos[2] == null)
            {
                bindSlot(infos[0], slots[0]);
                bindSlot(infos[1], slots[1]);
            }
            else if (infos[3] == null)
            {
                bindSlot(infos[0], slots[0]);
                bindSlot(infos[1], slots[1]);
                bindSlot(infos[2], slots[2]);
            }
            else
            {
                bindSlot(infos[0], slots[0]);
                bindSlot(infos[1], slots[1]);
                bindSlot(infos[2], slots[2]);
                bindSlot(infos[3], slots[3]);
            }
        }

    }

    /**
     * Per-cell view lookups stored as the item view's tag; its four slots are created up front so
     * createView can fill in their views directly.
     */
    private static class FolderViewHolder
    {
        public CheckableView checkBox;

        public TextView title;

        public TextView countView;

        public TextView detailView;

        public ThumbSlot[] slots = new ThumbSlot[4];

        public FolderViewHolder()
        {
            for (int i = 0; i < slots.length; i++)
            {
                slots[i] = new ThumbSlot();
            }
        }
    }

    /**
     * imageId is the media id last shown from the cache, 0 until then; bindSlot compares it to
     * skip rebinding the same image.
     */
    private static class ThumbSlot
    {
        public long imageId;

        public CropCenterAndRotateImageView thumbView;
    }

    /**
     * One thumbnail candidate: media id, modification date used for ordering, and whether it is a
     * video. The parcel holds isVideo as an int, then id, then dateModified, and the private
     * constructor reads them in that order.
     */
    public static class ImageInfo implements Parcelable
    {

        public long id;

        public long dateModified;

        public boolean isVideo;

        private ImageInfo(Parcel in)
        {
            super();

            isVideo = in.readInt() == 1;
            id = in.readLong();
            dateModified = in.readLong();
        }

        public ImageInfo()
        {

        }

        @Override
            public int describeContents()
        {
            return 0;
        }

        @Override
            public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(isVideo ? 1 : 0);
            dest.writeLong(id);
            dest.writeLong(dateModified);
        }

        @Override
        public int hashCode()
        {
            return (int) (id ^ dateModified);
        }

        /**
         * Equal when the ids match, whatever the dates or kind.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o == null || !(o instanceof ImageInfo))
            {
                return false;
            }

            return id == ((ImageInfo) o).id;
        }

        public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>()
        {

            @Override
                public ImageInfo createFromParcel(Parcel in)
            {
                return new ImageInfo(in);
            }

            @Override
                public ImageInfo[] newArray(int size)
            {
                return new ImageInfo[size];
            }
        };
    }

    /**
     * One grid folder: display name, the bucket ids it covers, total and selected counts, and the
     * newest thumbnails split into unselected and selected arrays; all marks the combined DCIM
     * folder.
     */
    @Log.LogConfig(level = Log.Level.V, tag = "MediaFolderData")
    public static class MediaFolderData implements Parcelable, Serializable
    {

        private static final Log LOG = Log.forClass(MediaFolderData.class);

        public String name;

        /**
         * A bucket folder gets its single id from its constructor; the combined folder starts
         * empty and gains the bucket id of each DCIM row.
         */
        public Set<Long> bucketIds = new HashSet<Long>(1);

        public int matchedCount;

        public int totalCount;

        /**
         * Four entries, newest first, with any nulls only at the end; fewer non-null entries means
         * fewer items to show.
         */
        public ImageInfo[] thumbs = new ImageInfo[4];

        public ImageInfo[] matchedThumbs = new ImageInfo[4];

        public boolean all;

        public static final Parcelable.Creator<MediaFolderData> CREATOR =
            new Parcelable.Creator<MediaFolderData>()
            {

                @Override
                    public MediaFolderData createFromParcel(Parcel in)
                {
                    return new MediaFolderData(in);
                }

                @Override
                    public MediaFolderData[] newArray(int size)
                {
                    return new MediaFolderData[size];
                }
            };

        public MediaFolderData(long bucketId, String name)
        {
            super();
            bucketIds.add(bucketId);
            this.name = name;
        }

        /**
         * Field initializers run before this body, so readTypedArray fills the existing
         * four-element arrays, and the arrays written to the parcel must also have four entries.
         * Bucket ids come back as a list and are turned into a set.
         */
        private MediaFolderData(Parcel in)
        {
            super();

            all = in.readInt() == 1;
            List<Long> loadedBuckets = new ArrayList<Long>();
            in.readList(loadedBuckets, null);
            bucketIds = new HashSet<Long>(loadedBuckets);
            name = in.readString();
            in.readTypedArray(thumbs, ImageInfo.CREATOR);
            in.readTypedArray(matchedThumbs, ImageInfo.CREATOR);
            matchedCount = in.readInt();
            totalCount = in.readInt();
        }

        public MediaFolderData(String name)
        {
            super();
            this.name = name;
        }

        @Override
            public int describeContents()
        {
            return 0;
        }

        /**
         * Writes the set as a list, which the Parcel constructor turns back into a set; the write
         * order must stay in step with that constructor.
         */
        @Override
            public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeInt(all ? 1 : 0);
            List<Long> loadedBuckets = new ArrayList<Long>();
            loadedBuckets.addAll(bucketIds);
            dest.writeList(loadedBuckets);
            dest.writeString(name);
            dest.writeTypedArray(thumbs, 0);
            dest.writeTypedArray(matchedThumbs, 0);
            dest.writeInt(matchedCount);
            dest.writeInt(totalCount);
        }

        /**
         * XORs all bucket ids and keeps the low 32 bits, so it depends only on the id set, as
         * equals does. Example: ids 3 and 5 give 6, and an empty set gives 0.
         */
        @Override
        public int hashCode()
        {
            long hash = 0;
            for (Long id : bucketIds)
            {
                hash ^= id;
            }
            return (int) hash;
        }

        /**
         * Equal when both cover the same bucket ids; the size check is a quick exit before
         * comparing the sets, and names, counts and thumbnails are ignored.
         */
        @Override
        public boolean equals(Object o)
        {
            if (o == null)
            {
                return false;
            }

            if (!(o instanceof MediaFolderData))
            {
                return false;
            }

            if (bucketIds.size() != ((MediaFolderData) o).bucketIds.size())
            {
                return false;
            }

            return bucketIds.equals(((MediaFolderData) o).bucketIds);
        }

    }

}
