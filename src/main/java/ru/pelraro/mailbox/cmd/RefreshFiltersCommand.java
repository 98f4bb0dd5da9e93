/*
 * Runs a filter download and then a merge into the database as two commands of one request
 * factory. The constructor adds only the download. The onExecuteCommand hook sees every result,
 * and on an OK filter answer it adds MergeFiltersCommand with the parsed list and the profile's
 * login. Every result is returned unchanged.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.FiltersRequestCommand;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * Fetches the account's filters from the server and merges them into the database.
 */
@Log.LogConfig(level = Log.Level.D, tag = "RefreshFiltersCommand")
public class RefreshFiltersCommand extends CommandRequestFactory {

    public RefreshFiltersCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new FiltersRequestCommand(context, new MailboxParams(mailboxContext)));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        // The base runs the command first, because the merge can only be built once the downloaded
        // data exists.
        T result = super.onExecuteCommand(command);
        // Only an OK result of the download adds a merge. An error result, or the merge command's
        // own result, adds nothing, so the merge is added at most once per download.
        if (command instanceof FiltersRequestCommand && ServerCommandBase.statusOK(result)) {
            List<Filter> filters = ((FiltersRequestCommand) command).getOkData((CommandResult<?>) result);
            addCommand(new MergeFiltersCommand(MailContentProvider.getFilterDao(mContext),
                    MailContentProvider.getFilterConditionsDao(mContext),
                    new MergeCommand.MergeParams<Filter>(filters, getMailboxContext().getProfile().getLogin())));
        }
        return result;
    }
}
