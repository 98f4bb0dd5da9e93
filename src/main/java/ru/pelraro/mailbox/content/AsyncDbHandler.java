/*
 * Runs ORMLite DAO calls on one shared background thread and hands the results back. Every
 * instance shares a single-thread executor, so database work from all handlers runs one task at a
 * time, in submission order. startQuery and startCustomRequest return at once and later post
 * onQueryComplete or onCustomRequestComplete to the creating thread's looper; subclasses override
 * those callbacks. customRequestBlocking, queryBlocking and deleteBlocking submit a Callable and
 * wait for it. runBlocking runs the Callable in place when the caller is already on the database
 * thread, because waiting on a task queued behind the current one on a single thread would never
 * finish.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ru.pelraro.util.log.Log;

/**
 * Runs ORMLite work on the one database thread. The start* methods return at once and report on
 * the thread that made this handler (the main thread when that one has no looper); the *Blocking
 * methods wait for the result.
 */
@Log.LogConfig(level = Log.Level.D, tag = "AsyncDbHandler")
public class AsyncDbHandler {
    private static final Log LOG = Log.forClass(AsyncDbHandler.class);

    /**
     * Set by the thread factory whenever the executor creates a worker, including a replacement
     * after a worker dies. runBlocking compares the current thread against it.
     */
    private static Thread sDbThread;

    private static final ExecutorService sDbExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            sDbThread = new Thread(r, "AsyncDbHandler");
            return sDbThread;
        }
    });

    /**
     * Fixed at construction. A handler built on a thread without a looper falls back to the main
     * looper, so callbacks always have a thread to run on.
     */
    private final Handler mResultHandler;

    public AsyncDbHandler() {
        Looper looper = Looper.myLooper();
        mResultHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /**
     * Work done on the database thread with the given DAO.
     */
    public interface CustomRequest<T, ID> {
        CommonResponse<T, ID> request(Dao<T, ID> dao);
    }

    /**
     * Outcome of a request: a count, an object (an entity or a list of them), or the error that
     * stopped it.
     */
    public static class CommonResponse<T, ID> {
        private final int mCount;
        private final Object mObj;
        private final Throwable mError;

        /**
         * Count-only result, for example the number of rows an update changed.
         */
        public CommonResponse(int count) {
            this(null, count, null);
        }

        public CommonResponse(Object obj) {
            this(obj, 0, null);
        }

        /**
         * The count is list.size(), so getCount matches the number of elements. A null list throws
         * NullPointerException here.
         */
        public CommonResponse(List<T> list) {
            this(list, list.size(), null);
        }

        public CommonResponse(T item, int count) {
            this(item, count, null);
        }

        public CommonResponse(Throwable error) {
            this(null, 0, error);
        }

        private CommonResponse(Object obj, int count, Throwable error) {
            mObj = obj;
            mCount = count;
            mError = error;
        }

        public int getCount() {
            return mCount;
        }

        public Object getObj() {
            return mObj;
        }

        @SuppressWarnings("unchecked")
        public T getItem() {
            return (T) mObj;
        }

        @SuppressWarnings("unchecked")
        public List<T> getList() {
            return (List<T>) mObj;
        }

        public boolean isFailed() {
            return mError != null;
        }

        public Throwable getError() {
            return mError;
        }
    }

    public <T, ID> void startQuery(final Dao<T, ID> dao, final QueryBuilder<T, ID> builder, final int token, final Object cookie) {
        sDbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<T> result = null;
                try {
                    // When the query throws SQLException, the stack trace is printed and the
                    // callback still runs with a null result, so onQueryComplete must treat null
                    // as failure.
                    result = dao.query(builder.prepare());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                final List<T> finalResult = result;
                // Posting hands the result from the database thread to the creating thread. token
                // and cookie are passed through unchanged so the callback can tell requests apart.
                mResultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onQueryComplete(token, cookie, finalResult);
                    }
                });
            }
        });
    }

    public <T, ID> void startCustomRequest(final Dao<T, ID> dao, final CustomRequest<T, ID> request, final int token, final Object cookie) {
        sDbExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // runRequest turns a RuntimeException from the request into a failed
                // CommonResponse, so the callback runs even when the request fails that way.
                final CommonResponse<T, ID> response = runRequest(dao, request);
                mResultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCustomRequestComplete(token, cookie, response);
                    }
                });
            }
        });
    }

    protected void onQueryComplete(int token, Object cookie, List<?> result) {
    }

    protected void onCustomRequestComplete(int token, Object cookie, CommonResponse<?, ?> response) {
    }

    public <T, ID> CommonResponse<T, ID> customRequestBlocking(final Dao<T, ID> dao, final CustomRequest<T, ID> request) throws InterruptedException {
        try {
            return runBlocking(new Callable<CommonResponse<T, ID>>() {
                @Override
                public CommonResponse<T, ID> call() {
                    return runRequest(dao, request);
                }
            });
        } catch (ExecutionException e) {
            // Any failure that escapes runRequest is returned as the response's error instead of
            // being thrown.
            return new CommonResponse<T, ID>(e.getCause());
        }
    }

    public <T, ID> List<T> queryBlocking(final Dao<T, ID> dao, final QueryBuilder<T, ID> builder) throws SQLException, InterruptedException {
        try {
            return runBlocking(new Callable<List<T>>() {
                @Override
                public List<T> call() throws SQLException {
                    return dao.query(builder.prepare());
                }
            });
        } catch (ExecutionException e) {
            // A SQLException cause is rethrown as is, a RuntimeException cause is thrown unchanged
            // from inside asSqlException, and any other cause is wrapped in a new SQLException.
            throw asSqlException(e.getCause());
        }
    }

    public <T, ID> int deleteBlocking(final Dao<T, ID> dao, final DeleteBuilder<T, ID> builder) throws SQLException, InterruptedException {
        try {
            return runBlocking(new Callable<Integer>() {
                @Override
                public Integer call() throws SQLException {
                    return dao.delete(builder.prepare());
                }
            });
        } catch (ExecutionException e) {
            throw asSqlException(e.getCause());
        }
    }

    private static <T, ID> CommonResponse<T, ID> runRequest(Dao<T, ID> dao, CustomRequest<T, ID> request) {
        try {
            return request.request(dao);
        } catch (RuntimeException e) {
            LOG.errorWithThrowable("custom request failed", e);
            return new CommonResponse<T, ID>(e);
        }
    }

    /**
     * A call made on the database thread itself runs in place, so a request may use this handler.
     */
    private static <V> V runBlocking(Callable<V> callable) throws InterruptedException, ExecutionException {
        if (Thread.currentThread() == sDbThread) {
            try {
                return callable.call();
            } catch (Exception e) {
                // Wrapping the exception gives in-place calls the same failure shape as
                // Future.get, so callers handle both paths alike.
                throw new ExecutionException(e);
            }
        }
        // get waits for the single worker to reach and finish this task, and throws
        // InterruptedException if the waiting thread is interrupted.
        return sDbExecutor.submit(callable).get();
    }

    private static SQLException asSqlException(Throwable cause) {
        if (cause instanceof SQLException) {
            return (SQLException) cause;
        }
        if (cause instanceof RuntimeException) {
            // Throws instead of returning, so for runtime causes the caller's throw statement is
            // never reached. An Error cause is not caught here and ends up wrapped in a
            // SQLException.
            throw (RuntimeException) cause;
        }
        return new SQLException(cause);
    }
}
