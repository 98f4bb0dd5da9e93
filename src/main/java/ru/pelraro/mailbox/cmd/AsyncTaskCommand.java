/*
 * Wraps another command so that it runs inside an AsyncTask rather than on the calling thread.
 * onExecute hands a fresh AsyncTaskRunner and the wrapped command to RequestArbitor and returns
 * null at once, so the caller never gets the wrapped command's result from here. The runner
 * executes the commands it receives in the background and calls the onAsyncCommandCompleted hook
 * on both completion and cancellation.
 */
package ru.pelraro.mailbox.cmd;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "AsyncTaskCmd")
public class AsyncTaskCommand extends AbstractCommand<Void, ExecutionResult> {

    private static final Log LOG = Log.forClass(AsyncTaskCommand.class);

	private final AbstractCommand mCommand;
	private boolean mRunning;

	public AsyncTaskCommand(AbstractCommand<?, ?> command) {
		super(null);
		mCommand = command;
	}

	public boolean isAsyncCmdRunning() {
		return mRunning;
	}

	@Override
	protected ExecutionResult onExecute() {
		mRunning = true;
        // A new runner is needed on each call because an AsyncTask instance can be executed only
        // once.
        RequestArbitor.executeTask(new AsyncTaskRunner(), mCommand);
		return null;
	}

    protected void onAsyncCommandCompleted() {
	}

    @Override
	protected void onDone() {
		mRunning = false;
	}

	@Override
	public void cancel() {
		super.cancel();
		// Cancelling the wrapper also cancels the wrapped command; the AsyncTask itself is not
		// cancelled here.
		mCommand.cancel();
	}


    @Override
	public String toString() {
		return "Async " + mCommand;
	}

	@Override
    public int hashCode() {
		return superHashCode();
	}

    @Override
    public boolean equals(Object o) {
		return this == o;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private class AsyncTaskRunner extends AsyncTask<AbstractCommand, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Void runCommands(AbstractCommand... commands) {
			for (AbstractCommand command : commands) {
				command.execute();
			}
			return null;
		}

		@Override
		protected Void doInBackground(AbstractCommand... params) {
			return runCommands(params);
		}

		@Override
		protected void onCancelled(Void result) {
			cancelFinish(result);
		}

		@Override
		protected void onPostExecute(Void result) {
			finish(result);
		}

		/**
		 * On cancellation the hook runs before the base onCancelled, while finish below runs the
		 * base onPostExecute first.
		 */
		protected void cancelFinish(Void result) {
			onAsyncCommandCompleted();
			super.onCancelled(result);
		}

		protected void finish(Void result) {
			super.onPostExecute(result);
			onAsyncCommandCompleted();
		}

		@Override
		protected void onCancelled() {}

	}


    public AbstractCommand getmCommand() {
        return mCommand;
    }
}
