/*
 * Connects a regular folder's message list to its RecyclerView and routes every load request to
 * the folder listener. The constructor builds a RegularMailMessagesAdapter wrapped in an
 * EndlessRegularAdapter and installs the wrapper on the list. getMails, refreshMails and the
 * completion callback all end in FoldersListener.onFoldersChanged. A manual refresh calls onClear
 * on the same listener.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.EndlessRegularAdapter;
import ru.pelraro.fragments.adapter.RegularMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.FoldersListener;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.content.OnStartLoadingMessage;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

public class OrdinaryFolderController extends MailListController {
    private RegularMailMessagesAdapter mMailListAdapter;
    private EndlessRegularAdapter mEndlessRegularAdapter;
    private final FoldersListener mHeadersAccessor;
    /**
     * When the adapter reports a finished request, the start-loading callback fires first and then
     * getMails is called. That asks the folder listener for a new round of data.
     */
    private RegularMailMessagesAdapter.OnCompleteListener requestCompletedListener =
            new RegularMailMessagesAdapter.OnCompleteListener() {
                @Override
                public void onComplete() {
                    mStartLoading.onStartLoading();
                    getMails();
                }
            };
    private OnStartLoadingMessage mStartLoading;


    public OrdinaryFolderController(Context context, long folderId, RecyclerView listView,
                                    MailboxDataSource source, FoldersListener headersAccessor,
                                    OnStartLoadingMessage onStartLoadingListener) {
        // mHeadersAccessor must be set before setUpListView, because initMailsAdapter hands it to
        // both adapters.
        super(folderId, listView, context, source);
        this.mHeadersAccessor = headersAccessor;
        setUpListView();
        mStartLoading = onStartLoadingListener;
    }

    private EndlessAdapter initMailsAdapter() {
        // The inner adapter holds the messages and the completion listener. The endless wrapper
        // around it is what the RecyclerView actually shows.
        mMailListAdapter = new RegularMailMessagesAdapter(getContext(), getListener(), requestCompletedListener, mHeadersAccessor);
        mEndlessRegularAdapter = new EndlessRegularAdapter(getContext(), mMailListAdapter, mHeadersAccessor);
        getListView().setAdapter(mEndlessRegularAdapter);
        return mEndlessRegularAdapter;
    }

    @Override
    public BaseMailMessagesAdapter getMailsAdapter() {
        return mMailListAdapter;
    }

    @Override
    public EndlessAdapter getEndlessAdapter() {
        return mEndlessRegularAdapter;
    }

    public void setUpListView() {
        initMailsAdapter();
        // Data is requested at once only when the new adapter already reports items; an empty
        // adapter triggers no request here.
        if (mMailListAdapter.getItemCount() > 0) {
            getMails();
        }
    }

    @Override
    protected void getMails() {
        mHeadersAccessor.onFoldersChanged();
    }

    @Override
    protected void refreshMails() {
        getMails();
    }

    @Override
    protected void updateMails() {

    }

    @Override
    public void requestRefreshAction() {
        requestGetMailsAction();
    }

    @Override
    public String buildEditModeTitle(int totalCount, int selectedCount) {
        // The format string receives the selected count and then the total, so 3 selected of 20
        // gives the arguments (3, 20).
        return getContext().getString(R.string.select_messages_from_amount, selectedCount, totalCount);
    }

    @Override
    public void registerObserver(ResourceObserver observer) {
        // Observers are attached through the inner message adapter, not the endless wrapper.
        mMailListAdapter.attachObserver(observer);
    }

    @Override
    public void unregisterObserver(ResourceObserver observer) {
        if (mMailListAdapter != null) {
            // The adapter's no-argument detach is used, so it drops whatever observer the adapter
            // holds.
            mMailListAdapter.detachObserver();
        }
    }

    @Override
    public void requestRefreshActionManual() {
        mHeadersAccessor.onClear();
    }

}
