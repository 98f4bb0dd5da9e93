/*
 * Merges an incoming folder list for one account into the folder table, using a DbMergerDelegate
 * that orders folders by id. The delegate's range query reads every folder of the account ordered
 * by _id, and it reports every folder as present. On a change it copies the stored generated id
 * and last message id onto the incoming folder before the base class handles it. Trimming deletes
 * the account's folders on one side of a restart folder, or all of them when there is none, and
 * adds the count to mRemoved.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Comparator;

import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "MergeFolders")
public class MergeFoldersCommand extends MergeCommand<MailBoxFolder, Integer> {

    private static final Log log = Log.forClass(MergeFoldersCommand.class);

    /**
     * Returns 1, -1 or 0 by explicit comparison, which avoids the overflow a subtraction of large
     * ids could cause.
     */
    private static final Comparator<MailBoxFolder> FOLDER_COMPARATOR = new Comparator<MailBoxFolder>() {
        @Override
        public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
            return (lhs.getId() > rhs.getId()) ? 1 : ((rhs.getId() > lhs.getId()) ? -1 : 0);
        }
    };

    public MergeFoldersCommand(Dao<MailBoxFolder, Integer> dao, MergeParams<MailBoxFolder> mergeParams) {
        super(dao, mergeParams);
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailBoxFolder> createMergerDelegate() {
        return new DbMergerDelegate(getDao(), FOLDER_COMPARATOR) {

            @Override
            public boolean hasElement(Identifier element) {
                return containsFolder((MailBoxFolder) element);
            }

            @Override
            public void onElementChanged(Identifier incoming, Identifier stored, int pos) {
                updateElement((MailBoxFolder) incoming, (MailBoxFolder) stored, pos);
            }

            @Override
            protected PreparedQuery prepareQuery(QueryBuilder qb, Identifier top, Identifier bottom) throws SQLException {
                return buildRangeQuery(qb, (MailBoxFolder) top, (MailBoxFolder) bottom);
            }

            // The top and bottom bounds are not used: the query covers every folder of the
            // account, ascending by _id.
            protected PreparedQuery<MailBoxFolder> buildRangeQuery(
                    QueryBuilder<MailBoxFolder, Integer> qb,
                    MailBoxFolder top, MailBoxFolder bottom) throws SQLException {
                return qb.orderBy("_id", true).where()
                        .eq("account", MergeFoldersCommand.this.getParams().getAccount())
                        .prepare();
            }

            @Override
            public int removeBottom(Identifier restartFrom) {
                return deleteBottom((MailBoxFolder) restartFrom);
            }

            @Override
            public int removeTop(Identifier restartFrom) {
                return deleteTop((MailBoxFolder) restartFrom);
            }

            // With a null restart point every folder of the account is removed; otherwise folders
            // with "_id" up to the restart folder's id are removed, the restart folder itself
            // excepted.
            public int deleteTop(MailBoxFolder restartFrom) {
                int removed = 0;
                try {
                    if (restartFrom == null) {
                        removed = deleteAll();
                    } else {
                        // le together with ne means _id below the restart id; with restart id 5,
                        // this account's folders 1 to 4 are deleted and 5 stays.
                        Where<MailBoxFolder, Integer> sel = getDao().queryBuilder()
                                .orderBy("_id", true)
                                .where()
                                .eq("account", MergeFoldersCommand.this.getParams().getAccount())
                                .and()
                                .le("_id", restartFrom.getId())
                                .and()
                                .ne("_id", restartFrom.getId());
                        removed = getDao().delete(sel.query());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // The count is added to the delegate's running total as well as returned, so
                // repeated trims add up.
                this.mRemoved += removed;
                return removed;
            }

            // Deletes every folder row of this account; returns 0 when the lookup or the delete
            // throws.
            private int deleteAll() {
                int deleteTo = 0;
                try {
                    deleteTo = getDao().delete(getDao().queryForEq("account", MergeFoldersCommand.this.getParams().getAccount()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return deleteTo;
            }

            // Mirror of deleteTop: with a restart folder, this account's folders with a higher _id
            // are deleted; with restart id 5, ids 6 and up go and 5 stays.
            public int deleteBottom(MailBoxFolder restartFrom) {
                int removed = 0;
                try {
                    if (restartFrom == null) {
                        removed = deleteAll();
                    } else {
                        Where<MailBoxFolder, Integer> sel = getDao().queryBuilder()
                                .orderBy("_id", true)
                                .where()
                                .eq("account", MergeFoldersCommand.this.getParams().getAccount())
                                .and()
                                .gt("_id", restartFrom.getId()).and().ne("_id", restartFrom.getId());
                        removed = getDao().delete(sel.query());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                this.mRemoved += removed;
                return removed;
            }

            // Always true, whatever folder is passed in.
            public boolean containsFolder(MailBoxFolder element) {
                return true;
            }

            // Carries the stored row's generated id and last message id onto the incoming folder
            // before the base class persists the change.
            public void updateElement(MailBoxFolder incoming, MailBoxFolder stored, int position) {
                incoming.setGeneratedId(stored.getGeneratedId());
                incoming.setLastMessageId(stored.getLastMessageId());
                super.onElementChanged(incoming, stored, position);
            }
        };
    }

}
