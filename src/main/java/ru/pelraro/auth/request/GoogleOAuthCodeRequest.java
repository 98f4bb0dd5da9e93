/*
 * Google flavour of OAuthCodeRequest. It only fixes the endpoint to "oauth2_google_token", so the
 * URL becomes cgi-bin/oauth2_google_token, while the parameters and the reply parsing all come
 * from the parent.
 */
package ru.pelraro.auth.request;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GoogleOAuthCodeRequest")
public class GoogleOAuthCodeRequest extends OAuthCodeRequest {
    private static final Log log = Log.forClass(GoogleOAuthCodeRequest.class);
    public GoogleOAuthCodeRequest(HostProvider hostProvider, OAuthParams clientOAuthParams, String refreshToken, OAuthParams appOAuthParams) {
        super(hostProvider, clientOAuthParams, refreshToken, appOAuthParams, "oauth2_google_token");
    }

    @Override
    protected String getLogTag() {
        return null;
    }


}
