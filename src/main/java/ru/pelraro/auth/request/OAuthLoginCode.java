/*
 * Exchanges an authorization code for tokens using grant_type=authorization_code, through the
 * token POST inherited from OAuthTokenRequest. The client id and secret travel in an HTTP Basic
 * Authorization header rather than in the body. Parsing of the reply is inherited from the parent.
 */
package ru.pelraro.auth.request;

import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import ru.pelraro.HostProvider;
import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "OAuthLoginCode")
public class OAuthLoginCode extends OAuthTokenRequest {
    private static final Log log = Log.forClass(OAuthLoginCode.class);
    private final String code;

    public OAuthLoginCode(HostProvider hostProvider, OAuthParams oauthParams, String code) {
       super(hostProvider, oauthParams);
        this.code = code;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        final List<NameValuePair> result = new ArrayList<NameValuePair>();
        result.add(new BasicNameValuePair("client_id", getConfig().getClientId()));
        result.add(new BasicNameValuePair("grant_type", "authorization_code"));
        result.add(new BasicNameValuePair("code", code));
        return result;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        // The header is set before delegating to the parent, because HttpURLConnection rejects
        // request properties once it has connected.
        addAuthHeader(connection);
        super.prepareConnection(connection);
    }

    private void addAuthHeader(HttpURLConnection connection) {
        // Example: client id "app" with secret "s" gives "Basic YXBwOnM=". NO_WRAP keeps the
        // encoded value free of line breaks, which would break the header.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.encodeToString(
                (getConfig().getClientId() + ":" + getConfig().getClientSecret()).getBytes(), Base64.NO_WRAP));
    }

    @Override
    protected String getLogTag() {
        return null;
    }

}
