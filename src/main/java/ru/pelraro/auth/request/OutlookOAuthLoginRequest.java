/*
 * Builds the Outlook login URL, oauth2_outlook_token on the host, putting the app credentials,
 * redirect URI, refresh token, scope and mobile JSON flags into the query. Response handling comes
 * from BaseOAuthLoginRequest. Unlike the Google login, the parameter list is built inline here and
 * includes redirect_uri.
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

@Log.LogConfig(level = Log.Level.V, tag = "OutlookOAuthLoginRequest")
public class OutlookOAuthLoginRequest extends BaseOAuthLoginRequest {
    private static final Log log = Log.forClass(OutlookOAuthLoginRequest.class);
    public OutlookOAuthLoginRequest(HostProvider hostProvider, String refreshToken, OAuthParams oauthParams) {
        super(hostProvider, refreshToken, oauthParams);
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("client_id", getOauthParams().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getOauthParams().getClientSecret()));
        params.add(new BasicNameValuePair("redirect_uri", getOauthParams().getRedirectUri()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getOauthParams().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));

        return hostProvider.createUriBuilder().appendPath("oauth2_outlook_token")
                .encodedQuery(URLEncodedUtils.format(params, "UTF-8")).build();
    }
}
