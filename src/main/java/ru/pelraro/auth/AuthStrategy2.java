/*
 * Base type for strategies that supply OAuth settings for an account type, with a helper for
 * reading boolean flags.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.pelraro.OAuthParams;
import ru.pelraro.util.log.Log;

public abstract class AuthStrategy2 {
    private static final Log LOG = Log.forClass(AuthStrategy2.class);

    public abstract OAuthParams createOAuthConfig(String accountType, Context context);

    /**
     * Reads the app's default shared preferences; a key that was never stored reads as false.
     */
    protected boolean getBooleanPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

}
