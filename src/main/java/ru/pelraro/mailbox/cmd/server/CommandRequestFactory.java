/*
 * Runs a queue of commands for one mailbox on top of AuthCheckCommand, which calls getAuthCommand
 * when a queued command meets an auth error and reports the sign-in result through
 * onAuthCmdCompleted. getAuthCommand picks the sign-in command from the api of the command now at
 * the head of the queue. onAuthCmdCompleted counts sign-ins and empties the queue with
 * NotAuthorizedResult once one fails or too many have run. The static createRequest helpers build
 * the flow and queue its first command, and only createRequestWithNotifyAuthFailure turns the user
 * notice on.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.AuthCheckCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

/**
 * A flow of commands for one mailbox. When a server command meets a missing or refused session,
 * the token command of that command's api runs first and the server command runs again; when no
 * token can be had, the flow stops with NotAuthorizedResult. Its result is that of the last server
 * command it ran, VoidResult when it ran none.
 */
@Log.LogConfig(level = Log.Level.D, tag = "CommandRequestFactory")
public class CommandRequestFactory extends AuthCheckCommand {

    private static final Log LOG = Log.forClass(CommandRequestFactory.class);
    /**
     * A server that keeps refusing fresh tokens ends the flow after this many sign-ins.
     */
    private static final int MAX_AUTH_ATTEMPTS = 2;

    protected Context mContext;
    private final MailboxContext mMailboxContext;
    private final boolean mNotifyAuthFailure;
    /**
     * Counts finished sign-ins over the whole flow and is never reset, so retries of different
     * commands share the same limit.
     */
    private int mAuthAttempts;

    public CommandRequestFactory(Context context, MailboxContext mailboxContext) {
        this(context, mailboxContext, false);
    }

    public CommandRequestFactory(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mNotifyAuthFailure = notifyAuthFailure;
        // A flow that runs no server command (nothing to do) ends with VoidResult.
        setResult(new CommandResult.VoidResult());
    }

    public static CommandRequestFactory createRequest(Context context, MailboxContext mailboxContext) {
        return new CommandRequestFactory(context, mailboxContext);
    }

    public static CommandRequestFactory createRequest(Context context, MailboxContext mailboxContext, AbstractCommand<?, ?> command) {
        CommandRequestFactory factory = new CommandRequestFactory(context, mailboxContext);
        factory.addCommand(command);
        return factory;
    }

    public static CommandRequestFactory createRequestWithNotifyAuthFailure(Context context, MailboxContext mailboxContext, AbstractCommand<?, ?> command) {
        CommandRequestFactory factory = new CommandRequestFactory(context, mailboxContext, true);
        factory.addCommand(command);
        return factory;
    }

    public MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    /**
     * Whether the system is to tell the user when the account cannot be signed in again.
     */
    public boolean notifyAuthFailure() {
        return mNotifyAuthFailure;
    }

    @Override
    protected AbstractCommand<?, CommandResult<?>> getAuthCommand() {
        // The command that just met the auth error; its api decides which sign-in strategy runs,
        // and anything that is not a ServerCommandBase signs in through LEGACY.
        AbstractCommand<?, ?> failed = getCurrentCommand();
        Authorization.Api api = failed instanceof ServerCommandBase
                ? ((ServerCommandBase<?, ?>) failed).getApi() : Authorization.Api.LEGACY;
        AbstractCommand<?, CommandResult<?>> authCommand = api.getStrategy().createCommand(mContext, mMailboxContext.getProfile().getLogin());
        // Only token sign-ins carry the notice flag; other auth commands are returned unchanged.
        if (authCommand instanceof TokenAuthCommand) {
            ((TokenAuthCommand) authCommand).setNotifyAuthFailure(mNotifyAuthFailure);
        }
        return authCommand;
    }

    /**
     * After a new token the refused command is still first in the queue and runs again.
     */
    @Override
    protected void onAuthCmdCompleted(CommandResult<?> result) {
        // Example with the limit of 2: the first and second successful sign-ins leave the queue
        // alone, while the third raises the count to 3, which is over the limit, so the flow stops
        // even if that sign-in succeeded.
        mAuthAttempts++;
        if (!ServerCommandBase.statusOK(result) || mAuthAttempts > MAX_AUTH_ATTEMPTS) {
            LOG.warn("account cannot be signed in, flow stopped");
            // Dropping the whole queue, the refused command included, keeps it from running again
            // without a session, and the flow result becomes NotAuthorizedResult.
            removeAllCommands();
            setResult(new CommandResult.NotAuthorizedResult<Object>());
        }
    }
}
