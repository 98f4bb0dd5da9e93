/*
 * Deletes the locally stored messages of one folder for one account, on the database execution
 * pool. onExecute hands the command itself to AsyncDbHandler as a custom request and blocks until
 * request() has run against the mails DAO.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class DeleteFolderMessagesCommand extends AbstractCommand 
										 implements AsyncDbHandler.CustomRequest<MailMessage, Integer> 
{
    private final Dao<MailMessage, Integer> mailsDao;
    private final AsyncDbHandler dbHandler;

    public DeleteFolderMessagesCommand(Context context, AccountValue<Long> p) {
    	super(p);
        mailsDao = MailContentProvider.getMailsDao(context);
        dbHandler = new AsyncDbHandler();
    }
    
    @Override
    protected Object onExecute() {
        return runDelete();
    }
    
    /**
     * Returns an empty CommandResult once the request completes, even if request() caught an
     * SQLException and deleted 0 rows; only an interrupt gives null.
     */
    protected CommandResult runDelete() {
        try {
            dbHandler.customRequestBlocking(mailsDao, this);
            return new CommandResult();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        try {
            QueryBuilder<MailMessage, Integer> queryBuilder = dao.queryBuilder();
            // The AccountValue params supply the folder id, matched against mFolder, and the
            // login, matched against account.
            queryBuilder.where()
                    .eq("mFolder", ((AccountValue) getParams()).getValue()).and()
                    .eq("account", ((AccountValue) getParams()).getLogin());
            // Loads the matching rows and then deletes that list, so the count covers only the
            // rows read here.
            int rowsDeleted = dao.delete(queryBuilder.query());
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(rowsDeleted);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
    }
}
