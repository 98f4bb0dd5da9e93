/*
 * Serializable holder that keeps the mpop cookie of a finished auth request, so it can travel in
 * an intent or saved state after the request is gone.
 */
package ru.pelraro.auth;

import java.io.Serializable;

import ru.pelraro.auth.request.AbstractAuthRequest;

/**
 * What an external account needs to finish its registration: the session the server gave it.
 */
public class DoregistrationParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String mpopCookie;

    public DoregistrationParameter(AbstractAuthRequest request) {
        mpopCookie = request.getMpopCookie();
    }

    public String getMpopCookie() {
        return mpopCookie;
    }
}
