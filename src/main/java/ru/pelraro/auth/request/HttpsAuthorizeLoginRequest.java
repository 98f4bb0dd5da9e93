/*
 * Logs in with a login and password against cgi-bin/auth, sending the credentials in the query
 * string with fixed flags that ask for a mobile JSON reply. A "tsa" cookie is carried across
 * logins. prepareConnection sends the value stored through MailSecondStepActivity.loadTsa.
 * processResponse first lets the parent handle the reply, then saves any new "tsa" cookie from the
 * connection so the next login sends it back.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import ru.pelraro.HostProvider;
import ru.pelraro.auth.webview.MailSecondStepActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "HttpsAuthorizeLoginRequest")
public class HttpsAuthorizeLoginRequest extends AbstractAuthRequest {
    private static final Log log = Log.forClass(HttpsAuthorizeLoginRequest.class);
    private final String login;
    private final String password;
    /**
     * Kept after construction because the tsa cookie is loaded and saved during the exchange, not
     * in the constructor.
     */
    private Context context;

    public HttpsAuthorizeLoginRequest(Context context, HostProvider hostProvider, String login, String password) {
        super(context, hostProvider);
        this.login = login;
        this.password = password;
        this.context = context;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.createUriBuilder()
                .appendPath("cgi-bin")
                .appendPath("auth")
                .encodedQuery("Login=" + URLEncoder.encode(login) + "&" + "Password=" + URLEncoder.encode(password))
                .appendQueryParameter("mobile", "1")
                .appendQueryParameter("simple", "1")
                .appendQueryParameter("useragent", "android")
                .appendQueryParameter("mob_json", "1")
                .build();
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection) throws IOException {
        super.prepareConnection(connection);
        final String tsa = MailSecondStepActivity.loadTsa(context);
        // Only whether the cookie exists is logged, never its value.
        log.debug("tsa present: " + !TextUtils.isEmpty(tsa));
        if (!TextUtils.isEmpty(tsa)) {
            connection.setRequestProperty("Cookie", "tsa=" + tsa);
        }
    }

    @Override
    protected void processResponse(RawResponse response) {
        // The parent parses the reply first, and the cookie is then read from the same connection
        // afterwards.
        super.processResponse(response);
        final String tsa = extractCookie(getConnection(), "tsa");
        if (!TextUtils.isEmpty(tsa)) {
            MailSecondStepActivity.saveTsa(context, tsa);
        }
    }

    @Override
    protected String getLogTag() {
        return "HttpsAuthorizeLoginRequest";
    }
}
