/*
 * Offers a two-call contract: store a drawable under a key, then fetch it back by the same key.
 */
package ru.pelraro.filemanager;

import android.graphics.drawable.BitmapDrawable;

/**
 * Where the browsers keep decoded thumbnails; the app supplies it.
 */
public interface BitmapCache {

	BitmapDrawable getBitmap(Object key);

	void putBitmap(Object key, BitmapDrawable drawable);
}
