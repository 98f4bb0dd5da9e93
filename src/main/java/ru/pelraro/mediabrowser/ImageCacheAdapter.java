/*
 * Exposes an ImageCache through the BitmapCache interface, passing each lookup to getBitmap and
 * each store to addBitmap with the same key and drawable.
 */
package ru.pelraro.mediabrowser;

import android.graphics.drawable.BitmapDrawable;

import ru.pelraro.filemanager.BitmapCache;
import ru.pelraro.filemanager.ImageCache;

public class ImageCacheAdapter  implements BitmapCache{
    private ImageCache imageCache;
    public  ImageCacheAdapter(ImageCache imageCache){
        this.imageCache = imageCache;
    }

    @Override
    public BitmapDrawable getBitmap(Object key) {
        return imageCache.getBitmap(key);
    }

    @Override
    public void putBitmap(Object key, BitmapDrawable object) {
        imageCache.addBitmap(key, object);
    }
}
