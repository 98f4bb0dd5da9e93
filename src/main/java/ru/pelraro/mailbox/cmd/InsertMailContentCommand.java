/*
 * Stores a fully loaded message on the database pool. It marks the message row as having content,
 * inserts or updates its content row, and upserts its attachments, attachment links and cloud
 * attachments. All these writes run inside one custom request submitted to the async handler
 * against the mail DAO, and the command waits for it to finish. Success is reported as an
 * OptionalDataResult and failure as a DataResult, which GetMailMessageCmd adopts as its own
 * result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Log;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(tag = "InsertMailContentCommand", level = Log.Level.D)
public class InsertMailContentCommand extends AbstractCommand {

	private static final Log log = Log.forClass(InsertMailContentCommand.class);

	private final Dao<MailMessage, Integer> mailsDao;
	private final Dao<MailMessageContent, Integer> contentDao;
	private final Dao<Attach, String> attachDao;
	private final Dao<AttachLink, Integer> attachLinkDao;
	private final Dao<AttachCloud, Integer> cloudAttachDao;

	private final AsyncDbHandler dbHandler = new AsyncDbHandler();

	public InsertMailContentCommand(Context context, Params params) {
		super(params);
		mailsDao = MailContentProvider.getMailsDao(context);
		contentDao = MailContentProvider.getMailsContentDao(context);
		attachDao = MailContentProvider.getAttachDao(context);
		attachLinkDao = MailContentProvider.getAttachLinkDao(context);
		cloudAttachDao = MailContentProvider.getCloudAttachmentsDao(context);
	}

	protected CommandResult<?> buildResponse() {
		// These result objects carry no data here; only their class distinguishes success from
		// failure.
		return saveMessageWithContent() ? new CommandResult.OptionalDataResult<>() : new CommandResult.DataResult<>();
	}

	private boolean saveMessageWithContent() {
		boolean result = false;
		try {
			AsyncDbHandler.CommonResponse<MailMessage, Integer> response = dbHandler
					.customRequestBlocking(mailsDao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
						@Override
						public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
							AsyncDbHandler.CommonResponse<MailMessage, Integer> response;
							try {
								String messageId = ((Params) getParams()).content.getId();
								String login = ((Params) getParams()).content.getAccount();
								// The steps run in this order, and an SQLException in any of them
								// skips the rest. For example, a failing content write leaves the
								// attachment tables untouched.
								markHasContent(messageId, login);
								saveContentRecord(messageId, login);
								saveAttachments();
								saveAttachLinks();
								saveCloudAttachments();
								response = new AsyncDbHandler.CommonResponse<>(1);
							} catch (SQLException e) {
								// SQL failures are turned into a count of 0 rather than thrown, so
								// they surface as the DataResult failure type.
								response = new AsyncDbHandler.CommonResponse<>(0);
							}
							return response;
						}
					});
			// A count of 1 comes only from the path where every step finished.
			result = response.getCount() > 0;
		} catch (InterruptedException | IllegalStateException e) {
			return false;
		}
		return result;
	}

	/**
	 * Only an existing message row for this id and account is flagged. If none exists, this step
	 * does nothing and the save can still succeed.
	 */
	private void markHasContent(String messageId, String login) throws SQLException {
		QueryBuilder<MailMessage, Integer> q = mailsDao.queryBuilder();
		q.where().eq("_id", messageId).and().eq("account", login);
		MailMessage existing = mailsDao.queryForFirst(q.prepare());
		if (existing != null) {
			existing.setHasContent(true);
			mailsDao.update(existing);
		}
	}

	private void saveContentRecord(String messageId, String login) throws SQLException {
		QueryBuilder<MailMessageContent, Integer> q = contentDao.queryBuilder();
		q.where().eq("_id", messageId).and().eq("account", login);
		MailMessageContent existing = contentDao.queryForFirst(q.prepare());
		// A new row is created when none matches. Otherwise the params' content takes over the
		// existing row id before the update, so the stored row is replaced in place rather than
		// duplicated.
		if (existing == null) {
			contentDao.create(((Params) getParams()).content);
		} else {
			((Params) getParams()).content.setRowId(existing.getRowId());
			contentDao.update(((Params) getParams()).content);
		}

	}

	/**
	 * Each attachment is created or updated by its own id, so saving the same message twice does
	 * not duplicate attachment rows.
	 */
	private void saveAttachments() throws SQLException {
		for (Attach a : ((Params) getParams()).content.getAttachList()) {
			attachDao.createOrUpdate(a);
		}
	}

	private void saveCloudAttachments() throws SQLException {
		for (AttachCloud a : ((Params) getParams()).content.getAttachmentsCloud()) {
			cloudAttachDao.createOrUpdate(a);
		}
	}

	private void saveAttachLinks() throws SQLException {
		for (AttachLink a : ((Params) getParams()).content.getAttachLinksList()) {
			attachLinkDao.createOrUpdate(a);
		}
	}

	@Override
	protected Object onExecute() {
		return buildResponse();
	}

	public static class Params {
		private final MailMessageContent content;

		public Params(MailMessageContent content) {
			this.content = content;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Params params = (Params) o;

			// Equality and hash follow the content object alone, so two Params wrapping equal
			// content are treated as the same.
			return content.equals(params.content);
		}

		@Override
		public int hashCode() {
			return content.hashCode();
		}
	}
}
