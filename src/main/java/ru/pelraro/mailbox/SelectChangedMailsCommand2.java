/*
 * Database command that counts the stored mails of the current profile's account that have pending
 * local changes. The count is returned as the payload of a CommonResponse. The DbCommand base
 * supplies the parameters and gets its DAO from getDao, and request builds one count query. The
 * class is marked for the DATABASE execution pool.
 */
package ru.pelraro.mailbox;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.DbCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(level = Log.Level.V, tag = "SelectChangedMailsCommand")
public class SelectChangedMailsCommand2 extends DbCommand<MailboxParams, MailMessage, Integer> {

    public SelectChangedMailsCommand2(Context applicationContext, MailboxParams params) {
        super(applicationContext, params);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Dao<MailMessage, Integer> getDao(Context context) {
        return MailContentProvider.getMailsDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        int changedMailCount = 0;
        try {
            // Counts rows whose changes column is above zero and whose account column equals the
            // profile login.
            changedMailCount = (int) dao.countOf(dao.queryBuilder()
                    .setCountOf(true)
                    .where()
                    .gt("changes", 0)
                    .and()
                    .eq("account", getParams().getMailboxContext().getProfile().getLogin())
                    .prepare());
        } catch (SQLException e) {
            // On a SQL failure the stack trace is printed and the response reports 0, the same as
            // when no mail has changes.
            e.printStackTrace();
        }
        return new AsyncDbHandler.CommonResponse<>(changedMailCount);
    }
}
