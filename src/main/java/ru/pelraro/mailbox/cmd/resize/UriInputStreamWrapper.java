/*
 * Byte source backed by a content URI string, opened through the context's ContentResolver on
 * every openStream call. The length is whatever the creator passed in and is used as-is for the 3
 * MB size check. getPath returns null, so no EXIF orientation is read from this source. Equality
 * and hashing cover both length and URI.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class UriInputStreamWrapper implements InputStreamWrapper {

    private final long length;
    private final String uri;

    public UriInputStreamWrapper(String uri, long length) {
        this.length = length;
        this.uri = uri;
    }

    @Override
    public InputStream openStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(Uri.parse(uri));
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        UriInputStreamWrapper that = (UriInputStreamWrapper) o;

        if (length != that.length) {
            return false;
        }
        if (uri != null ? !uri.equals(that.uri) : that.uri != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit length into an int by xoring its two halves, then mixes in the URI hash
        // with the usual multiplier of 31.
        int result = (int) (length ^ (length >>> 32));
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }
}
