/*
 * Subclasses supply the DAO through getDao and the request itself through the CustomRequest
 * methods; onExecute hands both to a handler created for each command.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Log;

/**
 * Runs its own request against one DAO on the database handler's thread and waits for it; the
 * result is the handler's CommonResponse (null when interrupted).
 */
@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
@Log.LogConfig(level = Log.Level.V, tag = "DbCommand")
public abstract class DbCommand<P, T, ID> extends AbstractCommand<P, Object> implements AsyncDbHandler.CustomRequest<T, ID> {

    private static final Log LOG = Log.forClass(DbCommand.class);

    private final Context mContext;
    private final AsyncDbHandler mDbHandler = new AsyncDbHandler();

    public DbCommand(Context context, P params) {
        super(params);
        mContext = context;
    }

    public abstract Dao<T, ID> getDao(Context context);

    @Override
    protected Object onExecute() {
        try {
            // Blocks this pool thread until the handler thread finishes; getDao is called here, at
            // run time, with the stored context.
            return mDbHandler.customRequestBlocking(getDao(mContext), this);
        } catch (InterruptedException e) {
            // An interrupted wait is logged and gives null.
            LOG.errorWithThrowable("db request interrupted", e);
            return null;
        }
    }
}
