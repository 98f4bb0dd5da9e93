/*
 * Authenticates Outlook accounts for the account manager flow. When no refresh token is stored,
 * authenticate returns an intent that starts an interactive login. Otherwise it refreshes the
 * token over the network and wraps the outcome in a result bundle. handleRequest passes a finished
 * request on to the shared callback.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.OutlookOauthSendAgentRequest;
import ru.pelraro.util.log.Log;

class OutlookAuthStrategy extends ExternalOAuthStrategy {
    private static final Log LOG = Log.forClass(OutlookAuthStrategy.class);

    public OutlookAuthStrategy(final Authenticator.TypeResolver typeResolver, final AuthStrategy2 strategy) {
        super(typeResolver, strategy);
    }

    @Override
    public Bundle authenticate(final Context context, final AuthAccount account, final Bundle options) throws NetworkErrorException {
        final Bundle result;
        // The client id, secret, redirect URI, endpoint URLs and scope come from the provider for
        // this account type and are used by both branches.
        final OAuthParams params = paramsProvider.createOAuthConfig(account.type, context);

        // The stored password slot in options carries the refresh token; null and empty both count
        // as missing.
        final String refreshToken = Authenticator.getPasswordFromBundle(options);
        if (TextUtils.isEmpty(refreshToken)) {
            // No refresh token yet: hand back an intent that starts the Outlook OAuth login
            result = new Bundle();
            // The login screen gets the account name plus a nested intent holding all OAuth
            // settings, limited to this app's own package so it resolves only to components there.
            result.putParcelable(AccountManager.KEY_INTENT, Authenticator.createLoginIntent(context.getPackageName()).putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name).putExtra("login_extra_outlook_refresh_token",
                    new Intent("ru.pelraro.auth.ADD_OUTLOOK_ACCOUNT")
                            .putExtra("oauth2_account_type", account.type)
                            .putExtra("oauth2_client_id", params.getClientId())
                            .putExtra("oauth2_secret_id", params.getClientSecret())
                            .putExtra("oauth2_redirect_uri", params.getRedirectUri())
                            .putExtra("oauth2_auth_url", params.getAuthUrl())
                            .putExtra("oauth2_token_url", params.getTokenUrl())
                            .putExtra("oauth2_scope", params.getScope())
            .setPackage(context.getPackageName())));
        } else {
            final RequestBuilder<OutlookOauthSendAgentRequest> requestBuilder = createUrlBuilder(context, options);
            // Runs the refresh with this token and these settings; the returned request goes to
            // buildResultBundle together with the same token.
            final OutlookOauthSendAgentRequest request = AuthorizeTask.refreshOauthToken(context, requestBuilder, refreshToken, params);
            result = buildResultBundle(context, account, refreshToken, request);
        }

        return result;
    }


    @Override
    public void handleRequest(final AbstractAuthRequest request, final Bundle options) {
        // Expects an OutlookOauthSendAgentRequest; any other request type fails the cast with
        // ClassCastException.
        callback.handleResponse((OutlookOauthSendAgentRequest) request, options);
    }

}
