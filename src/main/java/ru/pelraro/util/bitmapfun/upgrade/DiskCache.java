/*
 * Images are addressed by a string key, usually AvatarParams.getKey. The key stores the decoded
 * image in ImageCache and the expiry in a map, and its MD5 names a PNG file. Disk access goes
 * through getFile, which returns null unless resume has succeeded and neither pause nor close has
 * run since. Every disk operation is therefore skipped while paused, except clearCache. Files are
 * written to a temp name and then renamed. putAvatar also upserts the avatar's provider row.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.filemanager.ImageCache;
import ru.pelraro.util.log.Log;

/**
 * The image loader's two-level cache: decoded images in memory (ImageCache) and encoded images
 * as files in a folder of the app's cache dir, one file per key. The disk is used only between
 * resume and pause; flush trims the folder to its size limit, oldest files first. Expiry dates
 * are kept per key in memory; avatars also keep theirs in DiskCacheContentProvider.
 */
@Log.LogConfig(tag = "DiskCache", level = Log.Level.D)
public class DiskCache {

    private static final Log LOG = Log.forClass(DiskCache.class);

    private final CacheParams params;
    private final ImageCache memoryCache;
    /**
     * ConcurrentHashMap rejects null keys and values, which is why getExpiry guards the key and
     * putDrawable removes instead of storing null.
     */
    private final Map<String, Date> expiries = new ConcurrentHashMap<String, Date>();
    /**
     * Written by resume, pause and close and read before each disk access. volatile makes a change
     * visible to other threads right away.
     */
    private volatile boolean diskReady;

    public DiskCache(CacheParams params) {
        this.params = params;
        this.memoryCache = new ImageCache(params.getMemCacheSizeKb());
    }

    public ImageCache getImageCache() {
        return memoryCache;
    }

    /**
     * Looks only in memory. Use getBitmap for the disk.
     */
    public BitmapDrawable getDrawable(Object key) {
        return memoryCache.getBitmap(key);
    }

    public Date getExpiry(String key) {
        return key == null ? null : expiries.get(key);
    }

    /**
     * Reads an image from disk; null when it is not there or the disk is paused.
     */
    public Bitmap getBitmap(String key) {
        // BitmapFactory returns null for a file it cannot decode, so a damaged file reads as a
        // miss.
        File file = getFile(key);
        if (file == null || !file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    public void putDrawable(String key, BitmapDrawable drawable, Date expiry) {
        if (key == null || drawable == null) {
            return;
        }
        memoryCache.addBitmap(key, drawable);
        // Storing without an expiry clears any older expiry for the key.
        if (expiry == null) {
            expiries.remove(key);
        } else {
            expiries.put(key, expiry);
        }
        // The file is written only while the disk is in use. Otherwise the image lives in memory
        // alone.
        writeFile(key, drawable.getBitmap());
    }

    /**
     * Caches an avatar and writes its row (expiry, image file) to DiskCacheContentProvider.
     */
    public void putAvatar(AvatarParams avatar, BitmapDrawable drawable, Context context) {
        // putDrawable runs first so the file exists before its path goes into the row. While
        // paused the path is null and _data is stored as NULL.
        putDrawable(avatar.getKey(), drawable, avatar.getDefaultExpiredDate());
        File file = getFile(avatar.getKey());
        ContentValues values = avatar.toContentValues(file == null ? null : file.getPath());
        Uri rowUri = AvatarParams.CONTENT_URI.buildUpon().appendPath(avatar.getKey()).build();
        // Update by key first, and insert only when no row matched, so one avatar keeps one row.
        if (context.getContentResolver().update(rowUri, values, null, null) == 0) {
            context.getContentResolver().insert(AvatarParams.CONTENT_URI, values);
        }
    }

    /**
     * Removes the key from memory, the expiry map and disk. The provider row is left as it is.
     */
    public void remove(AvatarParams avatar) {
        String key = avatar.getKey();
        memoryCache.remove(key);
        expiries.remove(key);
        File file = getFile(key);
        if (file != null && file.exists() && !file.delete()) {
            LOG.warn("could not delete " + file);
        }
    }

    /**
     * Moves the image, expiry and file to the new key. While paused both files are null and only
     * memory moves.
     */
    public void renameKey(String oldKey, String newKey) {
        BitmapDrawable drawable = memoryCache.remove(oldKey);
        if (drawable != null) {
            memoryCache.addBitmap(newKey, drawable);
        }
        Date expiry = expiries.remove(oldKey);
        if (expiry != null) {
            expiries.put(newKey, expiry);
        }
        File oldFile = getFile(oldKey);
        File newFile = getFile(newKey);
        if (oldFile != null && oldFile.exists() && !oldFile.renameTo(newFile)) {
            LOG.warn("could not rename " + oldFile);
        }
    }

    public void resume() {
        File dir = params.getDiskCacheDir();
        // If the folder cannot be created, the disk stays off and every disk step is skipped.
        diskReady = dir.isDirectory() || dir.mkdirs();
    }

    public void pause() {
        diskReady = false;
    }

    /**
     * Deletes the least recently written files until the folder fits its size limit.
     */
    public void flush() {
        // Does nothing while paused or when the folder cannot be listed.
        File[] files = diskReady ? params.getDiskCacheDir().listFiles() : null;
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // Sorts oldest first by last-modified time, so the oldest writes go first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                return Long.compare(lhs.lastModified(), rhs.lastModified());
            }
        });
        // Example: a 10 MB limit with 12 MB on disk deletes the oldest files until the total is 10
        // MB or less.
        for (int i = 0; i < files.length && total > params.getDiskCacheSize(); i++) {
            total -= files[i].length();
            if (!files[i].delete()) {
                LOG.warn("could not delete " + files[i]);
            }
        }
    }

    /**
     * Frees memory and stops disk use. Files and expiries stay, and resume makes the disk usable
     * again.
     */
    public void close() {
        memoryCache.clearMemoryCache();
        diskReady = false;
    }

    public void clearMemoryCache() {
        memoryCache.clearMemoryCache();
    }

    /**
     * Empties both levels; the disk stays usable.
     */
    public void clearCache() {
        memoryCache.clearMemoryCache();
        expiries.clear();
        // Lists the folder directly rather than through getFile, so the clear works even while
        // paused.
        File[] files = params.getDiskCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    LOG.warn("could not delete " + file);
                }
            }
        }
    }

    private void writeFile(String key, Bitmap bitmap) {
        File file = getFile(key);
        if (file == null || bitmap == null) {
            return;
        }
        // Writing to a temp file and renaming means the key's file never holds a half-written
        // image. The finally block removes a temp file left by a failed write or rename.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Cleared so that the finally block does not close the stream a second time.
            out = null;
            if (!tmp.renameTo(file)) {
                LOG.warn("could not store " + file);
            }
        } catch (IOException e) {
            LOG.warn("could not store " + file + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * The file of a key, named by the key's MD5; null while the disk is not in use.
     */
    private File getFile(String key) {
        if (!diskReady || key == null) {
            return null;
        }
        // Hashing turns any key, such as an email or a url, into a valid file name.
        return new File(params.getDiskCacheDir(), hashKey(key));
    }

    static String hashKey(String key) {
        try {
            // Each byte becomes two lowercase hex digits (−1 gives "ff"), so the name is always 32
            // characters. UnsupportedEncodingException is an IOException and falls to the catch.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The fallback name is the key's hashCode in decimal, which can start with "-".
            return String.valueOf(key.hashCode());
        }
    }

    /**
     * Where and how much: a folder named uniqueName in the app's cache dir, at most 10 MB on
     * disk, and by default a tenth of the heap in memory.
     */
    public static class CacheParams {

        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes.
         */
        private static final long DEFAULT_DISK_CACHE_SIZE = 10 * 1024 * 1024;

        private final File diskCacheDir;
        private int memCacheSizeKb;

        public CacheParams(Context context, String uniqueName) {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
            setMemCacheSizePercent(0.1f);
        }

        /**
         * @param percent share of the heap
         */
        public void setMemCacheSizePercent(float percent) {
            // Example: with maxMemory at 256 MB, 0.1 × 268,435,456 / 1024 = 26,214.4, which rounds
            // to 26,214 KB.
            memCacheSizeKb = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }

        public int getMemCacheSizeKb() {
            return memCacheSizeKb;
        }

        public File getDiskCacheDir() {
            return diskCacheDir;
        }

        /**
         * The limit is fixed and cannot be set by callers.
         */
        public long getDiskCacheSize() {
            return DEFAULT_DISK_CACHE_SIZE;
        }
    }
}
