/*
 * Immutable value object: the constructor stores all six strings as given, and each getter returns
 * one of them unchanged, with no checks, so any of them may be null. AuthFragment copies every
 * getter into an extra of the intent that opens the sign-in page. Google sign-in in Authenticator
 * passes the object on to its token requests.
 */
package ru.pelraro;

/**
 * OAuth client configuration of one account type: client id and secret, and for providers signed
 * in through their own pages the redirect URI, the authorization and token endpoints and the
 * scope (null where the provider needs none).
 */
public class OAuthParams {

    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String authUrl;
    private final String tokenUrl;
    private final String scope;

    public OAuthParams(String clientId, String clientSecret, String redirectUri, String authUrl, String tokenUrl,
            String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.authUrl = authUrl;
        this.tokenUrl = tokenUrl;
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public String getScope() {
        return scope;
    }
}
