/*
 * Supplies fixed OAuth settings for Outlook: the desktop redirect page, the login.live.com
 * authorize and token endpoints, and comma-separated IMAP, offline-access and email scopes.
 */
package ru.pelraro.auth;

import android.content.Context;

import ru.pelraro.OAuthParams;

/**
 * OAuth client settings for signing in with an Outlook account (the client id and secret are
 * placeholders to be supplied).
 */
public class OutlookOauthParamsProvider extends AuthStrategy2 {

    @Override
    public OAuthParams createOAuthConfig(String accountType, Context context) {
        return new OAuthParams("YOUR_OUTLOOK_CLIENT_ID", "YOUR_OUTLOOK_CLIENT_SECRET",
                "https://login.live.com/oauth20_desktop.srf",
                "https://login.live.com/oauth20_authorize.srf",
                "https://login.live.com/oauth20_token.srf",
                "wl.imap,wl.offline_access,wl.emails");
    }
}
