/*
 * Base checked exception for the access checks. AuthAccessException and FolderAccessException
 * extend it, so a single catch covers both.
 */
package ru.pelraro.mailbox.content;

/**
 * Thrown before a request is made when the current account or a folder may not be reached.
 */
public class AccessibilityException extends Exception {

    private static final long serialVersionUID = 2419316356738530145L;

    public AccessibilityException() {
    }

    public AccessibilityException(String message) {
        super(message);
    }
}
