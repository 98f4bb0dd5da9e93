/*
 * Shows attachments in a RecyclerView with a delete button on each item and reports taps on that
 * button to an OnDeleteListener. Item views are the base attach layout with the close-button
 * layout inflated into them. Every holder is a DeleteViewHolder, so both bindItem overloads and
 * onBindViewHolder cast to it. Binding first fills the file info through the base class and then
 * tags the delete button with the attachment. The click handler reads that tag back, so the tag
 * set at bind time decides which entry the listener receives.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.auth.util.AuthUtils;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.W, tag = "AccountsAdapter")
public class AttachDeleteAdapter extends BaseAttachAdapter {

    private final OnDeleteListener listener;
    /**
     * Extra touch area in pixels added around the delete button on each bind, read once from a
     * dimension resource.
     */
    private final int deleteTapArea;

    public AttachDeleteAdapter(Context context, List<MailAttacheEntry> items, OnDeleteListener listener) {
        super(context, items);
        // Stable ids come from each entry's hashCode, through getItemId below.
        setHasStableIds(true);
        this.listener = listener;
        deleteTapArea = context.getResources().getDimensionPixelSize(R.dimen.attach_delete_expand_tap_area);
    }

    @Override
    public long getItemId(int position) {
        MailAttacheEntry item = (MailAttacheEntry) getItem(position);
        return item.hashCode();
    }

    @Override
    protected ViewGroup inflateItemView(LayoutInflater inflater, ViewGroup parent) {
        ViewGroup list_item = super.inflateItemView(inflater, parent);
        // Inflates the close button as a child of the item root, which is what gives
        // DeleteViewHolder its attachment_delete_btn view.
        inflater.inflate(R.layout.attach_item_close_button, list_item);
        return list_item;
    }

    protected DeleteViewHolder createDeleteHolder(View view) {
        return new DeleteViewHolder(view, listener);
    }

    @Override
    protected AttachmentViewBinder.AttachViewHolder createHolder(View view) {
        return createDeleteHolder(view);
    }

    public void bindItem(DeleteViewHolder holder, int position) {
        super.bindItem(holder, position);
        bindDeleteButton(holder, getItem(position));
    }

    private void bindDeleteButton(DeleteViewHolder holder, AttachInformation item) {
        AuthUtils.expandTouchArea(holder.deleteButton, deleteTapArea);
        // Re-tagging on each bind keeps a recycled holder's button pointing at its current entry
        // rather than the one it showed before.
        holder.deleteButton.setTag(item);
    }

    @Override
    public void bindItem(AttachmentViewBinder.AttachViewHolder holder, int position) {
        // Every holder here comes from createDeleteHolder, so this cast holds.
        bindItem((DeleteViewHolder) holder, position);
    }

    public static class DeleteViewHolder extends AttachmentViewBinder.AttachViewHolder implements View.OnClickListener {

        private final OnDeleteListener listener;
        private final View deleteButton;

        public DeleteViewHolder(View itemView, OnDeleteListener listener) {
            super(itemView);
            this.listener = listener;
            deleteButton = itemView.findViewById(R.id.attachment_delete_btn);
            deleteButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The tag is the item set in bindDeleteButton, cast back to the entry type the
            // listener expects.
            MailAttacheEntry entry = (MailAttacheEntry) v.getTag();
            listener.onDeleteClick(entry);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // RecyclerView calls this path, so it also routes through the delete-aware bindItem.
        bindItem((DeleteViewHolder) holder, position);
    }

    public interface OnDeleteListener {
        void onDeleteClick(MailAttacheEntry entry);
    }
}
