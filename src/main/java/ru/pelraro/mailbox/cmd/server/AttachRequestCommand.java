/*
 * Downloads one attachment and writes it into its prefetch cache file. onPrepareUrl takes the URL
 * from the Params' AttachUriBuilder, and the delegate treats every answered body as OK.
 * onPostExecuteRequest resolves the cache file from the login, the two directory names, the
 * attachment's full name and its hash. It then writes the bytes, reports one progress event to
 * every listener and returns the file. Listeners are kept in a CopyOnWriteArrayList, so one can be
 * added while a notification loop runs.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachUriBuilder;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.ProgressNotifier;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Downloads an attachment into the prefetch cache (AttachmentHelper.getAttachPrefetchedFile). The
 * URL is the attachment's own: its host and path, or the full link of a link or cloud file. OK
 * holds the file.
 */
@Authorization(api = Authorization.Api.LEGACY_MPOP)
@Log.LogConfig(level = Log.Level.D, tag = "AttachRequestCommand")
public class AttachRequestCommand extends ServerCommandBase<AttachRequestCommand.Params, File> implements ProgressNotifier<AttachRequestCommand.Progress> {

    private static final Log LOG = Log.forClass(AttachRequestCommand.class);

    /**
     * Iteration over a copy-on-write list sees a snapshot, so adding a listener during
     * notification does not throw.
     */
    private final CopyOnWriteArrayList<ProgressListener<Progress>> listeners = new CopyOnWriteArrayList<ProgressListener<Progress>>();

    public AttachRequestCommand(Context context, Params params, ProgressListener<Progress> listener) {
        super(context, params);
        // The constructor's listener is added without a null check, which is why the notification
        // loop skips nulls.
        addListener(listener);
    }

    @Override
    public List<ProgressListener<Progress>> getListeners() {
        return listeners;
    }

    @Override
    public void addListener(ProgressListener<Progress> listener) {
        listeners.add(listener);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        try {
            // With the default Params constructor the AttachInformation is its own URL builder;
            // the cloud constructor parses a fixed URL instead.
            return getParams().uriBuilder.buildUri(builder);
        } catch (UnsupportedEncodingException e) {
            LOG.errorWithThrowable("cannot build attachment url", e);
            // On an encoding failure the builder's URL is used as it stands.
            return builder.build();
        }
    }

    /**
     * The answer is the file itself: any HTTP 200 is OK.
     */
    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            public String extractStatusCode(String body) {
                // The status is never read from the body, because the body is file bytes and not
                // JSON.
                return "OK";
            }
        };
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        Params params = getParams();
        // The cache file is resolved from the login, then fourth, then third, then the
        // attachment's full name and its hashCode.
        File file = AttachmentHelper.getAttachPrefetchedFile(getContext(), getMailboxContext().getProfile().getLogin(),
                params.fourth, params.third, params.attach.getFullName(), params.attach.hashCode());
        if (file == null) {
            // A null file fails the command before any bytes are written.
            throw new PostExecuteException();
        }
        // The whole answer is held in memory and written in one call.
        byte[] data = response.getData();
        FileOutputStream out = null;
        try {
            // Missing cache directories are created first. The result of mkdirs is not checked, so
            // a failure shows up as the IOException from opening the stream.
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            throw new PostExecuteException("cannot write " + file, e);
        } finally {
            if (out != null) {
                try {
                    // A failure on close is ignored, because by then the write has either finished
                    // or already thrown.
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Progress is reported once, after writing, as complete: for a 2048-byte file, current and
        // total are both 2048.
        for (ProgressListener<Progress> listener : listeners) {
            if (listener != null) {
                listener.updateProgress(new Progress(data.length, data.length));
            }
        }
        return file;
    }

    public static class Progress {
        private final long current;
        private final long total;

        public Progress(long current, long total) {
            this.current = current;
            this.total = total;
        }

        public long getCurrent() {
            return current;
        }

        public long getTotal() {
            return total;
        }
    }

    /**
     * The attachment and the two names of its cache directory (message and folder, in the order
     * the callers give them); the URL comes from uriBuilder.
     */
    public static class Params extends MailboxParams {
        private final AttachInformation attach;
        private final String third;
        private final String fourth;
        private final AttachUriBuilder uriBuilder;

        public Params(MailboxContext mailboxContext, AttachInformation attach, String third, String fourth) {
            // The attachment serves as its own URL builder here.
            this(mailboxContext, attach, third, fourth, attach);
        }

        public Params(MailboxContext mailboxContext, AttachCloud attach, String messageId, String folderId, final String url) {
            // In this constructor messageId becomes third and folderId becomes fourth.
            this(mailboxContext, attach, messageId, folderId, new AttachUriBuilder() {
                @Override
                public Uri buildUri(Uri.Builder builder) {
                    // The builder passed in is ignored, and the URL string is used whole.
                    return Uri.parse(url);
                }
            });
        }

        /**
         * Keeps the attachment and the cache names but builds the URL another way.
         */
        public Params(Params params, AttachUriBuilder uriBuilder) {
            this(params.getMailboxContext(), params.attach, params.third, params.fourth, uriBuilder);
        }

        private Params(MailboxContext mailboxContext, AttachInformation attach, String third, String fourth, AttachUriBuilder uriBuilder) {
            super(mailboxContext);
            this.attach = attach;
            this.third = third;
            this.fourth = fourth;
            this.uriBuilder = uriBuilder;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // uriBuilder is left out of equality and hash, so two Params for the same attachment
            // and names are equal even when their URLs are built differently.
            return attach.equals(params.attach)
                    && (third != null ? third.equals(params.third) : params.third == null)
                    && (fourth != null ? fourth.equals(params.fourth) : params.fourth == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + attach.hashCode();
            result = 31 * result + (third != null ? third.hashCode() : 0);
            result = 31 * result + (fourth != null ? fourth.hashCode() : 0);
            return result;
        }
    }
}
