/*
 * Merges message search results into the message table with SearchMailsMergerDelegate, then builds
 * the list returned to the caller. For each incoming message, a stored row with the same id and
 * account takes its place in the list and receives the incoming author. Otherwise the incoming
 * message itself is used. The result keeps the incoming order and carries isMerged.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "MergeSearchMails")
public class MergeSearchMailsCommand extends MergeCommand<MailMessage, Integer> {

    private static final Log log = Log.forClass(MergeSearchMailsCommand.class);

    public MergeSearchMailsCommand(Dao<MailMessage, Integer> dao, MergeParams<MailMessage> mergeParams) {
        super(dao, mergeParams);
    }

    @Override
    protected Object onExecute() {
        return doMerge();
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailMessage> createMergerDelegate() {

        return new SearchMailsMergerDelegate(getDao());
    }

    protected SearchMailsResult doMerge() {
        // The base merge runs before any lookup, so the lookups below read the table after the
        // merge.
        super.onExecute();
        List<MailMessage> mails = getParams().getItems();
        List<MailMessage> result = new ArrayList<>();
        for (MailMessage mail : mails) {
            // One query per message: a list of n results costs n lookups.
            MailMessage msg = findMessage(mail.getId(), mail.getAccountName());
            if (msg == null) {
                result.add(mail);
            } else {
                // Only the author comes from the search hit; every other field comes from the
                // stored row.
                msg.setAuthor(mail.getAuthor());
                result.add(msg);
            }
        }
        return new SearchMailsResult(isMerged(), result);
    }

    /**
     * Returns null both when nothing matches and when the query throws.
     */
    private MailMessage findMessage(String id, String account) {
        MailMessage mailMessage = null;
        try {
            mailMessage = getDao().queryBuilder().
                    where().eq("_id", id).and().eq("account", account).
                    queryForFirst();
        } catch (SQLException e) {
            // a failed lookup is treated as "not stored"
        }
        return mailMessage;
    }

    public static class SearchMailsResult {

        private final boolean changed;
        private final List<MailMessage> messages;


        public SearchMailsResult(boolean changed, List<MailMessage> messages) {
            this.changed = changed;
            this.messages = messages;
        }

        public List<MailMessage> getMessages() {
            return messages;
        }
    }


}
