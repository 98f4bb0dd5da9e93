/*
 * Returns the URI that an OAuth login endpoint sends back in a response header. Subclasses build
 * the URL in createUrl, using the refresh token and OAuth parameters exposed by the getters.
 * Execution comes from AbstractHttpRequest.executeRequest, which calls processResponse here while
 * the connection is still open.
 */
package ru.pelraro.auth.request;

import java.io.IOException;
import java.net.HttpURLConnection;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "BaseOAuthLoginRequest")
public abstract class BaseOAuthLoginRequest extends AbstractHttpRequest {
    private static final Log LOG = Log.forClass(BaseOAuthLoginRequest.class);
    private final OAuthParams oauthParams;
    private final String refreshToken;
    /**
     * Stays null unless the response code is 200. It is also null when a 200 response has no
     * X-Auth-URI header.
     */
    private String authUri;

    public BaseOAuthLoginRequest(HostProvider hostProvider, String refreshToken, OAuthParams oauthParams) {
        super(hostProvider);
        this.refreshToken = refreshToken;
        this.oauthParams = oauthParams;
    }

    public String getAuthUri() {
        return authUri;
    }

    @Override
    protected void processResponse(RawResponse rawResponse) {
        // executeRequest calls this only for status 200 or 400 and above, before disconnecting in
        // its finally block. So the connection is non-null here, and the non-200 branch covers
        // only error statuses.
        final HttpURLConnection connection = getConnection();
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                setStatus(ResponseStatus.OK);
                authUri = connection.getHeaderField("X-Auth-URI");
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (IOException e) {
            setStatus(ResponseStatus.IO_ERROR);
            LOG.errorWithThrowable("IOException", e);
        }
    }

    @Override
    protected String getLogTag() {
        return "BaseOAuthLoginRequest";
    }

    protected OAuthParams getOauthParams() {
        return oauthParams;
    }

    protected String getRefreshToken() {
        return refreshToken;
    }
}
