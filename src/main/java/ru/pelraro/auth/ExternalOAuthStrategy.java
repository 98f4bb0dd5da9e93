/*
 * Holds the params provider for subclasses and makes the URL builder a RequestBuilder of the same
 * type T.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the strategies that sign in with a token of another mail service, whose OAuth client
 * settings come from the params provider.
 */
public abstract class ExternalOAuthStrategy<T> extends AuthStrategy {
    protected final AuthStrategy2 paramsProvider;

    public ExternalOAuthStrategy(Authenticator.TypeResolver callback, AuthStrategy2 paramsProvider) {
        super(callback);
        this.paramsProvider = paramsProvider;
    }

    @Override
    protected RequestBuilder<T> createUrlBuilder(Context context, Bundle options) {
        // Passes the application context, so the builder keeps no reference to a short-lived
        // caller context such as an activity.
        return new RequestBuilder<T>(context.getApplicationContext(), options);
    }
}
