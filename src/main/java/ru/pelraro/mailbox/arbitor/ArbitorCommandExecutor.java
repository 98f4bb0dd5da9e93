package ru.pelraro.mailbox.arbitor;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.cmd.AbstractCommand;

/**
 * Implementation of {@link RequestDispatcher} that lets to use
 * {@link RequestArbitor} as command executor.
 */
public class ArbitorCommandExecutor implements RequestDispatcher {

    /**
     * Every submitted command goes to the process-wide RequestArbitor instance.
     */
    @Override
    public <T> Future<T> submit(AbstractCommand<?, T> command) {
        return RequestArbitor.getInstance().submit(command);
    }

}
