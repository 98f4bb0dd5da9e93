/*
 * Builds the request that deletes an uploaded attachment from a message, against the host
 * configured under "attach". The query names the "cbHardDeleteFile" function and passes a data
 * argument made from the file id and the message id. The annotated Params fields describe the POST
 * body. Whatever the server answers, the command's result is an EmptyResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.EmptyResult;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@HostConfig(key = "attach", defaultScheme = R.string.auth_default_scheme, defaultHost = R.string.auth_default_host)
@UrlPath(segments = {"cgi-bin", "attach_upload2"})
@Log.LogConfig(level = Log.Level.D, tag = "RemoveAttachmentCmd")
public class RemoveAttachmentCmd extends BaseServerCommand {

    private static final Log log = Log.forClass(RemoveAttachmentCmd.class);

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // The response body is not inspected, and createResult returns a new EmptyResult each
        // time.
        return createResult(response);
    }

    public RemoveAttachmentCmd(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {

        builder.appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("func_name", "cbHardDeleteFile")
                .appendQueryParameter("data", "[\"" + ((Params) getParams()).mFileId + "\",\"message=" + ((Params) getParams()).mMessageId + "\"]");
        return builder.build();
    }

    protected EmptyResult createResult(Response response) {
        return new EmptyResult();
    }

    public static class Params extends MailboxParams {

        @Param(method = HttpMethod.POST, name = "message")
        private final String mMessageId;

        /**
         * The file id is also sent as the POST field "data" and is marked optional.
         */
        @Param(method = HttpMethod.POST, name = "data", optional = true)
        private final String mFileId;

        /**
         * This static constant is annotated as well, so ajax_call=1 appears in both the query and
         * the POST fields.
         */
        @Param(method = HttpMethod.POST, name = "ajax_call")
        private static final String AJAX_CALL = "1";

        public String getFileId() {
            return mFileId;
        }

        public Params(MailboxContext mailboxContext, String messageId, String fileId) {
            super(mailboxContext);
            mMessageId = messageId;
            mFileId = fileId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Both ids are compared null-safely, so two nulls count as equal.
            if (mFileId != null ? !mFileId.equals(params.mFileId) : params.mFileId != null)
                return false;
            return !(mMessageId != null ? !mMessageId.equals(params.mMessageId) : params.mMessageId != null);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mMessageId != null ? mMessageId.hashCode() : 0);
            result = 31 * result + (mFileId != null ? mFileId.hashCode() : 0);
            return result;
        }

        public String getMFileId() {
            // Prefixes the file id with "-". For example, "f1" gives "-f1", and a null id gives
            // "-null".
            return "-" + mFileId;
        }
    }
}
