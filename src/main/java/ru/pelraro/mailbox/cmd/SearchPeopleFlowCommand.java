/*
 * Runs a people search as two chained server commands. The constructor queues an AbjsCommand. When
 * it returns OK, the hash in its result is used to queue a SearchPeopleCommand. When that also
 * returns OK, its items are copied into people. A non-OK status at either step ends the chain, and
 * getPeople then returns null.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterData;
import ru.pelraro.mailbox.cmd.server.AbjsCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.cmd.server.SearchPeopleCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

public class SearchPeopleFlowCommand extends CommandRequestFactory {

    private List<FilterData> people;

    public SearchPeopleFlowCommand(Context context, MailboxContext mailboxContext) {
        super(context, mailboxContext);
        addCommand(new AbjsCommand(context, new MailboxParams(mailboxContext)));
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        if (command instanceof AbjsCommand && ServerCommandBase.statusOK(result)) {
            AbjsCommand absjCommand = (AbjsCommand) command;

            AbjsCommand.Result backhash = (AbjsCommand.Result) absjCommand.getOkData((CommandResult) result);
            SearchPeopleCommand.Params params = new SearchPeopleCommand.Params(getMailboxContext(), backhash.getHash());
            addCommand(new SearchPeopleCommand(mContext, params));
        } else if (command instanceof SearchPeopleCommand && ServerCommandBase.statusOK(result)) {
            SearchPeopleCommand searchPeopleCommand = (SearchPeopleCommand) command;
            SearchPeopleCommand.SearchResult peoples = (SearchPeopleCommand.SearchResult) searchPeopleCommand.getOkData((CommandResult) result);
            // Copied into a new list, so later changes to the search result's list do not reach
            // people.
            people = new ArrayList<>(peoples.getItems());
        }
        return result;
    }

    public List<FilterData> getPeople() {
        return people;
    }
}
