/*
 * Supplies fixed OAuth settings for Google: a localhost redirect, the Google authorize and token
 * endpoints, and a comma-separated scope of mail and email.
 */
package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.OAuthParams;

/**
 * OAuth client settings for signing in with a Google account (the client id and secret are
 * placeholders to be supplied).
 */
public class GoogleOauthParamsProvider extends AuthStrategy2 {

    @Override
    public OAuthParams createOAuthConfig(String accountType, Context context) {
        return new OAuthParams("YOUR_GOOGLE_CLIENT_ID", "YOUR_GOOGLE_CLIENT_SECRET",
                "http://localhost/oauth2callback",
                "https://accounts.google.com/o/oauth2/auth",
                "https://accounts.google.com/o/oauth2/token",
                "https://mail.google.com/,email");
    }
}
