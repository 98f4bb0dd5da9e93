/*
 * Runs queued sub-commands on the thread that runs this command, with the queue and current
 * command guarded by this object's lock so other threads may add, remove or cancel. The loop peeks
 * the head, runs it through onExecuteCommand and repeats until the queue is empty, the flow is
 * cancelled or a sub-command was cancelled.
 */
package ru.pelraro.mailbox.cmd;

import java.util.LinkedList;

import ru.pelraro.util.log.Log;

/**
 * Runs a queue of sub-commands one by one. A command stays at the head of the queue while it runs
 * and is taken off by onExecuteCommand, so a subclass may keep it there to run it again; commands
 * added while running go to the end and run later. The result is whatever was last set.
 */
@Log.LogConfig(level = Log.Level.V, tag = "MailboxCommandBase")
public class MailboxCommandBase extends AbstractCommand<Void, Object> {

    private static final Log LOG = Log.forClass(MailboxCommandBase.class);

    private final LinkedList<AbstractCommand<?, ?>> mCommands = new LinkedList<AbstractCommand<?, ?>>();
    /**
     * Set when each sub-command starts and never cleared, so once the queue ends it holds the last
     * one run.
     */
    private AbstractCommand<?, ?> mCurrentCommand;

    public MailboxCommandBase() {
        super(null);
    }

    public synchronized void addCommand(AbstractCommand<?, ?> command) {
        mCommands.addLast(command);
    }

    public synchronized void addCommandAtFront(AbstractCommand<?, ?> command) {
        mCommands.addFirst(command);
    }

    public synchronized void removeCommand(AbstractCommand<?, ?> command) {
        mCommands.remove(command);
    }

    public synchronized void removeAllCommands() {
        mCommands.clear();
    }

    public synchronized AbstractCommand<?, ?> getCurrentCommand() {
        return mCurrentCommand;
    }

    private synchronized AbstractCommand<?, ?> nextCommand() {
        return mCommands.peekFirst();
    }

    @Override
    protected Object onExecute() {
        AbstractCommand<?, ?> command;
        // The cancel check comes first, so a cancelled flow starts no further sub-command.
        while (!isCancelled() && (command = nextCommand()) != null) {
            onExecuteCommand(command);
            // A cancelled sub-command stops the whole queue.
            if (command.isCancelled()) {
                LOG.debug("sub-command cancelled, stopping: " + command);
                break;
            }
        }
        return getResult();
    }

    /**
     * Runs one sub-command and takes it off the queue.
     */
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        T result = executeSingleCommand(command);
        removeCommand(command);
        return result;
    }

    protected <T> T executeSingleCommand(AbstractCommand<?, T> command) {
        // Set under the lock, but execute runs outside it, so cancel and addCommand are not
        // blocked while a sub-command works.
        synchronized (this) {
            mCurrentCommand = command;
        }
        return command.execute();
    }

    @Override
    public void cancel() {
        // Marks the flow first so the loop stops, then cancels the running sub-command.
        super.cancel();
        AbstractCommand<?, ?> current = getCurrentCommand();
        if (current != null) {
            current.cancel();
        }
    }

    /**
     * A flow is equal only to itself: two flows of one class hold different queues.
     */
    @Override
    public int hashCode() {
        return superHashCode();
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }
}
