/*
 * Requests an API token for an email from api/v1/tokens, authenticating with a Cookie header
 * supplied by the caller. processResponse first requires HTTP 200, then reads the body's own
 * "status" field. "200" gives OK and stores body.token, and "403" gives INVALID_LOGIN. Any other
 * value, or a body that cannot be parsed, gives ERROR. getToken is meaningful only after OK.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MpopTokenRequest")
public class MpopTokenRequest extends AbstractHttpRequest {
    private static final Log log = Log.forClass(MpopTokenRequest.class);
    private final String email;
    private final String cookie;
    private String token;

    public MpopTokenRequest(HostProvider hostProvider, String cookie, String email) {
        super(hostProvider);
        this.email = email;
        this.cookie = cookie;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder().appendPath("api")
                .appendPath("v1")
                .appendPath("tokens")
                .appendQueryParameter("email", email)
                .build();
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        // The caller's cookie string is sent as it is, as the entire Cookie header.
        connection.setRequestProperty("Cookie", cookie);
    }

    @Override
    protected void processResponse(RawResponse response) {
        log.verbose("processResponse()");
        // Any HTTP code other than 200 ends processing here, and the body is never parsed.
        if (response.getCode() != HttpURLConnection.HTTP_OK) {
            log.verbose("response status code: " + response.getCode());
            setStatus(ResponseStatus.ERROR);
            return;
        }

        log.verbose(this + " response received");
        // The JSON status is separate from the HTTP code and is compared as text. For example,
        // HTTP 200 with status "403" still ends as INVALID_LOGIN.
        final String status = parseStatus(response.getText());
        if (status == null) {
            setStatus(ResponseStatus.ERROR);
        } else if (status.equals("200")) {
            setStatus(ResponseStatus.OK);
            // The status is already OK at this point, so if extracting the token fails the request
            // is still OK but the token is null.
            storeToken(response);
        } else if (status.equals("403")) {
            setStatus(ResponseStatus.INVALID_LOGIN);
        } else {
            log.warn(this + " unknown status " + status);
            setStatus(ResponseStatus.ERROR);
        }
    }

    /**
     * Assigns the token even when parsing fails, so a failed extraction stores null in place of
     * any earlier value.
     */
    private void storeToken(RawResponse response) {
        String newApiToken = null;
        try {
            newApiToken = new JSONObject(response.getText()).getJSONObject("body").getString("token");
        } catch (JSONException e) {
            log.errorWithThrowable("error parse new api token", e);
        }
        this.token = newApiToken;
        log.verbose("token received: " + (newApiToken != null));
    }

    /**
     * Returns null when the text is not JSON or has no "status" key; processResponse turns that
     * null into ERROR.
     */
    String parseStatus(String text) {
        String status = null;
        try {
            status = new JSONObject(text).getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }

    @Override
    protected String getLogTag() {
        return "MpopTokenRequest";
    }

    public String getToken() {
        return token;
    }
}
