/*
 * Builds the request URL for the host's cgi-bin/auth endpoint, carrying the given login and token
 * as query parameters. Response handling comes from the parent class; this class supplies only the
 * URL and its log tag.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AuthorizeSecStepRequest")
public class AuthorizeSecStepRequest extends AbstractAuthRequest {
    
    private static final Log LOG = Log.forClass(AuthorizeSecStepRequest.class);
	private final String login;
	private final String token;

	public AuthorizeSecStepRequest(Context context, HostProvider hostProvider, String login, String token) {
        super(context, hostProvider);
		this.login = login;
		this.token = token;
	}

	@Override
	protected Uri createUrl(HostProvider hostProvider) {
		// Uri.Builder encodes login and token as query values. The four fixed flags are passed as
		// the string "1", and useragent is always "android", so only login and token differ
		// between calls.
		return hostProvider.createUriBuilder()
        .appendPath("cgi-bin")
        .appendPath("auth")
        .appendQueryParameter("Login", login)
        .appendQueryParameter("token", token)
        .appendQueryParameter("mobile", String.valueOf(1))
        .appendQueryParameter("simple", String.valueOf(1))
        .appendQueryParameter("useragent", "android")
        .appendQueryParameter("mob_json", String.valueOf(1))
        .build();
	}

    @Override
    protected String getLogTag() {
        return "AuthorizeSecStepRequest";
    }
}
