/*
 * Runs a server mail search split into 60-result pages, merges each page into the local mail table
 * and collects the merged messages. The constructor queues one SearchMailsRequestCommand per page.
 * onExecuteCommand then reacts as each queued command finishes: a successful search page queues a
 * MergeSearchMailsCommand, and a finished merge appends its messages to the shared list.
 * loadedCount holds the server's total count from the latest successful page.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.MergeCommand;
import ru.pelraro.mailbox.cmd.MergeSearchMailsCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SearchCmd")
public class SearchCmd extends CommandRequestFactory {

    private static final Log LOG = Log.forClass(SearchCmd.class);

    /**
     * Filled in the order the merge commands finish.
     */
    private final List<MailMessage> messages = new ArrayList<>();

    private final MailboxSearch search;
    private final int offset;
    private final int total;
    private final Dao<MailMessage, Integer> dao;

    private int loadedCount;

    public SearchCmd(Context context, MailboxContext mailboxContext, int offset, int total, MailboxSearch search) {
        super(context, mailboxContext);
        this.offset = offset;
        this.total = total;
        this.search = search;
        dao = MailContentProvider.getMailsDao(context);
        addSearchRequests();
    }

    public List<MailMessage> getMessages() {
        return messages;
    }

    // Queues one request per page of 60 results, pages numbered from 1
    void addSearchRequests() {
        final int limit = 60;
        // Pages wholly covered by offset are skipped: offset 0 gives start 1, offset 60 gives
        // start 2, offset 61 gives start 2.
        int start = offset / limit + 1;
        // Rounds up to the last page that reaches offset + total results. For offset 0 and total
        // 100: (100+0+59)/60 = 2, so pages 1 to 2. For offset 61 and total 60: 180/60 = 3, so
        // pages 2 to 3.
        final int end = (total + offset + limit - 1) / limit;
        for (int i = start; i <= end; i++) {
            addCommand(new SearchMailsRequestCommand(mContext, new SearchMailsRequestCommand.Params(getMailboxContext(), i, limit, search)));
        }
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        final T result = super.onExecuteCommand(cmd);
        // Only pages with an OK status are merged. A failed page adds nothing and leaves
        // loadedCount unchanged.
        if (cmd instanceof SearchMailsRequestCommand && ServerCommandBase.statusOK(result)) {
            SearchMailsRequestCommand.SearchResult data = (SearchMailsRequestCommand.SearchResult) ((SearchMailsRequestCommand) cmd).getOkData((CommandResult.OptionalDataResult) result);
            // The page's messages are copied into a new list before merging.
            addCommand(new MergeSearchMailsCommand(dao, new MergeCommand.MergeParams<>(new ArrayList<MailMessage>(data.getMessages()), getMailboxContext().getProfile().getLogin(), false, false)));
            // Overwritten by each successful page, so the last page to succeed wins.
            loadedCount = data.getTotalCount();
        } else if (cmd instanceof MergeSearchMailsCommand) {
            MergeSearchMailsCommand.SearchMailsResult data = (MergeSearchMailsCommand.SearchMailsResult) result;
            messages.addAll(data.getMessages());
        }
        return result;
    }

    public int getLoadedCount() {
        return loadedCount;
    }
}
