/*
 * Wraps the Google OAuth client library's AuthorizationCodeFlow, configured from an AuthParams. It
 * builds the browser authorization URL and later trades the returned code for tokens at the token
 * server. The same redirect URI and comma-split scope list go into both steps, since OAuth 2.0
 * requires the redirect URI of the code exchange to match the authorization request. Credentials
 * are kept in a SharedPreferencesCredentialStore over the given preferences.
 */
package ru.pelraro.auth.webview;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.AuthorizationCodeFlow;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.CredentialStore;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import ru.pelraro.util.log.Log;

class AuthorizationFlow {


    private static final Log log = Log.forClass(AuthorizationFlow.class);
    /**
     * Static, so every flow instance shares one transport and one JSON factory.
     */
    private final static HttpTransport transport = new NetHttpTransport();
    private final static JsonFactory jsonFactory = new JacksonFactory();

    private AuthParams params;
    private final CredentialStore credentialStore;
    private AuthorizationCodeFlow flow;

    AuthorizationFlow(SharedPreferences preferences, AuthParams params) {
        credentialStore = new SharedPreferencesCredentialStore(preferences);
        this.params = params;
        // ClientParametersAuthentication sends the client id and secret as form parameters in the
        // token request body.
        flow = new AuthorizationCodeFlow.Builder(params.getAccessMethod()
                , transport
                , jsonFactory
                , new GenericUrl(params.getTokenServerUrl())
                , new ClientParametersAuthentication(params.getClientId(), params.getClientSecret())
                , params.getClientId()
                , params.getAuthorizationServerUrl())
                .setCredentialStore(credentialStore)
                .build();
    }


    public String getAuthorizationUrl() {
        // The resulting URL carries client_id, response_type=code, redirect_uri and the
        // space-joined scopes as query parameters.
        return flow.newAuthorizationUrl()
                .setRedirectUri(params.getRedirectUri())
                .setScopes(splitScopes(params.getScopes()))
                .build();
    }

    public TokenResponse exchangeCode(String code) throws IOException {
        log.info("retrieveAndStoreAccessToken for code");
        // Makes a blocking HTTP call, so it must run off the UI thread. An error response from the
        // token server surfaces as an IOException.
        TokenResponse tokenResponse = flow.newTokenRequest(code).setScopes(splitScopes(params.getScopes())).setRedirectUri(params.getRedirectUri()).execute();
        log.info("Found tokenResponse :");
        log.info("Access Token received : " + (tokenResponse.getAccessToken() != null));
        log.info("Refresh Token received : " + (tokenResponse.getRefreshToken() != null));
        log.info("ClientId():" + flow.getClientId());
        return tokenResponse;
    }

    private Collection<String> splitScopes(String scopes) {
        // Splits on commas without trimming, so "email, profile" yields "email" and " profile",
        // and "" yields one empty scope.
        String[] scopeList = scopes.split(",");
        Collection<String> scope = new ArrayList<String>();
        Collections.addAll(scope, scopeList);
        return scope;
    }

    String getRedirectUri(){
        return params.getRedirectUri();
    }
    
}
