/*
 * Builds the pager adapter used while reading search results. It creates a SearchMessagesAdapter
 * with no data source and an AccessCallBackHolder on the activity, and wraps it in a SearchAdapter
 * with searchFlag false and minCount 0. That chain goes to EndlessViewPagerAdapter together with
 * the activity's fragment manager and the header info. Row binding is empty, and header changes
 * are ignored.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailboxSearchListener;
import ru.pelraro.mailbox.MailboxDataSource;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.ui.ReadSearchActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "EndlessViewPagerAdapterInterface")
public class EndlessSearchViewPagerAdapter extends EndlessViewPagerAdapter<EndlessSearchAdapter> {

    public EndlessSearchViewPagerAdapter(ReadSearchActivity activity, MailViewFragment.HeaderInfo<?> args, MailboxSearch mailboxSearch, MailboxSearchListener searchCallbacks) {
        super(activity.getSupportFragmentManager(), args, createAdapter(activity, mailboxSearch, searchCallbacks));
    }

    /**
     * Static because it runs inside the super(...) argument list, before the instance exists.
     */
    private static EndlessSearchAdapter createAdapter(ReadSearchActivity activity, MailboxSearch mailboxSearch, MailboxSearchListener searchCallbacks) {
        SearchMailMessagesAdapter baseAdapter = new SearchMessagesAdapter(
                null,
                activity,
                new AccessCallBackHolder(activity, null)
        );
        // With false and 0, each footer bind requests the current count plus 60, and the online
        // footer shows the search label without a spinner.
        return new SearchAdapter(
                activity,
                baseAdapter,
                mailboxSearch,
                false,
                0,
                searchCallbacks
        );
    }

    /**
     * Adds nothing to EndlessSearchAdapter.
     */
    private static class SearchAdapter extends EndlessSearchAdapter {

        public SearchAdapter(Context context, SearchMailMessagesAdapter baseAdapter, MailboxSearch search, boolean searchFlag, int minCount, MailboxSearchListener searchCallbacks) {
            super(context, baseAdapter, search, searchFlag, minCount, searchCallbacks);
        }
    }

    private static class SearchMessagesAdapter extends SearchMailMessagesAdapter {

        public SearchMessagesAdapter(MailboxDataSource dataSource, Context context, AccessCallBackHolder holder) {
            super(dataSource, context, holder);
        }

        @Override
        public void bindHolder(BaseMailMessagesAdapter.MessageHolder holder, int position) {
        }

        /**
         * Calls only the empty bindHolder, so superclass binding is skipped and rows stay
         * unfilled.
         */
        @Override
        public void onBindViewHolder(BaseMailMessagesAdapter.MessageHolder holder, int position) {
            bindHolder(holder, position);
        }
    }

    /**
     * No-op, unlike the mail pager, which resets the inner adapter's observer here.
     */
    @Override
    public void onHeadersChanged() {
    }
}
