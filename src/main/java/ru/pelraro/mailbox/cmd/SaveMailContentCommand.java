/*
 * Sets the has-content flag on one stored message header with an ORMLite update that runs on the
 * DATABASE pool. The row is chosen by message id and account login together. The result is the
 * number of rows changed (0 if none matched), or null when the database throws.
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
 * Records on the message's header row that its content is stored.
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(level = Log.Level.D, tag = "SaveMailContentCommand")
public class SaveMailContentCommand extends AbstractCommand<SaveMailContentCommand.Params, Object> {

    private static final Log LOG = Log.forClass(SaveMailContentCommand.class);

    private final Dao<MailMessage, Integer> mailsDao;

    public SaveMailContentCommand(Context context, Params params) {
        super(params);
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    @Override
    protected Object onExecute() {
        try {
            UpdateBuilder<MailMessage, Integer> update = mailsDao.updateBuilder();
            update.updateColumnValue(MailMessage.COL_NAME_HAS_CONTENT, true);
            // The login condition leaves a message with the same id in another account untouched.
            update.where().eq("_id", getParams().getValue()).and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getLogin());
            return update.update();
        } catch (SQLException e) {
            LOG.errorWithThrowable("cannot mark content", e);
            // The error is logged and answered with null, so the caller gets no exception.
            return null;
        }
    }

    public static class Params extends AccountValue<String> {
        public Params(String messageId, String login) {
            super(messageId, login);
        }
    }
}
