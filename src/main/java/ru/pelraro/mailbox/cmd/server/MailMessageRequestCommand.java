/*
 * Reads one message by id from the cgi-bin read endpoint in JSON form and builds
 * MailMessageContent from the answer. The answer is a JSON array whose third element holds the
 * message. The custom delegate checks that element before it reports success, so
 * onPostExecuteRequest runs only on an answer whose message has an Id. The result then wraps the
 * content for the caller.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Reads one message: the answer data is the message object (MailMessageContent form). An answer
 * without the message gives NullGenericResult, which the caller retries once.
 */
@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = {"cgi-bin", "readmsg"})
@Log.LogConfig(level = Log.Level.D, tag = "MailMessageRequestCommand")
public class MailMessageRequestCommand extends GzipServerCommand<MailMessageRequestCommand.Params, MailMessageRequestCommand.MailMessageResult> {

    public MailMessageRequestCommand(Context context, Params params, RequestInitiator initiator) {
        super(context, params);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // mobile=1 and json=Y go with every request; only the id varies.
        return builder
                .appendQueryParameter("id", getParams().id)
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("json", "Y")
                .build();
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // Index 2 is the third element of the array, and the login ties the content to the
            // account.
            JSONObject data = new JSONArray(response.getBody()).getJSONObject(2);
            return new MailMessageResult(new MailMessageContent(data, getMailboxContext().getProfile().getLogin()));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase() {
            @Override
            CommandResult<?> onSuccess(Response response) {
                try {
                    JSONArray answer = new JSONArray(response.getBody());
                    // isNull is also true when the array has fewer than three elements, so a short
                    // answer becomes NullGenericResult instead of an exception. An object without
                    // Id counts as no message as well.
                    if (answer.isNull(2) || !answer.getJSONObject(2).has("Id")) {
                        return new CommandResult.NullGenericResult<Object>() {
                        };
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON array, or a third element that is not an object,
                    // becomes a DataResult carrying the exception.
                    return new CommandResult.DataResult<Object>(e);
                }
                // Only a message that has an Id goes on to the normal success path.
                return super.onSuccess(response);
            }
        };
    }

    public static class Params extends MailboxParams {
        private final String id;
        private final boolean needContent;

        public Params(MailboxContext mailboxContext, String id, boolean needContent) {
            super(mailboxContext);
            this.id = id;
            this.needContent = needContent;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;
            Params params = (Params) o;
            // needContent takes part in equality and hashing, so two requests for the same id that
            // differ in it are different requests.
            return needContent == params.needContent && (id != null ? id.equals(params.id) : params.id == null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (id != null ? id.hashCode() : 0);
            result = 31 * result + (needContent ? 1 : 0);
            return result;
        }
    }

    public static class MailMessageResult {
        private final MailMessageContent content;

        public MailMessageResult(MailMessageContent content) {
            this.content = content;
        }

        public MailMessageContent getContent() {
            return content;
        }
    }
}
