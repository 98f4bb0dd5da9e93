/*
 * Clears the new flag on one stored message with an ORMLite update that runs on the DATABASE pool.
 * The row is chosen by message id and account login together, so a message with the same id in
 * another account keeps its flag. The result is the number of rows changed, or null when the
 * database throws.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

/**
 * Marks a stored message read; the server marked it read when it was read there.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(level = Log.Level.D, tag = "MarkMessageReadCommand")
public class MarkMessageReadCommand extends AbstractCommand<MarkMessageReadCommand.Params, Object> {

    private static final Log LOG = Log.forClass(MarkMessageReadCommand.class);

    private final Dao<MailMessage, Integer> mailsDao;

    public MarkMessageReadCommand(Context context, Params params) {
        super(params);
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    @Override
    protected Object onExecute() {
        try {
            UpdateBuilder<MailMessage, Integer> update = mailsDao.updateBuilder();
            update.updateColumnValue(MailMessage.COL_NAME_IS_NEW, false);
            // Both conditions must match; with "_id" alone, equal ids in two accounts would both
            // be marked.
            update.where().eq("_id", getParams().getValue()).and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getLogin());
            // update() returns the count of changed rows: 1 when the message is found, 0 when no
            // row has that id and login.
            return update.update();
        } catch (SQLException e) {
            LOG.errorWithThrowable("cannot mark read", e);
            // The result is null, not 0, so a database failure differs from a message that was not
            // found.
            return null;
        }
    }

    public static class Params extends AccountValue<String> {
        public Params(String messageId, String login) {
            super(messageId, login);
        }
    }
}
