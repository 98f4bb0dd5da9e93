/*
 * Trades a Google authorization code for a refresh token by POSTing form fields to Google's token
 * endpoint. prepareBodyParams supplies grant_type=authorization_code together with the code and
 * the client id and secret. processResponse stores refresh_token when the JSON has no "error" key
 * and sets ERROR otherwise. getRefreshToken is only meaningful after status OK and stays null
 * until then.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GoogleOAuthExchangeAuthTokenRequest")
public class GoogleOAuthExchangeAuthTokenRequest extends PostRequest {
    private static final Log log = Log.forClass(GoogleOAuthExchangeAuthTokenRequest.class);
    /**
     * Written only by processResponse on success, so it is null before a successful reply.
     */
    private String refreshToken;
    private final String code;
    private final String clientId;
    private final String clientSecret;

    public GoogleOAuthExchangeAuthTokenRequest(String code, String clientId, String clientSecret) {
        // No host provider is needed because createUrl returns an absolute URL.
        super(null);
        this.code = code;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return Uri.parse("https://accounts.google.com/o/oauth2/token");
    }

    @Override
    protected void getPlatformSpecificParams(Uri.Builder b) { }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        result.add(new BasicNameValuePair("grant_type", "authorization_code"));
        result.add(new BasicNameValuePair("code", code));
        result.add(new BasicNameValuePair("client_id", clientId));
        result.add(new BasicNameValuePair("client_secret", clientSecret));
        return result;
    }

    @Override
    protected void processResponse(RawResponse response) {
        String s = response.getText();
        try {
            JSONObject jResp = new JSONObject(s);
            // A reply with an "error" member is treated as a failure whatever else it holds, and
            // the whole body is logged.
            if (!jResp.has("error")) {
                // If refresh_token is absent, getString throws and the catch sets ERROR, even
                // though no "error" key was present.
                refreshToken = jResp.getString("refresh_token");
                setStatus(ResponseStatus.OK);
            } else {
                setStatus(ResponseStatus.ERROR);
                log.error(String.format("Google OAuth error response: %s", s));
            }
        } catch (JSONException e) {
            setStatus(ResponseStatus.ERROR);
            log.errorWithThrowable("Error while parsing JSON", e);
            log.debug(s);
        }
    }

    @Override
    protected String getLogTag() {
        return "GoogleOAuthExchangeAuthTokenRequest";
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
