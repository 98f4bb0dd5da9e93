/*
 * Serves as the database delegate for merging a batch of MailMessage items into the stored rows of
 * one folder and account. Each Identifier hook casts to MailMessage and forwards to a typed
 * helper. Every query filters on account, and the range, count and trim queries also filter on
 * mFolder. Inserts record whether content exists for the message and fall back to an update when
 * the row is already stored. SQLExceptions are printed and swallowed, so the helpers then return
 * zero or false.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "MailsMerger", level = Log.Level.V)
public class MailMessagesMerger extends DbMergerDelegate {

	private static final Log log = Log.forClass(MailMessagesMerger.class);
    private final long folderId;
    private final String account;
    /**
     * Read only when inserting, to set the message's hasContent flag from the content table.
     */
    private final Dao<MailMessageContent, Integer> contentDao;

    @Override
    public boolean hasElement(Identifier identifier) {
        return existsInDb((MailMessage) identifier);
    }

    @Override
    public void onElementAdded(Identifier identifier, int i) {
        insertElement((MailMessage) identifier, i);
    }

    @Override
    public void onElementChanged(Identifier incoming, Identifier stored, int i) {
        updateElement((MailMessage) incoming, (MailMessage) stored, i);
    }

    @Override
    protected PreparedQuery prepareQuery(
            QueryBuilder builder, Identifier top, Identifier bottom) throws SQLException {
        return buildRangeQuery(builder, (MailMessage) top, (MailMessage) bottom);
    }

    @Override
    public int removeBottom(Identifier element) {
        return deleteBottom((MailMessage) element);
    }

    @Override
    public int removeTop(Identifier element) {
        return deleteTop((MailMessage) element);
    }

    public MailMessagesMerger(Dao<MailMessage, Integer> dao, final Dao<MailMessageContent, Integer> contentDao,
                              final long folderId, final String account) {
		super(dao);
        this.folderId = folderId;
        this.account = account;
        this.contentDao = contentDao;
    }

	/**
	 * Selects this folder's and account's rows whose _id lies between bottom's and top's, both
	 * ends inclusive. Rows are ordered by _id descending, so top comes first.
	 */
	protected PreparedQuery<MailMessage> buildRangeQuery(
			QueryBuilder<MailMessage, Integer> builder, MailMessage top,
			MailMessage bottom) throws SQLException {

		return builder.orderBy("_id", false).where().eq
                ("mFolder", folderId).and().eq
                ("account", this.account)
                .and().le("_id", top.getId())
				.and().ge("_id", bottom.getId()).prepare();
	}

    @Override
    public long getWholeDatasetSize() {
        try {
            // Counts every stored message of the folder and account. If the query throws, the
            // count falls back to the base class value.
            return super.getDao().countOf(getDao().queryBuilder().setCountOf(true).where().eq
                    ("mFolder", folderId).and().eq("account", this.account).prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return super.getWholeDatasetSize();
    }

	/**
	 * With a null top, the whole folder for this account is deleted. Otherwise the rows whose _id
	 * is strictly greater than top's are deleted, and the result is the number of rows deleted.
	 */
	public int deleteTop( MailMessage top) {
		int deleted = 0;
		try {
            if (top == null) {
                deleted = deleteAll();
            } else {
                deleted = getDao().delete(
                        getDao()
                                .queryBuilder()
                                .orderBy("_id", false)
                                .where()
                                .eq("mFolder", folderId)
                                .and()
                                .eq("account", this.account)
                                .and()
                                .gt("_id",
                                        top.getId()).and().ne("_id",top.getId())
                                .query());
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleted;
	}

    /**
     * Deletes every row of this folder and account, with no range limit.
     */
    private int deleteAll() {
        int deleted = 0;
        try {
            deleted = getDao().delete(getDao().queryBuilder().where().eq
                    ("mFolder", folderId).and().eq("account", this.account).query());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Mirrors deleteTop: a null bottom deletes the whole folder, and otherwise the rows whose _id
     * is strictly less than bottom's are deleted.
     */
    public int deleteBottom( MailMessage bottom) {
		int deleted = 0;
		try {
            if (bottom == null) {
                deleted = deleteAll();
            } else {
                deleted = getDao()
                        .delete(
                                getDao()
                                        .queryBuilder()
                                        .orderBy("_id", false)
                                        .where()
                                        .eq("mFolder", folderId)
                                        .and()
                                        .eq("account", this.account)
                                        .and()
                                        .lt("_id", bottom.getId()).and().ne("_id",bottom.getId()).query());
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return deleted;
	}

	public boolean existsInDb( MailMessage element) {
		boolean result = false;
		try {
			// Matches on _id and account only, so a row stored under another folder of the same
			// account also counts as present.
			result = getDao().queryBuilder().where().eq("_id", element.getId()).and().eq("account", this.account).query().size() != 0;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

    @Override
    public void onElementsDeleted(List elements, int middle) {
        List<String> deleted = new ArrayList<String>();
        for (MailMessage mailMessage : (List<MailMessage>) elements) {
            deleted.add(mailMessage.getId());
        }
        try {
            getDao().delete(getDao().queryBuilder().where().in("_id",deleted).and().eq("account", this.account).query());
            // mRemoved grows by the size of the list passed in, not by the row count that the
            // delete returns.
            mRemoved += elements.size();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateElement(MailMessage newValue, MailMessage oldValue, int index) {
		// The stored row id is copied onto the incoming message before the base handling, so the
		// incoming message carries the stored row's identity.
		newValue.setRowId(oldValue.getRowId());
		super.onElementChanged(newValue, oldValue, index);
	}

	public void insertElement(MailMessage element, int position) {
		try {
			// hasContent is set before create, so the new row is stored with the flag already in
			// place.
			element.setHasContent(hasContent(element));
			getDao().create(element);
			mAdded++;
		} catch (SQLException e) {
            String errorDesc = "unable to insert " + element + ", element.getId ==" + element.getId() + ",account = "
                    + element.getAccountName();
            try {
                getDao().queryBuilder().where().eq("_id",
                        element.getId()).and().eq("account", this.account).query();
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
			e.printStackTrace();
            // When create throws and a row with the same _id and account exists, the insert
            // becomes an update at the same position.
            if (existsInDb(element)) {
                updateExisting(element, position);
            }
		}
	}

    /**
     * Returns true when the content table has at least one row with the message's _id and this
     * account.
     */
    private boolean hasContent( final MailMessage element) throws SQLException {
        List<MailMessageContent> list = contentDao.queryBuilder().where().eq
                ("_id", element.getId()).and().eq("account", this.account).query();
        return !(list == null || list.isEmpty());
    }

    private void updateExisting( final MailMessage element, int position) {
        MailMessage messageInDB = null;
        try {
            // queryForFirst returns null when no row matches, and in that case nothing is updated.
            messageInDB = (MailMessage) getDao().queryBuilder().where().eq("_id",
                    element.getId()).and().eq("account", this.account).queryForFirst();
            if (messageInDB != null) {
                // The row came after the range was read (a push's placeholder) and may already hold
                // local edits, which the change keeps.
                onElementChanged(element, messageInDB, position);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
