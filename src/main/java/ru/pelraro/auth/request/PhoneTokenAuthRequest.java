/*
 * Describes an auth request that signs in with a login and a phone token on the host given by the
 * provider.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.HostProvider;

public class PhoneTokenAuthRequest extends AbstractAuthRequest {

    private final String login;
    private final String phoneToken;

    public PhoneTokenAuthRequest(final Context context,
                                 final HostProvider hostProvider,
                                 final String login,
                                 final String phoneToken) {
        super(context, hostProvider);
        this.login = login;
        this.phoneToken = phoneToken;
    }

    @Override
    protected Uri createUrl(final HostProvider hostProvider) {
        return hostProvider.createUriBuilder()
                .appendPath("cgi-bin")
                .appendPath("auth")
                .appendQueryParameter("Login", login)
                .appendQueryParameter("PhoneToken", phoneToken)
                .appendQueryParameter("simple", String.valueOf(1))
                .build();
    }

    @Override
    protected String getLogTag() {
        return null;
    }
}
