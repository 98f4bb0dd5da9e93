/*
 * Drives a message list for a virtual folder, whose contents come from a mailbox search rather
 * than a stored folder. Construction builds a SearchMailMessagesAdapter inside an
 * EndlessSearchAdapter and signals that loading has begun. Each fetch sends a MailboxSearch for
 * this folder id to the MailboxSearchListener. Only the requested item count changes between
 * getMails, refreshMails and updateMails.
 */
package ru.pelraro.mailbox.content.folders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.EndlessAdapter;
import ru.pelraro.fragments.adapter.EndlessSearchAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailboxSearchListener;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.OnStartLoadingMessage;

public class VirtualFolderController extends MailListController {
    private SearchMailMessagesAdapter mMailListAdapter;
    private EndlessSearchAdapter mEndlessSearchAdapter;
    private final int mInitialOffset;
    private final MailboxSearchListener mSearcher;
    private OnStartLoadingMessage mOnStartLoadingMessage;

    public VirtualFolderController(Context context, long folderId, RecyclerView listView, MailboxDataSource source, int initialOffset, MailboxSearchListener searcher,
                                   OnStartLoadingMessage onStartLoadingListener) {
        super(folderId, listView, context, source);
        this.mInitialOffset = initialOffset;
        this.mSearcher = searcher;
        this.mOnStartLoadingMessage = onStartLoadingListener;
        // initMailsAdapter reads mInitialOffset, mSearcher and mOnStartLoadingMessage, so it has
        // to run after all three are assigned.
        initMailsAdapter();
    }

    public EndlessAdapter initMailsAdapter() {
        // The Context must implement AccessibilityErrorDelegate, otherwise this cast throws
        // ClassCastException.
        mMailListAdapter = new SearchMailMessagesAdapter(getListener(), getContext(), new AccessCallBackHolder(
                (AccessibilityErrorDelegate) getContext(), null));
        mEndlessSearchAdapter = new EndlessSearchAdapter(getContext(), mMailListAdapter, getMailBoxSearch(),
                true, mInitialOffset, mSearcher);
        getListView().setAdapter(mEndlessSearchAdapter);
        // Loading is announced as soon as the adapter is attached.
        mOnStartLoadingMessage.onStartLoading();
        return mEndlessSearchAdapter;
    }

    @Override
    public BaseMailMessagesAdapter getMailsAdapter() {
        return mMailListAdapter;
    }

    @Override
    public EndlessAdapter getEndlessAdapter() {
        return mEndlessSearchAdapter;
    }

    @Override
    protected void getMails() {
        // Asks for the initial offset plus 60 results; with an offset of 40 the search requests
        // 100.
        mSearcher.onSearch(getMailBoxSearch(), mInitialOffset + 60);
    }

    @Override
    protected void refreshMails() {
        // A refresh always asks for the first 60 results, whatever the initial offset.
        mSearcher.onSearch(getMailBoxSearch(), 60);
    }

    @Override
    public void requestRefreshActionManual() {
      refreshMails();
    }

    @Override
    protected void updateMails() {
        // Re-runs the search for as many items as the list already holds, so 35 shown messages
        // request 35.
        mSearcher.onSearch(getMailBoxSearch(), mMailListAdapter.getItemCount());
    }

    @Override
    public String buildEditModeTitle(int totalCount, int selectedCount) {
        // Only the selected count is shown; totalCount is ignored for search results.
        return getContext().getString(R.string.selected, selectedCount);
    }

    private MailboxSearch getMailBoxSearch(){
        return MailboxSearch.forVirtualFolder(getFolderId());
    }
}
