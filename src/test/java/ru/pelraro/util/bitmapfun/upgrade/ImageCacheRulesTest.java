/*
 * Checks the image cache with a real DiskCache opened under the name "images" in the test
 * application: an image put under a key is found in memory, still found on disk after the memory
 * layer is cleared, can be moved to a new key together with its expiry, and is removed through
 * params that give the same key. A paused cache keeps images in memory only. The last test checks
 * how AvatarParams builds keys and decides on refresh.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/**
 * The image loader's cache: memory first, then the files on disk, under the key the params give.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageCacheRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private DiskCache openCache() {
        DiskCache cache = new DiskCache(new DiskCache.CacheParams(app, "images"));
        // resume is called on every new cache, since the paused test shows that disk writes are
        // skipped while the cache is paused.
        cache.resume();
        return cache;
    }

    private BitmapDrawable image(int width) {
        // Only the width varies, height stays 8, so the width read back from disk shows which
        // image was stored.
        return new BitmapDrawable(app.getResources(), Bitmap.createBitmap(width, 8, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void imageIsKeptInMemoryAndOnDiskUnderItsKey() {
        DiskCache cache = openCache();
        Date expiry = new Date(System.currentTimeMillis() + 60000);
        cache.putDrawable("http://host/pic?email=a", image(12), expiry);

        assertNotNull(cache.getDrawable("http://host/pic?email=a"));
        assertEquals(expiry, cache.getExpiry("http://host/pic?email=a"));

        // After this the memory layer is empty, so getDrawable gives null and getBitmap must come
        // from disk, with the width 12 proving it is the stored image.
        cache.clearMemoryCache();
        assertNull(cache.getDrawable("http://host/pic?email=a"));
        assertEquals(12, cache.getBitmap("http://host/pic?email=a").getWidth());

        // The disk entry and its expiry both move to the new key, and the old key no longer gives
        // a bitmap.
        cache.renameKey("http://host/pic?email=a", "http://host/pic?email=b");
        assertNull(cache.getBitmap("http://host/pic?email=a"));
        assertEquals(expiry, cache.getExpiry("http://host/pic?email=b"));
        assertNotNull(cache.getBitmap("http://host/pic?email=b"));

        // Removal takes params rather than a key; params built from the URL alone give the URL as
        // their key, as the plain case below shows, so this removes the entry under the second
        // key.
        cache.remove(new AvatarParams("http://host/pic?email=b"));
        assertNull(cache.getBitmap("http://host/pic?email=b"));
    }

    @Test
    public void pausedCacheLeavesTheDiskAlone() {
        DiskCache cache = openCache();
        cache.pause();
        // Written while paused with no expiry; after resume the disk still has nothing, but the
        // memory layer kept the image.
        cache.putDrawable("k", image(4), null);
        cache.resume();
        assertNull(cache.getBitmap("k"));
        assertNotNull(cache.getDrawable("k"));
    }

    @Test
    public void avatarKeyIgnoresDisplayNameAndStaleExpiryAsksForRefresh() {
        AvatarParams withName = new AvatarParams("http://host/pic?email=a%40b.c&name=Ann", "a@b.c", "Ann", 90, "me@b.c");
        AvatarParams withoutName = new AvatarParams("http://host/pic?email=a%40b.c", "a@b.c", null, 90, "me@b.c");
        // The name in the URL and the name argument do not change the key, so one contact's avatar
        // is cached once.
        assertEquals(withName.getKey(), withoutName.getKey());
        // A different URL together with a null last argument does give a different key.
        assertFalse(withName.getKey().equals(new AvatarParams("u", "a@b.c", null, 90, null).getKey()));

        assertTrue(withName.isAvatar());
        assertFalse(withName.shouldRefresh());
        assertTrue(withName.getDefaultExpiredDate().after(new Date()));
        // An expiry one second in the past is enough to make the avatar ask for a refresh.
        withName.setExpiredDate(new Date(System.currentTimeMillis() - 1000));
        assertTrue(withName.shouldRefresh());

        AvatarParams plain = new AvatarParams("http://host/icon.png");
        assertTrue(plain.isPlain());
        // Plain images get no default expiry, and their key is the URL unchanged.
        assertNull(plain.getDefaultExpiredDate());
        assertEquals("http://host/icon.png", plain.getKey());
    }
}
