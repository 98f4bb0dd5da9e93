/*
 * Fetches an avatar over HTTP into the caller's buffer and records when it should expire. load
 * copies the body only after a 200 response and then sets expirationDate, which getExpirationDate
 * reports. isPersistent always returns true.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import ru.pelraro.util.log.Log;

/**
 * Downloads an avatar from the avatar server. The avatar is kept until the expiry the server
 * sends, or for the default avatar lifetime when it sends none.
 */
@Log.LogConfig(tag = "PreviewAvatarLoader", level = Log.Level.D)
public class PreviewAvatarLoader implements AvatarLoader {

    private static final Log LOG = Log.forClass(PreviewAvatarLoader.class);

    private final AvatarParams params;
    private Date expirationDate;

    public PreviewAvatarLoader(AvatarParams params) {
        this.params = params;
    }

    @Override
    public boolean load(String uri, ByteArrayOutputStream imageOutput, Context context, int width, int height) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Any status other than 200 returns false before expirationDate is touched. The field
            // then keeps the value from an earlier call, or null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            try {
                BaseImageWorker.copy(in, imageOutput);
            } finally {
                in.close();
            }
            // getExpiration gives 0 when the response carries no expiry, so the default lifetime
            // counted from now is used instead.
            long expiration = connection.getExpiration();
            expirationDate = new Date(expiration > 0 ? expiration : System.currentTimeMillis() + AvatarParams.AVATAR_LIFETIME);
            // An empty body counts as a failure even though an expiry was just set.
            return imageOutput.size() > 0;
        } catch (IOException e) {
            LOG.warn("avatar " + params.getKey() + " not loaded: " + e.getMessage());
            return false;
        } finally {
            // Runs on every path, including the early return and an IOException.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public Date getExpirationDate() {
        return expirationDate;
    }
}
