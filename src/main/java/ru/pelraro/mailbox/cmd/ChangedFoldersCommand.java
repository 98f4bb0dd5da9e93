/*
 * Finds the folders of the current account that hold messages with the move bit set in their
 * changes bitmask. The query runs blocking through AsyncDbHandler and groups rows by folder.
 * FolderIdsResult then turns the returned rows into an unmodifiable list of folder ids.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MessageChangesBitmask;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class ChangedFoldersCommand extends AbstractCommand<MailboxContext, ChangedFoldersCommand.FolderIdsResult> {

    private final AsyncDbHandler dbHandler = new AsyncDbHandler();
    private final Dao<MailMessage, Integer> mailsDao;

    public ChangedFoldersCommand(Context context, MailboxContext params) {
        super(params);
        mailsDao = MailContentProvider.getMailsDao(context);
    }

    @Override
    protected FolderIdsResult onExecute() {
        return createResult();
    }

    private String getChangedBitIndex() {
        return String.valueOf(MessageChangesBitmask.MOVE_BIT_INDEX);
    }

    protected FolderIdsResult createResult() {
        List<MailMessage> messages = new ArrayList<MailMessage>();
        try {
            // The bit index is spliced into the raw SQL as text; if it were 3, the condition would
            // read (changes & 8) = 8.
            String bit = getChangedBitIndex();
            // selects messages whose "changes" bitmask has this bit set
            String raw = "( changes & (1 << " + bit + " ) ) = (1 << " + bit + " )";
            QueryBuilder<MailMessage, Integer> builder = mailsDao.queryBuilder();
            builder
                    .where().eq("account", getParams().getProfile().getLogin())
                    .and()
                    .raw(raw);
            // Grouping by mFolder returns one row per folder, so no folder id appears twice in the
            // result.
            builder.groupBy("mFolder");
            messages.addAll(dbHandler.queryBlocking(mailsDao, builder));
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return new FolderIdsResult(messages);
    }

    public static class FolderIdsResult {

        private final List<Long> folderIds;

        public FolderIdsResult(List<MailMessage> messages) {
            List<Long> ids = new ArrayList<Long>();
            for (MailMessage msg : messages) {
                ids.add(msg.getFolder());
            }
            // The ids come in the order of the query's rows, and the wrapper keeps callers from
            // changing them.
            folderIds = Collections.unmodifiableList(ids);
        }

        List<Long> getFolderIds() {
            return folderIds;
        }
    }


}
