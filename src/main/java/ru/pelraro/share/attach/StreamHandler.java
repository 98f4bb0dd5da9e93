/*
 * Attaches files shared through EXTRA_STREAM. canHandle accepts ACTION_SEND (one URI) or
 * ACTION_SEND_MULTIPLE (a URI list) when no subject or text extras are present, and records which
 * form it saw in a field that attach reads. Each absolute URI becomes at most one entry:
 * vCard-typed streams go through a direct resolver query and all others through
 * AttachmentDispatcher. The builder's attachment list is replaced only when at least one entry
 * resulted.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryRemote;
import ru.pelraro.share.NewMailParameters;

class StreamHandler extends AttachHandler {
    /**
     * Set by canHandle and read by attach: true for ACTION_SEND, false for ACTION_SEND_MULTIPLE.
     */
    private boolean single;

    protected StreamHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
    }

    private boolean hasTextExtras(Bundle extras) {
        // Subclasses returning true from ignoresTextExtras accept streams even with text extras.
        return !ignoresTextExtras() && (extras.containsKey(Intent.EXTRA_SUBJECT) || extras.containsKey(Intent.EXTRA_TEXT));
    }

    /**
     * Hook overridden by ImageTextHandler. It returns false here, so any subject or text extra
     * makes this handler decline.
     */
    protected boolean ignoresTextExtras() {
        return false;
    }

    private boolean attachStreams(Intent intent, String type) {
        // Each list item is cast to Uri. The intent's single type applies to all of them, so the
        // whole list is routed by that one type.
        final ArrayList<Parcelable> extraStream = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        final ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        for (final Parcelable parcelableUri : extraStream) {
            final Uri attachUri = (Uri) parcelableUri;
            attachUri(entries, attachUri, type);
        }
        // An empty result leaves any attachments set by earlier handlers.
        if (!entries.isEmpty()) {
            builder.setAttachments(entries);
            return true;
        }
        return false;
    }

    private boolean attachSingleStream(Bundle extras, String type) {
        final Uri extraStream = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
        final ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        attachUri(entries, extraStream, type);
        if (!entries.isEmpty()) {
            builder.setAttachments(entries);
            return true;
        }
        return false;
    }

    private void attachUri(ArrayList<MailAttacheEntry> entries, Uri uri, String type) {
        // Relative URIs, which have no scheme, are skipped without adding anything.
        if (!uri.isRelative()) {
            // The MIME type, not the URI, selects the vCard path.
            if ("text/x-vcard".equals(type)) {
                attachVcard(entries, uri);
            } else {
                attachViaDispatcher(entries, uri);
            }
        }
    }

    private void attachViaDispatcher(ArrayList<MailAttacheEntry> entries, Uri uri) {
        new AttachmentDispatcher(context, entries, uri).dispatch();
    }

    private void attachVcard(ArrayList<MailAttacheEntry> entries, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // An empty cursor is skipped, so the column reads below only run on a row.
                cursor.getColumnNames();
                // Size and name come from the first row's OpenableColumns, and the URI string is
                // stored as the data.
                final long fileSize = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                final String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                final MailAttacheEntryRemote attacheEntry = new MailAttacheEntryRemote(fileSize, fileName);
                attacheEntry.setData(uri != null ? uri.toString() : "");
                entries.add(attacheEntry);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    boolean canHandle(Intent intent) {
        final Bundle extras = intent.getExtras();
        // ACTION_SEND and ACTION_SEND_MULTIPLE are the only actions accepted; e.g. ACTION_VIEW
        // with a stream extra returns false.
        if (extras != null && !hasTextExtras(extras) && extras.containsKey(Intent.EXTRA_STREAM)) {
            if (Intent.ACTION_SEND.equals(intent.getAction())) {
                single = true;
                return true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                single = false;
                return true;
            }
        }
        return false;
    }

    @Override
    void attach() {
        final String type = getIntent().getType();
        if (single) {
            attachSingleStream(getIntent().getExtras(), type);
        } else {
            attachStreams(getIntent(), type);
        }
    }
}
