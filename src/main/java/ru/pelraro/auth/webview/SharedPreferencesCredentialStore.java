/*
 * Saves, restores and erases one user's access token, refresh token and expiry time as three
 * preference entries whose keys embed the user id. load fills a given Credential only when an
 * access token is stored. store and delete each write all three keys in one synchronous commit.
 */
package ru.pelraro.auth.webview;

import android.content.SharedPreferences;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialStore;

/**
 * Keeps the OAuth tokens of a user id in shared preferences.
 */
class SharedPreferencesCredentialStore implements CredentialStore {
    private final SharedPreferences preferences;

    SharedPreferencesCredentialStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public boolean load(String userId, Credential credential) {
        final String accessToken = preferences.getString(key(userId, "access_token"), null);
        // Without an access token, the credential is left untouched and false tells the caller
        // nothing was stored.
        if (accessToken == null) {
            return false;
        }
        credential.setAccessToken(accessToken);
        credential.setRefreshToken(preferences.getString(key(userId, "refresh_token"), null));
        credential.setExpirationTimeMilliseconds(preferences.getLong(key(userId, "expiration_time"), 0));
        return true;
    }

    @Override
    public void store(String userId, Credential credential) {
        // A null expiry is written as 0, and load reads a missing expiry as 0 too, so the two
        // cases cannot be told apart after a round trip.
        final Long expiration = credential.getExpirationTimeMilliseconds();
        preferences.edit()
                .putString(key(userId, "access_token"), credential.getAccessToken())
                .putString(key(userId, "refresh_token"), credential.getRefreshToken())
                .putLong(key(userId, "expiration_time"), expiration == null ? 0 : expiration)
                .commit();
    }

    @Override
    public void delete(String userId, Credential credential) {
        preferences.edit()
                .remove(key(userId, "access_token"))
                .remove(key(userId, "refresh_token"))
                .remove(key(userId, "expiration_time"))
                .commit();
    }

    private static String key(String userId, String name) {
        // For user "u1" and name "access_token" the key is "oauth2_u1_access_token". A null user
        // id gives "oauth2_null_access_token".
        return "oauth2_" + userId + "_" + name;
    }
}
