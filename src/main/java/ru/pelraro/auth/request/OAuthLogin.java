/*
 * Password grant: POSTs client_id, grant_type=password, the username and the password to the
 * "token" path inherited from OAuthTokenRequest. The parent's processResponse stores the refresh
 * and access tokens, or maps the error code to a status. Only the body fields are defined here.
 */
package ru.pelraro.auth.request;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OAuthLogin")
public class OAuthLogin extends OAuthTokenRequest {
    private static final Log log = Log.forClass(OAuthLogin.class);
    private final String username;
    private final String password;

    public OAuthLogin(HostProvider hostProvider, OAuthParams config, String username, String password) {
        super(hostProvider, config);
        this.username = username;
        this.password = password;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        // No client secret is sent; the app is identified by client_id alone.
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        result.add(new BasicNameValuePair("client_id", getConfig().getClientId()));
        result.add(new BasicNameValuePair("grant_type", "password"));
        result.add(new BasicNameValuePair("username", username));
        result.add(new BasicNameValuePair("password", password));
        return result;
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
