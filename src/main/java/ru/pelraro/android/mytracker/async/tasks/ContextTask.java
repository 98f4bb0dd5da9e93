/*
 * Adds the Android context that subclasses use while building their result.
 */
package ru.pelraro.android.mytracker.async.tasks;

import android.content.Context;

public abstract class ContextTask extends CallbackTask {
	protected Context context;

	public ContextTask(Context context) {
		this.context = context;
	}
}
