/*
 * ResultReceiver whose results go to a listener that can be swapped or cleared. A result that
 * arrives while the listener is null is lost rather than queued. With a non-null Handler,
 * onReceiveResult runs on that handler's thread.
 */
package ru.pelraro.fragments.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Receives the result of the push settings service for whichever screen is attached now. While no
 * screen listens, results are dropped.
 */
public class DetachableResultReceiver extends ResultReceiver {

    public interface ResultListener {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private ResultListener listener;

    public DetachableResultReceiver(Handler handler) {
        super(handler);
    }

    /**
     * Replaces any earlier listener; only the latest one gets results.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onReceiveResult(resultCode, resultData);
        }
    }
}
