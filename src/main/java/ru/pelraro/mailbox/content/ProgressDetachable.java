/*
 * Delivers progress updates through its own Handler, so handleProgress runs on the looper the
 * object was created on, not on the thread reporting progress.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Message;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.ProgressListener;

public abstract class ProgressDetachable<V, T> extends Handler implements Serializable,
        ProgressListener<T>, Detachable<V> {

    private static final int PROGRESS = 1;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case PROGRESS:
            @SuppressWarnings("unchecked")
            T o = (T) msg.obj;
            handleProgress(o);
            break;
        }
    }

    @Override
    public void updateProgress(T progress) {
        // Pending progress messages are dropped before the new one is posted, so a slow handler
        // sees only the latest value.
        if(hasMessages(PROGRESS)){
            removeMessages(PROGRESS);
        }
        sendMessage(obtainMessage(PROGRESS, progress));
    }

    protected abstract void handleProgress(T progress);

}
