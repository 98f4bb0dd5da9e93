/*
 * Tracks edits to an attachment list without changing the initial entries: added entries, removed
 * initial entries with their positions, and server attachment descriptions that turn those
 * positions into file ids. getAttachments derives the current list from this state. Changes to the
 * initial, added or removed entries notify the registered listener, except setScaledAttachments.
 * getState wraps the editor's own lists in a serializable State, and the State constructor
 * restores an editor from it, rebuilding the removed entries from the saved positions.
 */
package ru.pelraro.mailbox.attachments;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AttachmentsEditor")
public class AttachmentsEditor {

    private static final Log LOG = Log.forClass(AttachmentsEditor.class);
    private OnAttachChangedListener mListener;
    /**
     * Positions in mInitialAttacheEntries of removed entries; getRemovedAttachmentIds reads the
     * same positions in the server list, so the two lists are treated as aligned by index.
     */
    private List<Integer> mRemovedAttachedFileIndexes = new ArrayList<Integer>();
    private ArrayList<MailAttacheEntry> mAddedAttachments = new ArrayList<MailAttacheEntry>();
    private List<Attach> mAttachmentDescriptionsExistingOnServer = new ArrayList<Attach>();
    /**
     * Kept by reference: the constructor stores the caller's list and setInitialAttachSet refills
     * it in place, so the caller's list sees the change.
     */
    private final ArrayList<MailAttacheEntry> mInitialAttacheEntries;
    /**
     * Not saved in State; the restoring constructor rebuilds it from the saved indexes.
     */
    private List<MailAttacheEntry> mRemovedAttachments = new ArrayList<MailAttacheEntry>();

    public AttachmentsEditor(ArrayList<MailAttacheEntry> entries) {
        mInitialAttacheEntries = entries;
    }

    public AttachmentsEditor() {
        this(new ArrayList<MailAttacheEntry>());
    }

    /**
     * Calls onChanged once right away so the listener starts from the current state; the listener
     * must not be null.
     */
    public void setOnAttachChangedListener(final OnAttachChangedListener listener) {
        mListener = listener;
        listener.onChanged();
    }

    public long getFullSize() {
        long size = 0;
        List<MailAttacheEntry> attaches = getAttachments();
        for (MailAttacheEntry attach : attaches) {
            size += attach.getFileSizeInBytes();
        }
        return size;
    }

    public void setInitialAttachSet(List<MailAttacheEntry> attachmentsUrls) {
        mInitialAttacheEntries.clear();
        mInitialAttacheEntries.addAll(attachmentsUrls);
        notifyListener();
    }

    /**
     * Copy of the initial list, minus removed entries, plus added entries not already present.
     * Both checks use MailAttacheEntry.equals (display name and size), so an added file with the
     * same name and size as a kept initial one appears once.
     */
    public ArrayList<MailAttacheEntry> getAttachments() {
        ArrayList<MailAttacheEntry> currentAttachList = new ArrayList<MailAttacheEntry>(mInitialAttacheEntries);

        for (MailAttacheEntry mRemovedAttachment : mRemovedAttachments) {
            if (currentAttachList.contains(mRemovedAttachment)) {
                currentAttachList.remove(mRemovedAttachment);
            }
        }

        for (MailAttacheEntry mAddedAttacheEntry : mAddedAttachments) {
            if (!currentAttachList.contains(mAddedAttacheEntry)) {
                currentAttachList.add(mAddedAttacheEntry);
            }
        }

        return currentAttachList;
    }

    /**
     * Matches by full name, first among added entries, where the first match is simply dropped.
     * Then among initial entries, where the first match's index and the given entry are recorded.
     * Nothing changes and no notification is sent when neither list has that name.
     */
    public void rememberRemovedAttachmentIndex(final MailAttacheEntry removedAttach) {

        if (mAddedAttachments != null) {
            for (int i = 0; i < mAddedAttachments.size(); i++) {

                if (mAddedAttachments.get(i).getFullName().equals(removedAttach.getFullName())) {
                    mAddedAttachments.remove(i);
                    notifyListener();
                    return;
                }
            }
        }

        if (mInitialAttacheEntries != null) {
            for (int i = 0; i < mInitialAttacheEntries.size(); i++) {

                if (mInitialAttacheEntries.get(i).getFullName().equals(removedAttach.getFullName())) {
                    mRemovedAttachedFileIndexes.add(i);
                    mRemovedAttachments.add(removedAttach);
                    notifyListener();
                    return;
                }
            }
        }
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onChanged();
        }
    }

    public void rememberAddedAttachment(MailAttacheEntry addedEntry) {
        mAddedAttachments.add(addedEntry);
        notifyListener();
    }

    public void rememberAddedAttachments(List<MailAttacheEntry> addedEntry) {
        mAddedAttachments.addAll(addedEntry);
        notifyListener();
    }

    /**
     * Adding a file and then removing it leaves no trace here, since that removal only drops it
     * from the added list.
     */
    public boolean isEdit() {
        return !mRemovedAttachedFileIndexes.isEmpty() || !mAddedAttachments.isEmpty();
    }

    /**
     * Ignores removals, so removing every initial entry still counts as having attachments.
     */
    public boolean hasAttaches() {
        return !getInitialAttachmentsSet().isEmpty() || !mAddedAttachments.isEmpty();
    }

    /**
     * Maps each removed index to the server description at the same position: index 1 with server
     * list [A, B] returns B's file id. Indexes past the end of the server list are skipped.
     */
    public List<String> getRemovedAttachmentIds() {
        List<String> removedIds = new ArrayList<String>();
        for (Integer removedIndex : mRemovedAttachedFileIndexes) {
            if (removedIndex < mAttachmentDescriptionsExistingOnServer.size()) {
                removedIds.add(mAttachmentDescriptionsExistingOnServer.get(removedIndex).getFileId());
            }
        }
        return removedIds;
    }

    /**
     * Appends rather than replaces; a null list is ignored.
     */
    public void rememberAttachmentsExistingOnServer(List<Attach> attachs) {
        if (attachs != null) {
            mAttachmentDescriptionsExistingOnServer.addAll(attachs);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<MailAttacheEntry> getAddedAtachments() {
        return mAddedAttachments;
    }

    public ArrayList<MailAttacheEntry> getInitialAttachmentsSet() {
        return mInitialAttacheEntries;
    }

    /**
     * The State holds the same list objects as this editor, not copies, so later edits show
     * through it until it is serialized.
     */
    public State getState() {
        return new State(mInitialAttacheEntries, mRemovedAttachedFileIndexes, mAddedAttachments, mAttachmentDescriptionsExistingOnServer);
    }

    /**
     * Replaces all added entries at once and, unlike the other edit methods, does not notify the
     * listener.
     */
    public void setScaledAttachments(List<MailAttacheEntry> attaches) {
        mAddedAttachments.clear();
        mAddedAttachments.addAll(attaches);
    }

    public static interface OnAttachChangedListener {
        void onChanged();
    }

    public static class State implements Serializable {

        private static final long serialVersionUID = 173310856106478813L;
        private final  ArrayList<MailAttacheEntry> mInitialAttacheEntries;
        private final List<Integer> mRemovedAttachedFileIndexes;
        private final ArrayList<MailAttacheEntry> mAddedAttachments;
        private List<Attach> mAttachmentDescriptionsExistingOnServer = new ArrayList<Attach>();

        public List<Attach> getmAttachmentDescriptionsExistingOnServer() {
            return mAttachmentDescriptionsExistingOnServer;
        }

        public void setmAttachmentDescriptionsExistingOnServer(List<Attach> mAttachmentDescriptionsExistingOnServer) {
            this.mAttachmentDescriptionsExistingOnServer = mAttachmentDescriptionsExistingOnServer;
        }

        public ArrayList<MailAttacheEntry> getmInitialAttacheEntries() {
            return mInitialAttacheEntries;
        }

        public List<Integer> getmRemovedAttachedFileIndexes() {
            return mRemovedAttachedFileIndexes;
        }

        public ArrayList<MailAttacheEntry> getmAddedAttachments() {
            return mAddedAttachments;
        }

        private State(final ArrayList<MailAttacheEntry> mInitialAttacheEntries,
                      final List<Integer> mRemovedAttachedFileIndexes,
                      final ArrayList<MailAttacheEntry> mAddedAttachments,
                      final List<Attach> mAttachmentDescriptionsExistingOnServer) {
            this.mInitialAttacheEntries = mInitialAttacheEntries;
            this.mRemovedAttachedFileIndexes = mRemovedAttachedFileIndexes;
            this.mAddedAttachments = mAddedAttachments;
            this.mAttachmentDescriptionsExistingOnServer = mAttachmentDescriptionsExistingOnServer;
        }
    }

    /**
     * Reuses the State's lists directly. Removed entries are taken from the initial list at each
     * saved index, and indexes past its end are ignored.
     */
    public AttachmentsEditor(final State state) {

        mInitialAttacheEntries = state.getmInitialAttacheEntries();
        mRemovedAttachedFileIndexes = state.getmRemovedAttachedFileIndexes();
        mAddedAttachments = state.getmAddedAttachments();
        mAttachmentDescriptionsExistingOnServer = state.getmAttachmentDescriptionsExistingOnServer();
        for (Integer removedIndex : mRemovedAttachedFileIndexes) {
            if (removedIndex < mInitialAttacheEntries.size()) {
                mRemovedAttachments.add(mInitialAttacheEntries.get(removedIndex));
            }
        }
    }
}
