/*
 * Declares one operation: submit a command and receive a Future of its result.
 */
package ru.pelraro.mailbox.arbitor;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.AbstractCommand;

public interface RequestDispatcher {

    <T> Future<T> submit(AbstractCommand<?, T> command);

}
