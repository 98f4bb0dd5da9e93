/*
 * Downloads a thumbnail from a full URL and appends its bytes to a buffer supplied by the caller,
 * and that buffer is also the result. The custom delegate reports every body as OK, so the status
 * word check never rejects image data.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Fetches an attachment thumbnail (its full URL is given) into the image loader's buffer; any
 * HTTP 200 answer is the image.
 */
@Authorization(api = Authorization.Api.LEGACY_MPOP)
public class LoadPreviewCommand extends ServerCommandBase<LoadPreviewCommand.Params, ByteArrayOutputStream> {

    /**
     * Owned by the caller: bytes are appended after anything it already holds, and nothing here
     * resets it.
     */
    private final ByteArrayOutputStream output;

    public LoadPreviewCommand(ByteArrayOutputStream output, Context context, Params params) {
        super(context, params);
        this.output = output;
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The builder with the base URL is ignored, because the params carry the whole URL.
        return Uri.parse(getParams().uri);
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            public String extractStatusCode(String body) {
                return "OK";
            }
        };
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // The raw bytes are used rather than the text body, since the answer is an image.
        byte[] data = response.getData();
        output.write(data, 0, data.length);
        return output;
    }

    public static class Params extends MailboxParams {
        private final String uri;

        public Params(MailboxContext mailboxContext, String uri) {
            super(mailboxContext);
            this.uri = uri;
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return uri != null ? uri.equals(params.uri) : params.uri == null;
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (uri != null ? uri.hashCode() : 0);
        }
    }
}
