/*
 * Merges an account's filters into the filter table through an anonymous DbMergerDelegate. The
 * delegate takes the account from this command's params. Its range query ignores top and bottom
 * and selects all of the account's filters by ascending _id. hasElement reports every filter as
 * present. Inserts use createOrUpdate and then store each filter's conditions through
 * conditionDao. The trim methods delete rows that fall before top or after bottom, or all of the
 * account's filters when the bound is null, and they add the number deleted to mRemoved.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.FilterCondition;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "MergeFilters", level = Log.Level.I)
public class MergeFiltersCommand extends MergeCommand<Filter, Integer> {

	private static final Log log = Log.forClass(MergeFiltersCommand.class);
    /**
     * Stores the FilterCondition rows returned by each filter's getFrom when that filter is
     * inserted.
     */
    private final Dao<FilterCondition, Integer> conditionDao;

    public MergeFiltersCommand(final Dao<Filter, Integer> dao, final Dao<FilterCondition, Integer> conditionDao,final MergeParams<Filter> params) {
        super(dao, params);
        this.conditionDao = conditionDao;
    }

	@Override
	protected ContentMerger.ContentMergerDelegate<Filter> createMergerDelegate() {
		return new DbMergerDelegate(getDao()) {

            @Override
            public boolean hasElement(Identifier identifier) {
                // Answers true for any filter, whatever the table actually holds.
                return alwaysExists((Filter)identifier);
            }

            @Override
            public void onElementAdded(Identifier identifier, int i) {
                insertElement((Filter) identifier, i);
            }

            @Override
            public void onElementChanged(Identifier incoming, Identifier stored, int i) {
                updateElement((Filter) incoming, (Filter) stored, i);
            }

            @Override
            protected PreparedQuery prepareQuery(QueryBuilder builder, Identifier top, Identifier bottom) throws SQLException {
                return buildRangeQuery(builder, (Filter)top,(Filter)bottom);
            }

            @Override
            public int removeBottom(Identifier filterIdentifier) {
                return deleteBottom((Filter) filterIdentifier);
            }

            @Override
            public int removeTop(Identifier filterIdentifier) {
                return deleteTop((Filter) filterIdentifier);
            }

            protected PreparedQuery<Filter> buildRangeQuery(
					QueryBuilder<Filter, Integer> builder, Filter top,
					Filter bottom) throws SQLException {

				// top and bottom are not used, so the range always covers every filter of the
				// account, in ascending _id order.
				return builder.orderBy("_id", true).where().eq
                        ("account", MergeFiltersCommand.this.getParams().getAccount())
						.prepare();
			}

            // With a null top, all of the account's filters are deleted. Otherwise the rows whose
            // _id is at most top's, excluding top itself, are deleted; in ascending order these
            // are the rows before top.
            public int deleteTop( Filter top) {
                int deleted = 0;
				try {
                    if (top == null) {
                        deleted = deleteAllForAccount();
                    } else {
                        deleted = getDao()
                                .delete(
                                        getDao()
                                                .queryBuilder()
                                                .orderBy("_id", true)
                                                .where()
                                                .eq("account", MergeFiltersCommand.this.getParams().getAccount())
                                                .and()
                                                .le("_id",
                                                        top.getId()).and().ne("_id",top.getId())
                                                .query());
                    }
				} catch (SQLException e) {
					e.printStackTrace();
				}
                // The count is added on both paths, and it stays at zero when the delete throws.
                mRemoved += deleted;
                return deleted;
			}

            // Deletes every filter of the account, whatever its position.
            private int deleteAllForAccount() {
                int count = 0;
                try {
                    count = getDao().delete(getDao().queryForEq("account", MergeFiltersCommand.this.getParams().getAccount()));
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return count;
            }

            // Mirrors deleteTop: a null bottom deletes all of the account's filters, and otherwise
            // the rows whose _id is strictly above bottom's are deleted.
            public int deleteBottom( Filter bottom) {
                int deleted = 0;
				try {
                    if (bottom == null) {
                        deleted = deleteAllForAccount();
                    } else {
                        deleted = getDao()
                                .delete(
                                        getDao()
                                                .queryBuilder()
                                                .orderBy("_id", true)
                                                .where()
                                                .eq("account", MergeFiltersCommand.this.getParams().getAccount())
                                                .and()
                                                .gt("_id",
                                                        bottom.getId()).and().ne("_id",bottom.getId())
                                                .query());
                    }
				} catch (SQLException e) {
					e.printStackTrace();
				}
                mRemoved += deleted;
                return deleted;
			}

            public boolean alwaysExists( Filter element) {
                return true;
			}

            public void updateElement(Filter newValue, Filter oldValue, int index) {
				// The stored row's generated id is copied onto the incoming filter before the base
				// handling, so the incoming filter keeps the stored row's identity.
				newValue.setGeneratedId(oldValue.getGeneratedId());
				super.onElementChanged(newValue, oldValue, index);
			}

            public void insertElement(Filter element, int position) {
				try {
                    // createOrUpdate overwrites an existing row with the same id instead of
                    // failing. Unlike the deletes, a SQLException here stops the merge with an
                    // IllegalStateException.
                    getDao().createOrUpdate(element);
                    saveConditions(element);
                    mAdded++;
				} catch (SQLException e) {
					throw new IllegalStateException("Can't update element",e);
				}
			}

        };
	}

    /**
     * Runs one createOrUpdate per condition, and getFrom must not return null.
     */
    private void saveConditions(Filter element) throws SQLException {
        for (FilterCondition c : element.getFrom()) {
            conditionDao.createOrUpdate(c);
        }
    }

}
