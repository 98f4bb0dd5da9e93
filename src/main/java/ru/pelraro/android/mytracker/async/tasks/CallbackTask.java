/*
 * Base task whose run builds a result through the overridable createResult and posts it to the
 * main thread, where the weakly held callback receives it if it is still reachable.
 */
package ru.pelraro.android.mytracker.async.tasks;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public abstract class CallbackTask implements Task {
	private Handler handler;
	private WeakReference<Callback> listener;

	public CallbackTask() {
		this.handler = new Handler(Looper.getMainLooper());
	}

	// Posts the result to the listener on the main thread
	private void deliver(TaskResult result) {
		synchronized (this) {
			if (listener != null && listener.get() != null) {
				handler.post(new ResultRunnable(result));
			}
		}
	}

	protected TaskResult createResult() {
		return new TaskResult();
	}

	@Override
	public final void run() {
		deliver(createResult());
	}

	private class ResultRunnable implements Runnable {
		private TaskResult result;

		private ResultRunnable(TaskResult result) {
			this.result = result;
		}

		@Override
		public void run() {
			// The listener is checked again on the main thread under the same lock because it may
			// have been cleared or collected between posting and running.
			synchronized (CallbackTask.this) {
				if (listener != null) {
					Callback l = listener.get();
					if (l != null) {
						l.onComplete(CallbackTask.this, result);
					}
				}
			}
		}
	}
}
