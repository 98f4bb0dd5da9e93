/*
 * Maps each named strategy kind to a concrete params provider. Every call builds a new instance,
 * so a caller that needs one shared strategy must keep the result itself.
 */
package ru.pelraro.auth;

import ru.pelraro.util.log.Log;

public class AuthStrategyFactory {
    private static final Log LOG = Log.forClass(AuthStrategyFactory.class);

    public static AuthStrategy2 createDefaultStrategy() {
        return new GoogleOauthParamsProvider();
    }

    public static AuthStrategy2 createLegacyStrategy() {
        return new OutlookOauthParamsProvider();
    }

    public static AuthStrategy2 createMailStrategy() {
        return new OAuthParamsProviders.MailRuParamsProvider();
    }

    public static AuthStrategy2 createCloudStrategy() {
        return new OAuthParamsProviders.CloudParamsProvider();
    }

    public static AuthStrategy2 createCloudTestStrategy() {
        return new OAuthParamsProviders.TestParamsProvider();
    }
}
