/*
 * Outcome of a task: success starts true and is cleared by any step that fails.
 */
package ru.pelraro.android.mytracker.async.tasks;

public class TaskResult {
	private boolean success = true;

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}
}
