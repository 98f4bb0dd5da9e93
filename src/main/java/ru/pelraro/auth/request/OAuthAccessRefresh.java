/*
 * Exchanges a stored refresh token for a new access token using grant_type=refresh_token. It
 * reuses the POST to the "token" path and the token setters from OAuthTokenRequest. Unlike the
 * parent's parser, it requires only access_token in the reply. A reply without refresh_token can
 * therefore succeed, and the refresh token given to the constructor is kept.
 */
package ru.pelraro.auth.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OAuthAccessRefresh")
public class OAuthAccessRefresh extends OAuthTokenRequest {
    private static final Log log = Log.forClass(OAuthAccessRefresh.class);

    public OAuthAccessRefresh(HostProvider hostProvider, OAuthParams config, String refreshToken) {
        super(hostProvider, config);
        // Stored through the parent's setter so that prepareBodyParams and getRefreshToken both
        // read the same value.
        setRefreshToken(refreshToken);
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        final List<NameValuePair> result = new ArrayList<NameValuePair>();
        result.add(new BasicNameValuePair("client_id", getConfig().getClientId()));
        result.add(new BasicNameValuePair("grant_type", "refresh_token"));
        result.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        return result;
    }

    @Override
    protected void processResponse(RawResponse response) {
        log.debug("response received");
        try {
            final JSONObject json = new JSONObject(response.getText());
            // Example: {"access_token":"x","expires_in":3600} stores "x" and 3600 and sets OK. A
            // missing expires_in throws before the status is set.
            if (json.has("access_token")) {

                setAccessToken(json.getString("access_token"));
                setExpiresIn(json.getLong("expires_in"));
                setStatus(ResponseStatus.OK);
            } else if (json.has("error_code")) {
                // handleErrorCode turns codes 1, 3 and 6 into a status; any other code leaves the
                // status as it was.
                setErrorCode(json.getInt("error_code"));
                setErrorMessage(json.getString("error"));
                handleErrorCode();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
