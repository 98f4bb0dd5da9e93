/*
 * Loads, on the database pool, the attachment rows of one message, given a mail id and an account
 * login. request first resolves the message content row for that mail id and account, then queries
 * the attachments whose content foreign key equals its row id. It then links each attachment to a
 * content object that holds only its key. SQL, interrupt and illegal-state failures are returned
 * inside the response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.cmd.DbCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class LoadAttachmentsCommand extends DbCommand<AccountValue<String>, Attach, String> {

    /**
     * A second DAO, over message content, used both to resolve the row id and to build the
     * lightweight content reference.
     */
    private final Dao<MailMessageContent, Integer> contentDao;

    public LoadAttachmentsCommand(Context context, AccountValue<String> params) {
        super(context, params);
        contentDao = MailContentProvider.getMailsContentDao(context);
    }

    @Override
    public Dao<Attach, String> getDao(Context context) {
        return MailContentProvider.getAttachDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Attach, String> request(Dao<Attach, String> dao) {
        AsyncDbHandler.CommonResponse<Attach, String> response;
        try {
            // Throws SQLException when no content row matches, which ends up as the error response
            // below.
            final int messageRowId = getMessageRowId();
            final List<Attach> attaches = dao.queryBuilder()
                    .where().eq("mMessageContent_id", messageRowId)
                    .query();

            // Looks up the content row again by its id column equal to the row id, selecting only
            // _id, so other fields of the reference stay unfilled. queryForFirst yields null when
            // nothing matches, and every attachment then gets a null content.
            final MailMessageContent contentWithIdOnly = contentDao.queryBuilder()
                    .selectColumns("_id")
                    .where().eq("id", messageRowId)
                    .and().eq("account", getParams().getLogin())
                    .queryForFirst();
            for (Attach attach : attaches) {
                attach.setMessageContent(contentWithIdOnly);
            }
            response = new AsyncDbHandler.CommonResponse<Attach, String>(attaches);
        } catch (SQLException throwable) {
            response = new AsyncDbHandler.CommonResponse<Attach, String>(throwable);
        } catch (InterruptedException throwable) {
            response = new AsyncDbHandler.CommonResponse<Attach, String>(throwable);
        } catch (IllegalStateException throwable) {
            response = new AsyncDbHandler.CommonResponse<Attach, String>(throwable);
        }
        return response;
    }

    /**
     * Finds the content row whose _id equals the mail id from the params and whose account equals
     * the login, and returns its row id.
     */
    private int getMessageRowId() throws SQLException, InterruptedException, IllegalStateException {
        final MailMessageContent content = contentDao.queryBuilder().where()
                .eq("_id", getParams().getValue())
                .and().eq("account", getParams().getLogin())
                .queryForFirst();
        if (content == null) {
            throw new SQLException("Can`t find MailMessageContent for mailId = " + getParams().getValue()
                    + ", account = " + getParams().getLogin());
        }
        return content.getRowId();
    }
}
