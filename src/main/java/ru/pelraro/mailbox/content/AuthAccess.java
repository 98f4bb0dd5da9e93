/*
 * Checks that the account is signed in, as the first of two access steps. Success returns the
 * FolderAccess for the next step, and failure throws AuthAccessException, a kind of
 * AccessibilityException.
 */
package ru.pelraro.mailbox.content;

/**
 * Check that the account is signed in; on success the folder check follows.
 */
public interface AuthAccess {

    FolderAccess checkAuthorizedAccess() throws AuthAccessException;

    class AuthAccessException extends AccessibilityException {

        private static final long serialVersionUID = -2318950915213413372L;

        public AuthAccessException(String message) {
            super(message);
        }
    }
}
