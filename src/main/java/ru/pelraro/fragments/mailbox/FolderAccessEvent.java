/*
 * Base for fragment access events tied to one folder id. Subclasses supply the list and message
 * adapters. When access is denied, the messages in the adapter from getAdapter are cleared.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.content.FragmentAccessEvent;

abstract class FolderAccessEvent<T extends AbstractAccessFragment> extends FragmentAccessEvent<T> {

    /**
     * Fixed at construction and read by subclasses through getFolderId.
     */
    private final long folderId;

    protected abstract EndlessAdapter getListAdapter();

    protected abstract BaseMailMessagesAdapter getAdapter();

    protected long getFolderId() {
        return folderId;
    }

    protected FolderAccessEvent(T fragment, long folderId) {
        super(fragment);
        this.folderId = folderId;
    }

    @Override
    public boolean onCancelled() {
        return false;
    }

    @Override
    public void onAccessDenied() {
        getAdapter().clearMessages();
    }
}
