/*
 * Decides whether a folder's message list should keep offering to load more headers. After an auth
 * check, it compares the folder's message count with the number of items the adapter already
 * holds, and turns the list adapter's loading on or off.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CheckMoreHeadersEvent")
abstract class CheckMoreHeadersEvent<T extends AbstractAccessFragment> extends FolderAccessEvent<T> {

    private static final Log LOG = Log.forClass(CheckMoreHeadersEvent.class);

    protected CheckMoreHeadersEvent(T fragment, long folderId) {
        super(fragment, folderId);
    }

    @Override
    public void access(AccessCallBackHolder holder) throws AccessibilityException {
        getDataManager().checkAuthAccessOrThrow();
        MailBoxFolder folder = getDataManager().getFolder(holder, getFolderId());
        int realCount = folder != null ? folder.getMessagesCount() : 0;
        int adapterCount = getAdapter().getItemCount();
        // If the folder is found, loading stays on only when it has more messages than are shown
        // (50 > 20 enables it); a missing folder also enables loading.
        getListAdapter().setLoadingEnabled(realCount > adapterCount || folder == null);
        onEventComplete();
    }

    @Override
    public boolean onCancelled() {
        // A cancelled check turns loading off.
        getListAdapter().setLoadingEnabled(false);
        return false;
    }
}
