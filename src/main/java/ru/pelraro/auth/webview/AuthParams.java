/*
 * Pairs the launching intent with the token access method and reads each OAuth client setting from
 * the intent afresh on every call, so nothing is copied or cached. A setting that the intent lacks
 * comes back as null.
 */
package ru.pelraro.auth.webview;

import android.content.Intent;

import com.google.api.client.auth.oauth2.Credential;

/**
 * The OAuth client settings that the sign-in page is opened with (the "oauth2_*" extras).
 */
class AuthParams {
    private final Intent intent;
    private final Credential.AccessMethod accessMethod;

    AuthParams(Intent intent, Credential.AccessMethod accessMethod) {
        this.intent = intent;
        this.accessMethod = accessMethod;
    }

    Credential.AccessMethod getAccessMethod() {
        return accessMethod;
    }

    String getTokenServerUrl() {
        return intent.getStringExtra("oauth2_token_url");
    }

    String getClientId() {
        return intent.getStringExtra("oauth2_client_id");
    }

    String getClientSecret() {
        // The client secret is stored under the "oauth2_secret_id" key, not a "secret" key of its
        // own.
        return intent.getStringExtra("oauth2_secret_id");
    }

    String getAuthorizationServerUrl() {
        return intent.getStringExtra("oauth2_auth_url");
    }

    String getRedirectUri() {
        return intent.getStringExtra("oauth2_redirect_uri");
    }

    /**
     * Comma-separated scopes.
     */
    String getScopes() {
        return intent.getStringExtra("oauth2_scope");
    }
}
