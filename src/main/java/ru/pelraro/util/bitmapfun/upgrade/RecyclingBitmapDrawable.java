package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that keeps track of whether it is being displayed or cached.
 * When the drawable is no longer being displayed or cached,
 * {@link android.graphics.Bitmap#recycle()} will be called on this drawable's bitmap.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable implements ImageStateListener {

    /**
     * Counts of the places showing and caching this drawable. The bitmap is recycled only after
     * both counts drop to zero or below and the drawable has been shown at least once.
     */
    private int cachedCount;

    private boolean everDisplayed;

    private int displayedCount;

    @Override
    public void setIsDisplayed(boolean isDisplayed) {
        synchronized (this) {
            if (isDisplayed) {
                displayedCount++;
                everDisplayed = true;
            } else {
                displayedCount--;
            }
        }
        recycleIfUnused();
    }

    @Override
    public void setIsCached(boolean isCached) {
        synchronized (this) {
            if (isCached) {
                cachedCount++;
            } else {
                cachedCount--;
            }
        }
        recycleIfUnused();
    }

    private synchronized void recycleIfUnused() {
        // A drawable that was cached but never shown is not recycled, even when both counts are
        // zero.
        if (cachedCount <= 0 && displayedCount <= 0 && everDisplayed) {
            if (isBitmapValid()) {
                getBitmap().recycle();
            }
        }
    }

    private synchronized boolean isBitmapValid() {
        // bitmap can be not null but recycled
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
