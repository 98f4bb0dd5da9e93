/*
 * Handles intents whose data is a content: URI by querying the content resolver and turning the
 * first row into one attachment. A local-file entry is built when that row's DATA column holds a
 * non-blank path, the authority isn't the excluded one, and the path lies outside the app's own
 * data directory. Otherwise a remote entry is built from the size and display-name columns, with
 * the URI as its data. The resulting list replaces the builder's attachments.
 */
package ru.pelraro.share.attach;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SelectAttachHandlerCursor")
public class AttachHelper extends AttachHandler {
    private static final Log log = Log.forClass(AttachHelper.class);

    protected AttachHelper(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    @Override
    boolean canHandle(Intent intent) {
        // Both a data URI and the content scheme are required; file: and other schemes return
        // false.
        if (intent.getData() == null) {
            return false;
        }

        String scheme = intent.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return true;
        }

        return false;
    }

    @Override
    void attach() {
        Uri uri = getIntent().getData();

        ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A null cursor from the provider is treated as empty.
            boolean moveToFirst = cursor != null && cursor.moveToFirst();
            if (moveToFirst) {
                // isInsideDataDir runs only after hasLocalData has confirmed a non-blank DATA
                // value, so its startsWith call always receives a string.
                if (hasLocalData(cursor, uri) && !isInsideDataDir(cursor)) {
                    entries.add(buildLocalEntry(cursor));
                } else {
                    entries.add(buildRemoteEntry(uri, cursor));
                }
                // Attachments are set only when the cursor had a row; a null or empty cursor
                // leaves the builder's earlier list.
                builder.setAttachments(entries);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private MailAttacheEntryRemote buildRemoteEntry(Uri uri, Cursor cursor) {
        // Size and display name are read from the current row's OpenableColumns.
        long fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
        String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
        MailAttacheEntryRemote attacheEntry = new MailAttacheEntryRemote(fileSize, fileName);
        attacheEntry.setData(uri != null ? uri.toString() : "");
        return attacheEntry;
    }

    private MailAttacheEntryLocalFile buildLocalEntry(Cursor cursor) {
        String fileName;int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        fileName = cursor.getString(dataIndex);
        if (fileName.startsWith("http")) {
            // a link goes into the body instead of becoming an attachment
            builder.setBody(fileName);
            return null;
        } else {
            File file = new File(fileName);
            // Size and name come from the file system rather than from the cursor columns.
            MailAttacheEntryLocalFile entry = new MailAttacheEntryLocalFile(file.length(), file.getName(), file.getAbsolutePath());
            Uri fileUri = Uri.fromFile(file);
            entry.setData(fileUri != null ? fileUri.toString() : "");
            return entry;
        }
    }

    /**
     * A DATA value starting with http counts as outside. Canonical paths are compared, so links
     * and .. segments resolve first; e.g. with data dir /data/data/pkg, /data/data/pkg/files/x is
     * inside while /data/data/pkg2/x is not, thanks to the separator suffix. An IOException counts
     * as inside.
     */
    private boolean isInsideDataDir(Cursor cursor) {
        final String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
        if (fileName.startsWith("http")) {
            return false;
        }
        try {
            final String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            final String path = new File(fileName).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * True when the DATA column exists, holds non-whitespace text, and the URI authority isn't the
     * single one isSkyDrive matches.
     */
    public static boolean hasLocalData(Cursor cursor, Uri uri) {
        int dataFileColumnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        if (dataFileColumnIndex >= 0) {
            String fileName = cursor.getString(dataFileColumnIndex);
            if (fileName != null && fileName.trim().length() != 0 && !isSkyDrive(uri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the URI authority against one fixed string; a null authority gives false.
     */
    public static boolean isSkyDrive(Uri uri) {
        return "com.microsoft.skydrive.content.external".equals(uri.getAuthority());
    }
}
