/*
 * An ORMLite DAO that passes each successfully updated object to its object cache when that cache
 * is an UpdatableObjectsCache. setObjectCache records such a cache alongside the base class's
 * handling. update notifies the cache only after the base update has changed at least one row.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class UpdatableObjectsDao<T, ID> extends BaseDaoImpl<T, ID> {

    private UpdatableObjectsCache mObjectCache;

    public UpdatableObjectsDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public UpdatableObjectsDao(ConnectionSource connectionSource, Class<T> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }

    public UpdatableObjectsDao(ConnectionSource connectionSource, DatabaseTableConfig<T> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    @Override
    public synchronized void setObjectCache(ObjectCache objectCache) throws SQLException {
        super.setObjectCache(objectCache);
        if (objectCache instanceof UpdatableObjectsCache) {
        	mObjectCache = (UpdatableObjectsCache) objectCache;
        }
    }

    @Override
    public int update(T data) throws SQLException {
        int result = super.update(data);
        // A result of 0 means no row matched, so the cache is left as it was.
        if (result > 0) {
        	notifyUpdated(data);
        }
        return result;
    }

    /**
     * Synchronized on this DAO like setObjectCache, so swapping the cache cannot interleave with a
     * notification.
     */
    private synchronized void notifyUpdated(T pData) {
        if (mObjectCache != null) {
        	mObjectCache.update(getDataClass(), pData);
        }
    }
}
