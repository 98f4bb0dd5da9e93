/*
 * Base for commands that list recent messages in each folder of the current account, on the
 * database pool. loadMessages loads the account's folders. For each folder it builds a subquery of
 * up to 20 message ids, newest _id first, then runs the shared query builder filtered by the
 * subclass's applyFilter and by membership in that subquery. Results from all folders are appended
 * in folder order into one read-only list. An SQL, interrupt or illegal-state error in one folder
 * is printed and that folder is skipped, so a result can be partial.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public abstract class MessageListCommand extends AbstractCommand<MailboxContext, MessageListCommand.MessagesResult> {

    private final AsyncDbHandler dbHandler = new AsyncDbHandler();
    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final Dao<MailMessage, Integer> mailsDao;
    /**
     * Created once and reused for every folder; only its where clause is rebuilt on each pass of
     * the loop.
     */
    private final QueryBuilder<MailMessage, Integer> mailsQueryBuilder;


    @Override
    protected MessageListCommand.MessagesResult onExecute() {
        return loadMessages();
    }

    /**
     * Package-private, so only subclasses in this package can be built; the DAOs are fetched once
     * per command.
     */
    MessageListCommand(Context context, MailboxContext cmdParams) {
        super(cmdParams);
        mailsDao = MailContentProvider.getMailsDao(context);
        mailsQueryBuilder = mailsDao.queryBuilder();
        foldersDao = MailContentProvider.getFoldersDao(context);
    }

    protected MessagesResult loadMessages() {
        List<MailMessage> messages = new LinkedList<MailMessage>();

        for (MailBoxFolder folder : loadFolders()) {
            try {
                QueryBuilder<MailMessage, Integer> messageIdsQuery = mailsDao.queryBuilder();
                // Selects only the id column so it can serve as an IN subquery. Ordering by _id
                // descending with a limit of 20 keeps this folder's 20 highest _id values for this
                // account.
                messageIdsQuery.selectColumns("id")
                        .limit(20L)
                        .orderBy("_id", false)
                        .where().eq("mFolder", folder.getId())
                        .and().eq("account", getParams().getProfile().getLogin());
                Where<MailMessage, Integer> messageIdsQueryWhere = mailsQueryBuilder.where();
                // The subclass condition comes first and the id restriction is and-ed after it, so
                // applyFilter must leave the where clause ready for a following and().
                applyFilter(messageIdsQueryWhere);
                messageIdsQueryWhere.and().in("id", messageIdsQuery);
                // The filter can drop some of the 20 ids, so each folder adds at most 20 messages.
                messages.addAll(dbHandler.queryBlocking(mailsDao, mailsQueryBuilder));
            } catch (SQLException throwable) {
                throwable.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
        return new MessagesResult(messages);
    }

    /**
     * Implementations add one complete condition to the given where clause and do not call and()
     * themselves.
     */
    protected abstract void applyFilter(Where<MailMessage, Integer> messageIdsQueryWhere);

    /**
     * Unlike LoadFoldersCommand, this does not filter by access_type. On failure it returns an
     * empty list, so loadMessages then gives an empty result, not null.
     */
    protected List<MailBoxFolder> loadFolders() {
        List<MailBoxFolder> folders;
        try {
            QueryBuilder<MailBoxFolder, Integer> folderIdsQuery = foldersDao.queryBuilder();
            folderIdsQuery.where().eq("account", getParams().getProfile().getLogin());
            folders = dbHandler.queryBlocking(foldersDao, folderIdsQuery);
        } catch (InterruptedException e) {
            e.printStackTrace();
            folders = new ArrayList<MailBoxFolder>();
        } catch (SQLException e) {
            e.printStackTrace();
            folders = new ArrayList<MailBoxFolder>();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            folders = new ArrayList<MailBoxFolder>();
        }
        return folders;
    }

    public static class MessagesResult {
        private final List<MailMessage> messages;

        public MessagesResult(List<MailMessage> messages) {
            // The unmodifiable list is a view over the list passed in, so that list must not be
            // changed afterwards.
            this.messages = Collections.unmodifiableList(messages);
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }
}
