package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Queues a database lookup for the names in the filter parameters that already appear in a saved
 * filter of the account, and keeps the names it finds for getSenders. The protected constructor
 * lets subclasses exclude one filter id from that match.
 */
public class FilterSendersCommand extends CommandRequestFactory {
    /**
     * Stays null until the lookup has returned a non-null result.
     */
    private List<String> senders;

    public FilterSendersCommand(Context context, MailboxContext mailboxContext, FilterParameters params) {
        this(context, mailboxContext, params, null);
    }

    protected FilterSendersCommand(Context context, MailboxContext mailboxContext, FilterParameters params, String excludeFilterId) {
        super(context, mailboxContext);
        addCommand(new FindMatchingFiltersCommand(context,
                new FindMatchingFiltersCommand.FindParams(mailboxContext.getProfile().getLogin(), params, excludeFilterId)));
    }

    public List<String> getSenders() {
        return senders;
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        T t = super.onExecuteCommand(cmd);
        if (cmd instanceof FindMatchingFiltersCommand && t != null) {
            senders = ((FindMatchingFiltersCommand.FindResult) t).getSenders();
        }
        return t;
    }
}
