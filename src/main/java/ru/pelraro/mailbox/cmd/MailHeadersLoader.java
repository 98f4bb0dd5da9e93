/*
 * Builds a two-step command queue that loads one page of message headers. A LoadMailsCommand is
 * queued ahead of a SyncMessagesCommand, and both use the same folder, offset and count. After
 * each command runs, onExecuteCommand checks the load's result. A positive count or a DataResult
 * clears the queue, so the sync is skipped. A zero count on a later page tells the cache observer
 * that the end has been reached. Callers can read getCommandsRemoved to learn whether the queue
 * was cut short.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "MailHeadersLoader")
public class MailHeadersLoader extends CommandRequestFactory {

	private static final Log log = Log.forClass(MailHeadersLoader.class);

	private final DataManager.CacheEmptyObserver cacheEmptyObserver;
    /**
     * Set by removeAllCommands and never reset, so it stays true once any removal has happened.
     */
    private boolean commandsRemoved;

    public MailHeadersLoader(Context context, MailboxContext mailboxContext, DataManager.CacheEmptyObserver cacheEmptyObserver, int from, int count, RequestInitiator requestInitiator) {
        super(context, mailboxContext);
		this.cacheEmptyObserver = cacheEmptyObserver;
        // addCommandAtFront places the load before anything already queued, so the load result is
        // known before the sync added below can run.
        addCommandAtFront(new LoadMailsCommand(mContext, new LoadMailsCommand.LoadMailsParams(getMailboxContext()
                .getFolderId(), from, count, getMailboxContext().getProfile().getLogin())));
        addCommand(new SyncMessagesCommand(mContext, new SyncMessagesCommand.Params(mailboxContext, mailboxContext.getFolderId(), from, count), requestInitiator));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected <T> T onExecuteCommand(final AbstractCommand<?, T> command) {
        final T result = super.onExecuteCommand(command);
		// Only the load command's non-null result is inspected; results from the sync pass through
		// unchanged.
		if (command instanceof LoadMailsCommand  && result != null) {
			final Object baseResult = result;
			if(baseResult instanceof CommandResult.OptionalDataResult) {
				final CommandResult.OptionalDataResult<Integer> parsedResult = (CommandResult.OptionalDataResult<Integer>) baseResult;
				Integer value = parsedResult.getValue();
				// Example: a value of 20 removes the remaining commands, so no sync runs. A value
				// of 0 at offset 40 notifies the observer and lets the sync run. A value of 0 at
				// offset 0 does neither.
				if (value > 0) {
					removeAllCommands();
				} else if (((LoadMailsCommand.LoadMailsParams) ((LoadMailsCommand) command).getParams()).getOffset() > 0) {
					// if loading next page of mails made no results.. we need to notify observer to
					// find out that we are already at the cache-end.
					if (cacheEmptyObserver != null) {
						cacheEmptyObserver.onCacheBecameEmpty();
					}
				}
			} else if (baseResult instanceof CommandResult.DataResult) {
				removeAllCommands();
			}
		}
		return result;
	}

    @Override
    public void removeAllCommands() {
        // The flag is set before delegating, so it also records removals made by the base class
        // through this override.
        commandsRemoved = true;
        super.removeAllCommands();
    }

    public boolean getCommandsRemoved() {
        return commandsRemoved;
    }
}
