/*
 * Looks up a single folder in the local database by its id and account login, both taken from an
 * AccountValue. It returns the folder in a FolderResult and also keeps it in a field.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class GetFolderCommand extends AbstractCommand {
	private final Dao<MailBoxFolder, Integer> foldersDao;
	private final AsyncDbHandler dbHandler = new AsyncDbHandler();
	private MailBoxFolder folder;

	public GetFolderCommand(Context context, AccountValue<Long> params) {
		super(params);
		foldersDao = MailContentProvider.getFoldersDao(context);
	}

	private MailBoxFolder getFolder() {
		return folder;
	}

	protected FolderResult loadFolder() {
		QueryBuilder<MailBoxFolder, Integer> query = foldersDao.queryBuilder();
		try {
			// Both the folder id (the AccountValue's value) and the login must match, so a folder
			// id from another account yields no row.
			query.where().eq("_id", ((AccountValue) getParams()).getValue()).and()
					.eq("account", ((AccountValue) getParams()).getLogin());
			List<MailBoxFolder> result = dbHandler.queryBlocking(foldersDao, query);
			// No match gives a freshly constructed MailBoxFolder instead of null, so a successful
			// FolderResult always holds a folder. With several matches, the first row is taken.
			folder = (result.size() == 0) ? new MailBoxFolder() : result.get(0);
			return new FolderResult(getFolder());
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// Any of the caught failures leaves the folder field as it was and returns null instead of
		// a FolderResult.
		return null;
	}

	@Override
	protected Object onExecute() {
		return loadFolder();
	}

	public static class FolderResult {
		private final MailBoxFolder folder;

		public FolderResult(MailBoxFolder folder) {
			this.folder = folder;
		}

		public MailBoxFolder getFolder() {
			return folder;
		}
	}
}
