/*
 * Reports how an access flow ended: cancelled, denied, or granted.
 */
package ru.pelraro.mailbox.content;

/**
 * Told how the access flow started by an access error ended.
 */
public interface AccessCallBack {

    /**
     * @return true when the cancel has been handled
     */
    boolean onCancelled();

    void onAccessDenied();

    /**
     * Access was granted; the action may be retried.
     */
    void onAccessed();
}
