/*
 * Generic AsyncTask that hands its finished request to a weakly held callback through the
 * subclass's onResult on the main thread. Delivery is skipped when the task was cancelled or the
 * callback has been collected, and clearCallback lets a caller opt out early while the task keeps
 * running.
 */
package ru.pelraro.auth;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import ru.pelraro.HostProvider;
import ru.pelraro.auth.request.Request;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CallbackTask")
public abstract class CallbackTask<R extends Request, C> extends AsyncTask<R, R, R> {
    private final static Log log = Log.forClass(CallbackTask.class);
    private final HostProvider urlBuilder;
    private final WeakReference<C> callbackRef;
    protected abstract void onResult(R result, C callback);

    public CallbackTask(final HostProvider urlBuilder, final C callback) {
        this.urlBuilder = urlBuilder;
        callbackRef = new WeakReference<C>(callback);
    }

    /**
     * Both checks guard against reaching a callback that is gone; onResult is only called with a
     * non-null callback.
     */
    protected void deliverResult(final R result) {
        if (!isCancelled()) {
            final C callback = callbackRef.get();
            if (callback != null) {
                onResult(result, callback);
            }
        }
    }

    /**
     * After clearing, callbackRef.get returns null, so a task that finishes later skips onResult.
     */
    public void clearCallback() {
        if (callbackRef != null) {
            callbackRef.clear();
        }
    }

    @Override
    protected void onPostExecute(final R response) {
        deliverResult(response);
    }

    public HostProvider getUrlBuilder() {
        return urlBuilder;
    }
}
