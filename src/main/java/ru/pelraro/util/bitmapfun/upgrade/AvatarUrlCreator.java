/*
 * Builds the web address of a contact's avatar picture from an email and/or display name and a
 * requested view size. The static getUrl wires up an AttachPreviewCache as the HostProvider, and
 * the instance getUrl asks that provider for a base builder. The builder's path and query are
 * filled from buildQuery and pickAvatarSize. When the query comes out empty, no address is
 * produced.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.text.TextUtils;

import com.my.mail.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.HostProvider;

public class AvatarUrlCreator {
    private final HostProvider uriFactory;

    public AvatarUrlCreator(HostProvider uriFactory) {
        this.uriFactory = uriFactory;
    }

    /**
     * Rounds the requested size up to the smallest fixed avatar size that covers it, capped at the
     * largest. For example, 40 gives 45, 90 gives 90 and 500 gives 180.
     */
    private static int pickAvatarSize(int itemResultImageSize) {
        return itemResultImageSize <= AvatarSize.IMAGE_SIZE_32x32.getPixels() ? AvatarSize.IMAGE_SIZE_32x32.getPixels()
                : itemResultImageSize <= AvatarSize.IMAGE_SIZE_45x45.getPixels() ? AvatarSize.IMAGE_SIZE_45x45.getPixels()
                : itemResultImageSize <= AvatarSize.IMAGE_SIZE_90x90.getPixels() ? AvatarSize.IMAGE_SIZE_90x90.getPixels()
                : AvatarSize.IMAGE_SIZE_180x180.getPixels();
    }

    /**
     * Returns null when both inputs are empty or when encoding fails. Otherwise the query is
     * applied already encoded, followed by equal width and height parameters, so the server is
     * asked for a square image.
     */
    public String getUrl(String email, String profileName, int imageViewSize) {
        String query = buildQuery(email, profileName);
        if (TextUtils.isEmpty(query)) {
            return null;
        }
        int suitableSize = pickAvatarSize(imageViewSize);
        return uriFactory.createUriBuilder()
                .appendPath("pic")
                .encodedQuery(query)
                .appendQueryParameter("width", String.valueOf(suitableSize))
                .appendQueryParameter("height", String.valueOf(suitableSize)
                )
                .build()
                .toString();
    }

    /**
     * Each value is URL-encoded as UTF-8 before it is appended. With only a name, the result
     * starts with "&name="; with neither value, it is an empty string.
     */
    private static String buildQuery(String email, String profileName) {
        StringBuilder query = new StringBuilder();
        if (!TextUtils.isEmpty(email)) {
            try {
                query.append("email=").append(URLEncoder.encode(email, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (!TextUtils.isEmpty(profileName)) {
            try {
                query.append("&name=").append(URLEncoder.encode(profileName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return query.toString();
    }

    /**
     * Builds a new provider and creator on every call, so nothing is cached between calls; the
     * provider's defaults come from the avatar scheme and host string resources.
     */
    public static String getUrl(Context context, String email, String profileName, int imageViewSize) {
        AttachPreviewCache cache = new AttachPreviewCache(
                context,
                "avatar",
                R.string.avatar_default_scheme,
                R.string.avatar_default_host);
        return new AvatarUrlCreator(cache).getUrl(email, profileName, imageViewSize);
    }

    public enum AvatarSize {
        IMAGE_SIZE_32x32(32),
        IMAGE_SIZE_45x45(45),
        IMAGE_SIZE_90x90(90),
        IMAGE_SIZE_180x180(180);
        private final int pixels;

        AvatarSize(int pixels) {
            this.pixels = pixels;
        }

        public int getPixels() {
            return pixels;
        }
    }
}
