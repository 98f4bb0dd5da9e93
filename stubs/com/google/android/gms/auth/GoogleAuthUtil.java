// Stand-in for Play services' GoogleAuthUtil (com.google.android.gms.auth.GoogleAuthUtil), which
// gets an OAuth access token for a Google account on the device. No Google sign-in server can be
// reached here: the stand-in signs in any account it is given at once and answers with a token of
// the form "google-stand-in:<account>:<n>", which names the account and which Google's token server stand-in in the
// replacement mail server (ProviderApi) takes as a code for that account; a cleared token is forgotten.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class GoogleAuthUtil {

    private static final String TOKEN_PREFIX = "google-stand-in:";
    private static final Set<String> issued = new HashSet<String>();
    private static int counter;

    private GoogleAuthUtil() {
    }

    /**
     * A new access token for the account and scope; an empty account name is refused.
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        if (TextUtils.isEmpty(accountName)) {
            throw new GoogleAuthException("BadUsername");
        }
        // Each call gives a new token with the next counter value, even for the same account; the
        // scope is ignored.
        String token = TOKEN_PREFIX + accountName + ":" + (++counter);
        issued.add(token);
        return token;
    }

    public static synchronized void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        issued.remove(token);
    }
}
