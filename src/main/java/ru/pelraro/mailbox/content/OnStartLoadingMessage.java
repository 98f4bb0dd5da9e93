/*
 * Callback fired when a message starts loading.
 */
package ru.pelraro.mailbox.content;

public interface OnStartLoadingMessage {

    void onStartLoading();

}
