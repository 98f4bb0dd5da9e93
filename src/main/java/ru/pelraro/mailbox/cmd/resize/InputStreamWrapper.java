/*
 * Reopenable byte source with a length and an optional file path, so the resizer can treat files
 * and content URIs alike.
 */
package ru.pelraro.mailbox.cmd.resize;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;

public interface InputStreamWrapper extends Serializable {
    InputStream openStream(Context context) throws FileNotFoundException;

    long getLength();

    String getPath();

}
