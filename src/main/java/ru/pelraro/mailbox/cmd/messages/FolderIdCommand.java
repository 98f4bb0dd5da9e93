/*
 * Request factory that carries a changeable folder id, copied from the mailbox context when
 * constructed. The public constructor only takes the application context from the data manager.
 */
package ru.pelraro.mailbox.cmd.messages;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class FolderIdCommand extends CommandRequestFactory {

    private long folderId;

    public long getFolderId() {
        return folderId;
    }

    protected FolderIdCommand(Context context, MailboxContext cmdParams) {
        super(context, cmdParams);
        // Copied once here, so later changes to the mailbox context are not seen; only setFolderId
        // changes it afterwards.
        folderId = cmdParams.getFolderId();
    }

    public FolderIdCommand(CommonDataManager dataManager, MailboxContext cmdParams) {
        this(dataManager.getApplicationContext(), cmdParams);
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }
}
