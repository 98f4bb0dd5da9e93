/*
 * Holds the mailbox state for one profile: the profile itself, the current folder id, and a
 * password login per folder id. Logins sit in a HashMap keyed by folder id. Changing the profile
 * clears them and resets the folder. A copy shares the same login map, while equality and hashing
 * depend only on profile and folder id.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.AccountManager;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "BaseMailboxContext")
public class BaseMailboxContext implements MailboxContext {
    private static final Log LOG = Log.forClass(BaseMailboxContext.class);

    private MailboxProfile mProfile;
    private final Map<Long, FolderLogin> mFolderLogins;
    private long mFolderId;


    public BaseMailboxContext(MailboxProfile mProfile) {
        this.mProfile = mProfile;
        // A new context starts with folder id -1; resetState later sets it to 0 instead.
        mFolderId = -1;
        mFolderLogins = new HashMap<Long, FolderLogin>();
    }

    private BaseMailboxContext(BaseMailboxContext context) {
        this.mProfile = context.mProfile;
        // The map itself is shared, not duplicated, so logins added or cleared through a copy also
        // appear in the original.
        this.mFolderLogins = context.mFolderLogins;
        this.mFolderId = context.mFolderId;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    @Override
    public FolderLogin getFolderLogin(long id) {
        return mFolderLogins.get(id);
    }

    @Override
    public Collection<FolderLogin> getFolderLogins() {
        return mFolderLogins.values();
    }

    @Override
    public void addFolderLogin(long id, String password) {
        FolderLogin folderLogin = new FolderLogin(id, password);
        // Storing a login again for the same id replaces the previous one.
        mFolderLogins.put(id, folderLogin);
    }

    void setProfile(MailboxProfile profile) {
        this.mProfile = profile;
        // Replacing the profile discards every folder login and sets the folder id to 0.
        resetState();
    }

    void resetState() {
        mFolderLogins.clear();
        mFolderId = 0;
    }

    public void setFolder(long folderId) {
        this.mFolderId = folderId;
    }

    @Override
    public void clearFolderLogins() {
        mFolderLogins.clear();
    }

    @Override
    public void clearFolderLogin(long folderId) {
        mFolderLogins.remove(folderId);
    }

    @Override
    public boolean wasFolderLogin() {
        // True as long as at least one folder login is stored.
        return mFolderLogins.size() > 0;
    }

    public static boolean isValidProfile(String currentProfileName, AccountManager accountManager) {
        // A profile counts as valid only if its name is non-empty and
        // MailboxProfile.isUnauthorized does not flag it for this AccountManager.
        return !TextUtils.isEmpty(currentProfileName) && !MailboxProfile.isUnauthorized(currentProfileName,
                accountManager);
    }

    public BaseMailboxContext getCopy() {
        return new BaseMailboxContext(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseMailboxContext that = (BaseMailboxContext) o;

        // Folder logins are left out of equality, so two contexts with the same profile and folder
        // are equal even when their logins differ.
        if (mFolderId != that.mFolderId) return false;
        if (mProfile != null ? !mProfile.equals(that.mProfile) : that.mProfile != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mProfile != null ? mProfile.hashCode() : 0;
        // The 64-bit id is folded into an int by XOR-ing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        return result;
    }
}
