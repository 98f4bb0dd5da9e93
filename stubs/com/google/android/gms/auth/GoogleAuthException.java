// Stand-in for Play services' GoogleAuthException (com.google.android.gms.auth): Google sign-in
// failed for a reason the user cannot fix.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
