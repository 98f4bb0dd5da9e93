package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reuses the sender lookup, passing filterId to its constructor so the filter being edited is
 * excluded from matching, and queues an update of that filter. After a successful update that was
 * not cancelled, it stores the filter id from the update response and queues a refresh of the
 * filters.
 */
public class UpdateFilterAndFetchCommand extends FilterSendersCommand {

    /**
     * Stays null until the update succeeds. It is read from the server response, not taken from
     * the constructor argument.
     */
    private String filterId;

    public UpdateFilterAndFetchCommand(Context context, MailboxContext mailboxContext, FilterParameters parameters, String filterId) {
        super(context, mailboxContext, parameters, filterId);
        addCommand(new UpdateFilterCommand(context, new UpdateFilterCommand.Params(mailboxContext, parameters, filterId)));
    }

    public String getFilterId() {
        return filterId;
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        T result = super.onExecuteCommand(cmd);
        if (cmd instanceof UpdateFilterCommand && result != null && ServerCommandBase.statusOK(result) && !isCancelled()) {
            filterId = ((AddFilterCommand.FilterIdResult) ((UpdateFilterCommand) cmd).getOkData(
                    (CommandResult.OptionalDataResult) result)).getId();
            addCommand(new RefreshFiltersCommand(mContext, getMailboxContext()));
        }
        return result;
    }
}
