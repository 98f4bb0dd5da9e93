/*
 * Endless adapter for the regular mail list. The footer row is drawn by AdditionalLoadingFooter,
 * and these overrides never call the base footer handling, so no LoadMoreTask starts from here.
 * Paging is instead driven by updateLastPosition, which runs on every bind and attach and asks the
 * inner adapter for the next page near the end of the list. All of this depends on the inner
 * adapter's cache-loaded flag and on network state. Data-change notifications reach
 * callbacks.onUpdate before the base observer handles them.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.FoldersListener;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

@SuppressWarnings("deprecation")
@Log.LogConfig(level = Log.Level.V, tag = "EndlessRegularAdapter")
public class EndlessRegularAdapter extends EndlessAdapter<RegularMailMessagesAdapter> {

    private static final Log log = Log.forClass(EndlessRegularAdapter.class);

    private final Context context;
    final FoldersListener callbacks;
    /**
     * Highest position seen so far; -1 means none yet. It is decremented once when the cache flag
     * first flips to true.
     */
    private int lastPosition = -1;

    public EndlessRegularAdapter(Context context, RegularMailMessagesAdapter baseAdapter, FoldersListener callbacks) {
        super(baseAdapter);
        this.context = context;
        this.callbacks = callbacks;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Runs before dispatch, so every bound row, the footer included, can trigger a page
        // request.
        updateLastPosition(position);
        if (holder.getItemViewType() == 0) {
            bindFooter(holder);
            // A footer at position 0 means the list is empty, and then no Flurry event is logged.
            if (position > 0) {
                Flurry.logMessageListGetMore();
            }
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    protected void onLoadSuccess() {
    }

    private void bindFooter(RecyclerView.ViewHolder holder) {
        // isCacheLoaded's result is passed as the footer's cache-loaded flag.
        AdditionalLoadingFooter.bindLoadingFooter(holder.itemView, context, getInnerAdapter().isCacheLoaded(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoadingEnabled(true);
                updateLastPosition(getWrappedAdapter().getItemCount());
            }
        }, false, false);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        updateLastPosition(holder.getPosition());
        if (holder.getItemViewType() == 0) {
            bindFooter(holder);
        } else {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    protected View createLoadingView(ViewGroup parent) {
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.additional_loading_layout, parent, false);
    }

    @Override
    protected boolean loadMore() {
        return true;
    }

    /**
     * Example: cache loaded, loading enabled, lastPosition 5, inner count 26. Binding position 16
     * raises lastPosition to 16, and 16 + 10 equals 26, so the next page is requested. Binding 17
     * afterwards does not match. Because the test is an exact equality, jumping from 15 to 18
     * skips the request unless isRefreshing is set.
     */
    private void updateLastPosition(int position) {
        boolean isRefreshing = false;
        // Does nothing when offline and isCacheLoaded is false.
        if (getInnerAdapter().isCacheLoaded() || NetworkUtils.isNetworkAvailable(context)) {
            // On the first online pass without a cache, the flag is set and lastPosition is
            // lowered by one. Example: lastPosition 4 and position 4 give 3 < 4, so a forced
            // request still happens.
            if (!getInnerAdapter().isCacheLoaded()) {
                getInnerAdapter().setCacheLoaded(true);
                --lastPosition;
                isRefreshing = true;
            }
            // An empty list with nothing seen yet also forces a request.
            if (lastPosition < 0 && getInnerAdapter().getMessages().isEmpty()) {
                isRefreshing = true;
            }
            if (lastPosition < position) {
                lastPosition = position;
                if (isLoadingEnabled()) {
                    // The count here is the inner adapter's own, without the footer row.
                    if (lastPosition + 10 /*threshold*/ == getInnerAdapter().getItemCount() || isRefreshing) {
                        getInnerAdapter().requestNextPage();
                    }
                }
            }
        }
    }

    @Override
    protected WrappedDataObserver createObserver() {
        return new WrappedDataObserver() {
            @Override
            public void onChanged() {
                // Listeners hear of the change before the wrapped observer processes it.
                callbacks.onUpdate();
                super.onChanged();
            }
        };
    }

    @Override
    public void unregisterObserver() {
        super.unregisterObserver();
        // Detaches the inner adapter's own observer as well as the wrapper's.
        getInnerAdapter().detachObserver();
    }
}
