/*
 * Asks the server to remove the account's mobile phone, using TORNADO_MPOP authorization. The URL
 * carries the login and locale. The reply's reg_token object is parsed into RegTokenData.
 * ConfirmCurrentPhoneCommand extends this class and reuses the same parsing.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(value = {"api", "v1", "user", "mobile", "remove"})
public class RemoveMobileCommand extends GzipServerCommand {

    private static final Log LOG = Log.forClass(SendMessageCommand.class);

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return parseResponse(response);
    }

    public RemoveMobileCommand(Context context,  MailboxParams params) {
        super(context, params);
    }

    // For {"body":{"reg_token":{"id":"x","length":6,"wait":60}}} this returns RegTokenData("x", 6,
    // 60). A missing object or field, or a non-numeric length or wait, raises JSONException, which
    // is rethrown as PostExecuteException.
    protected RegTokenData parseResponse(Response response) throws PostExecuteException {
        try {
            JSONObject object = new JSONObject(response.getBody());
            JSONObject body = object.getJSONObject("body");
            JSONObject token = body.getJSONObject("reg_token");
            final String tokenId = token.getString("id");
            final int length = token.getInt("length");
            final int wait = token.getInt("wait");
            return new RegTokenData(tokenId, length, wait);

        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }

    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin());
        builder.appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale));

        return builder.build();
    }

    @Override
    ServerCommandHandler getResponseProcessor(Response response, Authorization.AuthStrategy strategy, CommandDelegate delegate) {
        // This empty anonymous subclass adds no overrides, so the plain TornadoResponseProcessor2
        // status mapping applies, and the auth strategy is ignored.
        return new TornadoResponseProcessor2(response, delegate) {};
    }

    // Holds the three reg_token fields exactly as the server sent them.
    public static class RegTokenData {
        private final String id;
        private final int length;
        private final int wait;

        public RegTokenData(String id, int length, int wait) {

            this.id = id;
            this.length = length;
            this.wait = wait;
        }

        public String getId() {
            return id;
        }

        public int getLength() {
            return length;
        }

        public int getWait() {
            return wait;
        }
    }

}
