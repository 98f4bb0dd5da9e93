/*
 * Attachment list adapter whose item views report taps to an OnItemClickListener as adapter
 * positions. It keeps the base layout and binding and only supplies a ClickableViewHolder. That
 * holder registers itself as the click handler of the whole item view when it is created.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.W, tag = "AccountsAdapter")
public class ClickableAttachAdapter<T extends AttachInformation> extends BaseAttachAdapter {

    private final OnItemClickListener listener;

    public ClickableAttachAdapter(Context context, List<T> items, OnItemClickListener listener) {
        super(context, items);
        this.listener = listener;
    }

    protected ClickableViewHolder createClickHolder(View view) {
        return new ClickableViewHolder(view, listener);
    }

    @Override
    protected AttachmentViewBinder.AttachViewHolder createHolder(View view) {
        return createClickHolder(view);
    }

    public static class ClickableViewHolder extends AttachmentViewBinder.AttachViewHolder implements View.OnClickListener {

        private final OnItemClickListener listener;

        public ClickableViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getPosition is read at click time, so the listener gets the holder's current
            // position, not an entry, and must look the item up itself.
            listener.onItemClick(getPosition());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
