/*
 * ContentMergerDelegate backed by an ORMLite Dao. The stored range comes from a query that a
 * subclass builds in prepareQuery, the dataset size from a count query, and each add, change or
 * delete that ContentMerger reports is written straight to the Dao, with a counter bumped after
 * each successful write. Read failures turn into empty results, while write failures are rethrown
 * as IllegalStateException, which ContentMerger lets through after onMergeCompleted.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "DbMergerDelegate")
public abstract class DbMergerDelegate<T extends Identifier<?>, ID> extends ContentMerger.ContentMergerDelegate<T>
{

    /**
     * Counts delete calls, one per batch from onElementsDeleted, not deleted rows; this class
     * never resets any of the three counters.
     */
    protected int mRemoved;
    protected int mAdded;
    protected int mChanged;
    private final Dao<T, ID> mDao;
    private final static Log LOG = Log.forClass(DbMergerDelegate.class);

    /**
     * Uses ContentMergerDelegate's default comparator, so T must implement Comparable.
     */
    public DbMergerDelegate(Dao<T, ID> dao)
    {
        mDao = dao;
    }

    public DbMergerDelegate(Dao<T, ID> dao, Comparator<T> comparator)
    {
        super(comparator);
        mDao = dao;
    }

    @Override
    public List<T> getCorrespondingRange(final T top, final T bottom)
    {
        List<T> result;
        try
        {
            final QueryBuilder<T, ID> qb = mDao.queryBuilder();
            final PreparedQuery<T> pq = prepareQuery(qb, top, bottom);
            result = mDao.query(pq);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            // With an empty range ContentMerger finds nothing to compare against and adds every
            // input item.
            result = new ArrayList<T>();
        }

        return result;
    }


    @Override
    public long getWholeDatasetSize()
    {
        long count = 0;
        try
        {
            final QueryBuilder<T, ID> qb = mDao.queryBuilder();
            qb.setCountOf(true);
            count = mDao.countOf(qb.prepare());

        }
        catch (SQLException e)
        {
            // count stays 0 on failure, so a non-empty input that merged nothing then yields
            // false.
            e.printStackTrace();
        }

        return count;
    }

    @Override
    public void onMergeStarted()
    {
        super.onMergeStarted();
    }

    @Override
    public void onMergeCompleted()
    {
        super.onMergeCompleted();
    }



    @Override
    public void onElementsDeleted(List<T> deleted, int position)
    {
        super.onElementsDeleted(deleted, position);
        try {
            mDao.delete(deleted);
            mRemoved++;
        } catch (SQLException e) {
            throw new IllegalStateException("Can't delete elements", e);
        }
    }

    @Override
    public void onElementChanged(T mail, T oldMail, int position)
    {
        super.onElementChanged(mail, oldMail, position);
        try {
            mDao.update(mail);
            mChanged++;
        } catch (SQLException e) {
            throw new IllegalStateException("Can't update element",e);
        }
    }

    @Override
    public void onElementAdded(T element, int positon)
    {
        super.onElementAdded(element, positon);
        try
        {
            // createOrUpdate rather than create, so an item already stored under the same id is
            // updated instead of causing an error.
            mDao.createOrUpdate(element);
            mAdded++;
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Can't add element ", e);
        }
    }

    @Override
    public void onElementNotChanged(T mail, int position)
    {
        super.onElementNotChanged(mail, position);

    }

    public Dao<T, ID> getDao()
    {
        return mDao;
    }

    /**
     * Builds the query whose rows become the stored range compared with the input; an SQLException
     * thrown here leads to the empty range above.
     */
    protected abstract PreparedQuery<T> prepareQuery(QueryBuilder<T, ID> builder, T top, T bottom) throws SQLException;
}
