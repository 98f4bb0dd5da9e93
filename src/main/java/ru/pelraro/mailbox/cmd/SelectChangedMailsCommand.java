/*
 * Finds the current account's messages whose change bitmask has a given bit set and returns them
 * with their ids. queryChangedMails builds an ORMLite where clause on the account, lets subclasses
 * add conditions through applyExtraFilters, appends a raw bit test and runs the query through
 * AsyncDbHandler, waiting for it. Any SQL, interruption or illegal-state error is printed and
 * gives an empty result instead of failing.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(level = Log.Level.V, tag = "SelectChangedMailsCommand")
public class SelectChangedMailsCommand extends AbstractCommand<SelectChangedMailsCommand.Params, SelectChangedMailsCommand.ChangedMailsResult> {

    private static final Log LOG = Log.forClass(SelectChangedMailsCommand.class);

    private final Dao<MailMessage, Integer> mailsDao;
    private final AsyncDbHandler dbHandler = new AsyncDbHandler();

    public static class Params extends MailboxParams {

        private final int mBitmapIndex;

        public Params(MailboxContext mailboxContext, int bitmapIndex) {
            super(mailboxContext);
            mBitmapIndex = bitmapIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            return mBitmapIndex == params.mBitmapIndex;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + mBitmapIndex;
            return result;
        }
    }

    public static class ChangedMailsResult {
        private final List<MailMessage> messages;
        private final List<String> ids;

        public ChangedMailsResult(List<MailMessage> messages) {
            // The list is wrapped, not copied; ids are collected once in the same order as the
            // messages.
            this.messages = Collections.unmodifiableList(messages);
            List<String> ids = new ArrayList<>();
            for (MailMessage message : this.messages) {
                ids.add(message.getId());
            }
            this.ids = Collections.unmodifiableList(ids);
        }

        public List<String> getIds() {
            return ids;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }

    public SelectChangedMailsCommand(Context context, Params params) {
        super(params);
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    @Override
    protected ChangedMailsResult onExecute() {
        return queryChangedMails();
    }

    private String bitIndexText() {
        return String.valueOf(getParams().mBitmapIndex);
    }

    /**
     * Empty by default, so only the account and bit filters apply; an override adds clauses after
     * the account test and before the bit test, so it must join them with and().
     */
    protected void applyExtraFilters(Where<MailMessage, Integer> where) throws SQLException {

    }

    // Matches rows whose "changes" bitmask has the requested bit set
    protected String buildChangedQuery() {
        // For bit index 3 this reads ( changes & (1 << 3 ) ) = (1 << 3 ), true only when the value
        // 8 bit is set; the index is an int, so only digits enter the raw SQL.
        return "( changes & (1 << " + bitIndexText() + " ) ) = (1 << " + bitIndexText() + " )";
    }

    protected ChangedMailsResult queryChangedMails() {
        List<MailMessage> result = new ArrayList<>();


        try {
            String changedQuery = buildChangedQuery();
            final QueryBuilder<MailMessage, Integer> queryBuilder = mailsDao.queryBuilder();
            final Where<MailMessage, Integer> where = queryBuilder.where();
            where.eq("account", getParams().getMailboxContext().getProfile().getLogin());
            applyExtraFilters(where);
            where.and().raw(changedQuery);
            // The query builder already holds the where clause built above, so it is run as is.
            result.addAll(dbHandler.queryBlocking(mailsDao, queryBuilder));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // On error the empty list still gives a non-null result with no ids.
        return new ChangedMailsResult(result);
    }
}
