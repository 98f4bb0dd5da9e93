/*
 * A common view of an attachment's name, byte size, content type and thumbnail availability, plus
 * serialization, visitor dispatch and URI building.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.Serializable;

public interface AttachInformation extends Serializable, AttachElement, AttachUriBuilder {

    String getFullName();

    long getFileSizeInBytes();

    String getContentType();

    boolean hasThumbnail(Context context);
}
