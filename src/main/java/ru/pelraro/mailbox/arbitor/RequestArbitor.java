/*
 * Process-wide coordinator for mail commands along two separate paths. Queued AsyncTaskCommands
 * sit on a LIFO stack and a few run at once; each one's completion starts the next. An executeNow
 * command runs only when that machinery is idle, otherwise it waits as pendingCommand. The submit
 * path wraps commands in FutureTasks, runs them on fixed thread pools chosen by execution pool,
 * and hands back the existing future while an equal command is in flight.
 */
package ru.pelraro.mailbox.arbitor;

import android.os.AsyncTask;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.ProgressNotifier;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "RequestArbitor")
public class RequestArbitor {
    private static final Log LOG = Log.forClass(RequestArbitor.class);
    /**
     * While true, enqueueCommand drops new commands and onCommandFinished starts nothing more;
     * commands already running are not stopped.
     */
    private boolean paused;
    private ArbitorListener listener;
    private static RequestArbitor instance;

    /**
     * Pool sizes bound concurrency per kind: up to three IO and four network tasks, and one at a
     * time for database and sync, which therefore run in submission order.
     */
    private final ExecutorService ioExecutor = Executors.newFixedThreadPool(3);
    private final ExecutorService networkExecutor = Executors.newFixedThreadPool(4);
    private final ExecutorService databaseExecutor = Executors.newFixedThreadPool(1);
    private final ExecutorService syncExecutor = Executors.newFixedThreadPool(1);

    /**
     * Futures of submitted commands that are still in flight, keyed by command, so duplicates are
     * spotted through the command's equals and hashCode.
     */
    private final ConcurrentMap<AbstractCommand<?, ?>, Future<?>> futures = new ConcurrentHashMap<AbstractCommand<?, ?>, Future<?>>();

    /**
     * A stack, so the most recently enqueued command is dispatched first.
     */
    private final Stack<AsyncTaskCommand> queue = new Stack<AsyncTaskCommand>();

    /**
     * Holds at most one waiting executeNow command; a new executeNow call overwrites it.
     */
    private AsyncTaskCommand pendingCommand;

    /**
     * List of running commands
     */
    private final Set<AsyncTaskCommand> runningCommands = Collections.synchronizedSet(new HashSet<AsyncTaskCommand>());

    protected RequestArbitor() {
    }

    public synchronized static RequestArbitor getInstance() {
        if (instance == null) {
            instance = new RequestArbitor();
        }
        return instance;
    }

    /**
     * Forgets queued and running commands without cancelling them; cancelAll cancels the running
     * ones before calling this.
     */
    public void clearQueues() {
        queue.clear();
        runningCommands.clear();
    }


    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
        }
    }

    private boolean isPaused() {
        return paused;
    }


    public void enqueueServerCommand(CommandRequestFactory factory, CompletionListener completionListener) {
        enqueueCommand(factory, completionListener);
    }

    /**
     * While paused the command is discarded, not kept for later; otherwise it is pushed and
     * dispatchNext starts at most one command.
     */
    private void enqueueCommand(AbstractCommand command, CompletionListener completionListener) {
        if (!isPaused()) {
            queue.push(wrapCommand(command, completionListener, true));
            dispatchNext();
            onStateChanged();
        }
    }

    /**
     * Runs the command at once only when nothing is queued or running; otherwise it stays pending
     * until the arbitor is idle, or is passed to the listener as cancelled on the next dispatch.
     */
    public void executeNow(CommandRequestFactory factory, CompletionListener completionListener, final Runnable runnable) {
        pendingCommand = wrapCommand(factory, completionListener, false);
        if (queue.isEmpty() && runningCommands.size() == 0) {
            runnable.run();
            pendingCommand.execute();
        } else {
            onStateChanged();
        }
    }

    /**
     * Queued commands pass true, so their completion frees a running slot and dispatches more
     * work; executeNow commands pass false and report only to their completion listener.
     */
    private AsyncTaskCommand wrapCommand(AbstractCommand command, final CompletionListener completionListener, final boolean dispatchNext) {
        return new AsyncTaskCommand(command) {
            @Override
            protected void onAsyncCommandCompleted() {
                super.onAsyncCommandCompleted();

                if (completionListener != null) {
                    completionListener.onCommandComplete(getmCommand());
                }

                if (dispatchNext) {
                    onCommandFinished(this);
                }
            }
        };
    }

    private void onStateChanged() {
    }

    private void dispatchNext() {
        // Starts one command when at most five are running, so up to six can run together.
        if (runningCommands.size() <= 5) {
            if (!queue.isEmpty()) {
                AsyncTaskCommand next = queue.pop();
                if (next != null) {
                    next.execute();
                    runningCommands.add(next);
                }
            }
        }

        if (pendingCommand != null) {
            AsyncTaskCommand cmd = pendingCommand;
            pendingCommand = null;
            listener.onCommandCancelled(cmd);
        }
        onStateChanged();
    }

    public void onCommandFinished(AsyncTaskCommand asyncTaskCommand) {
        // A command missing from the set, for example after clearQueues, is ignored here but still
        // reaches the idle check below.
        if (runningCommands.remove(asyncTaskCommand)) {
        }

        if (!isPaused()) {
            // When all work is done a waiting executeNow command runs and the listener is told it
            // may restart; listener must be set.
            if (queue.isEmpty() && runningCommands.isEmpty()) {
                if (pendingCommand != null) {
                    pendingCommand.execute();
                }
                listener.onReadyRestart();
            } else {
                dispatchNext();
            }

            onStateChanged();
        }
    }

    public void setListener(ArbitorListener arbitorListener) {
        this.listener = arbitorListener;
    }

    public void cancelCurrent() {
        if (pendingCommand != null) {
            pendingCommand.cancel();
        }
        cancelAll();
    }

    /**
     * Only running commands are cancelled; queued commands that have not started are simply
     * dropped by clearQueues.
     */
    public void cancelAll() {
        for (AbstractCommand<?, ?> command : runningCommands) {
            command.cancel();
        }
        clearQueues();
    }

    /**
     * Runs the task on the shared parallel AsyncTask pool instead of the default serial executor;
     * SecurityException and IllegalArgumentException are printed and swallowed, so the task may
     * not start.
     */
    public static <T> void executeTask(AsyncTask<T, ?, ?> task, T... args) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first of several equal submissions is scheduled, because putIfAbsent keeps its
     * future; later callers get that same future, and their progress listeners are attached to the
     * first command if it notifies progress.
     */
    @SuppressWarnings("unchecked")
    public <T> Future<T> submit(final AbstractCommand<?, T> command) {
        final Callable<T> call = new Callable<T>() {

            @Override
            public T call() throws InterruptedException {
                return command.execute();
            }
        };
        Future<T> task = null;
        if (command instanceof ProgressNotifier<?>) {
            task = new CollectingFutureTask<T>(call, command);
        } else {
            task = new CommandFuture<T>(call, command);
        }

        Future<T> result = (Future<T>) futures.putIfAbsent(command, task);
        if (result == null) {
            result = task;
            executeOnPool((FutureTask<T>) task, command.getExecutionPool());
        } else {
            attachProgressListeners(command, result);
        }

        return result;
    }

    private <T> void attachProgressListeners(AbstractCommand<?, T> command, Future<T> result) {
        if (command instanceof ProgressNotifier<?>) {
            CollectingFutureTask<T> task = (CollectingFutureTask<T>) result;
            task.addProgressListeners(((ProgressNotifier) command).getListeners());
        }
    }

    /**
     * A command with no ExecutionPool, or with a kind not listed, runs on the IO pool.
     */
    private <T> void executeOnPool(FutureTask<T> task, final ExecutionPool pool) {
        if (pool == null) {
            ioExecutor.execute(task);
            return;
        }

        switch (pool.pool()) {
            case NETWORK:
                networkExecutor.execute(task);
                break;
            case DATABASE:
                databaseExecutor.execute(task);
                break;
            case SYNC:
                syncExecutor.execute(task);
                break;
            default:
                ioExecutor.execute(task);
                break;
        }
    }

    /**
     * Used for progress-notifying commands, so later duplicates can add listeners to the command
     * that is actually running.
     */
    private class CollectingFutureTask<T> extends CommandFuture<T> {

        public CollectingFutureTask(Callable<T> callable, AbstractCommand<?, T> command) {
            super(callable, command);
        }

        void addProgressListeners(List<ProgressListener<?>> listeners) {
            for (ProgressListener<?> listener : listeners) {
                ((ProgressNotifier) getCommand()).addListener(listener);
            }
        }
    }

    /**
     * Ties a FutureTask to its command so the matching futures entry can be removed once the task
     * finishes or its result is read.
     */
    class CommandFuture<T> extends FutureTask<T> {

        private final AbstractCommand<?, T> command;

        public CommandFuture(Callable<T> callable, AbstractCommand<?, T> command) {
            super(callable);
            this.command = command;
        }

        @Override
        public T get() throws InterruptedException, ExecutionException {
            // The entry is removed whether get returns a result or throws.
            try {
                return super.get();
            } finally {
                futures.remove(command);
            }
        }

        public AbstractCommand<?, T> getCommand() {
            return command;
        }

        // A finished command leaves the map, so a later equal command runs again.
        @Override
        protected void done() {
            futures.remove(command, this);
        }
    }

    /**
     * onReadyRestart fires when a queued command finishes and nothing is queued or running;
     * onCommandCancelled receives an executeNow command displaced by dispatchNext.
     */
    public interface ArbitorListener {
        void onReadyRestart();

        void onCommandCancelled(AbstractCommand command);
    }

    /**
     * Called from the wrapper's completion hook, before the arbitor dispatches further queued
     * work.
     */
    public interface CompletionListener {
        void onCommandComplete(AbstractCommand command);
    }
}
