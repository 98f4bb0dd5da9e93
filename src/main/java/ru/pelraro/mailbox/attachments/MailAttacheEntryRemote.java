/*
 * Represents an attachment reached through an Android content uri rather than a file path. It
 * reports itself as not local, offers a thumbnail only for image extensions (the local-file
 * variant also accepts video), and opens its data through the Context's ContentResolver. Equality
 * and hash code depend only on the uri.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

import ru.pelraro.filemanager.models.FileTypeDetector;
import ru.pelraro.util.FileExtensionUtils;

public class MailAttacheEntryRemote extends MailAttacheEntry{

	private static final long serialVersionUID = -4843507587919719715L;

	public MailAttacheEntryRemote(long size, String displayName) {
		super(size, displayName);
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
	    boolean returnValue = false;

		String fileExt = FileExtensionUtils.getExtension(getFullName()).toLowerCase();
		if(FileTypeDetector.isImageFile(fileExt)) {
	        returnValue = true;
	    }
	    return returnValue;
	}

	@Override
	public InputStream getInputStreamBlocking(Context context) {
		InputStream stream = null;
		try {
			// Uri.parse turns the stored string into an Android Uri; if the resolver can't open
			// it, the exception is printed and null is returned.
			stream = context.getContentResolver().openInputStream(Uri.parse(mUri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return stream;
	}

    @Override
    public String getType() {
        return "attach";
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof  MailAttacheEntryRemote) && this.mUri.equals(((MailAttacheEntryRemote) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri != null ? mUri.hashCode() : 0;
    }

}
