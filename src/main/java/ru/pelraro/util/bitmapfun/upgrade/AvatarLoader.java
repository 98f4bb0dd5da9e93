/*
 * Pluggable source of image bytes for BaseImageWorker, which also copies a persistent loader's
 * expiry into the AvatarParams being loaded.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.Date;

/**
 * Fetches the encoded image for one uri into a stream.
 */
public interface AvatarLoader {

    /**
     * @return true when image bytes were written to the stream
     */
    boolean load(String uri, ByteArrayOutputStream imageOutput, Context context, int width, int height);

    /**
     * True when the image is kept until the date given by getExpirationDate.
     */
    boolean isPersistent();

    /**
     * Read only when isPersistent is true. A null value leaves the params' own expiry in place.
     */
    Date getExpirationDate();
}
