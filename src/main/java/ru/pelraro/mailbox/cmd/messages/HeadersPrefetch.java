/*
 * Prefetches message headers folder by folder. The constructor queues a folder load. Each folder
 * then has its stored messages counted, and if fewer than min(20, folder size) are stored, a
 * server sync of the first 20 headers is added, after which the next folder is taken. A folder
 * with no messages gets a new-mail check instead, only when its id is 0. When no folders were
 * loaded, a fresh MailBoxFolder stands in, and the list is taken from the first successful sync or
 * new-mail check.
 */
package ru.pelraro.mailbox.cmd.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "HeadersPrefetch")
public class HeadersPrefetch extends FolderIdCommand {

    private static final Log log = Log.forClass(HeadersPrefetch.class);
    /**
     * Number of headers asked for per sync, and the cap on how many stored headers make a folder
     * complete.
     */
    private static final int MESSAGE_COUNT_PREFETCH = 20;
    /**
     * True while the folder list is unknown; it is then taken from the first successful sync or
     * new-mail check.
     */
    private boolean hasNoFolders;

    public HeadersPrefetch(CommonDataManager dataManager, MailboxContext context) {
        super(dataManager, context);
        addCommand(new LoadFoldersCommand(mContext, getMailboxContext()));
    }

    private List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();


    @Override
    public void setFolderId(long folder) {
        super.setFolderId(folder);
        // Moves the given folder towards the front
        Collections.sort(folders, new Comparator<MailBoxFolder>() {
            public int compare(MailBoxFolder mailBoxFolder, MailBoxFolder mailBoxFolder1) {
                return (mailBoxFolder.getId() == folder ? -1 : 0);
            }
        });
    }

    /**
     * Folder being processed; it must be set before needsMorePrefetch runs, since that method
     * dereferences it.
     */
    MailBoxFolder currentFolder = null;

    private boolean needsMorePrefetch(int currentFetched) {
        return hasMessagesToLoad(currentFetched) || isCurrentFolderEmpty();
    }

    private boolean isCurrentFolderEmpty() {
        // Only a folder with no messages and id 0 counts as empty; an empty folder with another id
        // gets no command in prefetchCurrentFolder, and the walk stops there.
        return currentFolder.getMessagesCount() == 0 && currentFolder.getId() == 0;
    }

    private boolean hasMessagesToLoad(int currentFetched) {
        // Example: a folder of 50 messages with 12 stored needs a sync, one with 20 stored does
        // not, and a folder of 5 with 5 stored does not.
        return currentFolder.getMessagesCount() > 0 && currentFetched < Math.min(MESSAGE_COUNT_PREFETCH, currentFolder.getMessagesCount());
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {

        Object originalResult = super.onExecuteCommand(command);
        if (command instanceof LoadFoldersCommand && originalResult != null) {
            LoadFoldersCommand.FoldersResult foldersResult = (LoadFoldersCommand.FoldersResult) originalResult;
            // A null or empty list falls back to a fresh MailBoxFolder, so the walk still starts
            // with one folder.
            if (foldersResult.getFolders() == null || foldersResult.getFolders().isEmpty()) {
                hasNoFolders = true;
                currentFolder = new MailBoxFolder();
            } else {
                folders = foldersResult.getFolders();
                hasNoFolders = false;
                // setFolderId reorders only the folders in the list at the time it runs, so a call
                // made before this point does not affect the loaded list.
                currentFolder = folders.remove(0);
            }
            prefetchCurrentFolder();
        } else if (command instanceof CountMessagesCmd && originalResult != null) {
            CountMessagesCmd.Count count = (CountMessagesCmd.Count) originalResult;
            if (needsMorePrefetch(count.getCount())) {
                SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(getMailboxContext(), currentFolder.getId(), 0, MESSAGE_COUNT_PREFETCH);
                addCommand(new SyncMessagesCommand(mContext, params, RequestInitiator.BACKGROUND));
            } else if (!folders.isEmpty()) {
                currentFolder = folders.remove(0);
                prefetchCurrentFolder();
            }
        } else if (command instanceof SyncMessagesCommand || command instanceof CheckNewEmailsCommand) {
            // A cancelled or failed sync or check returns null to the caller and ends the walk,
            // since no next folder is queued.
            if (isCancelled() || !ServerCommandBase.statusOK(originalResult)) {
                return null;
            }
            if (hasNoFolders) {
                folders = extractFolders(command, originalResult);
                hasNoFolders = false;
            }
            if (!folders.isEmpty()) {
                currentFolder = folders.remove(0);
                prefetchCurrentFolder();
            }
        }

        return (T) originalResult;
    }

    /**
     * Counts the stored headers of a folder that has messages; an empty folder is checked for
     * new mail only when it still needs prefetching.
     */
    private void prefetchCurrentFolder() {
        if (currentFolder.getMessagesCount() != 0) {
            // The login comes from the mailbox context's profile, so a profile must be present
            // here.
            addCommand(new CountMessagesCmd(mContext, new AccountValue<Long>(currentFolder.getId(), getMailboxContext().getProfile().getLogin())));
        } else if (needsMorePrefetch(0)) {
            addCommand(new CheckNewEmailsCommand(mContext, getMailboxContext(), RequestInitiator.BACKGROUND, currentFolder.getId(),
                    0, MESSAGE_COUNT_PREFETCH));
        }
    }

    /**
     * Folders come from the sync result's value or from the new-mail command itself; any other
     * command type is rejected with IllegalStateException.
     */
    public <T> List<MailBoxFolder> extractFolders(AbstractCommand<?,?> command, T originalResult) {
        List<MailBoxFolder> folders;
        if (command instanceof SyncMessagesCommand) {
            folders = ((CommandResult.OptionalDataResult<List<MailBoxFolder>>) originalResult).getValue();
        } else if (command instanceof CheckNewEmailsCommand){
            folders = ((CheckNewEmailsCommand)command).getFolders();
        } else {
            throw new IllegalStateException("unexpected class");
        }
        return folders;
    }

}
