/*
 * A runnable unit of work plus the callback type that receives its result.
 */
package ru.pelraro.android.mytracker.async.tasks;

public interface Task extends Runnable {
	interface Callback {
		void onComplete(Task task, TaskResult result);
	}
}
