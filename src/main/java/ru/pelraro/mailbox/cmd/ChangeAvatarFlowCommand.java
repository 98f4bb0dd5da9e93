/*
 * Uploads a new avatar from a file path. On success it queues two follow-up commands: one clears
 * the cached avatar for the profile's login and one removes the temporary file. On failure it
 * keeps the DetailErrorCode carried by a DataResult so the caller can read it through
 * getErrorCode.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RemoveTempFileCmd;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;

public class ChangeAvatarFlowCommand extends CommandRequestFactory {

    /**
     * Stays null unless the avatar change returned a DataResult whose value is a DetailErrorCode.
     */
    private ChangeAvatarCommand.DetailErrorCode errorCode;

    public ChangeAvatarFlowCommand(Context context, MailboxContext mailboxContext, String path, ProgressListener<ChangeAvatarCommand.Progress> progressListener) {
        super(context, mailboxContext);
        ChangeAvatarCommand.Params changeAvatarParams = new ChangeAvatarCommand.Params(mailboxContext, path);
        addCommand(new ChangeAvatarCommand(context, changeAvatarParams, progressListener));
    }

    public ChangeAvatarCommand.DetailErrorCode getErrorCode() {
        return errorCode;
    }

    private void setErrorCode(ChangeAvatarCommand.DetailErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        T result = super.onExecuteCommand(command);
        // A null result queues no follow-up commands and sets no error code.
        if (command instanceof ChangeAvatarCommand && result != null) {
            if (ServerCommandBase.statusOK(result)) {
                // The file path is read back from the executed command's own params, which hold
                // the path given to the constructor.
                ChangeAvatarCommand.Params params = (ChangeAvatarCommand.Params) ((ChangeAvatarCommand) command).getParams();
                addCommand(new ClearAvatarCacheCommand(mContext, new ClearAvatarCacheCommand.AvatarParams(
                                getMailboxContext().getProfile().getLogin())));
                addCommand(new RemoveTempFileCmd(params.getFilePath()));
            } else if (result instanceof CommandResult.DataResult && ((CommandResult.DataResult) result).getValue()
                    instanceof ChangeAvatarCommand.DetailErrorCode) {
                setErrorCode((ChangeAvatarCommand.DetailErrorCode) ((CommandResult.DataResult) result).getValue());
            }
        }
        return result;
    }
}
