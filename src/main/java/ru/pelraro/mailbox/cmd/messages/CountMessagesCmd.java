/*
 * Counts the stored messages of one folder for one account on the database pool. The parameter
 * pairs a folder id with a login. Execution runs the count through AsyncDbHandler as a blocking
 * custom request, with this command supplying the query itself, and wraps the number in a Count.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class CountMessagesCmd extends AbstractCommand<AccountValue, Object> implements AsyncDbHandler.CustomRequest<MailMessage, Integer> {

    protected final Dao<MailMessage, Integer> messagesDao;
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    /**
     * Result type that HeadersPrefetch reads to decide whether a folder needs more headers.
     */
    public static class Count {
        private final int count;

        public Count(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }
    }

    public CountMessagesCmd(Context context, AccountValue params) {
        super(params);
        messagesDao = MailContentProvider.getMailsDao(context);
    }

    @Override
    protected Object onExecute() {
        return countMessages();
    }

    protected Count countMessages() {
        Count result;
        try {
            // Blocks until the handler has run request below; an interrupt yields null instead of
            // a Count.
            result = new Count(dbHandler.customRequestBlocking(messagesDao, this).getCount());
        } catch (InterruptedException e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
        try {
            // Both filters must match: mFolder equals the parameter's value and account equals its
            // login, so only that account's rows in that folder are counted.
            int result = (int) dao.countOf(dao.queryBuilder().setCountOf(true).where()
                            .eq("mFolder", getParams().getValue())
                            .and().eq("account", getParams().getLogin()).prepare()
            );

            response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result);
        } catch (SQLException e) {
            e.printStackTrace();
            // A SQL failure is reported as a count of 0 rather than as an error.
            response = new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
        }
        return response;
    }
}
