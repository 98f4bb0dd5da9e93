/*
 * Wraps a RecyclerView adapter and forwards view creation, binding, attach, detach, recycle, view
 * types, ids and counts to it. Every change event from the wrapped adapter becomes a full
 * notifyDataSetChanged on this wrapper. Between lockUpdates and the matching unlockUpdates, those
 * events are collapsed into one refresh that is delivered on the last unlock. Locks nest through a
 * counter. The observer is registered in the constructor and detached only by unregisterObserver.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.AdapterDataObserver;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.ViewGroup;

public class LockableAdapter<T extends ViewHolder> extends Adapter<T> {
    private final Adapter<T> wrapped;
    /**
     * Built through the overridable createObserver, so a subclass can supply its own observer
     * type.
     */
    private final LockableAdapter<T>.WrappedDataObserver observer;
    private int lockCount;
    private boolean pendingNotify;

    /**
     * Called from this class's constructor, so an override runs before the subclass's own fields
     * are initialized.
     */
    protected WrappedDataObserver createObserver() {
        return new WrappedDataObserver();
    }

    /**
     * Each kind of range event is reduced to a full refresh, so position and count details are
     * dropped.
     */
    public class WrappedDataObserver extends AdapterDataObserver {

        @Override
        public void onChanged() {
            notifyIfUnlocked();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyIfUnlocked();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyIfUnlocked();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyIfUnlocked();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyIfUnlocked();
        }
    }

    public LockableAdapter(Adapter<T> wrapped) {
        this.wrapped = wrapped;
        observer = createObserver();
        wrapped.registerAdapterDataObserver(observer);
    }

    public void unregisterObserver() {
        wrapped.unregisterAdapterDataObserver(observer);
    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        wrapped.onBindViewHolder(holder, position);
    }

    @Override
    public void onViewAttachedToWindow(T holder) {
        wrapped.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(T holder) {
        wrapped.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(T holder) {
        wrapped.onViewRecycled(holder);
    }

    @Override
    public int getItemViewType(int position) {
        return wrapped.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Only the id lookup is forwarded; RecyclerView's hasStableIds is final, so stable ids
        // have to be enabled on this wrapper itself.
        return wrapped.getItemId(position);
    }

    @Override
    public int getItemCount() {
        return wrapped.getItemCount();
    }

    protected Adapter<T> getWrappedAdapter() {
        return wrapped;
    }

    /**
     * Notifies at once, or defers the notification until the last unlock while locked.
     */
    public void notifyIfUnlocked() {
        if (lockCount > 0) {
            // While locked, the change is only recorded, and any number of events yields a single
            // refresh at unlock.
            pendingNotify = true;
        } else {
            notifyDataSetChanged();
        }
    }

    public void lockUpdates() {
        lockCount++;
    }

    /**
     * For example, lock twice, get a change, then unlock: the count goes 1 and nothing fires, and
     * the next unlock takes it to 0 and fires one refresh.
     */
    public void unlockUpdates() {
        lockCount--;
        if (lockCount < 0) {
            throw new IllegalStateException("Unlock count more than lock");
        }
        if (pendingNotify && lockCount == 0) {
            notifyDataSetChanged();
            // Cleared after the refresh, so the next locked period starts with nothing pending.
            pendingNotify = false;
        }
    }

}
