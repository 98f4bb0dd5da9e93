/*
 * Moves locally stored messages to a target folder and works out the resulting folder counter
 * changes. loadCounts loads the listed messages for the current account, and for each message not
 * already in the target folder it sets the new folder, marks the local change bit chosen in
 * Params, saves the row and adjusts the counters. The counters are then returned to the base
 * class.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.cmd.FolderCounters;
import ru.pelraro.mailbox.cmd.UpdateFolderCountsCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "UpdateMailMessageMove")
public class UpdateMailMessageMove extends UpdateFolderCountsCommand<UpdateMailMessageMove.Params> {


    private static final Log log = Log.forClass(UpdateMailMessageMove.class);

    public UpdateMailMessageMove(Context context, UpdateMailMessageMove.Params params) {
        super(context, params);
    }

    @Override
    protected FolderCounters loadCounts(Dao<MailMessage, Integer> dao) throws SQLException {
        FolderCounters counters = new FolderCounters();

        // The cast passes the ids as the varargs array itself. The account filter limits the query
        // to the current profile's login, so ids that belong to another account or are missing
        // locally are left out of the result.
        List<MailMessage> messages = dao.queryBuilder()
                .where()
                .in("_id", (Object[]) getParams().messages).and().eq("account",
                        getParams().getMailboxContext().getProfile().getLogin())
                .query();

        for (MailMessage message : messages) {
            long sourceFolderId = message.getFolder();
            long targetFolderId = getParams().folderId;
            // A message already in the target folder is skipped entirely: no change bit, no
            // database update and no counter change.
            boolean moved = sourceFolderId != targetFolderId;
            if (moved) {
                // update mail message
                message.setmFolder(targetFolderId);
                // The folder and change bits are both set before dao.update, so one write stores
                // both changes.
                updateLocalChanges(message);
                dao.update(message);
                // sourceFolderId was read before setmFolder, so the counters debit the old folder.
                updateCounters(counters, message, sourceFolderId, targetFolderId);
            }
        }
        return counters;
    }

    private void updateCounters(FolderCounters counters, MailMessage message, long sourceFolderId, long targetFolderId) {
        // Example: moving one message for which isNew() is true from folder 1 to folder 2 changes
        // the unread and total counts of folder 1 by -1 and those of folder 2 by +1; three such
        // messages give -3 and +3.
        if (message.isNew()) {
            counters.changeUnreadCount(sourceFolderId, -1);
            counters.changeUnreadCount(targetFolderId, 1);
        }
        counters.changeMessageCount(sourceFolderId, -1);
        counters.changeMessageCount(targetFolderId, 1);
    }


    private void updateLocalChanges(MailMessage message){
        // Sets the bit named by bitIndex, then keeps the move bit and the spam/not-spam bit
        // mutually exclusive: setting either one clears the other. Any other index sets only its
        // own bit.
        message.setLocalChangesBitmask(new MessageChangesBitmask(message.getLocalChangesBitmask())
                .setBit(getParams().bitIndex, true)
                .getValue());
        switch (getParams().bitIndex) {
            case MessageChangesBitmask.MOVE_BIT_INDEX:
                message.setLocalChangesBitmask(new MessageChangesBitmask(message.getLocalChangesBitmask())
                        .setBit(MessageChangesBitmask.SPAM_NOSPAM_BIT_INDEX, false)
                        .getValue());
                break;
            case MessageChangesBitmask.SPAM_NOSPAM_BIT_INDEX:
                message.setLocalChangesBitmask(new MessageChangesBitmask(message.getLocalChangesBitmask())
                        .setBit(MessageChangesBitmask.MOVE_BIT_INDEX, false)
                        .getValue());
                break;
        }

    }

    public static class Params extends MailboxParams {

        final long folderId;
        final String[] messages;
        final int bitIndex;

        public Params(MailboxContext mailbox,long folderId, int bitIndex,String[] messages ) {
            super(mailbox);
            this.folderId = folderId;
            // The ids are copied so later changes to the caller's array do not change the query or
            // equality; a null array throws NullPointerException here.
            this.messages = Arrays.copyOf(messages, messages.length);
            this.bitIndex = bitIndex;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (bitIndex != params.bitIndex) return false;
            if (folderId != params.folderId) return false;
            if (!Arrays.equals(messages, params.messages)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            // Matches equals, which compares the id arrays element by element with Arrays.equals.
            result = 31 * result + (messages != null ? Arrays.hashCode(messages) : 0);
            result = 31 * result + bitIndex;
            return result;
        }
    }

}
