/*
 * Builds the Google login URL as oauth2_google_token directly on the host, with no cgi-bin segment
 * and no o2client. The query carries the client credentials, the refresh token, the scope and the
 * "simple" and "mob_json" flags set to "1". Everything after the URL, including response handling,
 * comes from BaseOAuthLoginRequest.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GoogleOAuthLoginRequest")
public class GoogleOAuthLoginRequest extends BaseOAuthLoginRequest {
    private static final Log log = Log.forClass(GoogleOAuthLoginRequest.class);
    public GoogleOAuthLoginRequest(HostProvider hostProvider, String refreshToken, OAuthParams oauthParams) {
        super(hostProvider, refreshToken, oauthParams);
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        final List<NameValuePair> params = buildParams();
        // URLEncodedUtils.format escapes each name and value and joins the pairs with "&".
        // encodedQuery takes that text as it is, so nothing is escaped twice; a scope of "a b" is
        // sent as "a+b".
        return hostProvider.createUriBuilder().appendPath("oauth2_google_token")
                .encodedQuery(URLEncodedUtils.format(params, "UTF-8")).build();
    }

    /**
     * Package-private and returns a new mutable list on each call, so a subclass can override it
     * and append parameters.
     */
    List<NameValuePair> buildParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getOauthParams().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getOauthParams().getClientSecret()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getOauthParams().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));
        return params;
    }

    @Override
    protected String getLogTag() {
        return "GoogleOAuthLoginRequest";
    }
}
