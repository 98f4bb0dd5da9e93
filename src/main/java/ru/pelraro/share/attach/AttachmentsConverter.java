/*
 * Builds local-file attachment entries from plain file-system paths, one per path. Each entry
 * takes its size and name from the file and a file: URI as its data.
 */
package ru.pelraro.share.attach;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;

public class AttachmentsConverter {
    public static ArrayList<MailAttacheEntry> fromPaths(List<String> paths) {
        ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        // Keeps the list's order and its duplicates.
        for (String path : paths) {
            entries.add(toEntry(path));
        }
        return entries;
    }

    private static MailAttacheEntry toEntry(String path) {
        final File file = new File(path);
        // There is no existence check: File.length() returns 0 for a missing file, so such a path
        // still yields an entry of size 0.
        final MailAttacheEntryLocalFile attacheEntry = new MailAttacheEntryLocalFile(file.length(), file.getName(), file.getAbsolutePath());
        final Uri fileUri = Uri.fromFile(file);
        attacheEntry.setData(fileUri != null ? fileUri.toString() : "");
        return attacheEntry;
    }

    public static ArrayList<MailAttacheEntry> fromSet(HashSet<String> paths) {
        ArrayList<MailAttacheEntry> entries = new ArrayList<MailAttacheEntry>();
        // HashSet iteration order is unspecified, so entry order may differ from insertion order;
        // duplicates were already removed by the set.
        for (String path : paths) {
            entries.add(toEntry(path));
        }
        return entries;
    }
}
