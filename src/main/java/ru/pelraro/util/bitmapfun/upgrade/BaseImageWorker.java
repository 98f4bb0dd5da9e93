/*
 * Implements ImageWorker's decode step. It fetches bytes through the AvatarLoader, or by plain
 * HTTP when none is given, then carries a persistent loader's expiry into the params. It decodes
 * in two passes so a large image is subsampled, not fully allocated. It also exposes the memory
 * cache and a full clear on top of ImageWorker's DiskCache.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.pelraro.filemanager.ImageCache;
import ru.pelraro.util.log.Log;

/**
 * Turns what an AvatarLoader fetched into a bitmap no larger than needed. Without a loader the
 * url is downloaded as it is (ad icons).
 */
@Log.LogConfig(tag = "BaseImageWorker", level = Log.Level.D)
public abstract class BaseImageWorker extends ImageWorker {

    private static final Log LOG = Log.forClass(BaseImageWorker.class);

    protected BaseImageWorker(Context context) {
        super(context);
    }

    @Override
    protected Bitmap decodeBitmap(AvatarParams data, int maxWidth, int maxHeight, Context context, AvatarLoader handler) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // maxWidth and maxHeight are also handed to the loader.
        boolean loaded = handler == null ? download(data.getUrl(), out) : handler.load(data.getUrl(), out, context, maxWidth, maxHeight);
        // A failed fetch may have left partial bytes in the stream. Returning here keeps them from
        // being decoded.
        if (!loaded) {
            return null;
        }
        // This must run before the caller stores the image, because the stored expiry comes from
        // these params.
        if (handler != null && handler.isPersistent() && handler.getExpirationDate() != null) {
            data.setExpiredDate(handler.getExpirationDate());
        }
        byte[] bytes = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without pixel memory, so ImageSizer can pick a
        // sample size from them. The second pass decodes for real and returns null for bytes
        // BitmapFactory cannot read.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = ImageSizer.calculateInSampleSize(options, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * The memory level of the cache; null before the cache is set.
     */
    public ImageCache getImageCache() {
        // getCache belongs to ImageWorker.
        DiskCache cache = getCache();
        return cache == null ? null : cache.getImageCache();
    }

    /**
     * Drops every cached image, in memory and on disk.
     */
    public void clearCache() {
        DiskCache cache = getCache();
        if (cache != null) {
            cache.clearCache();
        }
    }

    /**
     * Returns false with nothing written for any status other than 200. It logs and returns false
     * on I/O errors, and always disconnects.
     */
    private static boolean download(String url, OutputStream out) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            LOG.warn("image not loaded from " + url + ": " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies in 8 KB chunks until end of stream. Neither stream is closed here.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
