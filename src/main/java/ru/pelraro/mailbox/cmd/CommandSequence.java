/*
 * Command queue whose only addition is a check after every ServerCommandBase. The rule from
 * getCustomDependanceRule, or the default when that returns null, gets the result and may clear
 * the queue.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Commands run in order; after each server command a dependance rule decides whether the rest
 * still run. By default the first failed server command stops the sequence (a missing session is
 * not a failure: the command runs again after signing in).
 */
public class CommandSequence<T> extends CommandRequestFactory {

    private static final DependanceRule STOP_ON_FAILURE = new DependanceRule() {
        @Override
        public void apply(CommandResult<?> result, CommandRequestFactory caller) {
            // Clears the rest unless the status is OK or the result is one of the two payload
            // result types.
            if (!ServerCommandBase.statusOK(result)
                    && !(result instanceof CommandResult.PayloadResultK)
                    && !(result instanceof CommandResult.PayloadResult)) {
                caller.removeAllCommands();
            }
        }
    };

    public CommandSequence(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
    }

    public CommandSequence(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        super(context, mailboxContext, notifyAuthFailure);
    }

    public CommandSequence(Context context, MailboxContext mailboxContext, AbstractCommand[] commands) {
        super(context, mailboxContext);
        for (AbstractCommand command : commands) {
            // Commands are queued in array order.
            addCommand(command);
        }
    }

    /**
     * Null keeps the default rule.
     */
    public DependanceRule getCustomDependanceRule() {
        // Subclasses override this to return their own rule; it is asked for again after each
        // server command.
        return null;
    }

    @Override
    protected <R> R onExecuteCommand(AbstractCommand<?, R> command) {
        R result = super.onExecuteCommand(command);
        // Non-server commands never trigger a rule; a server command's result is cast to
        // CommandResult, so it must be one.
        if (command instanceof ServerCommandBase) {
            DependanceRule rule = getCustomDependanceRule();
            (rule != null ? rule : STOP_ON_FAILURE).apply((CommandResult<?>) result, this);
        }
        return result;
    }
}
