/*
 * Loads bitmaps into image views in the background, keyed by the AvatarParams key, with a
 * DiskCache in front. loadImage first serves a cached drawable that has not expired. Otherwise
 * shouldStartLoad decides whether the view is already waiting on the same key, and the method then
 * starts a new BitmapLoadTask or attaches the view's callback to the task already running for that
 * key. Each waiting view shows a PlaceholderDrawable that weakly references its task, so later
 * calls and the task itself can tell which load a view belongs to. The tasks map, the cache, the
 * stopped and suspended flags and the lock are shared by the worker and its tasks; initCache must
 * run before anything is cached, and subclasses do the actual decoding in decodeBitmap.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.my.mail.R;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "ImageWorker", level = Log.Level.D)
public abstract class ImageWorker {

    private static final Log logger = Log.forClass(ImageWorker.class);

    /**
     * Loading image set by setLoadingBitmapResource; it stays null until that call, and subclasses
     * read it directly.
     */
    protected Bitmap bitmap;

    /**
     * Running tasks keyed by AvatarParams key, so that several views asking for the same key share
     * one task. An entry is removed when its task finishes, is cancelled or loses its last view,
     * or when cancelAllTasks runs.
     */
    private final HashMap<String, BitmapLoadTask> tasks;
    /**
     * Null until initCache and again after closeCache; the guarded helpers below then skip caching
     * instead of failing.
     */
    private DiskCache cache;
    private DiskCache.CacheParams cacheParams;
    /**
     * Checked before each decode step in decodeAndStore; while it is true a task returns null
     * without decoding.
     */
    private boolean stopped = false;
    /**
     * While true, every task blocks at the start of doInBackground on lock until it is notified
     * and either this is cleared or the task is cancelled.
     */
    protected boolean suspended = false;
    protected Resources resources;

    private final Object lock = new Object();

    protected ImageWorker(Context context) {
        resources = context.getResources();
        tasks = new HashMap<>();
    }

    /**
     * Without a loading bitmap the placeholder has no image, but it still carries the task
     * reference that getTaskFromView relies on, so a placeholder is always installed.
     */
    private void showPlaceholder(BaseBitmapDownloadedCallback callback, BitmapLoadTask bitmapWorkerTask) {
        PlaceholderDrawable drawable;
        Bitmap loadingBitmap = callback.getLoadingBitmap();
        if (loadingBitmap == null) {
            drawable = new PlaceholderDrawable(bitmapWorkerTask);
        } else {
            drawable = new PlaceholderDrawable(resources, loadingBitmap, bitmapWorkerTask);
        }
        callback.getImageView().setImageDrawable(drawable);
    }

    /**
     * A null params returns before any placeholder is set, so the view keeps whatever it showed
     * before.
     */
    public void loadImage(AvatarParams params, final BaseBitmapDownloadedCallback callback,
                          int reqWidth, int reqHeight, AvatarLoader handler, Context context) {
        if (params == null) {
            return;
        }
        // Check cache first
        if (cache != null) {
            BitmapDrawable drawable = cache.getDrawable(params.getKey());
            if (drawable != null) {
                // Three cases: an expiry date in the future serves the cached drawable, a missing
                // expiry date also serves it, and a past expiry date falls through to a fresh load
                // even though a drawable exists.
                Date expiredDate = cache.getExpiry(params.getKey());
                if (expiredDate != null && new Date().before(expiredDate)) {
                    callback.onBitmapLoaded(drawable);
                    return;
                }
                if (expiredDate == null) {
                    callback.onBitmapLoaded(drawable);
                    return;
                }
            }
        }
        // Returns false when the view is already bound to a task for this same key, so a repeated
        // request neither restarts nor duplicates the load.
        if (shouldStartLoad(params, callback.getImageView())) {
            BitmapLoadTask task = tasks.get(params.getKey());
            if (task == null) {
                // No task exists for this key yet. It is registered in tasks before it runs, so a
                // second view asking for the same key joins it instead of starting another.
                task = new BitmapLoadTask(params, callback, context, handler, reqWidth, reqHeight);
                showPlaceholder(callback, task);
                tasks.put(params.getKey(), task);
                // Runs on the shared thread pool executor, so loads for different keys can proceed
                // in parallel.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[0]);
            } else {
                showPlaceholder(callback, task);
                // Joining an existing task means onPostExecute also delivers its result to this
                // view.
                task.addView(callback);
            }
        }
    }

    /**
     * Decodes on the caller's thread with no AvatarLoader, bypassing the cache and the task map.
     */
    public Bitmap loadBitmap(AvatarParams data, int maxWidth, int maxHeight, Context context) {
        return decodeBitmap(data, maxWidth, maxHeight, context, null);
    }

    public void setLoadingBitmapResource(int resId) {
        bitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /**
     * Replaces any existing cache object and queues a resume command so the new cache becomes
     * usable.
     */
    public void initCache(DiskCache.CacheParams params) {
        cacheParams = params;
        cache = new DiskCache(cacheParams);
        new CacheCommandTask().execute(CacheCommandTask.CMD_RESUME);
    }

    public DiskCache getCache() {
        return cache;
    }

    public boolean shouldStartLoad(final AvatarParams params, final ImageView imageView) {
        BitmapLoadTask bitmapWorkerTask = getTaskFromView(imageView);
        if (bitmapWorkerTask != null) {
            final String taskKey = bitmapWorkerTask.avatar.getKey();
            if (!taskKey.equals(params.getKey())) {
                // The view moved to a different key. Example: views A and B wait on key k1 and A
                // now asks for k2; A is detached, and the k1 task keeps running for B. It is
                // cancelled and removed from tasks only when no view is left.
                bitmapWorkerTask.removeView(imageView);
                if (!bitmapWorkerTask.hasViews()) {
                    bitmapWorkerTask.cancel(true);
                    tasks.remove(bitmapWorkerTask.avatar.getKey());
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public void cancelAllTasks() {
        // Removing through the iterator avoids a ConcurrentModificationException while the map is
        // emptied.
        Iterator<Map.Entry<String, BitmapLoadTask>> it = tasks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, BitmapLoadTask> entry = it.next();
            BitmapLoadTask task = entry.getValue();
            if (task != null) {
                task.cancel(true);
            }
            it.remove();
        }
    }

    /**
     * A view counts as loading only while its drawable is a task provider; any other drawable, a
     * null view or a collected task reference all give null.
     */
    private static BitmapLoadTask getTaskFromView(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof BitmapWorkerTaskProvider) {
                final BitmapWorkerTaskProvider taskProvider = (BitmapWorkerTaskProvider) drawable;
                return taskProvider.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Holds its task weakly, so the view's drawable does not keep a finished task alive.
     */
    public static class PlaceholderDrawable extends BitmapDrawable implements BitmapWorkerTaskProvider {
        private final WeakReference<BitmapLoadTask> taskRef;

        public PlaceholderDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
            super(res, bitmap);
            this.taskRef = new WeakReference<BitmapLoadTask>(task);
        }

        public PlaceholderDrawable(BitmapLoadTask task) {
            this.taskRef = new WeakReference<BitmapLoadTask>(task);
        }

        @Override
        public BitmapLoadTask getBitmapWorkerTask() {
            return taskRef.get();
        }
    }

    protected void resumeCache() {
        if (cache != null) {
            cache.resume();
        }
    }

    protected void pauseCache() {
        if (cache != null) {
            cache.pause();
        }
    }

    public void flushCache() {
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Setting the field to null afterwards makes every guarded helper treat the cache as absent
     * until initCache is called again.
     */
    protected void closeCache() {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    /**
     * Subclasses produce the bitmap for the given params and size; a null result is treated as a
     * failed load, and the handler may be null.
     */
    protected abstract Bitmap decodeBitmap(AvatarParams data, int maxWidth, int maxHeight, Context context, AvatarLoader handler);

    public class BitmapLoadTask extends AsyncTask<Object, Void, BitmapDrawable> {

        private AvatarParams avatar;

        private Context context;

        private final AvatarLoader handler;

        /**
         * A concurrent queue, because callers add and remove callbacks through addView and
         * removeView while the running task iterates and prunes the same queue in hasActiveViews.
         */
        private final ConcurrentLinkedQueue<BaseBitmapDownloadedCallback> waitingViews = new ConcurrentLinkedQueue<BaseBitmapDownloadedCallback>();

        private int reqWidth;

        private int reqHeight;

        /**
         * The first callback is queued here, so a new task always starts with at least one waiting
         * view.
         */
        public BitmapLoadTask(AvatarParams avatar, BaseBitmapDownloadedCallback callback, Context context,
                              AvatarLoader handler, int reqWidth, int reqHeight) {
            addView(callback);
            this.avatar = avatar;
            this.context = context;
            this.handler = handler;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
        }

        public void addView(BaseBitmapDownloadedCallback callback) {
            waitingViews.add(callback);
        }

        /**
         * Views are matched by identity, and every callback bound to that view is dropped.
         */
        public void removeView(ImageView imageView) {
            Iterator<BaseBitmapDownloadedCallback> iterator = waitingViews.iterator();
            while (iterator.hasNext()) {
                BaseBitmapDownloadedCallback callback = iterator.next();
                if (callback.getImageView() == imageView) {
                    iterator.remove();
                }
            }
        }

        public boolean hasViews() {
            return waitingViews.size() != 0;
        }

        @Override
        protected BitmapDrawable doInBackground(Object... params) {
            // The wait sits in a loop, so a woken task checks suspended and cancellation again
            // before going on. An interrupt is only printed and the loop continues.
            synchronized (lock) {
                while (suspended && !isCancelled()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            BitmapDrawable value = null;
            Date expiredDate = getExpiredDate(context, avatar.getKey());
            // The local address book is tried only when the row is flagged as a local avatar and
            // its expiry date has not passed; any failure there falls through to decodeAndStore.
            if (isLocalAvatar(context, avatar.getKey()) && !AvatarParams.isExpired(expiredDate)) {
                value = loadFromAddressBook();
            }
            if (value == null) {
                value = decodeAndStore(expiredDate);
            }
            return value;
        }

        private BitmapDrawable loadFromAddressBook() {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            CommandResult result = (CommandResult) new LoadAvatarFromLocalAdressbookCommand(bos, context, avatar).execute();
            if (result != null && ServerCommandBase.statusOK(result)) {
                byte[] bytes = bos.toByteArray();
                // Decodes from the collected stream bytes; a result that is not decodable gives
                // null, and this method then returns null.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bos.size());
                if (bitmap != null) {
                    final BitmapDrawable drawable = toDrawable(bitmap);
                    storeDrawable(drawable);
                    return drawable;
                }
            }
            return null;
        }

        private BitmapDrawable decodeAndStore(Date expiredDate) {
            BitmapDrawable value = null;
            // Cancellation, active views and stopped are checked again before each decode, so no
            // work is done for views that have moved on. If a check fails, the method returns
            // null.
            if (cache != null && !isCancelled() && hasActiveViews() && !stopped) {
                Bitmap bitmap = cache.getBitmap(avatar.getKey());
                // A cache hit takes over the database expiry date, which the refresh decision
                // below may use.
                if (bitmap != null && expiredDate != null) {
                    avatar.setExpiredDate(expiredDate);
                }
                if (bitmap == null) {
                    if (!isCancelled() && hasActiveViews() && !stopped) {
                        bitmap = decodeBitmap(avatar, reqWidth, reqHeight, context, handler);
                    }
                    if (bitmap != null) {
                        value = toDrawable(bitmap);

                        // Avatars handling logic
                        if (!avatar.isPlain()) {
                            cacheDrawable(value);
                        } else {
                            storeDrawable(value);
                        }
                    }
                } else {
                    final boolean isAvatar = avatar.isAvatar();
                    // Refresh path: if decoding fails, the cached bitmap is still shown. A new
                    // bitmap replaces the old one: for a non-plain avatar every database row and
                    // cache entry for this email and account is cleared first, and for a plain one
                    // only this key's cache entry is removed before it is stored again.
                    if (isAvatar && avatar.shouldRefresh()) {
                        if (!isCancelled() && hasActiveViews() && !stopped) {
                            final Bitmap newBitmap = decodeBitmap(avatar, reqWidth, reqHeight, context, handler);
                            if (newBitmap == null) {
                                value = toDrawable(bitmap);
                            } else {
                                value = toDrawable(newBitmap);
                                if (!avatar.isPlain()) {
                                    clearAvatarRows(context);
                                    storeDrawable(value);
                                    replaceCachedDrawable(value);
                                } else {
                                    removeFromCache();
                                    storeDrawable(value);
                                }
                            }
                        }
                    } else {
                        // An ordinary cache hit is stored again, which sets its expiry to the
                        // default date once more.
                        value = toDrawable(bitmap);
                        storeDrawable(value);
                    }
                }
            }
            return value;
        }

        /**
         * Rows are read first so that each row's cache entry can be removed, and only then are the
         * rows deleted; deleting first would leave no rows to find those entries.
         */
        private void clearAvatarRows(Context context) {
            String where = buildWhereClause();
            String[] whereArgs = buildWhereArgs();
            Cursor cursor = context.getContentResolver().query(AvatarParams.CONTENT_URI, null, where, whereArgs, null);
            try {
                while (cursor.moveToNext()) {
                    AvatarParams avatarParams = AvatarParams.fromCursor(cursor, context);
                    removeCacheEntry(avatarParams);
                }
            } finally {
                cursor.close();
            }
            context.getContentResolver().delete(AvatarParams.CONTENT_URI, where, whereArgs);
        }

        /**
         * Example: an empty account gives "avatar_email=? AND account IS NULL" with one argument,
         * and a set account gives "account=?" with two. buildWhereArgs follows the same emptiness
         * test so the placeholders and arguments always match.
         */
        private String buildWhereClause() {
            StringBuilder where = new StringBuilder();
            where.append("avatar_email=?");
            where.append(" AND ");
            where.append("account" + (TextUtils.isEmpty(avatar.getAccount()) ? " IS NULL" : "=?"));
            return where.toString();
        }

        private String[] buildWhereArgs() {
            List<String> args = new ArrayList<String>();
            args.add(avatar.getEmail());
            if (!TextUtils.isEmpty(avatar.getAccount())) {
                args.add(avatar.getAccount());
            }
            return args.toArray(new String[0]);
        }

        private void cacheDrawable(BitmapDrawable drawable) {
            if (cache != null) {
                cache.putAvatar(avatar, drawable, context);
            }
        }

        /**
         * Removes the entry before putting the new one, so the old entry is not kept next to the
         * new drawable.
         */
        private void replaceCachedDrawable(BitmapDrawable drawable) {
            if (cache != null) {
                cache.remove(avatar);
                cache.putAvatar(avatar, drawable, context);
            }
        }

        private void removeFromCache() {
            if (cache != null) {
                cache.remove(avatar);
            }
        }

        private void removeCacheEntry(AvatarParams params) {
            if (cache != null) {
                cache.remove(params);
            }
        }

        /**
         * Stores under the avatar key with the default expiry date, which the expiry check in
         * loadImage later reads.
         */
        private void storeDrawable(BitmapDrawable drawable) {
            if (cache != null) {
                cache.putDrawable(avatar.getKey(), drawable, avatar.getDefaultExpiredDate());
            }
        }

        private BitmapDrawable toDrawable(Bitmap bitmap) {
            return new BitmapDrawable(resources, bitmap);
        }

        /**
         * True only when the first matching row holds 1 in is_local_avatar; no row or a null
         * cursor gives false. Despite the parameter name, callers pass the AvatarParams key.
         */
        private boolean isLocalAvatar(Context context, String email) {
            Boolean result = false;
            Uri uri = AvatarParams.CONTENT_URI.buildUpon().appendPath(email).build();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        uri,
                        new String[]{
                                "is_local_avatar"
                        },
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0) == 1;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * No matching row or a null cursor gives null, which loadImage and doInBackground treat as
         * having no expiry.
         */
        private Date getExpiredDate(Context context, String email) {
            Date result = null;
            Uri uri = AvatarParams.CONTENT_URI.buildUpon().appendPath(email).build();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(
                        uri,
                        new String[]{
                                "expired_date"
                        },
                        null,
                        null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    long time = cursor.getLong(0);
                    result = new Date(time);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BitmapDrawable drawable) {
            // Remove task from task queue
            if (tasks.get(avatar.getKey()) == this) {
                tasks.remove(avatar.getKey());
            }
            // If drawable is not null and there are view attached
            if (drawable != null && hasActiveViews()) {
                for (BaseBitmapDownloadedCallback callback : waitingViews) {
                    callback.onBitmapLoaded(drawable);
                }
            }
        }

        @Override
        protected void onCancelled(BitmapDrawable drawable) {
            super.onCancelled(drawable);
            // Remove task from task queue
            if (tasks.get(avatar.getKey()) == this) {
                tasks.remove(avatar.getKey());
            }
            // Wakes every task waiting on lock; the cancelled task leaves its wait loop, and the
            // others check suspended again.
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Drops callbacks whose view is gone or now shows another task's placeholder, then reports
         * whether any remain.
         */
        private boolean hasActiveViews() {
            for (Iterator<BaseBitmapDownloadedCallback> iterator = waitingViews.iterator(); iterator.hasNext(); ) {
                BaseBitmapDownloadedCallback callback = iterator.next();
                ImageView imageView = callback.getImageView();
                BitmapLoadTask bitmapWorkerTask = getTaskFromView(imageView);
                if (imageView == null || bitmapWorkerTask != this) {
                    iterator.remove();
                }
            }
            return hasViews();
        }
    }

    /**
     * For each pair, renames the cache entry under the first key to the second key.
     */
    protected class CacheEntryWriter {
        public void store(List<Pair<String>> entries) {
            for (Pair<String> entry : entries) {
                cache.renameKey(entry.getFirst(), entry.getSecond());
            }
        }
    }

    protected class AvatarPreloader {

        private String buildAvatarUrl(Context context, String email, String label, int sizeInPx) {
            AttachPreviewCache imageLoader = new AttachPreviewCache(context, "avatar",
                    R.string.avatar_default_scheme_v1, R.string.avatar_default_host_v1);
            AvatarUrlCreator creator = new AvatarUrlCreator(imageLoader);
            return creator.getUrl(email, label, sizeInPx);
        }

        /**
         * For every account, computes the key of the URL that AvatarUrlCreator.getUrl builds and
         * the key of the URL built by buildAvatarUrl, then renames the cache entry under the
         * latter key to the former.
         */
        public void preload(Context context) {
            final MailApplication application = (MailApplication) context.getApplicationContext();
            for (MailboxProfile profile : application.getDataManager().getAccounts()) {
                final String login = profile.getLogin();
                final int size = (int) context.getResources().getDimension(R.dimen.account_avatar_size);
                final String regularUrl = AvatarUrlCreator.getUrl(context, login, null, size);
                final String oldRegularUrl = new AvatarParams(regularUrl).getKey();
                final String loadUrl = buildAvatarUrl(context, login, null, size);
                final String oldLoadUrl = new AvatarParams(loadUrl).getKey();
                cache.renameKey(oldLoadUrl, oldRegularUrl);
            }
        }
    }

    protected class CacheCommandTask extends AsyncTask<Object, Void, Void> {

        public static final int CMD_PAUSE = 0;
        public static final int CMD_RESUME = 1;
        public static final int CMD_FLUSH = 2;
        public static final int CMD_CLOSE = 3;

        @Override
        protected Void doInBackground(Object... params) {
            // params[0] must be an Integer command constant; any other value throws
            // IllegalArgumentException.
            int cmd = (Integer) params[0];
            switch (cmd) {
                case CMD_PAUSE:
                    pauseCache();
                    break;
                case CMD_FLUSH:
                    flushCache();
                    break;
                case CMD_RESUME:
                    resumeCache();
                    break;
                case CMD_CLOSE:
                    closeCache();
                    break;
                default:
                    throw new IllegalArgumentException("unknown method");
            }
            return null;
        }
    }

    public void putEntries(List<Pair<String>> entries) {
        new CacheEntryWriter().store(entries);
    }

    /**
     * Removes each given avatar's cache entry in order.
     */
    public void removeFromCache(List<AvatarParams> avatars) {
        for (AvatarParams avatar : avatars) {
            cache.remove(avatar);
        }
    }

    public void refreshAvatars(Context context) {
        new AvatarPreloader().preload(context);
    }

    public void pauseLoading() {
        // Only pauses the disk cache; suspended is not changed, so tasks already running go on.
        new CacheCommandTask().execute(CacheCommandTask.CMD_PAUSE);
    }

    public void flushCacheAsync() {
        new CacheCommandTask().execute(CacheCommandTask.CMD_FLUSH);
    }
}
