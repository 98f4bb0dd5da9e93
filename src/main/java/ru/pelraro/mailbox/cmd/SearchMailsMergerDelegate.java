/*
 * Merger delegate for search results that only ever inserts. hasElement reports every message as
 * absent, and onElementAdded stores each message with hasContent cleared, counting it in mAdded.
 * The change and deletion callbacks do nothing, the trim methods delete nothing and return 0, and
 * buildRangeQuery throws UnsupportedOperationException.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SearchMailsMergerDelegate")
public class SearchMailsMergerDelegate extends DbMergerDelegate {

    private static final Log log = Log.forClass(SearchMailsMergerDelegate.class);

    public SearchMailsMergerDelegate(Dao dao) {
        super(dao);
    }

    @Override
    protected PreparedQuery prepareQuery(QueryBuilder qb, Identifier top, Identifier bottom) throws SQLException {
        return buildRangeQuery(qb, (MailMessage) top, (MailMessage) bottom);
    }

    protected PreparedQuery<MailMessage> buildRangeQuery(
            QueryBuilder<MailMessage, Integer> qb,
            MailMessage top, MailMessage bottom) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int removeBottom(Identifier bottom) {
        return removeBottomMessage((MailMessage) bottom);
    }

    @Override
    public int removeTop(Identifier top) {
        return removeTopMessage((MailMessage) top);
    }

    public boolean containsMessage(MailMessage element) {
        return false;
    }

    @Override
    public void onElementAdded(Identifier element, int pos) {
        insertMessage((MailMessage) element, pos);
    }

    public void insertMessage(MailMessage element, int position) {
        try {
            // Stored search hits always start with hasContent false.
            element.setHasContent(false);
            getDao().create(element);
            // The count rises only when create succeeds; a failed insert is skipped without
            // rethrowing.
            mAdded++;
            String logMessage = "insertOK " + element + ", element.getId ==" + element.getId() + ",account = " + element.getAccountName();
        } catch (SQLException e) {
            String logMessage = "unable to insert " + element + ", element.getId ==" + element.getId() + ",account = " + element.getAccountName();
        }
    }

    @Override
    public void onElementsDeleted(List elements, int maxPosition) {
    }

    @Override
    public void onElementChanged(Identifier incoming, Identifier stored, int pos) {
        updateMessage((MailMessage) incoming, (MailMessage) stored, pos);
    }

    /**
     * Empty, so a stored row that matches an incoming message stays unchanged.
     */
    public void updateMessage(MailMessage incoming, MailMessage stored, int position) {
    }

    @Override
    public boolean hasElement(Identifier element) {
        return containsMessage((MailMessage) element);
    }

    /**
     * Deletes nothing and reports 0 removed, as removeBottomMessage does.
     */
    public int removeTopMessage(MailMessage top) {
        return 0;
    }

    public int removeBottomMessage(MailMessage bottom) {
        return 0;
    }

}
