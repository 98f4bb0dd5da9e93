package ru.pelraro.util.bitmapfun.upgrade;

/**
 * The image loader's background task: the platform AsyncTask under the name the loader uses.
 * Tasks started with execute run one after another; executeOnExecutor(THREAD_POOL_EXECUTOR, ...)
 * runs them in parallel.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
