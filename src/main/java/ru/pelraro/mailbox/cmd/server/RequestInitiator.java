/*
 * Three request origins; MessagesStatusCommand's constructor takes one of them.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Who asked for a request: the app on its own, the user, or a background job.
 */
public enum RequestInitiator {
    STANDARD,
    MANUAL,
    BACKGROUND
}
