/*
 * Wraps another RecyclerView adapter and appends one footer row while loading is enabled. Binding
 * or attaching that footer starts a LoadMoreTask. The task runs loadMore() on a worker thread and
 * stores its boolean in loadingEnabled, which decides whether the footer row still exists. Back on
 * the UI thread it calls onLoadSuccess, or onLoadError for a thrown exception, then clears
 * loadingView and asks the lockable base to notify if it is unlocked. Subclasses supply the
 * loading view, the load itself and the success hook.
 */
package ru.pelraro.fragments.adapter;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.I, tag = "EndlessAdapter")
@SuppressWarnings("unchecked")
public abstract class EndlessAdapter<T extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> extends LockableAdapter<RecyclerView.ViewHolder> {

    private static final Log log = Log.forClass(EndlessAdapter.class);

    /**
     * The same shift is added in getItemViewType and removed in onCreateViewHolder: wrapped type 3
     * is reported as 4 and arrives back as 3.
     */
    private static final int ITEM_VIEW_TYPE_LOADING = 0;

    /**
     * Footer view from the latest bind or attach; it is handed to onLoadError and cleared after
     * each load finishes.
     */
    private View loadingView = null;

    /**
     * Atomic because it is written from doInBackground and read on the UI thread. It starts true,
     * so a new adapter shows the footer at once.
     */
    private AtomicBoolean loadingEnabled = new AtomicBoolean(true);

    // Runs loadMore() off the UI thread; its result decides whether the loading footer stays
    class LoadMoreTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(Exception e) {
            onLoaded(e);
        }

        /**
         * Exceptions are returned, not thrown, so onPostExecute can see them; when loadMore
         * throws, loadingEnabled keeps its previous value.
         */
        protected Exception loadInBackground(Void... params) {
            Exception exception = null;
            try {
                loadingEnabled.set(loadMore());
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        protected void onLoaded(Exception exception) {
            if (exception == null) {
                onLoadSuccess();
            } else {
                // With the default onLoadError, which returns false, a failed load removes the
                // footer row from the next count.
                loadingEnabled.set(onLoadError(loadingView, exception));
            }
            loadingView = null;
            notifyIfUnlocked();
        }
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public EndlessAdapter(T baseAdapter) {
        super((RecyclerView.Adapter) baseAdapter);
        // Stable ids follow the wrapped adapter; the footer's fixed id in getItemId keeps it apart
        // from the wrapped rows.
        setHasStableIds(baseAdapter.hasStableIds());
    }

    public void setLoadingEnabled(boolean enabled) {
        loadingEnabled.set(enabled);
        // The footer row appears or disappears with this flag, so the change is announced through
        // the lock-aware notify.
        notifyIfUnlocked();
    }

    protected boolean isLoadingEnabled() {
        return loadingEnabled.get();
    }

    protected boolean onLoadError(View loadingView, Exception exception) {
        return false;
    }

    protected abstract boolean loadMore();

    protected abstract void onLoadSuccess();

    protected abstract View createLoadingView(ViewGroup parent);

    public T getInnerAdapter() {
        return (T) getWrappedAdapter();
    }

    @Override
    public int getItemCount() {
        // Example: 20 wrapped items give 21 rows while enabled, with the footer at position 20.
        return loadingEnabled.get() ? super.getItemCount() + 1 : super.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return position == super.getItemCount() ? Long.MIN_VALUE : super.getItemId(position);
    }

    // The loading footer takes type 0, so the wrapped adapter's view types are shifted by one
    @Override
    public int getItemViewType(int position) {
        return position == getWrappedAdapter().getItemCount() ? ITEM_VIEW_TYPE_LOADING : super.getItemViewType(position) + ITEM_VIEW_TYPE_LOADING + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == ITEM_VIEW_TYPE_LOADING
                ? new LoadingViewHolder(createLoadingView(parent))
                : super.onCreateViewHolder(parent, viewType - ITEM_VIEW_TYPE_LOADING - 1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Each bind of the footer starts a new LoadMoreTask.
        if (holder.getItemViewType() == ITEM_VIEW_TYPE_LOADING) {
            loadingView = holder.itemView;
            new LoadMoreTask().execute();
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Attaching also starts a load, so a footer that scrolls back into view without being
        // rebound still triggers loadMore.
        if (holder.getItemViewType() == ITEM_VIEW_TYPE_LOADING) {
            loadingView = holder.itemView;
            new LoadMoreTask().execute();
        } else {
            super.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // Footer holders are not forwarded to the wrapped adapter, which never created them.
        if (holder.getItemViewType() != ITEM_VIEW_TYPE_LOADING) {
            super.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() != ITEM_VIEW_TYPE_LOADING) {
            super.onViewRecycled(holder);
        }
    }
}
