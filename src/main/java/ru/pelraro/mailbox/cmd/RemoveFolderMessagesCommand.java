/*
 * Clears a folder with three commands queued in the constructor, in order. The first is a
 * CleanFolder server request, the second deletes the folder's messages locally for the profile
 * login, and the third syncs messages. The same folderId drives the first two steps.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.cmd.server.CleanFolder;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "RemoveFolderMessages")
public class RemoveFolderMessagesCommand extends CommandSequence<CleanFolder> {

    public RemoveFolderMessagesCommand(Context c, MailboxContext mailboxContext, long folderId) {
        super(c, mailboxContext);

        CleanFolder.Params params = new CleanFolder.Params(getMailboxContext(), folderId);
        CleanFolder cleanFolder = new CleanFolder(c, params);
        addCommand(cleanFolder);


        // The same folderId value is paired with the profile login for the local delete.
        AccountValue<Long> folderAccountValue = new AccountValue<>(folderId, mailboxContext.getProfile().getLogin());
        final DeleteFolderMessagesCommand removeCommand =
                new DeleteFolderMessagesCommand(mContext, folderAccountValue);
        addCommand(removeCommand);

        // The sync uses the mailbox context's folder id, not the folderId argument, with the
        // values 0 and 60.
        SyncMessagesCommand.Params syncMessagesParams = new SyncMessagesCommand.Params(getMailboxContext(),
                getMailboxContext().getFolderId(), 0, 60);

        SyncMessagesCommand command = new SyncMessagesCommand(c, syncMessagesParams);
        addCommand(command);
    }

}
