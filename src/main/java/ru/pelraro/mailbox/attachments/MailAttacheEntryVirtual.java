/*
 * Stands for an attachment with no readable content on the device, carrying a virtual id set
 * through setId and a caller-chosen flag for whether to show a thumbnail. It has no stream, so
 * getInputStreamBlocking returns null, and its type string is "forward" instead of "attach". The
 * thumbnail answer is just the constructor flag, whatever the file name.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.InputStream;

public class MailAttacheEntryVirtual extends MailAttacheEntry{

    private boolean showThumbnail;

    public MailAttacheEntryVirtual(long size, String displayName, String virtualId, boolean showThumbnail) {
        super(size, displayName);
        this.setId(virtualId);
        this.showThumbnail = showThumbnail;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public void handleSetData() {
    }

    @Override
    public boolean hasThumbnail(Context context) {
        return needShowThumbnail();
    }

    @Override
    public InputStream getInputStreamBlocking(Context context) {
        return null;
    }

    @Override
    public String getType() {
        return "forward";
    }

    public boolean needShowThumbnail() {
        return showThumbnail;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MailAttacheEntryVirtual)) return false;
        // Equal entries must first be equal by the parent's rules and then share the thumbnail
        // flag; hashCode mixes the same two parts so equal entries hash alike.
        if (!super.equals(o)) return false;

        MailAttacheEntryVirtual virtual = (MailAttacheEntryVirtual) o;

        if (showThumbnail != virtual.showThumbnail) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (showThumbnail ? 1 : 0);
        return result;
    }
}
