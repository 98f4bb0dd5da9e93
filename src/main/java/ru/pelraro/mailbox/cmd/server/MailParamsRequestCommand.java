/*
 * Asks the server for the parameters of one message by building a request URL with fixed query
 * flags and the message id, then reads the JSON array reply. The reply's third element, which must
 * be a JSON object, supplies the message id and an optional attachment list. Params carries the
 * mailbox context and the mail id that the URL builder reads. The custom delegate's success path
 * returns the mailbox's current folder id when that element has an "IsSecure" key. Otherwise it
 * returns the parsed result, and it returns JSON or parse errors as data rather than throwing
 * them.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.JsonUtils;
import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.LEGACY_MPOP)
@UrlPath(segments = {"cgi-bin","sentmsg"})
@Log.LogConfig(level = Log.Level.I, tag = "MailParamsRequestCommand")
public class MailParamsRequestCommand extends GzipServerCommand<MailParamsRequestCommand.Params, MailParamsRequestCommand.ParseResult> {

    private static final Log LOG = Log.forClass(MailParamsRequestCommand.class);

    public static class Params extends MailboxParams {

        private final String mMailId;

        public Params(MailboxContext mailboxContext, String mailId) {
            super(mailboxContext);
            mMailId = mailId;
        }

        public String getMailId() {
            return mMailId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            // Ids match when both are null or both are equal; this runs only after the superclass
            // fields have already matched.
            return !(mMailId != null ? !mMailId.equals(params.mMailId) : params.mMailId != null);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // A null id adds 0, which keeps the hash consistent with equals treating two null ids
            // as equal.
            result = 31 * result + (mMailId != null ? mMailId.hashCode() : 0);
            return result;
        }
    }

    // The attachments list stays null when the reply has no "Attachments" array, so callers must
    // allow for null.
    public static class ParseResult {

        final String messageId;
        final List<Attach> attachments;

        public ParseResult(String messageId, List<Attach> attachments) {
            this.messageId = messageId;
            this.attachments = attachments;
        }

        public List<Attach> getAttachments() {
            return attachments;
        }

        public String getMessageId() {
            return messageId;
        }
    }

    public MailParamsRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // Any JSON problem reaches the caller here as a PostExecuteException thrown by
        // parseResult.
        return parseResult(response);
    }

    @Override
    protected CommandDelegate getCustomDelegate() {
        return new DelegateBase () {

            @Override
            CommandResult<?> onSuccess(Response response) {
                CommandResult<?> commandResult;
                try {
                    // The body is parsed once here for the "IsSecure" check and a second time
                    // inside parseResult on the other branch.
                    JSONArray jsonArray = new JSONArray(response.getBody());
                    // get(2) throws JSONException when the array has fewer than three elements,
                    // and the catch below handles it.
                    Object object = jsonArray.get(2);
                    // an "IsSecure" entry yields the current folder id instead of the parsed params
                    if (object instanceof JSONObject && ((JSONObject) object).has("IsSecure"))
                    {
                        long folderId = getMailboxContext().getFolderId();
                        commandResult = new CommandResult.LongResult(folderId);
                    } else
                    {
                        ParseResult result = parseResult(response);
                        commandResult = new CommandResult.OptionalDataResult<ParseResult>(result);
                    }
                } catch (PostExecuteException e) {
                    // Failures are wrapped in a DataResult holding the exception instead of being
                    // rethrown, so callers must check the result type.
                    commandResult = new CommandResult.DataResult<Exception>(e);
                } catch (JSONException e1) {
                    commandResult = new CommandResult.DataResult<Exception>(e1);
                }
                return commandResult;
            }
        };
    }

    protected ParseResult parseResult(Response response) throws PostExecuteException{
        try {
            JSONArray jsonArray = new JSONArray(response.getBody());
            // A third element that is not a JSON object throws here, and the catch turns it into a
            // PostExecuteException.
            JSONObject jsonObject = jsonArray.getJSONObject(2);

            List<Attach> attachments = null;
            JSONArray attachmentsJSON = JsonUtils.getJsonArray(jsonObject, "Attachments");
            // Only a non-null array from JsonUtils is converted, so a reply without attachments
            // still parses.
            if (attachmentsJSON != null) {
                attachments = AttachmentHelper.createAttachmentsList(attachmentsJSON, null, null);
            }

            // A missing "MessageId" fails the whole parse, even after the attachments were read
            // successfully.
            final String messageId = jsonObject.getString("MessageId");
            return new ParseResult(messageId, attachments);

        } catch  (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The id parameter comes from Params.getMailId(), and "drafts" is sent with an empty
        // value.
        builder
                .appendQueryParameter("ajax_call", String.valueOf(1))
                .appendQueryParameter("first", String.valueOf(1))
                .appendQueryParameter("let_body_type", "let_body_converted")
                .appendQueryParameter("jsv", String.valueOf(3))
                .appendQueryParameter("noredir", String.valueOf(1))
                .appendQueryParameter("func_name", "get_params")
                .appendQueryParameter("jsb", String.valueOf(1))
                .appendQueryParameter("no_banner", "Y")
                .appendQueryParameter("drafts", "")
                .appendQueryParameter("id", ((Params) getParams()).getMailId())
                .appendQueryParameter("mobile", String.valueOf(1));
        return builder.build();
    }
}
