/*
 * Message cache that, beside the base storage, files each message in a sorted list per account and
 * folder and remembers the folder it was filed under. A stored MailMessage can change folder in
 * place. updateMailMessages therefore compares the remembered folder with the current one and
 * moves the message between lists, and removeInternal looks in the remembered folder. getAll trims
 * a folder's list at the last message id held by the shared FoldersCache, and purge shrinks long
 * folder lists.
 */
package ru.pelraro.mailbox.content.impl;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(
        level = Log.Level.V,
        tag = "MailMessageCacheMap"
)
public class MailMessageCacheMap extends BufferedCacheImpl<MailMessage, Integer> {
    private static final Log LOG = Log.forClass(MailMessageCacheMap.class);

    /**
     * Account name, then folder id, to that folder's messages in SortedList order; findLastIdIndex
     * runs binarySearch over this order.
     */
    private final Map<String, Map<Long, SortedList<MailMessage>>> mTree = new HashMap<String, Map<Long, SortedList<MailMessage>>>();
    /**
     * Keyed by account and message id string; each entry pairs the folder the message is filed
     * under in mTree with the live message object, whose folder may have changed since.
     */
    private final Map<MessageKey, MessageChanges> mMessageChangesMap = new HashMap<MessageKey, MessageChanges>();

    private final FoldersCache mFoldersCache;

    public MailMessageCacheMap(MailboxContext context, ResourceObservable observable, FoldersCache foldersCache) {
        super(context, observable);
        mFoldersCache = foldersCache;
    }

    @Override
    protected void notifyAdd(Integer id, final MailMessage object) {
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(object.getAccountName(), object.getId());
            }
        });
    }


    private SortedList<MailMessage> getMessagesInFolderOrAddEmpty(Map<Long, SortedList<MailMessage>> folderMessagesMap, long folder) {
        SortedList<MailMessage> messages = folderMessagesMap.get(folder);
        if (messages == null) {
            messages = new SortedList<MailMessage>();
            folderMessagesMap.put(folder, messages);
        }
        return messages;
    }

    @Override
    protected void putInternal(Integer id, MailMessage object) {
        Map<Long, SortedList<MailMessage>> folderMessagesMap = mTree.get(object.getAccountName());
        if (folderMessagesMap == null) {
            folderMessagesMap = new HashMap<Long, SortedList<MailMessage>>();
            mTree.put(object.getAccountName(), folderMessagesMap);
        }
        getMessagesInFolderOrAddEmpty(folderMessagesMap, object.getFolder()).add(object);
        // Each put records the current folder as the filed folder, replacing any earlier entry for
        // the same account and message id.
        mMessageChangesMap.put(new MessageKey(object.getAccountName(), object.getId()), new MessageChanges(new MessageInitialValue(object.getAccountName(), object.getFolder()), object));
        super.putInternal(id, object);
    }

    @Override
    protected void notifyRemove(final Integer id) {
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                // Built from the current profile login and the integer cache key rather than from
                // the message object.
                return MailMessage.getContentUri(getContext().getProfile().getLogin(), id.intValue());
            }
        });
    }

    @Override
    public MailMessage get(Integer id) {
        return super.get(id);
    }

    @Override
    protected void removeInternal(Integer id) {
        // Read before super.removeInternal so its account and id can locate the index entries.
        MailMessage mailMessage = super.get(id);
        if (mailMessage != null) {
            MessageChanges messageChanges = mMessageChangesMap.remove(new MessageKey(mailMessage.getAccountName(), mailMessage.getId()));
            Map<Long, SortedList<MailMessage>> folderMessagesMap = mTree.get(mailMessage.getAccountName());
            if (folderMessagesMap != null) {
                // The remembered folder is used when known, since a message moved in place still
                // sits in its old folder's list; without an entry, the message's current folder is
                // used.
                SortedList<MailMessage> messagesInFolder = folderMessagesMap.get(messageChanges != null ? messageChanges.getInitialValue().getFolder() : mailMessage.getFolder());
                if (messagesInFolder != null) {
                    messagesInFolder.remove(mailMessage);
                }
            }
        }
        super.removeInternal(id);
    }

    @Override
    protected void notifyChanged() {
        notifyResourceChanged(new UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    @Override
    public void clear() {
        mTree.clear();
        mMessageChangesMap.clear();
        super.clear();
        notifyResourceInvalidated(new UriBuilder() {
            @Override
            public Uri getUri() {
                return MailMessage.getContentUri(getContext().getProfile().getLogin());
            }
        });
    }

    /**
     * Returns an empty list when there is no profile, no folder map for the login or no list for
     * the folder; otherwise returns a read-only view cut after the index from findLastIdIndex.
     * Example: 10 messages with the last id at index 4 give a view of indexes 0 to 4, five
     * messages; an index of -1 or 9 gives the whole list.
     */
    List<MailMessage> getAll(long folder) {
        if (getContext().getProfile() == null) {
            return new ArrayList<MailMessage>();
        } else {
            Map<Long, SortedList<MailMessage>> folderMessagesMap = mTree.get(getContext().getProfile().getLogin());
            if (folderMessagesMap == null) {
                return new ArrayList<MailMessage>();
            } else {
                SortedList<MailMessage> messages = folderMessagesMap.get(folder);
                if (messages == null) {
                    return new ArrayList<MailMessage>();
                } else {
                    int lastIdIndex = findLastIdIndex(messages, mFoldersCache.get(folder));
                    if (lastIdIndex != -1 && lastIdIndex != messages.size() - 1) {
                        return Collections.unmodifiableList(messages.subList(0, lastIdIndex + 1));
                    } else {
                        return Collections.unmodifiableList(messages);
                    }
                }
            }
        }
    }

    private int findLastIdIndex(SortedList<MailMessage> messages, MailBoxFolder mailBoxFolder) {
        if (mailBoxFolder != null) {
            String lastId = mailBoxFolder.getLastMessageId();
            if (lastId != null) {
                MailMessage object = new MailMessage();
                object.setId(lastId);
                // A miss returns -(insertion point) - 1, and XOR with -1 turns it back into the
                // insertion point, so -4 becomes 3 and the message at index 3 is included in the
                // cut.
                int index = Collections.binarySearch(messages, object);
                if (index < 0) {
                    index = index ^ -1;
                }
                // An insertion point equal to the size, when the last id sorts after every
                // message, means no cut and yields -1.
                if (index < messages.size()) {
                    return index;
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Counts the trimmed view, so messages after the folder's last id are not counted.
     */
    int sizeInFolder(long folder) {
        return getAll(folder).size();
    }

    public void updateMailMessages(String account, String[] messageIds) {
        for(String id : messageIds){
            updateMail(account, id);
        }
    }

    /**
     * Acts only when the message's folder differs from the filed one. Example: a message filed
     * under folder 1 whose folder is now 5 is removed from list 1 and added to list 5, which is
     * created if missing. The filed folder then becomes 5, so a second call does nothing.
     */
    private void updateMail(String account, String messageId) {
        MessageChanges messageChanges = mMessageChangesMap.get(new MessageKey(account, messageId));
        if (messageChanges != null && messageChanges.isMessageMoved()) {
            // The tree is chosen by the account recorded at put time.
            Map<Long, SortedList<MailMessage>> tree = mTree.get(messageChanges.getInitialValue().getAccount());
            if (tree != null) {
                SortedList<MailMessage> prevFolderMessages = tree.get(messageChanges.getInitialValue().getFolder());
                if (prevFolderMessages != null) {
                    prevFolderMessages.remove(messageChanges.getCurrentValue());
                }
                SortedList<MailMessage> currentFolder = getMessagesInFolderOrAddEmpty(tree, messageChanges.getCurrentValue().getFolder());
                currentFolder.add(messageChanges.getCurrentValue());
                messageChanges.updateInitValue();
            }
        }

    }

    /**
     * Runs purge on every folder list of every account and returns all dropped messages.
     */
    Collection<MailMessage> purge(){
        ArrayList<MailMessage> purged = new ArrayList<MailMessage>();
        for(String account : mTree.keySet()){
            Map<Long, SortedList<MailMessage>> folders = mTree.get(account);
            for(Long folder : folders.keySet()){
                SortedList<MailMessage> messages = folders.get(folder);
                purge(messages, purged);
            }
        }
        return purged;
    }

    private void purge(SortedList<MailMessage> messages, List<MailMessage> purged) {
        // A list over 60 messages keeps its first 20 in sorted order, so 75 messages drop 55. Each
        // dropped message loses its change entry and leaves base storage through
        // super.removeInternal, skipping this class's removeInternal, because the folder list is
        // cut once by removeRange.
        if(messages.size() > 60){
            List<MailMessage> toPurge = messages.subList(20, messages.size());
            for(MailMessage message : toPurge){
                mMessageChangesMap.remove(new MessageKey(message.getAccountName(), message.getId()));
                MailMessageCacheMap.super.removeInternal(message.getGeneratedId());
            }
            // toPurge is a view of the list, so it is copied into purged before removeRange
            // empties that range.
            purged.addAll(toPurge);
            messages.removeRange(20, messages.size());
        }
    }

    private static class MapEntry {
        private final Integer key;
        private final MailMessage value;

        MapEntry(Integer key, MailMessage value) {
            this.key = key;
            this.value = value;
        }

    }

    /**
     * Where a message is filed: the account stays fixed, while the folder is moved forward by
     * updateInitValue.
     */
    private static class MessageInitialValue {
        long folder;
        final String account;

        private MessageInitialValue(String account, long folder) {
            this.folder = folder;
            this.account = account;
        }

        public long getFolder() {
            return folder;
        }

        public String getAccount() {
            return account;
        }

        public void setFolder(long folder) {
            this.folder = folder;
        }
    }

    private static class MessageChanges {
        private final MessageInitialValue initialValue;

        private final MailMessage currentValue;

        private MessageChanges(MessageInitialValue initialValue, MailMessage currentValue) {
            this.initialValue = initialValue;
            this.currentValue = currentValue;
        }

        /**
         * True when the live message reports a folder other than the filed one.
         */
        public boolean isMessageMoved() {
            return initialValue.getFolder() != currentValue.getFolder();
        }

        public MailMessage getCurrentValue() {
            return currentValue;
        }

        public MessageInitialValue getInitialValue() {
            return initialValue;
        }

        public void updateInitValue() {
            initialValue.setFolder(currentValue.getFolder());
        }
    }

    /**
     * Key of account and message id string; equality compares both, and hashCode is 31 * message
     * id hash + account hash.
     */
    private static class MessageKey {
        private final String mAccount;
        private final String mMessageId;

        private MessageKey(String account, String messageId) {
            this.mAccount = account;
            this.mMessageId = messageId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MessageKey that = (MessageKey) o;
            return mAccount.equals(that.mAccount) && mMessageId.equals(that.mMessageId);
        }

        @Override
        public int hashCode() {
            int result = mMessageId.hashCode();
            result = 31 * result + mAccount.hashCode();
            return result;
        }
    }
}
