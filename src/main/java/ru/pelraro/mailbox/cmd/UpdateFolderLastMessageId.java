/*
 * Stores a new last message id on one folder of the current account, but only when the comparison
 * allows it or the caller forces it. request looks the folder up by id and account, decides with
 * isNewerMessageId and the force flag, and reports the rows updated: 0 when nothing was written or
 * no folder matched, or the SQLException wrapped in the response.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D,
                tag = "UpdateFolderLastMessageId")
public class UpdateFolderLastMessageId extends DbCommand<UpdateFolderLastMessageId.Params, MailBoxFolder, Integer> {

    private static final Log LOG = Log.forClass(UpdateFolderLastMessageId.class);

    public static class Params extends MailboxParams {

        final long folderId;
        final String lastMessageId;
        final boolean forceSet;


        public Params(MailboxContext mailboxContext, long folderId, String lastMessageId, boolean forceSet) {
            super(mailboxContext);
            this.folderId = folderId;
            this.lastMessageId = lastMessageId;
            this.forceSet = forceSet;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass, unlike the instanceof checks in the other params classes, keeps
            // a subclass's params from ever equalling these.
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (folderId != params.folderId) return false;
            if(forceSet != params.forceSet) return false;
            if (lastMessageId != null ? !lastMessageId.equals(params.lastMessageId) : params.lastMessageId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (int) (folderId ^ (folderId >>> 32));
            result = 31 * result + (lastMessageId != null ? lastMessageId.hashCode() : 0);
            result = 31 * result + (forceSet ? 1 : 0);
            return result;
        }

        public boolean getForceSet(){
            return forceSet;
        }

    }

    public UpdateFolderLastMessageId(Context context, Params params) {
        super(context, params);
    }

    @Override
    public Dao<MailBoxFolder, Integer> getDao(Context context) {
        return MailContentProvider.getFoldersDao(context);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) {
        AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> result;
        try {
            final MailBoxFolder folder = dao.queryBuilder().where()
                    .eq("_id", getParams().folderId)
                    .and()
                    .eq("account", getParams().getMailboxContext().getProfile().getLogin())
                    .queryForFirst();
            // Writes when the folder has no id yet, when the stored id sorts after the new one, or
            // when forced; e.g. stored "20" and new "100" writes, since '2' is greater than '1'.
            if (folder != null && (folder.getLastMessageId() == null
                    || isNewerMessageId(folder.getLastMessageId(), getParams().lastMessageId) || getParams().getForceSet())) {
                folder.setLastMessageId(getParams().lastMessageId);
                // The updated row count becomes the response value.
                final int rows = dao.update(folder);
                result = new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(rows);
            } else {
                result = new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(0);
            }
        } catch (SQLException e) {
            result = new AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>(e);
        }
        return result;
    }


    private boolean isNewerMessageId(String folderLastMessageId, String messageId) {
        // String.compareTo compares character by character, not numerically, and is positive only
        // when the stored id sorts after the new one.
        return folderLastMessageId.compareTo(messageId) > 0;
    }


}
