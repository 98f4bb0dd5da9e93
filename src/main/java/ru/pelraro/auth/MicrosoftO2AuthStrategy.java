/*
 * Turns an authorization code into a Microsoft token request for a calling client app, with
 * verbose logging under its own tag.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.OAuthParams;
import ru.pelraro.auth.request.OAuthCodeRequest;
import ru.pelraro.auth.request.OutlookOAuthCodeRequest;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "MicrosoftO2AuthStrategy")
public class MicrosoftO2AuthStrategy extends ExternalO2AuthStrategy {
    private static final Log LOG = Log.forClass(MicrosoftO2AuthStrategy.class);

    public MicrosoftO2AuthStrategy(AuthStrategy2 strategy) {
        super(strategy);
    }

    @Override
    OAuthCodeRequest createRequest(final Context context,
                                   final AuthAccount account,
                                   final String code,
                                   final ClientApplication clientApplication,
                                   final Bundle options) {
        OAuthParams params = createOAuthConfig(context);
        OAuthParams secondaryParams = clientApplication.getStrategy().createOAuthConfig(account.type, context);
        // The request gets a URL builder shaped by the options, the calling app's OAuth settings
        // for this account type as secondary parameters, the code, and this strategy's own
        // provider settings for the same account type.
        return new OutlookOAuthCodeRequest(createUrlBuilder(context, options),
                secondaryParams,
                code,
                getParamsProvider().createOAuthConfig(account.type, context));
    }

}
