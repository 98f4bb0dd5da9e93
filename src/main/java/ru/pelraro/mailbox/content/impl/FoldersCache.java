/*
 * Folder cache that keeps two indexes beside the base storage: folders grouped per account in a
 * sorted list, and folders keyed by account and folder id. putInternal and removeInternal keep
 * both indexes in step with the base storage, and clear empties them before the base. Lookups read
 * these indexes with the current profile login. The add, remove, change and clear hooks notify
 * observers on folder content URIs.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;

class FoldersCache extends BufferedCacheImpl<MailBoxFolder, Integer> {
    /**
     * Account name to that account's folders, kept in SortedList order; getAll hands out a
     * read-only view of it.
     */
    private final Map<String, SortedList<MailBoxFolder>> mTree = new HashMap<String, SortedList<MailBoxFolder>>();
    /**
     * Lookup by account and folder id, used by get(long) and hasAllMailFolder.
     */
    private final Map<FolderKey, MailBoxFolder> mFolderIdMap = new HashMap<FolderKey, MailBoxFolder>();

    public FoldersCache(MailboxContext context, ResourceObservable observable) {
        super(context, observable);
    }

    @Override
    protected void putInternal(Integer id, MailBoxFolder object) {
        String accountName = object.getAccountName();
        SortedList<MailBoxFolder> folders = mTree.get(accountName);
        if (folders == null) {
            folders = new SortedList<MailBoxFolder>();
            mTree.put(accountName, folders);
        }
        // Both indexes are filled before the base put, using the folder's own account name and id
        // rather than the cache key.
        folders.add(object);
        mFolderIdMap.put(new FolderKey(accountName, object.getId()), object);
        super.putInternal(id, object);
    }

    @Override
    protected void notifyAdd(Integer id, final MailBoxFolder object) {
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void update(final MailBoxFolder object) {
        // Only notifies the single folder item URI built from the folder's account name and id;
        // nothing stored changes.
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderItemUri(object.getAccountName(), object.getId().toString());
            }
        });
    }

    @Override
    protected void removeInternal(Integer id) {
        // Resolves to the base get(Integer); the folder is fetched before super.removeInternal so
        // its account and id are known for cleaning both indexes.
        MailBoxFolder folder = get(id);
        if (folder != null) {
            SortedList<MailBoxFolder> folders = mTree.get(folder.getAccountName());
            if (folders != null) {
                folders.remove(folder);
            }
            mFolderIdMap.remove(new FolderKey(folder.getAccountName(), folder.getId()));
        }
        super.removeInternal(id);
    }

    @Override
    protected void notifyRemove(Integer id) {
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void clear() {
        mTree.clear();
        mFolderIdMap.clear();
        super.clear();
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                // Clearing invalidates the folder URI without a login.
                return UriMapper.getFolderContentUri();
            }
        });
    }

    @Override
    protected void notifyChanged() {
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return UriMapper.getFolderContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    List<MailBoxFolder> getAll() {
        String login = getContext().getProfile().getLogin();
        // The per-account list is found with the current profile login, so folders filed under any
        // other account name are not returned. Without a list, a new mutable ArrayList is returned
        // instead of a view.
        List<MailBoxFolder> mailboxFolders = mTree.get(login);
        if (mailboxFolders != null) {
            return Collections.unmodifiableList(mailboxFolders);
        }
        return new ArrayList<MailBoxFolder>();
    }

    MailBoxFolder get(long folderId) {
        String login = getContext().getProfile().getLogin();
        // folderId is boxed to Long to match the keys built from getId in putInternal.
        return mFolderIdMap.get(new FolderKey(login, folderId));
    }

    public boolean hasAllMailFolder(String profileName) {
        // 500009 is the id of the "all mail" folder
        return mFolderIdMap.get(new FolderKey(profileName, 500009L)) != null;
    }

    /**
     * Value key over an account name and a Long id; equality compares both, and hashCode is 31 *
     * account hash + id hash.
     */
    private static class FolderKey {
        private final String account;
        private final Long id;

        private FolderKey(String account, Long id) {
            this.account = account;
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FolderKey folderKey = (FolderKey) o;
            return account.equals(folderKey.account) && id.equals(folderKey.id);
        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + id.hashCode();
            return result;
        }
    }
}
