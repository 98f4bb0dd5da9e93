/*
 * Gives access to the mailbox profile and the current folder id, and records folder login ids,
 * each keyed by folder id.
 */
package ru.pelraro.mailbox.content;

import java.util.Collection;

import ru.pelraro.mailbox.FolderLogin;

public interface MailboxContext {
    MailboxProfile getProfile();

    long getFolderId();

    void addFolderLogin(long folderId, String folderLoginId);

    Collection<FolderLogin> getFolderLogins();

    FolderLogin getFolderLogin(long folderId);

    boolean wasFolderLogin();

    void clearFolderLogin(long folderId);

    void clearFolderLogins();
}
