/*
 * Narrows the shared message-list query to messages flagged as having attachments. The parent
 * command runs the folder loop and appends the id-subquery condition after the one added here.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

public class AttachMessagesCommand extends MessageListCommand {
    public AttachMessagesCommand(Context context, MailboxContext cmdParams) {
        super(context, cmdParams);
    }

    @Override
    protected void applyFilter(Where<MailMessage, Integer> messageIdsQueryWhere) {
        try {
            messageIdsQueryWhere
                    .eq("has_attach", Boolean.TRUE);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
