/*
 * Shows a list of ChoiceItems, each as a row with a title and an icon taken from the item. The
 * title and an optional view tag are resolved against the inflater's context. The list passed to
 * the constructor is held by reference, not copied.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.ctrl.dialogs.ChoiceDialog.ChoiceItem;

public class ItemListAdapter<T extends ChoiceItem> extends BaseAdapter {

    private final List<T> items;
    private final LayoutInflater inflater;

    public LayoutInflater getInflater() {
        return inflater;
    }

    public List<T> getItems() {
        return items;
    }

    public ItemListAdapter(Context context, List<T> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // Count and lookup go through getItems(), which a subclass can override.
        return getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public T getItemAt(int position) {
        return getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated without a parent, so the root's layout parameters from the XML
            // are not applied.
            convertView = getInflater().inflate(R.layout.add_attach_action, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.add_attach_action);
        ImageView icon = (ImageView) convertView.findViewById(R.id.add_attach_icon);

        ChoiceItem item = items.get(position);
        title.setText(item.getTitle(getInflater().getContext()));
        icon.setImageResource(item.getIconResId());
        // When the item supplies no tag, the view's existing tag is left as it was.
        if (item.getTag(getInflater().getContext()) != null) {
            convertView.setTag(item.getTag(getInflater().getContext()));
        }

        return convertView;
    }
}
