/*
 * Prunes a folder's stored messages to the set the server just listed. The ids of the loaded
 * messages are collected first. One ORMLite delete then removes every row of that folder and
 * account whose id is not among them, and returns the number of rows deleted, or null on a
 * database error. Params keeps its own copy of the list and defines value equality over folder,
 * login and list.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

/**
 * Leaves in a folder only the messages that the server listed: stored messages of that folder and
 * account that are not among the loaded ones are deleted.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(level = Log.Level.D, tag = "SyncFolderMessages")
public class SyncFolderMessagesCommand extends AbstractCommand<SyncFolderMessagesCommand.Params, Object> {

    private static final Log LOG = Log.forClass(SyncFolderMessagesCommand.class);

    private final Dao<MailMessage, Integer> mailsDao;

    public SyncFolderMessagesCommand(Context context, Params params) {
        super(params);
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    @Override
    protected Object onExecute() {
        // The loaded messages are reduced to their ids, because the delete compares only the "_id"
        // column.
        List<String> ids = new ArrayList<String>();
        for (MailMessage message : getParams().loaded) {
            ids.add(message.getId());
        }
        try {
            DeleteBuilder<MailMessage, Integer> delete = mailsDao.deleteBuilder();
            // All three conditions apply together, so rows of other folders or other accounts are
            // never deleted, even when their ids are not in the list.
            delete.where().eq(MailMessage.COL_NAME_FOLDER_ID, getParams().folderId)
                    .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().login)
                    .and().notIn("_id", ids);
            return delete.delete();
        } catch (SQLException e) {
            LOG.errorWithThrowable("cannot sync folder " + getParams().folderId, e);
            return null;
        }
    }

    public static class Params {
        private final long folderId;
        private final String login;
        private final List<MailMessage> loaded;

        public Params(long folderId, String login, List<MailMessage> loaded) {
            this.folderId = folderId;
            this.login = login;
            // The list is copied, so later changes to the caller's list change neither what is
            // kept nor the equality of the Params.
            this.loaded = new ArrayList<MailMessage>(loaded);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params params = (Params) o;
            // The Params are equal when folder, login and the loaded messages, in the same order,
            // are all equal.
            return folderId == params.folderId && login.equals(params.login) && loaded.equals(params.loaded);
        }

        @Override
        public int hashCode() {
            // The long is folded into an int by xor of its upper and lower halves. For folderId 5
            // the upper half is 0, so the start value is 5.
            int result = (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + login.hashCode();
            result = 31 * result + loaded.hashCode();
            return result;
        }
    }
}
