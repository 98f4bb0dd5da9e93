/*
 * Counts, on the database pool, how many stored messages of one folder and account fall within a
 * page given by offset and limit. It first reads the folder's last message id and, when one is
 * present, restricts the page to messages whose id is at least that value. The count is returned
 * in an OptionalDataResult, while failures return a DataResult holding the exception.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(tag = "LoadMails", level = Log.Level.D)
public class LoadMailsCommand extends AbstractCommand {

	private static final Log log = Log.forClass(LoadMailsCommand.class);

	private final Dao<MailMessage, Integer> mailsDao;
	private final Dao<MailBoxFolder, Integer> foldersDao;
	private final AsyncDbHandler dbHandler;

	public LoadMailsCommand(Context context, LoadMailsParams params) {
		super(params);
		mailsDao = MailContentProvider.getMailsDao(context);
		foldersDao = MailContentProvider.getFoldersDao(context);
		dbHandler = new AsyncDbHandler();
	}

	@Override
	protected Object onExecute() {
		return loadMailCount();
	}

	/**
	 * Loads the page's rows and returns only their number, which never exceeds the limit.
	 */
	protected CommandResult<?> loadMailCount() {
		String lastMsgId = findLastMessageId();
		CommandResult<?> result;
		try {
			final QueryBuilder<MailMessage, Integer> query = mailsDao.queryBuilder();
			// Rows are ordered by _id descending before paging. With limit 20 and offset 40, the
			// rows counted are the 41st to 60th in that order.
			query.orderBy("_id", false).limit((long) ((LoadMailsParams) getParams()).limit).offset((long) ((LoadMailsParams) getParams()).offset);
			if (lastMsgId == null) {
				query.where().eq("mFolder", ((LoadMailsParams) getParams()).folderId).and()
                        .eq("account", ((LoadMailsParams) getParams()).account);
			} else {
				// When the folder has a last message id, only rows whose _id is greater than or
				// equal to it are counted.
				query.where().eq("mFolder", ((LoadMailsParams) getParams()).folderId).and()
						.eq("account", ((LoadMailsParams) getParams()).account)
						.and().ge("_id", lastMsgId);
			}
			final List<MailMessage> mails = dbHandler.queryBlocking(mailsDao, query);
			result = new CommandResult.OptionalDataResult<>(mails.size());
		} catch (InterruptedException e) {
			// Each caught failure is wrapped in a DataResult carrying the exception, rather than
			// thrown.
			result = new CommandResult.DataResult<>(e);
		} catch (SQLException e) {
			result = new CommandResult.DataResult<>(e);
		} catch (IllegalStateException e) {
			result = new CommandResult.DataResult<>(e);
		}
		return result;
	}

	private String findLastMessageId() {
		List<MailBoxFolder> folder;
        try {
            folder = foldersDao.queryBuilder().where().eq("_id", ((LoadMailsParams) getParams()).folderId).and()
                    .eq("account", ((LoadMailsParams) getParams()).account).query();
        } catch (SQLException e) {
            e.printStackTrace();
            folder = null;
        }
        // Null is returned both when no folder row matches and after an SQL error. Either way, the
        // page query runs without the last-id bound.
        return folder == null || folder.size() == 0 ? null : folder.get(0).getLastMessageId();
	}

	public static class LoadMailsParams {
		private final long folderId;
		private final int offset;
		private final int limit;
		private final String account;

		public LoadMailsParams(long folderId, int offset, int limit, String account) {
			this.folderId = folderId;
			this.offset = offset;
			this.limit = limit;
			this.account = account;
		}

		public int getOffset() {
			return offset;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof LoadMailsParams)) return false;

			LoadMailsParams that = (LoadMailsParams) o;

			if (folderId != that.folderId) return false;
			if (limit != that.limit) return false;
			if (offset != that.offset) return false;
			return !(account != null ? !account.equals(that.account) : that.account != null);

		}

		@Override
		public int hashCode() {
			// Folds the 64-bit folder id into 32 bits. For example, folderId 5, offset 0, limit 20
			// and a null account give 5, then 155, then 4825, then 149575.
			int result = (int) (folderId ^ (folderId >>> 32));
			result = 31 * result + offset;
			result = 31 * result + limit;
			result = 31 * result + (account != null ? account.hashCode() : 0);
			return result;
		}
	}
}
