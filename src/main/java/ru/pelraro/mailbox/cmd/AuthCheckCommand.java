/*
 * Runs a queue of commands and watches every server command's result: each non-null result becomes
 * this command's stored result, and two error result kinds put a fresh authentication command at
 * the front of the queue. When that authentication command finishes, the subclass decides what to
 * do through onAuthCmdCompleted. statusOK reports success only when the stored result is an
 * OptionalDataResult.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AuthorizedCommand")
public abstract class AuthCheckCommand extends MailboxCommandBase {

    private static final Log LOG = Log.forClass(AuthCheckCommand.class);

    /**
     * The most recently queued authentication command; it stays null until the first error.
     * onExecuteCommand matches it by identity to detect when it has completed.
     */
    private AbstractCommand<?, CommandResult<?>> mAuthCmd;

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        T commandResult;
        // A server command always takes this branch, even when it is mAuthCmd itself, so
        // onAuthCmdCompleted fires only for authentication commands that are not
        // ServerCommandBase.
        if (cmd instanceof ServerCommandBase) {
            commandResult = executeSingleCommand(cmd);
            onSetStatusFromExecutedCommand((CommandResult<?>) commandResult);
            processServerCommandResult((ServerCommandBase) cmd, (CommandResult<?>) commandResult);
        } else if (cmd == mAuthCmd) {
            commandResult = super.onExecuteCommand(cmd);
            onAuthCmdCompleted((CommandResult<?>) commandResult);
        } else {
            commandResult = super.onExecuteCommand(cmd);
        }

        return commandResult;
    }

    protected <T extends CommandResult<?>> void processServerCommandResult(AbstractCommand<?, T> command, T result) {
        // PayloadResultK is tested first, so a result that matches both types goes to onNoAuth.
        // Any other result removes the command through removeCommand.
        if (result instanceof CommandResult.PayloadResultK) {
            onNoAuth((CommandResult.PayloadResultK) result);
        } else if (result instanceof CommandResult.PayloadResult) {
            onBadSession((CommandResult.PayloadResult) result);
        } else {
            removeCommand(command);
        }
    }

    public boolean statusOK() {
        return super.getResult() instanceof CommandResult.OptionalDataResult;
    }

    @Override
    protected void setResult(Object result) {
        // A null result is ignored, so the last non-null result stays stored.
        if (result != null) {
            super.setResult(result);
        }
    }

    /**
     * No auth error
     */
    protected void onNoAuth(CommandResult.PayloadResultK nextResult) {
        addAuthCommandAtFront();
    }

    /**
     * Bad session error
     */
    protected void onBadSession(CommandResult.PayloadResult nextResult) {
        addAuthCommandAtFront();
    }

    private void addAuthCommandAtFront() {
        // getAuthCommand is called on every error, and its result replaces mAuthCmd.
        mAuthCmd = getAuthCommand();
        addCommandAtFront(mAuthCmd);
    }

    protected abstract void onAuthCmdCompleted(CommandResult<?> result);

    protected void onSetStatusFromExecutedCommand(CommandResult<?> executedCommandResult) {
        setResult(executedCommandResult);
    }

    protected abstract AbstractCommand<?, CommandResult<?>> getAuthCommand();
}
