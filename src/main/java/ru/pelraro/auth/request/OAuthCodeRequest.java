/*
 * Base for requests that obtain an OAuth authorization code for another client app from a cgi-bin
 * endpoint chosen by the subclass. The app authenticates with its own client credentials, its
 * refresh token and its scope, and names the target client in "o2client". createUrl turns the list
 * from buildParams into the query string, and subclasses may extend that list. processResponse
 * maps status "fail" to INVALID_LOGIN, "ok" with a code to OK, and anything else to ERROR.
 */
package ru.pelraro.auth.request;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

public abstract class OAuthCodeRequest extends AbstractHttpRequest {
    private static final Log log = Log.forClass(OAuthCodeRequest.class);
    /**
     * clientConfig supplies only the o2client id; appConfig supplies the credentials and the
     * scope.
     */
    final OAuthParams clientConfig;
    final String refreshToken;
    final OAuthParams appConfig;
    /**
     * Path segment placed after cgi-bin; "oauth2_google_token" gives cgi-bin/oauth2_google_token.
     */
    private final String endpoint;
    private String code;

    protected OAuthCodeRequest(HostProvider hostProvider,
                               OAuthParams clientOAuthParams,
                               String refreshToken,
                               OAuthParams appOAuthParams,
                               String endpoint) {
        super(hostProvider);
        this.clientConfig = clientOAuthParams;
        this.refreshToken = refreshToken;
        this.appConfig = appOAuthParams;
        this.endpoint = endpoint;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        final List<NameValuePair> params = buildParams();
        // URLEncodedUtils.format escapes the names and values, so encodedQuery receives text that
        // is already encoded. For example, a scope of "a b" arrives as "a+b".
        return hostProvider.createUriBuilder().appendPath("cgi-bin")
                .appendPath(endpoint)
                .encodedQuery(URLEncodedUtils.format(params, "UTF-8")).build();
    }

    public OAuthParams getAppConfig() {
        return appConfig;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Package-private and returns a new mutable list on each call, so an override can call super
     * and append, as the Outlook subclass appends redirect_uri.
     */
    List<NameValuePair> buildParams() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("client_id", getAppConfig().getClientId()));
        params.add(new BasicNameValuePair("client_secret", getAppConfig().getClientSecret()));
        params.add(new BasicNameValuePair("refresh_token", getRefreshToken()));
        params.add(new BasicNameValuePair("scope", getAppConfig().getScope()));
        params.add(new BasicNameValuePair("simple", "1"));
        params.add(new BasicNameValuePair("mob_json", "1"));
        params.add(new BasicNameValuePair("o2client", clientConfig.getClientId()));
        return params;
    }

    @Override
    protected void processResponse(RawResponse response) {
        log.debug("resp received");
        try {
            final JSONObject json = new JSONObject(response.getText());
            final String status = json.getString("status");
            // The status comparison ignores case. A status of "ok" without a "code" key falls
            // through to ERROR, and a missing "status" throws, which also gives ERROR.
            if (status.equalsIgnoreCase("fail")) {
                setStatus(ResponseStatus.INVALID_LOGIN);
            } else if (status.equalsIgnoreCase("ok") && json.has("code")) {
                setStatus(ResponseStatus.OK);
                code = json.getString("code");
            } else {
                setStatus(ResponseStatus.ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            setStatus(ResponseStatus.ERROR);
        }
    }

    public String getCode() {
        return code;
    }
}
