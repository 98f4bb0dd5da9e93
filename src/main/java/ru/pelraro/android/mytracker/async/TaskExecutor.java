/*
 * Runs tasks on a single background thread owned by each instance, so tasks given to the same
 * instance, such as the shared one from getInstance, execute one at a time in submission order.
 */
package ru.pelraro.android.mytracker.async;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import ru.pelraro.android.mytracker.async.tasks.Task;

public class TaskExecutor {
	private static final TaskExecutor instance = new TaskExecutor();

	private ScheduledExecutorService executor;

	public static TaskExecutor getInstance() {
		return instance;
	}

	public TaskExecutor() {
		executor = Executors.newSingleThreadScheduledExecutor();
	}

	public void execute(Task task) {
		executor.execute(task);
	}

	public Future<?> submit(Task task) {
		return executor.submit(task);
	}
}
