/*
 * Makes sure an account's folder list exists locally. It first loads the stored folders and, only
 * when none come back, fetches the list from the server. The fetched list is then merged into the
 * local folder table under the profile login.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.DirectoriesListCommand;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

public class SyncFoldersCommand extends CommandRequestFactory {
	private final Dao<MailBoxFolder, Integer> foldersDao;
	private final AsyncDbHandler dbHandler;

	public SyncFoldersCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
		this.foldersDao = MailContentProvider.getFoldersDao(context);
		this.dbHandler = new AsyncDbHandler();
		addCommand(new GetAccountFoldersCommand(context, new MailboxParams(mailboxContext)));
	}

	@SuppressWarnings("unchecked")
    @Override
	protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
		final T state = super.onExecuteCommand(command);
		if (command instanceof GetAccountFoldersCommand) {
			// A null state, which the local load returns when it catches a failure, is handled
			// like an empty list and also triggers the server fetch.
			if (state == null || ((GetAccountFoldersCommand.FoldersResult) state).isEmpty()) {
				addCommand(new DirectoriesListCommand(mContext, new MailboxParams(getMailboxContext())));
			}
		} else if (command instanceof DirectoriesListCommand && ServerCommandBase.statusOK(state)) {
			// Only a successful server result is merged. The folder list is copied into a new
			// ArrayList before being passed on with the login.
			final DirectoriesListCommand.FoldersResult okData = (DirectoriesListCommand.FoldersResult) ((DirectoriesListCommand)command).getOkData((CommandResult.OptionalDataResult) state);
			addCommand(new MergeFoldersCommand(foldersDao,
					new MergeCommand.MergeParams<>(new ArrayList<>(okData.getFolders()), getMailboxContext().getProfile().getLogin())));
		}
		return state;
	}
}
