/*
 * Turns an AccountManager token request into a one-shot code request. The caller's package becomes
 * a ClientApplication, a subclass builds the concrete request, and the outcome becomes the result
 * Bundle. OAuth client settings come from the legacy strategy, and the params provider is kept for
 * subclasses.
 */
package ru.pelraro.auth;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.AbstractAuthRequest;
import ru.pelraro.auth.request.OAuthCodeRequest;
import ru.pelraro.auth.request.Request;

/**
 * Gets, for a client application, a code of the mail server from the refresh token of an external
 * service (the password slot); the code is the answer's token. The calling application comes from
 * the "androidPackageName" option that AccountManager adds.
 */
public abstract class ExternalO2AuthStrategy extends AuthStrategy {
    private final AuthStrategy2 paramsProvider;

    public ExternalO2AuthStrategy(AuthStrategy2 paramsProvider) {
        // Always uses Authenticator.TYPE_RESOLVER; the params provider is held separately.
        super(Authenticator.TYPE_RESOLVER);
        this.paramsProvider = paramsProvider;
    }

    abstract OAuthCodeRequest createRequest(Context context, AuthAccount account, String code,
                                            ClientApplication clientApplication, Bundle options);

    @Override
    public Bundle authenticate(Context context, AuthAccount account, Bundle options) throws NetworkErrorException {
        final ClientApplication application = ClientApplication.fromPackageName(
                options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
        final OAuthCodeRequest request = createRequest(context, account, Authenticator.getPasswordFromBundle(options),
                application, options);
        request.executeRequest();
        final Bundle result = new Bundle();
        if (request.getStatus() == Request.ResponseStatus.OK) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, request.getCode());
        } else if (request.getStatus() == Request.ResponseStatus.INVALID_LOGIN) {
            result.putInt(AccountManager.KEY_ERROR_CODE, 22);
        } else {
            throw new NetworkErrorException("code request failed: " + request.getStatus());
        }
        return result;
    }

    @Override
    public void handleRequest(AbstractAuthRequest request, Bundle options) {
    }

    /**
     * Takes the settings from the legacy strategy, with a null account type, rather than from
     * paramsProvider.
     */
    OAuthParams createOAuthConfig(Context context) {
        return AuthStrategyFactory.createLegacyStrategy().createOAuthConfig(null, context);
    }

    AuthStrategy2 getParamsProvider() {
        return paramsProvider;
    }
}
