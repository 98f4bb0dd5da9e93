/*
 * Loads the stored content of one message, matched by message id and account login. It returns an
 * optional-data result holding the content when a row is found and an empty result when none is.
 * When the query throws, it returns a data result wrapping the SQLException.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.MailMessageContent;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
class MessageContentLoadCommand extends AbstractCommand<AccountValue<String>, CommandResult<?>> {

    /**
     * Holds the content from the last load; it is null after a miss.
     */
    private MailMessageContent content;
    private final Dao<MailMessageContent, Integer> dao;

    MessageContentLoadCommand(Dao<MailMessageContent, Integer> dao, AccountValue<String> params) {
        super(params);
        this.dao = dao;
    }

    @Override
    protected CommandResult<?> onExecute() {
        return loadContent();
    }

    protected CommandResult<?> loadContent() {
        try {
            content = dao.queryBuilder().where()
                    .eq("_id", getParams().getValue())
                    .and()
                    .eq("account", getParams().getLogin())
                    .queryForFirst();
            return (content != null) ? new CommandResult.OptionalDataResult<MailMessageContent>(content) : new CommandResult.EmptyVoidResult();
        } catch (SQLException e) {
            e.printStackTrace();
            return new CommandResult.DataResult<SQLException>(e);
        }
    }

}
