/*
 * Base for controllers that load and show the messages of one folder in a RecyclerView. The public
 * request methods forward to the abstract getMails, refreshMails and updateMails that subclasses
 * supply. Observers are registered with the application-wide data manager, which is reached
 * through the context. The constructor is package-private, so subclasses must live in this
 * package.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

public abstract class MailListController {

    private final MailboxDataSource mListener;

    private final Context mContext;

    private final long mFolderId;

    private final RecyclerView mListView;

    MailListController(long folderId, RecyclerView listView, Context context, MailboxDataSource dataSource) {
        mListView = listView;
        mFolderId = folderId;
        mContext = context;
        mListener = dataSource;
    }

    public void requestGetMailsAction() {
        getMails();
    }

    public void requestRefreshAction() {
        refreshMails();
    }

    public void requestUpdateAction() {
        updateMails();
    }

    public long getFolderId() {
        return mFolderId;
    }

    public RecyclerView getListView() {
        return mListView;
    }

    public Context getContext() {
        return mContext;
    }

    public MailboxDataSource getListener() {
        return mListener;
    }

    public void registerObserver(ResourceObserver observer) {
        getDataManager().registerObserver(observer);
    }

    public void unregisterObserver(ResourceObserver observer) {
        getDataManager().unregisterObserver(observer);
    }

    /**
     * Fetches the manager again on every call by casting the application context to
     * MailApplication. The cast throws ClassCastException if the application object is of another
     * class.
     */
    private CommonDataManager getDataManager() {
        return ((MailApplication) mContext.getApplicationContext()).getDataManager();
    }

    protected abstract void updateMails();

    protected abstract void getMails();

    protected abstract void refreshMails();

    public abstract void requestRefreshActionManual();

    public abstract BaseMailMessagesAdapter getMailsAdapter();

    public abstract EndlessAdapter getEndlessAdapter();

    public abstract String buildEditModeTitle(int checkedPos, int allItemsCount);

}
