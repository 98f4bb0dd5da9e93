/*
 * Fetches a cloud attachment as a command sequence: the constructor queues only a
 * GetCloudAttachUrlCommand, and onExecuteCommand watches every executed command for that one's
 * result. When the URL lookup succeeds, it appends an AttachRequestCommand and then a
 * SaveAttachmentCmd that writes the attachment's full name to dstPath and file. The
 * AttachRequestCommand reuses the constructor's params but swaps in a URI builder based on the URL
 * the server returned. The params first carry a URL from buildCloudUrl, made from a configurable
 * referer base.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.File;
import java.io.UnsupportedEncodingException;

import ru.pelraro.AttachPreviewCache;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachUriBuilder;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.CommandSequence;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SaveAttachmentCmd;
import ru.pelraro.mailbox.content.MailboxContext;

public class CloudAttachCommand extends CommandSequence<AttachRequestCommand> {


    private final ProgressListener<AttachRequestCommand.Progress> listener;

    private final AttachRequestCommand.Params params;

    private final String dstPath;
    private final File file;

    public CloudAttachCommand(Context context, MailboxContext mailboxContext, AttachCloud attachCloud, String messageId, String folderId, ProgressListener<AttachRequestCommand.Progress> listener,
                              String dstPath, File file) {
        super(context, mailboxContext);
        this.dstPath = dstPath;
        this.file = file;
        addCommand(new GetCloudAttachUrlCommand(context, new GetCloudAttachUrlCommand.Params(mailboxContext, attachCloud)));
        // mContext is set by the superclass constructor, so it can be read here after the super
        // call.
        this.params = new AttachRequestCommand.Params(mailboxContext, attachCloud, messageId, folderId, buildCloudUrl(mContext, attachCloud));
        this.listener = listener;
    }

    /**
     * Starts from the scheme and host stored under "cloud_referer", falling back to the default
     * string resources. It adds a "public" segment and lets the attachment add its own URI parts.
     * It returns "" if the attachment cannot encode its URI.
     */
    public static String buildCloudUrl(Context context, AttachCloud attach) {
        try {
            AttachPreviewCache cloudCache = new AttachPreviewCache(context, "cloud_referer", R.string.cloud_referer_default_scheme, R.string.cloud_referer_default_host);
            Uri.Builder b = cloudCache.createUriBuilder();
            b.appendPath("public");
            Uri uri = attach.buildUri(b);
            return uri.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        // The request and save commands are queued only after a successful URL lookup, so a failed
        // lookup ends the sequence with that failure result.
        if (cmd instanceof GetCloudAttachUrlCommand) {
            if (ServerCommandBase.statusOK(result)) {
                final GetCloudAttachUrlCommand.AttachUrlResult urlResult = (GetCloudAttachUrlCommand.AttachUrlResult) ((CommandResult.OptionalDataResult) result)
                        .getValue();
                AttachUriBuilder uriBuilder = new AttachUriBuilder() {
                    @Override
                    public Uri buildUri(Uri.Builder builder) throws UnsupportedEncodingException {
                        Uri requiredUri = Uri.parse(urlResult.getUrl());
                        builder.scheme(requiredUri.getScheme());
                        builder.authority(requiredUri.getAuthority());
                        builder.path(requiredUri.getPath());
                        return urlResult.getAttachCloud().buildUri(builder);
                    }
                };
                addCommand(new AttachRequestCommand(mContext, new AttachRequestCommand.Params(params, uriBuilder), listener));
                // Queued after the request command, so saving comes after the attachment has been
                // requested.
                addCommand(new SaveAttachmentCmd(new SaveAttachmentCmd.SaveParams(urlResult.getAttachCloud().getFullName(), dstPath, file)));
            }

        }
        return result;
    }
}
