/*
 * Turns one URI into at most one attachment entry appended to a caller-owned list. dispatch first
 * queries the content resolver with a DATA, name and size projection; if that yields a cursor,
 * attachFromCursor chooses between a local-file entry and a remote entry. The URI scheme is used
 * only when the query returns null or throws an unsupported-operation or illegal-argument
 * exception. In that case file: URIs become local entries if the file exists, and content: URIs
 * become remote entries named from a second query or from the last path segment. A file under the
 * app's own data directory never produces a local entry.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AttachEntryExtractor")
public class AttachmentDispatcher {
    private static final Log log = Log.forClass(AttachmentDispatcher.class);
    private final Context context;
    /**
     * Entries are appended to this list; it is never cleared here.
     */
    private final ArrayList<MailAttacheEntry> entries;
    private final Uri uri;

    public AttachmentDispatcher(Context context, ArrayList<MailAttacheEntry> attacheEntriesList, Uri attachUri) {
        this.context = context;
        this.entries = attacheEntriesList;
        this.uri = attachUri;
    }

    public void dispatch() {
        // try the content resolver first, then fall back to the uri scheme
        if (!attachFromResolver()) {
            // StreamHandler passes only absolute URIs, so a scheme is present; schemes other than
            // file and content add nothing.
            if (uri.getScheme().equals("file")) {
                attachFromFile(entries, uri);
            } else if (uri.getScheme().equals("content")) {
                attachRemoteContent(entries, uri);
            }
        }
    }

    private boolean attachFromResolver() {
        Cursor cursor = null;
        try {
            // Order matters: attachFromCursor reads DATA, display name and size as indexes 0, 1
            // and 2 of this array.
            final String[] projection = {
                    MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME,
                    MediaStore.Files.FileColumns.SIZE,
            };
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // Any non-null cursor counts as success, even an empty one, so an empty result adds
            // nothing and also skips the scheme fallback.
            if (cursor != null) {
                attachFromCursor(entries, uri, projection, cursor);
            } else {
                return false;
            }
        } catch (UnsupportedOperationException e) {
            return false;
        } catch (IllegalArgumentException e) {
            // some URIs can't be resolved this way, they are attached directly
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return true;
    }

    private void attachFromFile(ArrayList<MailAttacheEntry> attacheEntriesList, Uri attachUri) {
        File file;
        try {
            // Going through java.net.URI hands File the decoded path. A malformed string is caught
            // and adds nothing.
            file = new File(new URI(attachUri.toString()));
            if (file.exists() && !isInsideDataDir(file)) {
                final long fileSize = file.length();
                final String fileName = file.getName();
                final MailAttacheEntryLocalFile attacheEntry = new MailAttacheEntryLocalFile(fileSize, fileName, file.getAbsolutePath());
                // The data keeps the original URI string rather than one rebuilt from the file.
                attacheEntry.setData(attachUri.toString());
                attacheEntriesList.add(attacheEntry);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private void attachFromCursor(ArrayList<MailAttacheEntry> attacheEntriesList, Uri attachUri, final String[] projection, final Cursor cursor) {
        if (cursor.moveToFirst()) {
            final int dataFileColumnIndex = cursor.getColumnIndex(projection[0]);
            if (dataFileColumnIndex >= 0) {
                String fileName = cursor.getString(dataFileColumnIndex);
                if (fileName != null && new File(fileName).exists()) {
                    final File file = new File(fileName);
                    if (!isInsideDataDir(file)) {
                        final String attachName = getDisplayName(cursor);
                        // The provider's display name is preferred; the file's own name is used
                        // when that is null or empty.
                        attacheEntriesList.add(createLocalEntry(file, TextUtils.isEmpty(attachName) ? file.getName() : attachName));
                    }
                    // A file inside the app's data directory stops here without adding any entry;
                    // a path that cannot be reached falls back to the remote entry below.
                    return;
                }
            }
            // Reached when DATA is missing, null or names no existing file. Size and name come
            // from projection positions 2 and 1.
            final long fileSize = cursor.getLong(cursor.getColumnIndex(projection[2]));
            final String fileName = cursor.getString(cursor.getColumnIndex(projection[1]));
            final MailAttacheEntryRemote attacheEntry = new MailAttacheEntryRemote(fileSize, fileName);
            attacheEntry.setData(attachUri != null ? attachUri.toString() : "");
            attacheEntriesList.add(attacheEntry);
        }
    }


    /**
     * Canonical paths resolve links and .. segments before comparing. Appending the separator
     * keeps a sibling such as /data/data/pkg2 from matching /data/data/pkg. An IOException is
     * treated as inside, which suppresses the entry.
     */
    private boolean isInsideDataDir(File file) {
        try {
            final String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            final String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private static String getDisplayName(Cursor cursor) {
        final int indexOfDisplayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        return indexOfDisplayName >= 0 ? cursor.getString(indexOfDisplayName) : null;
    }

    private void attachRemoteContent(ArrayList<MailAttacheEntry> attacheEntriesList, Uri attachUri) {
        long fileSize = 0;
        String name = null;
        Cursor cursor = null;
        try {
            final String[] projection = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        name = null == name ? uri.getLastPathSegment() : name;
        final MailAttacheEntryRemote attacheEntry = new MailAttacheEntryRemote(fileSize, name);
        attacheEntry.setData(attachUri != null ? attachUri.toString() : "");
        attacheEntriesList.add(attacheEntry);
    }


    /**
     * Size comes from the file system, and the data is a file: URI built from the file.
     */
    protected MailAttacheEntry createLocalEntry(File file, String attachName) {
        final MailAttacheEntryLocalFile attacheEntry = new MailAttacheEntryLocalFile(file.length(), attachName, file.getAbsolutePath());
        final Uri fileUri = Uri.fromFile(file);
        attacheEntry.setData(fileUri != null ? fileUri.toString() : "");
        return attacheEntry;
    }
}
