/*
 * Base RecyclerView adapter for attachment lists. It inflates the attach_item layout, asks the
 * subclass to wrap it in a holder through createHolder, and binds each position by handing the
 * holder and item to a shared AttachmentViewBinder. Subclasses change the item view by overriding
 * inflateItemView and add behaviour by overriding bindItem. setItems swaps the whole list and
 * triggers a full refresh.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.W, tag = "AccountsAdapter")
public abstract class BaseAttachAdapter<T extends AttachInformation, H extends AttachmentViewBinder.AttachViewHolder> extends RecyclerView.Adapter {

    private final Log logger = Log.forClass(BaseAttachAdapter.class);
    private final AttachmentViewBinder binder;
    /**
     * Held by reference; changes made to this list outside setItems are not reported to
     * RecyclerView.
     */
    private List<T> items;
    protected final LayoutInflater inflater;

    public BaseAttachAdapter(Context context, List<T> items) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        binder = new AttachmentViewBinder(context);
    }

    protected abstract H createHolder(View view);

    public H createItemViewHolder(ViewGroup parent, int viewType) {
        return createHolder(inflateItemView(inflater, parent));
    }

    protected ViewGroup inflateItemView(LayoutInflater inflater, ViewGroup parent) {
        // attachToRoot is false, so the parent's layout params still apply while RecyclerView adds
        // the view itself.
        return (ViewGroup) inflater.inflate(R.layout.attach_item, parent, false);
    }

    public void bindItem(H holder, int position) {
        binder.bindHolder(holder, items.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Unchecked cast that relies on onCreateViewHolder having built holders of type H.
        bindItem((H) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id; AttachDeleteAdapter replaces this with the entry's hash
        // code.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }
}
