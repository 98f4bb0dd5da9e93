/*
 * Abstract folder event that, once access is granted, asks the data manager for headersCount more
 * message headers of its folder. It passes the fragment's adapter, itself as the callback and the
 * request initiator.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "RequestMoreHeadersEvent")
abstract class RequestMoreHeadersEvent<T extends AbstractAccessFragment> extends FolderAccessEvent<T> {
    private static final Log LOG = Log.forClass(RequestMoreHeadersEvent.class);
    private final RequestInitiator requestInitiator;
    private final int headersCount;

    protected RequestMoreHeadersEvent(T fragment, int headersCount, long folderId, RequestInitiator initiator) {
        super(fragment, folderId);
        requestInitiator = initiator;
        this.headersCount = headersCount;
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        // The adapter must be a RegularMailMessagesAdapter, or this cast throws
        // ClassCastException.
        final RegularMailMessagesAdapter adapter = (RegularMailMessagesAdapter) getAdapter();
        getDataManager().getMailHeader(holder, getFolderId(), headersCount, adapter, this, requestInitiator);
    }

}
