/*
 * Adds a mail filter by running the inherited sender-filter steps plus a queued AddFilterCommand.
 * It watches each executed step's result, so that callers can ask afterwards whether the server
 * refused the filter as over the limit.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.MailboxContext;

public class AddFilterOverLimitCommand extends FilterSendersCommand {

    private boolean overLimit;

    public AddFilterOverLimitCommand(Context context, MailboxContext mailboxContext, FilterParameters filterParameters) {
        super(context, mailboxContext, filterParameters);
        addCommand(new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext, filterParameters)));
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        final Object state = super.onExecuteCommand(command);
        // Only the AddFilterCommand step is inspected. The flag is set when its result is a
        // DataResult whose value is exactly the string "over_limit", and any other outcome leaves
        // it false.
        if (command instanceof AddFilterCommand && state != null && state instanceof CommandResult.DataResult
                && ((CommandResult.DataResult) state).getValue() instanceof String &&
                ((String) ((CommandResult.DataResult) state).getValue()).equals("over_limit")) {
                overLimit = true;
        }
        return (T) state;
    }
}
