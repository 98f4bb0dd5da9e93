/*
 * Fills the auth_error_server string with the account name and the code as its two format
 * arguments; Google sign-in passes code 0.
 */
package ru.pelraro.auth;

import android.content.Context;

import com.my.mail.R;

/**
 * The message shown when the server refuses a sign-in with an error code.
 */
public class AuthErrorMessages {

    public static String getErrorMessage(Context context, String accountName, int errorCode) {
        return context.getString(R.string.auth_error_server, accountName, errorCode);
    }
}
