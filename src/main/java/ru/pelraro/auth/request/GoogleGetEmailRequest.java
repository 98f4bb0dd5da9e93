/*
 * Looks up the email of the account behind a Google OAuth access token by calling Google's
 * userinfo endpoint. createUrl returns the fixed absolute URL, and prepareConnection adds the
 * token as a Bearer Authorization header. processResponse then takes the "email" field and sets
 * OK, or sets ERROR if the reply cannot be parsed.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GoogleGetEmailRequest")
public class GoogleGetEmailRequest extends AbstractHttpRequest {
    private static final Log log = Log.forClass(GoogleGetEmailRequest.class);

    final String accessToken;
    String email;

    public GoogleGetEmailRequest(String accessToken) {
        // No host provider is given because the URL is absolute and is never built from one.
        super(null);
        this.accessToken = accessToken;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return Uri.parse("https://www.googleapis.com/oauth2/v1/userinfo");
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder b) {

    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        connection.setRequestProperty("Authorization", "Bearer " + this.accessToken);
    }

    @Override
    protected void processResponse(RawResponse response) {
        String s = response.getText();
        try {
            JSONObject jResp = new JSONObject(s);
            email = jResp.getString("email");
            setStatus(ResponseStatus.OK);
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            log.errorWithThrowable("Error while parsing JSON", e);
            // The raw reply is logged at debug level so that a body which failed to parse can be
            // inspected.
            log.debug(s);
        }
    }

    @Override
    protected String getLogTag() {
        return "GoogleGetEmailRequest";
    }

    public String getEmail() {
        return email;
    }
}
