/*
 * Checks a registration token with the server, using TORNADO_MPOP authorization on the path given
 * by UrlPath. The URL carries the profile login, the token string from getRegTokenStr and the
 * device locale. Every response goes through CheckRegTokenProcessor, which handles a body status
 * of 400 itself and passes any other status to TornadoResponseProcessor2. On the success path,
 * onPostExecuteRequest turns the body's "body" string into a RegTokenResult.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@Authorization(api = Authorization.Api.TORNADO_MPOP)
@UrlPath(value = {"api", "v1", "tokens", "check"})
public class CheckRegTokenCommand extends DeleteAccountConfirmCommand {

    private static final Log LOG = Log.forClass(SendMessageCommand.class);

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        // Routes the parsed result through parseResponse, so callers receive a RegTokenResult.
        return parseResponse(response);
    }

    public CheckRegTokenCommand(Context context,  DeleteAccountConfirmCommand.Params p) {
        super(context, p);
    }

    // For {"body":"abc"} this returns a RegTokenResult holding "abc". An unparsable body or a
    // missing "body" field raises JSONException, which is rethrown as PostExecuteException.
    protected RegTokenResult parseResponse(Response response) throws PostExecuteException {
        try {
            JSONObject object = new JSONObject(response.getBody());

            final String tokenVal = object.getString("body");
            return new RegTokenResult(tokenVal);

        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }

    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        builder.appendQueryParameter("email", getMailboxContext().getProfile().getLogin());
        builder.appendQueryParameter("reg_token", getRegTokenStr());
        // String.valueOf of the Locale gives its toString form, such as "ru_RU".
        builder.appendQueryParameter("lang", String.valueOf(getContext().getResources().getConfiguration().locale));

        return builder.build();
    }

    // Adds handling for a 400 status on top of the shared Tornado mapping.
    public static class CheckRegTokenProcessor extends TornadoResponseProcessor2 {
        CheckRegTokenProcessor(Response response, CommandDelegate delegate) {
            super(response, delegate);
        }

        @Override
        CommandResult<?> processStatusCode(int statusCode) {
            // The status code here is the one taken from the response body, not the HTTP code. Any
            // status other than 400 keeps the parent's mapping.
            switch (statusCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST: return extractBody();
                default: return super.processStatusCode(statusCode);
            }
        }


        /**
         * org.json's has() looks for the literal key "reg_token.value" and does not follow a
         * nested path. A body that has no "body" object, or is not JSON, falls through to the
         * generic request error.
         */
        private CommandResult<?> extractBody() {
            try {
                JSONObject req = new JSONObject(getResponse().getBody());
                if(req.getJSONObject("body").has("reg_token.value")) {
                    return errorResult("check_phone_invalid_code", R.string.invalid_code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return errorResult("request_error", R.string.unable_to_complete_request);
        }
    }

    // Ignores the auth strategy and always uses CheckRegTokenProcessor.
    @Override
    ServerCommandHandler getResponseProcessor(Response response, Authorization.AuthStrategy strategy, CommandDelegate delegate) {
        return new CheckRegTokenProcessor(response, delegate);
    }

    public static class RegTokenResult {
        private final String token;

        public RegTokenResult(String token) {

            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }



}
