/*
 * Loads from the local database all folders belonging to the login of the params' mailbox profile,
 * waiting on the async handler. It wraps them in a FoldersResult, whose emptiness tells callers
 * such as the folder sync whether anything is stored.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
class GetAccountFoldersCommand extends AbstractCommand {
	private final Dao<MailBoxFolder, Integer> foldersDao;
	private final AsyncDbHandler dbHandler;

	public GetAccountFoldersCommand(Context context, MailboxParams params) {
		super(params);
		foldersDao = MailContentProvider.getFoldersDao(context);
		dbHandler = new AsyncDbHandler();
	}

	protected FoldersResult loadFolders() {
		QueryBuilder<MailBoxFolder, Integer> query;
		try {
			query = foldersDao.queryBuilder();
			// Folders are matched on the account column against the profile login, so only this
			// account's folders are returned.
			query.where().eq("account", ((MailboxParams) getParams()).getMailboxContext().getProfile().getLogin());
			List<MailBoxFolder> result = dbHandler.queryBlocking(foldersDao, query);
			return new FoldersResult(result);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// Interrupted, SQL and illegal-state failures are printed and give null rather than an
		// empty FoldersResult, so callers must treat null as nothing loaded.
		return null;
	}

	@Override
	protected Object onExecute() {
		return loadFolders();
	}

	public static class FoldersResult {
		private final List<MailBoxFolder> folders;

		public FoldersResult(List<MailBoxFolder> folders) {
			// The stored list is a read-only view, so holders of a FoldersResult cannot change it
			// through this object.
			this.folders = Collections.unmodifiableList(folders);
		}

		public boolean isEmpty() {
			return folders == null || folders.size() == 0;
		}
	}
}
