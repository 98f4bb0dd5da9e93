// Stand-in for Play services' UserRecoverableAuthException (com.google.android.gms.auth): Google
// sign-in needs the user's consent first. The sign-in stand-in never asks for it.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
