/*
 * Builds the scope string by placing the client id between a fixed prefix and a fixed scope
 * suffix.
 */
package ru.pelraro.auth.request;

/**
 * Scope for asking Play services for a one-time code that the app's server client exchanges.
 */
public class GoogleOAuthScope {

    public static String build(String clientId) {
        return "oauth2:server:client_id:" + clientId + ":api_scope:https://mail.google.com/ email";
    }
}
