/*
 * Guards mailbox work in two steps that read the shared MailboxContext each time they are called,
 * not at construction, so they see the current profile and the current folder logins.
 * checkAuthorizedAccess needs a current profile whose login the AccountManager still reports as
 * signed in. It then returns this same object as the FolderAccess, so callers chain the folder
 * check after the account check.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.AccountManager;
import android.content.Context;

import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.FolderAccess;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

/**
 * Access checks against one mailbox context: the account must be signed in, and a password
 * protected folder must have a folder login in the context.
 */
@Log.LogConfig(level = Log.Level.D, tag = "MailboxAccessChecker")
public class MailboxAccessChecker implements AuthAccess, FolderAccess {
    private static final Log LOG = Log.forClass(MailboxAccessChecker.class);

    private final Context mContext;
    private final MailboxContext mMailboxContext;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext) {
        mContext = context;
        mMailboxContext = mailboxContext;
    }

    /**
     * A missing profile and a signed-out login both throw, with different messages. Calling
     * checkFolderAccess directly, without going through this method, skips the account check.
     */
    @Override
    public FolderAccess checkAuthorizedAccess() throws AuthAccessException {
        MailboxProfile profile = mMailboxContext.getProfile();
        if (profile == null) {
            throw new AuthAccessException("no current account");
        }
        if (MailboxProfile.isUnauthorized(profile.getLogin(), AccountManager.get(mContext))) {
            throw new AuthAccessException("account " + profile.getLogin() + " is not authorized");
        }
        return this;
    }

    /**
     * Folders not known yet (null) pass.
     */
    @Override
    public void checkFolderAccess(MailBoxFolder... folders) throws FolderAccessException {
        // Stops at the first folder that is restricted and has no login stored under its id, and
        // names that folder in the exception. An empty argument list passes, and unrestricted
        // folders never consult the context.
        for (MailBoxFolder folder : folders) {
            if (folder != null && folder.isAccessRestricted() && mMailboxContext.getFolderLogin(folder.getId()) == null) {
                throw new FolderAccessException(folder);
            }
        }
    }
}
