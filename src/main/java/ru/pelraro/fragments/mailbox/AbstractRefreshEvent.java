/*
 * Folder event that, when accessed, asks the data manager to refresh the mail headers of its
 * folder. It passes itself as the completion callback, together with the RequestInitiator given at
 * construction.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;

abstract class AbstractRefreshEvent<T extends AbstractAccessFragment> extends FolderAccessEvent<T> {

    private final RequestInitiator requestInitiator;

    protected AbstractRefreshEvent(T fragment, long folder, RequestInitiator requestInitiator) {
        super(fragment, folder);
        this.requestInitiator = requestInitiator;
    }

    @Override
    public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
        getDataManager().refreshMailHeaders(accessCallBackHolder, getFolderId(), this, requestInitiator);
    }
}
