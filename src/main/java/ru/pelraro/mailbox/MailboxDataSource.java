/*
 * One callback; both counts are passed so an implementation can compare them.
 */
package ru.pelraro.mailbox;

/**
 * Source of a mail list; told when the number of selected messages changes.
 */
public interface MailboxDataSource {

    void onSelectedCountChanged(int countBefore, int countAfter);
}
