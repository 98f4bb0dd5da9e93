/*
 * Uploads a list of attachments for one message as a sequence of upload commands and turns each
 * command's byte progress into a running total for the whole batch. The uploader passes itself as
 * the progress listener of every upload. Each report is added to the bytes of the uploads already
 * finished and sent on with the name of the file in progress. After each command, a success folds
 * its bytes into the finished total, while a failure or cancellation drops all remaining commands.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.UploadAttachmentCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsUploader")
public class AttachmentsUploader extends CommandRequestFactory implements ProgressListener<Long> {

    private static final Log log = Log.forClass(AttachmentsUploader.class);

    /**
     * Snapshot sent to the caller's listener: the total bytes uploaded so far across the batch,
     * and the full name of the attachment being uploaded.
     */
    public static class UploadProgress {
        final long bytes;
        final String fileName;

        public UploadProgress(long bytes, String fileName) {
            this.bytes = bytes;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public long getBytes() {
            return bytes;
        }
    }

    private final ProgressListener<UploadProgress> listener;
    /**
     * Bytes of uploads that finished OK; currentBytes holds the latest report of the upload in
     * progress.
     */
    private long completedBytes;
    private long currentBytes;

    @Override
    public void updateProgress(Long progress) {
        reportProgress(progress);
    }

    protected AttachmentsUploader(Context context, MailboxContext mailboxContext, String messageId, List<MailAttacheEntry> list, ProgressListener<UploadProgress> listener) {
        super(context, mailboxContext);
        this.listener = listener;
        for (MailAttacheEntry entry : list) {
            addCommand(new UploadAttachmentCmd(context, new UploadAttachmentCmd.Params(mailboxContext, messageId, entry), this));
        }

    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (statusOK() && !isCancelled()) {
            // Example: if the last report of a first file was 500, completedBytes becomes 500, so
            // a report of 200 from the second file is passed on as 700.
            completedBytes = completedBytes + currentBytes;
            currentBytes = 0;
        } else {
            // Dropping the queued commands stops the rest of the batch after a failure or
            // cancellation.
            removeAllCommands();
        }
        return result;
    }

    public void reportProgress(Long progress) {
        // The value replaces the previous report instead of adding to it, so it is taken as the
        // bytes of the current upload so far.
        currentBytes = progress;
        listener.updateProgress(new UploadProgress(completedBytes + currentBytes,
                ((UploadAttachmentCmd) getCurrentCommand()).getAttachEntry().getFullName()));
    }
}
