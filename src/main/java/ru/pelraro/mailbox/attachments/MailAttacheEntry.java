/*
 * Abstract base for an attachment entry: it stores size, display name, content URI, id and file
 * path. Subclasses supply the type, whether the entry is local, the data-set hook and blocking
 * stream access. accept hands this entry to a visitor.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public abstract class MailAttacheEntry implements Serializable, AttachInformation {
	public static final String TYPE_ATTACH = "attach";
    public static final String TYPE_CLOUD = "cloud";
    public static final String TYPE_FORWARD = "forward";

    private static final long serialVersionUID = 7882702261890390597L;
	protected long mSize;
	protected String mDisplayName;
	protected String mUri;
    private String mId;
    protected String mFilePath;

	public MailAttacheEntry(final long size, final String displayName) {
		mSize = size;
		mDisplayName = displayName;
	}

    public MailAttacheEntry(long size, String displayName, String filePath) {
        mSize = size;
        mDisplayName = displayName;
        mFilePath = filePath;

    }

    public String getFilePath() {
        return mFilePath;
    }

	@Override
	public int hashCode() {
		// Folds the 64-bit size into an int by XORing its high and low halves, then mixes in URI,
		// display name and file path with the multiply-by-31 scheme; null fields add 0.
		int hash = (int) (mSize ^ (mSize >>> 32));
		hash *= 31;
		hash += mUri != null ? mUri.hashCode() : 0;
		hash *= 31;
		hash += mDisplayName != null ? mDisplayName.hashCode() : 0;
        hash *= 31;
        hash += mFilePath != null ? mFilePath.hashCode() : 0;
		return hash;
	}

	public abstract String getType();

	public abstract void handleSetData();

    /**
     * Stores the URI before calling the subclass hook, so handleSetData already sees the new
     * value.
     */
    public void setData(final String contentUri) {
		mUri = contentUri;
		handleSetData();
	}

	@Override
	public long getFileSizeInBytes() {
		return mSize;
	}

	@Override
	public String getContentType() {
		String extension = null;
		String contentType = null;
		// Only a dot after the first character counts, so ".nomedia" and "README" give null, and
		// "a." gives an empty extension and so null. "photo.jpg" looks up "jpg". The display name
		// must not be null.
		final int dot = mDisplayName.lastIndexOf('.');
		if (dot > 0) {
			extension = mDisplayName.substring(dot + 1);
		}

		if (!TextUtils.isEmpty(extension)) {
			contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}

		return contentType;
	}

    public abstract boolean isLocal();

    public abstract InputStream getInputStreamBlocking(final Context context) throws IOException;

	@Override
	public Uri buildUri(final Uri.Builder mailUriBuilder) throws UnsupportedEncodingException {
		return Uri.parse(mUri);
	}

	@Override
	public String getFullName() {
		return mDisplayName;
	}

	/**
	 * Two entries are equal when both display names are non-null and equal and the sizes match;
	 * URI, id and file path are ignored. An entry with a null display name equals nothing.
	 */
	@Override
	public boolean equals(final Object o) {
		boolean equals = false;
		if ((o != null) && o instanceof MailAttacheEntry) {
			final MailAttacheEntry other = (MailAttacheEntry) o;
			if ((mDisplayName != null) && (other.mDisplayName != null) && mDisplayName.equals(other.mDisplayName) && (mSize == other.mSize)) {
				equals = true;
			}
		}
		return equals;
	}

    public String getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return "LetterAttacheEntry [mSize=" + mSize + ", mDisplayName=" + mDisplayName + ", mUri=" + mUri + "]";
    }

    public String getId() {
        return mId;
    }

    public void setId(final String id) {
        mId = id;
    }


    @Override
    public void accept(AttachVisitor visitor) {
        visitor.visit(this);
    }
}
