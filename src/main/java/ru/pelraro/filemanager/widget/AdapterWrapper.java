/*
 * Wraps another ListAdapter and forwards every query to it unchanged: items, count, view types,
 * enabled state, views and ids. It also re-broadcasts the inner adapter's change and invalidation
 * events as its own. The constructor links the two by storing the adapter and registering an
 * observer on it, so list views that observe the wrapper refresh when the inner data changes.
 * getWrappedAdapter returns the typed inner adapter to callers.
 */
package ru.pelraro.filemanager.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AdapterWrapper<T")
public class AdapterWrapper<T extends ListAdapter> extends BaseAdapter {
    private static final Log log = Log.forClass(AdapterWrapper.class);

    private T wrappedAdapter = null;

    /**
     * The adapter must not be null, because the observer is registered on it at once. Each wrapper
     * adds one observer to the adapter it wraps.
     */
    public AdapterWrapper(final T adapter) {
        this.wrappedAdapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public Object getItem(int position) {
        return wrappedAdapter.getItem(position);
    }

    @Override
    public int getCount() {
        return wrappedAdapter.getCount();
    }

    @Override
    public int getViewTypeCount() {
        return wrappedAdapter.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return wrappedAdapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return wrappedAdapter.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrappedAdapter.getView(position, convertView, parent);
    }

    @Override
    public long getItemId(int position) {
        return wrappedAdapter.getItemId(position);
    }

    public T getWrappedAdapter() {
        return wrappedAdapter;
    }
}
