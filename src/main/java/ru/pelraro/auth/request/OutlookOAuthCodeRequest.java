/*
 * Outlook flavour of OAuthCodeRequest. The endpoint becomes cgi-bin/oauth2_outlook_token, and the
 * parent's parameter list is extended with a redirect URI.
 */
package ru.pelraro.auth.request;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OutlookOAuthCodeRequest")
public class OutlookOAuthCodeRequest extends OAuthCodeRequest {
    private static final Log log = Log.forClass(OutlookOAuthCodeRequest.class);
    public OutlookOAuthCodeRequest(HostProvider hostProvider, OAuthParams clientOAuthParams, String refreshToken, OAuthParams appOAuthParams) {
        super(hostProvider, clientOAuthParams, refreshToken, appOAuthParams, "oauth2_outlook_token");
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    List<NameValuePair> buildParams() {
        // Appends the app's redirect_uri after the parent's parameters, o2client included, so the
        // parent's order stays unchanged.
        List<NameValuePair> params = super.buildParams();
        params.add(new BasicNameValuePair("redirect_uri", getAppConfig().getRedirectUri()));
        return params;
    }
}
