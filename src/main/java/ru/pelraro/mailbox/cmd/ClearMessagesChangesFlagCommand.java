/*
 * Clears one bit of the local-changes bitmask on a given set of messages of the current account.
 * onExecute hands the command itself to AsyncDbHandler as a custom request and blocks; request
 * loads the matching MailMessage rows, rewrites each bitmask and updates the row. Errors are only
 * printed, and the returned CommandResult is the same whether or not any row changed.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class ClearMessagesChangesFlagCommand extends AbstractCommand<ClearMessagesChangesFlagCommand.Params, CommandResult> implements AsyncDbHandler.CustomRequest<MailMessage, Integer>{

    private final Dao<MailMessage, Integer> mailsDao;
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    public static class Params extends MailboxParams {

        private final int mBitIndex;
        private final String[] mailids;

        public Params(MailboxContext mailboxContext, int bitIndex, String[] mails) {
            super(mailboxContext);
            // Copies the ids so later changes to the caller's array don't alter these params or
            // their hash code.
            mailids = Arrays.copyOf(mails, mails.length);
            mBitIndex = bitIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mBitIndex != params.mBitIndex) return false;
            // Ids are compared element by element in order, so the same ids in another order give
            // unequal params.
            if (!Arrays.equals(mailids, params.mailids)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (mailids != null ? Arrays.hashCode(mailids) : 0);
            result = 31 * result + mBitIndex;
            return result;
        }
    }

    public ClearMessagesChangesFlagCommand(Context context, Params params) {
        super(params);
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    @Override
    protected CommandResult onExecute() {
        return clearFlagsBlocking();
    }

    protected CommandResult clearFlagsBlocking() {
        try {
            // Blocks until the request has run; an interruption is printed and a fresh result is
            // still returned.
            dbHandler.customRequestBlocking(mailsDao, this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new CommandResult();
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        try {
            final List<MailMessage> messages = dao.queryBuilder()
                    .where()
                    .in("_id", (Object[]) getParams().mailids)
                    .and()
                    .eq("account", getParams().getMailboxContext().getProfile().getLogin())
                    .query();
            // Each row is updated on its own; an SQLException ends the loop with earlier rows
            // already written.
            for (MailMessage message : messages) {
                clearChangeFlag(message);
                dao.update(message);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The null response is never read by clearFlagsBlocking.
        return null;
    }

    private void clearChangeFlag(MailMessage message) {
        // Only the chosen bit becomes false; every other bit keeps its value.
        MessageChangesBitmask newMask = new MessageChangesBitmask(message.getLocalChangesBitmask()).setBit(getParams().mBitIndex, false);
        message.setLocalChangesBitmask(newMask.getValue());
    }
}
