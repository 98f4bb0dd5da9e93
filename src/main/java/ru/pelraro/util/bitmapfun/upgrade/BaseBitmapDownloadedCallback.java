/*
 * Holds an ImageView weakly plus an optional placeholder bitmap. onBitmapLoaded delivers the
 * result only while the view still exists.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Puts a loaded image into its ImageView. The view is held weakly, so a view that is gone reads
 * as null.
 */
public class BaseBitmapDownloadedCallback {

    private final WeakReference<ImageView> imageViewRef;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private Bitmap loadingBitmap;

    public BaseBitmapDownloadedCallback(ImageView imageView) {
        imageViewRef = new WeakReference<ImageView>(imageView);
    }

    public ImageView getImageView() {
        return imageViewRef.get();
    }

    public Bitmap getLoadingBitmap() {
        return loadingBitmap;
    }

    public void setLoadingBitmap(Bitmap loadingBitmap) {
        this.loadingBitmap = loadingBitmap;
    }

    /**
     * When the view has been garbage-collected, the drawable is dropped without error.
     */
    public void onBitmapLoaded(BitmapDrawable drawable) {
        ImageView imageView = getImageView();
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }
}
