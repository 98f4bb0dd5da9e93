/*
 * Uploads one attachment as a multipart POST to the legacy cgi-bin/sentmsg endpoint, tied to a
 * message id. The URL carries the ajax upload flags and the message id. fillEntity adds the
 * attachment's stream as the "file" part. Transfer progress is forwarded to listeners as the byte
 * count sent so far. The response body is not read, and every completed request yields an
 * EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@HostConfig(defaultScheme = R.string.auth_default_scheme,
        defaultHost = R.string.auth_default_host,
        key = "attach")
@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = { "cgi-bin", "sentmsg" })
@Log.LogConfig(tag = "UploadAttachmentCmd", level = Log.Level.V)
public class UploadAttachmentCmd extends UploadFileCommand {

    private static final Log LOG = Log.forClass(UploadAttachmentCmd.class);

    // Set by fillEntity. It is null until then, or when the entry provides no stream.
    private InputStream attachmentStream;

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return createResult(response);
    }

    public UploadAttachmentCmd(Context context, Params params, ProgressListener<Long> progressListener) {
        super(context, params);
        // The listener receives the Long transferred counts emitted by onProgress.
        addListener(progressListener);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The message id is sent here in the URL and also as the "message_id" POST parameter
        // declared on Params.
        builder.appendQueryParameter("ajax_upload", String.valueOf(1))
                .appendQueryParameter("dataType", "script")
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("func_name", "upload")
                .appendQueryParameter("message", ((Params) getParams()).mMessageId);
        return builder.build();
    }

    protected EmptyResult createResult(Response response) {
        return new EmptyResult();
    }

    public MailAttacheEntry getAttachEntry() {
        return ((Params) getParams()).mAttachEntry;
    }

    @Override
    protected void fillEntity(MultipartEntityBuilder builder) throws IOException {
        attachmentStream = ((Params) getParams()).mAttachEntry.getInputStreamBlocking(getContext());
        // If the entry yields no stream, no file part is added and the request goes out without
        // the file.
        if (attachmentStream != null) {
            // The part name is "file", and the attachment's full name is used as the file name.
            builder.addBinaryBody("file", attachmentStream, ContentType.MULTIPART_FORM_DATA, ((Params) getParams()).mAttachEntry.getFullName());
        }
    }

    @Override
    protected void onProgress(long increment, long transferred, long total) {
        // After cancellation, progress updates are dropped instead of reaching listeners.
        if (isCancelled()) {
            return;
        }
        // Only the bytes sent so far are reported; the increment is ignored.
        notifyProgress(Long.valueOf(transferred));
    }

    public static class Params extends MailboxParams {

        @Param(name = "message_id", method = HttpMethod.POST)
        private final String mMessageId;

        protected final MailAttacheEntry mAttachEntry;

        public Params(MailboxContext mailboxContext, String messageId, MailAttacheEntry attachEntry) {
            super(mailboxContext);
            mMessageId = messageId;
            mAttachEntry = attachEntry;
        }

        /**
         * Two Params are equal only if they have the same class, equal superclass state and equal
         * message id and attach entry. A null field is equal only to null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return !(mAttachEntry != null ? !mAttachEntry.equals(params.mAttachEntry) : params.mAttachEntry != null)
                    && !(mMessageId != null ? !mMessageId.equals(params.mMessageId) : params.mMessageId != null);
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals compares, with the usual 31 multiplier, so
            // equal objects hash alike.
            int result = super.hashCode();
            result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
            result = 31 * result + (mAttachEntry != null ? mAttachEntry.hashCode() : 0);
            return result;
        }

        public MailAttacheEntry getAttachEntry() {
            return mAttachEntry;
        }
    }
}
