/*
 * Listens for command completion and turns two kinds of failed result into callbacks. An auth
 * failure notifies the holder with the login. A LongResult is read as the id of a folder whose
 * access was denied; that folder is looked up, marked locked and reported. Any other result passes
 * through unchanged.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(tag = "OnAuthorizedCommandCompleted", level = Log.Level.D)
public class OnAuthorizedCommandCompleted implements RequestArbitor.CompletionListener {

    private static final Log LOG = Log.forClass(OnAuthorizedCommandCompleted.class);

    private final String mLogin;
    private final AccessCallBackHolder mAccessCallBackHolder;
    private final CommonDataManager mDataManager;

    private Object mCommandStatus;

    public OnAuthorizedCommandCompleted(AccessCallBackHolder accessCallBackHolder, String login,
                                        CommonDataManager dataManager) {
        mAccessCallBackHolder = accessCallBackHolder;
        mLogin = login;
        mDataManager = dataManager;
    }

    @Override
    public void onCommandComplete(AbstractCommand command) {
        mCommandStatus = command.getResult();
        if (isAuthFail()) {
            if (mAccessCallBackHolder != null) {
                mAccessCallBackHolder.onAuthAccessDenied(mLogin);
            }
            // The command is cancelled even when no holder is registered.
            command.cancel();
        } else if (isFolderAccessFail()) {
            // For this result type the long value is taken as a folder id.
            Long folderId = ((CommandResult.LongResult) mCommandStatus).getValue();
            // The folder is locked, reported and cancelled only when both the data manager and the
            // folder exist; otherwise the command is left running.
            if (mDataManager != null) {
                MailBoxFolder folder = mDataManager.getFolder(null, folderId);
                if (folder != null) {
                    folder.setAccessType(MailBoxFolder.ACCESS_TYPE_LOCK);
                    if (mAccessCallBackHolder != null) {
                        mAccessCallBackHolder.onFolderAccessDenied(folder);
                    }
                    command.cancel();
                }
            }
        }
    }

    private final boolean isAuthFail() {
        // Any GenericResult counts as an auth failure, not just AuthErrorResult.
        return mCommandStatus instanceof CommandResult.AuthErrorResult || mCommandStatus instanceof CommandResult.GenericResult;
    }

    private final boolean isFolderAccessFail() {
        return mCommandStatus instanceof CommandResult.LongResult;
    }

    protected String getLogin() {
        return mLogin;
    }
}
