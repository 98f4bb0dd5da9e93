/*
 * Lets a caller ask an implementer to start loading its message.
 */
package ru.pelraro.fragments.mailbox;

public interface MessageLoadable {

    void loadMessage();
}
