/*
 * Handles intents whose data is a file URI by attaching that file to a new mail. canHandle accepts
 * only intents with a data URI whose scheme is "file". attach reads that URI and drops it when its
 * canonical path lies inside the app's data directory. Otherwise attachFiles builds a local-file
 * entry for it through createEntry and passes the list to the mail parameters builder.
 */
package ru.pelraro.share.attach;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.attachments.MailAttacheEntryLocalFile;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SelectAttachHandlerFile")
public class FileAttachHandler extends AttachHandler {

    private static final Log log = Log.forClass(AttachHelper.class);

    private final Context context;

    protected FileAttachHandler(NewMailParameters.Builder builder, Context context) {
        super(builder, context);
        this.context = context;
    }

    @Override
    boolean canHandle(Intent intent) {
        // The null check comes first, so the scheme is only looked at when the intent carries
        // data.
        return intent.getData() == null ? false : "file".equals(intent.getScheme());
    }

    @Override
    void attach() {
        Uri uri = getIntent().getData();
        // A path under the app's data directory, or one whose canonical form cannot be resolved,
        // makes attach return without giving the builder any attachments.
        if (isInAppDataDir(new File(uri.getPath()))) {
            return;
        }
        // An existing decoded path is used as is; otherwise the whole URI string becomes the file
        // name, and File.length then reports 0 for it.
        if(new File(uri.getPath()).exists()) {
            attachFiles(uri.getPath());
        } else {
            attachFiles(uri.toString());
        }
    }

    private boolean isInAppDataDir(File file) {
        try {
            // Both paths are canonicalized, so ".." segments and symbolic links are resolved
            // before comparing. Appending the separator keeps "/data/app2/x" from matching a data
            // dir of "/data/app".
            String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside the data directory, so the file is
            // refused.
            return true;
        }
    }

    private void attachFiles(String...filenames) {
        ArrayList<MailAttacheEntry> attacheEntries = new ArrayList<MailAttacheEntry>();
        for(String filename : filenames) {
            attacheEntries.add(createEntry(filename));
        }
        // The builder gets the whole list in one call, after every entry has been built.
        builder.setAttachments(attacheEntries);
    }

    private MailAttacheEntry createEntry(String filename) {
        File file = new File(filename);
        MailAttacheEntryLocalFile entry = new MailAttacheEntryLocalFile(file.length(), file.getName(),
                                                                   file.getAbsolutePath());
        Uri uri = Uri.fromFile(file);
        // The entry's data holds the file URI string, or an empty string when fromFile gives null.
        entry.setData(uri == null ? "" : uri.toString());
        return entry;
    }
}
