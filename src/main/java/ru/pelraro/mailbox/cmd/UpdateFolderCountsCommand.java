package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.server.MailboxParams;

/**
 * Runs on the database pool. Subclasses compute per-folder count changes from the mail table
 * through loadCounts. request adds these changes to the stored message and unread counts of the
 * account's folders, then recalculates the account's total unread count from all of its folders
 * and stores it through CommonDataManager. The response carries the map of changes, or the
 * SQLException.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public abstract class UpdateFolderCountsCommand<P extends MailboxParams> extends DbCommand<P, MailMessage, Integer> {

    private final Dao<MailBoxFolder, Integer> foldersDao;
    private final Context context;

    protected UpdateFolderCountsCommand(Context context, P params) {
        super(context, params);
        foldersDao = MailContentProvider.getFoldersDao(context);
        this.context = context;
    }

    @Override
    public Dao<MailMessage, Integer> getDao(Context context) {
        return MailContentProvider.getMailsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse response;
        try {
            FolderCounters folderCounters = loadCounts(dao);
            // The counts are applied before updateUnreadCount, so the total is summed from the
            // folders that were just updated.
            applyCounts(folderCounters);
            updateUnreadCount();
            response = new AsyncDbHandler.CommonResponse(folderCounters.getCounts());
        } catch (SQLException e) {
            e.printStackTrace();
            response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(e);
        }
        return response;
    }

    private void updateUnreadCount() {
        try {
            final QueryBuilder<MailBoxFolder, Integer> foldersQueryBuilder = foldersDao.queryBuilder();
            foldersQueryBuilder.where().eq("account", getParams().getMailboxContext().getProfile().getLogin());
            int unreadCount = CommonDataManager.getTotalUnreadCount(foldersQueryBuilder.query());
            CommonDataManager.setUnreadCount(context, getParams().getMailboxContext().getProfile().getLogin(), unreadCount);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void applyCounts(FolderCounters folderCounters) throws SQLException {
        final Long[] folderIdsToBeChanged = folderCounters.getCounts().keySet().toArray(new Long[0]);
        final QueryBuilder<MailBoxFolder, Integer> folderQueryBuilder = foldersDao.queryBuilder();
        // Only folders that belong to this account and whose ids are in the map are loaded. Ids
        // with no matching folder are skipped.
        final List<MailBoxFolder> folders = folderQueryBuilder.where().in("_id", (Object[]) folderIdsToBeChanged)
                .and().eq("account", getParams().getMailboxContext().getProfile().getLogin()).query();
        for (MailBoxFolder folder : folders) {
            // The changes are added to the stored values. For example, a folder with 10 messages
            // and 4 unread that receives +2 messages and +1 unread is saved as 12 and 5.
            int newCount = folder.getMessagesCount();
            newCount += folderCounters.getCounts().get(folder.getId()).getMessagesCount();
            folder.setMessagesCount(newCount);
            int newUnreadCount = folder.getUnreadMessagesCount();
            newUnreadCount += folderCounters.getCounts().get(folder.getId()).getUnreadCount();
            folder.setUnreadCount(newUnreadCount);
            foldersDao.update(folder);
        }
    }

    /**
     * Returns the per-folder changes keyed by folder id. An SQLException thrown here becomes the
     * error response of request.
     */
    protected abstract FolderCounters loadCounts(Dao<MailMessage, Integer> dao) throws SQLException;
}
