/*
 * List command limited to messages whose has_content flag is false. The parent supplies the folder
 * loop, the 20-id subquery per folder and the result wrapping. The class is visible only inside
 * this package.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

class NoContentMessagesCommand extends MessageListCommand {

    NoContentMessagesCommand(Context context, MailboxContext cmdParams) {
        super(context, cmdParams);
    }

    @Override
    protected void applyFilter(Where<MailMessage, Integer> messageIdsQueryWhere) {
        try {
            messageIdsQueryWhere
                    .eq("has_content", false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
