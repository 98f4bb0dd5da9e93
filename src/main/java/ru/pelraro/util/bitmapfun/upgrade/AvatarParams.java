/*
 * Describes one image request and derives its cache key, its default expiry and its
 * image_parameters row. DiskCache uses getKey for memory, files and rows, and toContentValues when
 * storing avatars. fromCursor rebuilds params from a stored row.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

/**
 * What to load and under which cache key. Built from a url alone it is a plain image, keyed by
 * the url; built with an email it is an avatar, keyed by email, size and account, so the same
 * avatar is found again whatever display name went into its url. Avatars have a row in the
 * image_parameters table of DiskCacheContentProvider that keeps their expiry.
 */
public class AvatarParams {

    /**
     * Base uri of the image_parameters rows. DiskCache appends a key to it to address one row.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailapp.images.cache/image_parameters");

    /**
     * How long an avatar is kept when its server gives no expiry.
     */
    static final long AVATAR_LIFETIME = 24 * 60 * 60 * 1000L;

    private final String url;
    private final String email;
    private final String label;
    private final int width;
    private final String account;
    /**
     * The only mutable field, filled by fromCursor or by BaseImageWorker from a persistent loader.
     */
    private Date expiredDate;

    public AvatarParams(String url) {
        this(url, null, null, 0, null);
    }

    /**
     * A null email makes these params plain, which changes the key, the default expiry and refresh
     * behaviour.
     */
    public AvatarParams(String url, String email, String label, int width, String account) {
        this.url = url;
        this.email = email;
        this.label = label;
        this.width = width;
        this.account = account;
    }

    /**
     * Rebuilds an avatar from its image_parameters row; the url is made again from the email and
     * size.
     */
    public static AvatarParams fromCursor(Cursor cursor, Context context) {
        // Label is not stored and comes back null. The account column may be missing entirely
        // (index −1) or hold NULL, and both read as no account.
        String email = cursor.getString(cursor.getColumnIndex("avatar_email"));
        int size = cursor.getInt(cursor.getColumnIndex("size"));
        int accountIndex = cursor.getColumnIndex("account");
        String account = accountIndex < 0 || cursor.isNull(accountIndex) ? null : cursor.getString(accountIndex);
        // The url is rebuilt by AvatarUrlCreator with no label, so it can differ from the one
        // first used, while the key stays the same.
        AvatarParams params = new AvatarParams(AvatarUrlCreator.getUrl(context, email, null, size), email, null, size, account);
        int expiryIndex = cursor.getColumnIndex("expired_date");
        if (expiryIndex >= 0 && !cursor.isNull(expiryIndex)) {
            params.setExpiredDate(new Date(cursor.getLong(expiryIndex)));
        }
        return params;
    }

    /**
     * A missing date counts as expired.
     */
    public static boolean isExpired(Date date) {
        // The comparison is against the current time, and a date equal to now already counts as
        // expired.
        return date == null || !new Date().before(date);
    }

    public String getKey() {
        if (isPlain()) {
            return url;
        }
        return email + "_" + width + (account == null ? "" : "_" + account);
    }

    public String getUrl() {
        return url;
    }

    public String getEmail() {
        return email;
    }

    public String getLabel() {
        return label;
    }

    public int getWidth() {
        return width;
    }

    public String getAccount() {
        return account;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * The expiry to store with the image: the one set on these params, else a day from now for
     * an avatar; plain images do not expire.
     */
    public Date getDefaultExpiredDate() {
        if (expiredDate != null) {
            return expiredDate;
        }
        // A fresh date is computed on each call, so two calls can differ by the time elapsed
        // between them.
        return isAvatar() ? new Date(System.currentTimeMillis() + AVATAR_LIFETIME) : null;
    }

    public boolean isPlain() {
        return email == null;
    }

    public boolean isAvatar() {
        return !isPlain();
    }

    /**
     * A cached avatar is fetched again once its stored expiry has passed.
     */
    public boolean shouldRefresh() {
        // An avatar with no stored expiry is never marked for refresh by this check, and plain
        // images never are.
        return isAvatar() && expiredDate != null && isExpired(expiredDate);
    }

    /**
     * The image_parameters row of this avatar; dataPath is the file that holds its image.
     */
    ContentValues toContentValues(String dataPath) {
        ContentValues values = new ContentValues();
        // _id is the cache key, which matches the row path DiskCache.putAvatar updates.
        values.put("_id", getKey());
        values.put("avatar_email", email);
        values.put("size", width);
        values.put("account", account);
        Date expiry = getDefaultExpiredDate();
        // The expiry is stored as epoch milliseconds, or NULL for none.
        values.put("expired_date", expiry == null ? null : expiry.getTime());
        // Rows written from here are always marked as not local.
        values.put("is_local_avatar", 0);
        values.put("_data", dataPath);
        return values;
    }
}
