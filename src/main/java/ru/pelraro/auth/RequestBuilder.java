/*
 * Only forwards the context and options to AuthUrlBuilder; T tags the builder with its strategy's
 * request type.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.os.Bundle;

/**
 * The auth host for the requests of type T that an external OAuth strategy runs.
 */
public class RequestBuilder<T> extends AuthStrategy.AuthUrlBuilder {

    public RequestBuilder(Context context, Bundle options) {
        super(context, options);
    }
}
