/*
 * Base for requests that confirm a code: the reg token id and the code typed by the user go out as
 * one JSON string in the reg_token query parameter, next to the account login. Subclasses choose
 * the result type and can reuse getRegTokenStr for other endpoints. The answer is read by
 * TornadoResponseProcessor2 instead of the default processor, so a status inside the body decides
 * success or failure.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Confirms removing the phone (and with it deleting the account) with the code sent for a reg
 * token. Subclasses send the same reg token answer to other confirmations.
 */
@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(segments = {"api", "v1", "user", "mobile", "remove", "confirm"})
@Log.LogConfig(level = Log.Level.D, tag = "DeleteAccountConfirmCommand")
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, T> extends GzipServerCommand<P, T> {

    private static final Log LOG = Log.forClass(DeleteAccountConfirmCommand.class);

    public DeleteAccountConfirmCommand(Context context, P params) {
        super(context, params);
    }

    /**
     * {"id": reg token id, "value": the code}.
     */
    protected String getRegTokenStr() {
        // JSONObject.put with a null value removes the key, so a missing id or code is left out of
        // the string rather than sent as null.
        JSONObject regToken = new JSONObject();
        try {
            // The cast is needed because P is only bounded by Params; every subclass's params
            // carry regTokenId and code.
            regToken.put("id", ((Params) getParams()).regTokenId);
            regToken.put("value", ((Params) getParams()).code);
        } catch (JSONException e) {
            // On failure the error is logged and whatever was built so far is still returned and
            // sent.
            LOG.errorWithThrowable("cannot build reg token", e);
        }
        return regToken.toString();
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        return builder
                .appendQueryParameter("email", getMailboxContext().getProfile().getLogin())
                .appendQueryParameter("reg_token", getRegTokenStr())
                .build();
    }

    @Override
    ServerCommandHandler getResponseProcessor(Response response, Authorization.AuthStrategy strategy, CommandDelegate delegate) {
        // A wrong code comes back as a status in the body, which the expanded processor turns into the app's error.
        return new TornadoResponseProcessor2(response, delegate);
    }

    // equals and hashCode cover both the token id and the code, so the same token with a different
    // code is a different request.
    public static class Params extends MailboxParams {
        final String regTokenId;
        final String code;

        public Params(MailboxContext mailboxContext, String regTokenId, String code) {
            super(mailboxContext);
            this.regTokenId = regTokenId;
            this.code = code;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            return (regTokenId != null ? regTokenId.equals(params.regTokenId) : params.regTokenId == null)
                    && (code != null ? code.equals(params.code) : params.code == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (regTokenId != null ? regTokenId.hashCode() : 0);
            result = 31 * result + (code != null ? code.hashCode() : 0);
            return result;
        }
    }
}
