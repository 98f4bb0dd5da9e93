/*
 * cancel asks for a stop; isCancelled reports whether one was asked.
 */
package ru.pelraro.mailbox.cmd;

/**
 * Handle to a running command that the caller may stop; every command is one.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}
