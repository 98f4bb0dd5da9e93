/*
 * Loads, on the database pool, the folders of the current profile's account whose access_type is
 * 0, and wraps the list in FoldersResult. The query is built here and run through the handler's
 * blocking call. On an interrupt, SQL or illegal-state failure the result is null rather than an
 * empty list, so callers must check for null.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class LoadFoldersCommand extends AbstractCommand<MailboxContext, LoadFoldersCommand.FoldersResult> {

    /**
     * One handler per command instance, used only for the query in loadFolders.
     */
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();
    private final Dao<MailBoxFolder, Integer> foldersDao;

    @Override
    protected FoldersResult onExecute() {
        return loadFolders();
    }

    public LoadFoldersCommand(Context context, MailboxContext cmdParams) {
        super(cmdParams);
        foldersDao = MailContentProvider.getFoldersDao(context);
    }

    protected FoldersResult loadFolders() {
        final FoldersResult result;
        try {
            QueryBuilder<MailBoxFolder, Integer> folderIdsQuery = foldersDao.queryBuilder();
            // Both conditions are joined with and, so folders of other accounts, or with a nonzero
            // access_type, are left out.
            folderIdsQuery.where().eq("account", getParams().getProfile().getLogin())
                    .and().eq("access_type", 0);
            result = new FoldersResult(
                    dbHandler.queryBlocking(foldersDao, folderIdsQuery));
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Keeps the list exactly as the query returned it, with no copy or read-only wrapper, unlike
     * MessagesResult.
     */
    public static class FoldersResult {
        private final List<MailBoxFolder> folders;

        public FoldersResult(List<MailBoxFolder> folders) {
            this.folders = folders;
        }

        public List<MailBoxFolder> getFolders() {
            return folders;
        }
    }
}
