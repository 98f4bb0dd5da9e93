/*
 * Represents an attachment backed by a file on the device. It reports itself as local, offers a
 * thumbnail for image or video extensions, and opens its content by turning the stored uri into a
 * java.net.URI and then a File. Equality and hash code rest only on the uri, so two entries with
 * the same uri but different names or sizes are equal.
 */
package ru.pelraro.mailbox.attachments;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import ru.pelraro.filemanager.models.FileTypeDetector;
import ru.pelraro.util.FileExtensionUtils;

public class MailAttacheEntryLocalFile extends MailAttacheEntry{

	private static final long serialVersionUID = 1041914181381369740L;

	public MailAttacheEntryLocalFile(long size, String displayName, String filePath) {
        super(size, displayName, filePath);
    }

    @Override
	public boolean isLocal() {
		return true;
	}

    @Override
    public void handleSetData() {
    }

    @Override
	public boolean hasThumbnail(Context context) {
		// The extension is lowercased first, so an upper-case extension is checked the same as a
		// lower-case one.
		String fileExt = FileExtensionUtils.getExtension(getFullName()).toLowerCase();
		if(FileTypeDetector.isImageFile(fileExt) ||FileTypeDetector.isVideoFile(fileExt)) {
			return true;
		} else {
            return false;
        }
	}

	@Override
	public InputStream getInputStreamBlocking(Context context) {
		 // Stays null when the uri is malformed or the file can't be opened; the exception is only
		 // printed, so callers must handle a null stream.
		 InputStream stream = null;
		  try {
			// java.io.File accepts only an absolute, hierarchical file: URI here; any other scheme
			// throws IllegalArgumentException, which neither catch block handles.
			File file =  new File(new URI(mUri.toString()));
			stream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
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
        return (o instanceof  MailAttacheEntryLocalFile) && this.mUri.equals(((MailAttacheEntryLocalFile) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri != null ? mUri.hashCode() : 0;
    }

}
