/*
 * Byte source backed by a file path; it holds only the path string, which keeps it serializable.
 * Each openStream call opens a new stream that the caller must close. getLength reads the file
 * system on every call and gives 0 for a missing file. Equality and hashing depend on the path
 * alone.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileInputStreamWrapper implements InputStreamWrapper {

    private final String path;

    public FileInputStreamWrapper(String path) {
        this.path = path;
    }

    @Override
    public InputStream openStream(Context context) throws FileNotFoundException {
        return new FileInputStream(path);
    }

    @Override
    public long getLength() {
        return new File(path).length();
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        FileInputStreamWrapper that = (FileInputStreamWrapper) o;

        if (path != null ? !path.equals(that.path) : that.path != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }
}
