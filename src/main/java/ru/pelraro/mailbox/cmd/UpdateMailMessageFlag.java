/*
 * Applies a mark operation to a set of stored messages of one account and returns the resulting
 * unread-count changes per folder, which the inherited folder-count update consumes. For each
 * message, the operation decides whether it applies. If it does, the operation's bit is set in the
 * message's local changes bitmask.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "UpdateMailMessageFlag")
public class UpdateMailMessageFlag extends UpdateFolderCountsCommand<UpdateMailMessageFlag.Params> {

	private static final Log log = Log.forClass(UpdateMailMessageFlag.class);

	public UpdateMailMessageFlag(Context context, Params params) {
		super(context, params);
	}

	@Override
    protected FolderCounters loadCounts(Dao<MailMessage, Integer> dao) throws SQLException {
		FolderCounters counters = new FolderCounters();
		// Messages are selected by the given ids and the profile's login, so ids not stored for
		// this account are skipped.
		List<MailMessage> messages = dao.queryBuilder().where().in("_id",
				(Object[]) getParams().mails).and()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin()).query();
		for (MailMessage message : messages) {
			boolean operationApplied = applyMarkOperation(message);
			// Every selected row is written back, whether or not the operation applied.
			dao.update(message);
			// Only applied messages change counts: UNREAD_UNSET subtracts one and UNREAD_SET adds
			// one to the message's folder. Marking three applicable messages of one folder with
			// UNREAD_SET adds 3 to it, and other operations leave the counters unchanged.
			if (operationApplied) {
				if (getParams().operation == MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET) {
					counters.changeUnreadCount(message.getFolder(), -1);
				} else if (getParams().operation == MarkMessageCommand.MARK_OPERATION.UNREAD_SET) {
					counters.changeUnreadCount(message.getFolder(), 1);
				}
			}
		}
		return counters;
	}

	private boolean applyMarkOperation(MailMessage message) {
		// The existing bitmask is kept and only the operation's bit is turned on, so other pending
		// change bits stay set.
		boolean applied = getParams().operation.appliesTo(message);
		if (applied) {
			message.setLocalChangesBitmask(new MessageChangesBitmask(message.getLocalChangesBitmask())
					.setBit(getParams().operation.getBit(), true).getValue());
		}
		return applied;
	}

	public static class Params extends MailboxParams {
		final MarkMessageCommand.MARK_OPERATION operation;
		final String[] mails;

		public Params(MailboxContext mailboxContext, MarkMessageCommand.MARK_OPERATION operation, String[] mails) {
			super(mailboxContext);
			this.operation = operation;
			// The id array is copied, so later changes to the caller's array do not alter these
			// params.
			this.mails = Arrays.copyOf(mails, mails.length);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Params)) return false;
			if (!super.equals(o)) return false;

			Params params = (Params) o;

			// Ids are compared by content and order, so two Params with the same ids in a
			// different order are not equal.
			if (!Arrays.equals(mails, params.mails)) return false;
			if (operation != params.operation) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			result = 31 * result + (operation != null ? operation.hashCode() : 0);
			result = 31 * result + (mails != null ? Arrays.hashCode(mails) : 0);
			return result;
		}
	}
}
