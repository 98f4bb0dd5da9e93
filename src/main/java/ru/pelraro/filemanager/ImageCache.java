/*
 * Caches decoded BitmapDrawables in one of two modes, fixed by the constructor: it delegates every
 * call to a supplied BitmapCache, or it keeps its own LruCache sized in kilobytes. Exactly one of
 * store and memoryCache is non-null, and each method checks which one it has. The long-id get and
 * put are thin wrappers over getBitmap and addBitmap, with the id boxed to a Long key.
 */
package ru.pelraro.filemanager;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import ru.pelraro.filemanager.media.RotatedBitmapDrawable;
import ru.pelraro.util.bitmapfun.upgrade.ImageStateListener;

/**
 * Memory cache of decoded images: its own, bounded by the bytes of their bitmaps with the least
 * recently used image going first, or one the app supplies. A drawable that listens for it is
 * told when it enters and leaves its own cache.
 */
public class ImageCache {

	private final LruCache<Object, BitmapDrawable> memoryCache;
	private final BitmapCache store;

	/**
	 * Keeps the images in the given cache.
	 */
	public ImageCache(BitmapCache store) {
		this.memoryCache = null;
		this.store = store;
	}

	/**
	 * @param sizeKb the most kilobytes of bitmaps held
	 */
	public ImageCache(int sizeKb) {
		store = null;
		// The limit is at least 1 KB, so a zero or negative size still builds a working cache.
		memoryCache = new LruCache<Object, BitmapDrawable>(Math.max(1, sizeKb)) {
			@Override
			protected int sizeOf(Object key, BitmapDrawable value) {
				Bitmap bitmap = value.getBitmap();
				// An entry weighs its bitmap's bytes in whole kilobytes and never less than 1. For
				// example, a 200×100 ARGB_8888 bitmap has 80,000 bytes and counts as 78.
				return bitmap == null ? 1 : Math.max(1, bitmap.getByteCount() / 1024);
			}

			@Override
			protected void entryRemoved(boolean evicted, Object key, BitmapDrawable oldValue, BitmapDrawable newValue) {
				// LruCache calls this on eviction, on remove and when put replaces a key, so a
				// listening drawable learns that it left the cache.
				if (oldValue instanceof ImageStateListener) {
					((ImageStateListener) oldValue).setIsCached(false);
				}
			}
		};
	}

	public BitmapDrawable getBitmap(Object key) {
		// In delegating mode even a null key goes to the store, because the null check below
		// applies only to the own cache.
		if (store != null) {
			return store.getBitmap(key);
		}
		return key == null ? null : memoryCache.get(key);
	}

	public void addBitmap(Object key, BitmapDrawable drawable) {
		if (store != null) {
			store.putBitmap(key, drawable);
			return;
		}
		if (key == null || drawable == null) {
			return;
		}
		// The drawable is flagged before it goes in, so it already counts as cached when put runs.
		if (drawable instanceof ImageStateListener) {
			((ImageStateListener) drawable).setIsCached(true);
		}
		memoryCache.put(key, drawable);
	}

	public BitmapDrawable remove(Object key) {
		// Only the own cache can be removed from; in delegating mode this returns null and leaves
		// the store untouched.
		return memoryCache == null ? null : memoryCache.remove(key);
	}

	/**
	 * Thumbnails of media items, keyed by media id.
	 */
	public Drawable get(long id) {
		return getBitmap(id);
	}

	public void put(long id, RotatedBitmapDrawable drawable) {
		addBitmap(id, drawable);
	}

	public void clearMemoryCache() {
		if (memoryCache != null) {
			memoryCache.evictAll();
		}
	}
}
