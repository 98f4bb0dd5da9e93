/*
 * Base for OAuth token-endpoint POSTs. The URL is the "token" path on the host, subclasses supply
 * the body through prepareBodyParams, and processResponse parses the JSON reply into the token
 * fields or an error code. The results are kept in mutable fields behind setters so that
 * subclasses with their own parsing store them in the same place. Callers read them after the
 * request has run.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

public abstract class OAuthTokenRequest extends PostRequest {
    private static final Log log = Log.forClass(OAuthTokenRequest.class);

    private String refreshToken;
    private String accessToken;
    /**
     * Holds expires_in exactly as received; this class offers no getter for it.
     */
    private long expiresIn;
    /**
     * Stays 0 until a reply containing error_code has been parsed.
     */
    private int errorCode;
    private String errorMessage;
    private final OAuthParams config;

    public OAuthTokenRequest(HostProvider hostProvider, OAuthParams config) {
        super(hostProvider);
        this.config = config;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder().appendPath("token").build();
    }

    /**
     * Maps server error codes to a status: 1 gives ERROR, 3 and 6 give INVALID_LOGIN, and any
     * other code leaves the status untouched. Example: error_code 6 yields INVALID_LOGIN.
     */
    protected void handleErrorCode() {
        switch (errorCode) {
            case 1:
                setStatus(ResponseStatus.ERROR);
                break;
            case 3:
            case 6:
                setStatus(ResponseStatus.INVALID_LOGIN);
                break;
            default:
                break;
        }
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public OAuthParams getConfig() {
        return config;
    }

    @Override
    protected void processResponse(RawResponse response) {
        log.debug("response received");
        try {
            final JSONObject json = new JSONObject(response.getText());
            // Success needs both tokens. A reply with only access_token is not treated as success
            // here, which is why OAuthAccessRefresh overrides this method. A missing expires_in
            // throws before OK is set.
            if (json.has("refresh_token") && json.has("access_token")) {
                setRefreshToken(json.getString("refresh_token"));
                setAccessToken(json.getString("access_token"));
                setExpiresIn(json.getLong("expires_in"));
                setStatus(ResponseStatus.OK);
            } else if (json.has("error_code")) {
                setErrorCode(json.getInt("error_code"));
                setErrorMessage(json.getString("error"));
                handleErrorCode();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
