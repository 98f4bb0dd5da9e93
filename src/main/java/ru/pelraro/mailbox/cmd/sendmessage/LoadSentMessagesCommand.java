/*
 * Command that reads from the local mail table the messages of one account that have one id,
 * taking the login and the id from its AccountValue parameter. It returns them wrapped in
 * LoadedMessages.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;

public class LoadSentMessagesCommand extends AbstractCommand {

    protected Dao<MailMessage, Integer> mailDao;

    public LoadSentMessagesCommand(Context context, AccountValue<String> param) {
        super(param);
        mailDao = MailContentProvider.getMailsDao(context);
    }

    @Override protected Object onExecute() {
        return queryMessages();
    }

    /**
     * Returns null instead of a result when the query throws SQLException, and callers skip
     * processing on null. An empty list means that no row matched.
     */
    protected LoadedMessages queryMessages() {
        LoadedMessages result = null;
        try {
            List<MailMessage> messages = mailDao.queryBuilder().where()
                    .eq("account", ((AccountValue) getParams()).getLogin()).and().eq("_id", ((AccountValue) getParams()).getValue()).query();
            result = new LoadedMessages(messages);
        } catch (SQLException e) {

        }
        return result;
    }

    public static class LoadedMessages {
        private final List<MailMessage> messages;

        public LoadedMessages(List<MailMessage> messages) {
            // Stores a read-only view, so callers cannot change the list through getMessages.
            // Because it is a view and not a copy, later changes to the list passed in still show
            // through.
            this.messages = Collections.unmodifiableList(messages);
        }
        
        public List<MailMessage> getMessages() {
            return messages;
        }
    }
}
