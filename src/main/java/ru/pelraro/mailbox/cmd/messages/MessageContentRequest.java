/*
 * Database command that looks up one stored message content row by its id and the account login,
 * both taken from the AccountValue parameter.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.DbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;

class MessageContentRequest extends
        DbCommand<AccountValue<String>, MailMessageContent, Integer> {

    MessageContentRequest(Context context, AccountValue<String> params) {
        super(context, params);
    }

    @Override
    public Dao<MailMessageContent, Integer> getDao(Context context) {
        return MailContentProvider.getMailsContentDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) {

        AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response;
        try {
            // queryForFirst returns the first row matching both _id and account, or null when none
            // does.
            MailMessageContent item = dao.queryBuilder().where().
                    eq("_id", getParams().getValue())
                    .and().eq("account", getParams().getLogin()).queryForFirst();
            // A found row is returned with a count of 1 and a missing one as an empty response
            // with count 0; a SQL error is carried inside the response instead of being thrown.
            response = item != null ? new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(item, 1) : new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(0);
        } catch (SQLException e) {
            response = new AsyncDbHandler.CommonResponse<MailMessageContent, Integer>(e);
        }
        return response;
    }
}
