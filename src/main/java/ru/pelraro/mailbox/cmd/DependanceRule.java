/*
 * A rule stops the rest by clearing the caller's queue, as the default rule in CommandSequence
 * does.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;

/**
 * Decides, after each server command of a sequence, whether the commands queued after it still
 * run.
 */
public interface DependanceRule {
    void apply(CommandResult<?> result, CommandRequestFactory caller);
}
