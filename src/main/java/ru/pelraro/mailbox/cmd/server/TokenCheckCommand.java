/*
 * Asks the push host whether it still holds this device's push token. onPrepareUrl reads the
 * current token from the application's push transport and sends it as check_token. setUpSession is
 * left empty, so no session is attached to the connection. onPostExecuteRequest parses the JSON
 * answer into a TokenCheckResult. The command has no params, so null is passed to the base class.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLConnection;

import ru.pelraro.MailApplication;

/**
 * Asks the push host whether it holds this device's current push token; answer body
 * {"same": true|false}.
 */
@Authorization(api = Authorization.Api.TORNADO)
@UrlPath(value = "mail_filter")
@HostConfig(key = "push",
        defaultHost = R.string.push_default_host,
        defaultScheme = R.string.push_default_scheme)
public class TokenCheckCommand extends ServerCommandBase<Void, TokenCheckCommand.TokenCheckResult> {

    public TokenCheckCommand(Context context) {
        super(context, null);
    }

    @Override
    protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
        // The application context must be a MailApplication, or this cast throws
        // ClassCastException.
        String token = ((MailApplication) getContext().getApplicationContext()).getPushTransport().getToken();
        return builder.appendQueryParameter("check_token", token).build();
    }

    @Override
    protected void setUpSession(URLConnection connection) throws BadSessionException {
    }

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        try {
            // The flag is read from the "same" key inside the "body" object, so
            // {"body":{"same":false}} gives sameToken false. A missing key, a value that is not a
            // boolean, or text that is not JSON turns into PostExecuteException.
            return new TokenCheckResult(new JSONObject(response.getBody()).getJSONObject("body").getBoolean("same"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class TokenCheckResult {
        private final boolean sameToken;

        public TokenCheckResult(boolean sameToken) {
            this.sameToken = sameToken;
        }

        public boolean isSameToken() {
            return sameToken;
        }
    }
}
