/*
 * Endless adapter for search results. Binding the footer row asks searchCallbacks to run the
 * search again with a limit 60 above the current count, then draws the footer. The footer is drawn
 * with the cache flag false, progress force-hidden and searchFlag as the force-show flag.
 * Attaching is not overridden, so the base still starts a LoadMoreTask then; because loadMore
 * returns true, the footer stays enabled.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.fragments.mailbox.MailboxSearchListener;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "EndlessSearchAdapter")
public class EndlessSearchAdapter extends EndlessAdapter<SearchMailMessagesAdapter> {

    private static final Log log = Log.forClass(EndlessSearchAdapter.class);

    private final MailboxSearchListener searchCallbacks;
    private final Context context;
    private final MailboxSearch search;
    private final boolean searchFlag;
    /**
     * Lower bound for the size passed to onSearch.
     */
    private final int minCount;

    public EndlessSearchAdapter(Context context, SearchMailMessagesAdapter baseAdapter, MailboxSearch search, boolean searchFlag, int minCount, MailboxSearchListener searchCallbacks) {
        super(baseAdapter);
        this.context = context;
        this.search = search;
        this.searchFlag = searchFlag;
        this.minCount = minCount;
        this.searchCallbacks = searchCallbacks;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            // Example: 25 results and minCount 0 request 85; 0 results and minCount 40 request
            // 100.
            searchCallbacks.onSearch(search, Math.max(getWrappedAdapter().getItemCount(), minCount) + 60);
            bindFooter(holder);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    private void bindFooter(RecyclerView.ViewHolder holder) {
        // Online, the footer shows a spinner only when searchFlag is true and otherwise the search
        // label. Offline, it always shows the no-connection state with retry, because the cache
        // flag is false.
        AdditionalLoadingFooter.bindLoadingFooter(holder.itemView, context, false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline taps do nothing. Online, the data is refreshed before the search is
                // requested again with the same size rule as in onBindViewHolder.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    notifyDataSetChanged();
                    searchCallbacks.onSearch(
                            search,
                            Math.max(getWrappedAdapter().getItemCount(), minCount) + 60
                    );
                }
            }
        }, true, searchFlag);
    }

    @Override
    protected boolean loadMore() {
        return true;
    }

    @Override
    protected void onLoadSuccess() {
    }

    @Override
    protected View createLoadingView(ViewGroup parent) {
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.additional_loading_layout, parent, false);
    }
}
