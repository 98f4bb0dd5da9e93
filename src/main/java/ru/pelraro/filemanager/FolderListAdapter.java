/*
 * Adapter for a spinner of folder names. The closed spinner shows only the selected entry's text.
 * The dropdown shows every entry indented by its position, and the last entry is highlighted as
 * the current folder. Text is bound only for non-null entries.
 */
package ru.pelraro.filemanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

import ru.filemanager.R;
import ru.pelraro.uikit.view.HighlightedTextView;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "FolderListAdapter")
public class FolderListAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    private static final Log LOG = Log.forClass(FolderListAdapter.class);
    private final List<String> items;
    private final int itemLayout;
    private final int dropDownLayout;

    public FolderListAdapter(Context context, int itemLayout, List<String> items, int dropDownLayout) {
        super(context, itemLayout, items);
        this.items = items;
        this.itemLayout = itemLayout;
        this.dropDownLayout = dropDownLayout;
    }

    @Override
    public View getView(int position, View cView, ViewGroup parent) {
        ItemViewHolder holder;

        if (cView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cView = inflater.inflate(itemLayout, null);
            holder = new ItemViewHolder();
            holder.iconView = (ImageView) cView.findViewById(R.id.folder_spinner_icon);
            holder.textView = (TextView) cView.findViewById(R.id.folder_spinner_text);
            cView.setTag(holder);
        } else {
            holder = (ItemViewHolder) cView.getTag();
        }

        String item = items.get(position);

        // A null entry leaves whatever text the view already shows.
        if (item != null)
            holder.textView.setText(item);

        return cView;
    }

    @Override
    public View getDropDownView(int position, View cView, ViewGroup parent) {
        DropDownViewHolder holder;

        if (cView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cView = inflater.inflate(dropDownLayout, parent, false);
            holder = new DropDownViewHolder();
            holder.iconView = (ImageView) cView.findViewById(R.id.folder_dropdown_icon);
            holder.textView = (HighlightedTextView) cView.findViewById(R.id.folder_dropdown_text);
            cView.setTag(holder);
        } else {
            holder = (DropDownViewHolder) cView.getTag();
        }

        bindDropDown(holder, position);

        // Deeper folders are indented further
        final int paddingSize = getContext().getResources().getDimensionPixelSize(R.dimen.folder_dropdown_padding);
        cView.setPadding((position + 1) * paddingSize, paddingSize, paddingSize, paddingSize);

        return cView;
    }

    private void bindDropDown(DropDownViewHolder holder, int position) {

        String item = items.get(position);

        if (item != null) {

            // The last entry is treated as the current folder and gets the highlighted text,
            // current-folder icon and its own text color. Every other entry gets the plain folder
            // icon and color.
            boolean isHighlighted = position == items.size() - 1;

            holder.textView.setText(item);
            holder.textView.setHighlighted(isHighlighted);

            if (isHighlighted) {
                holder.iconView.setImageResource(R.drawable.ic_folder_current);
                holder.textView.setTextColor(getContext().getResources().getColor(R.color.current_folder_text));
            } else {
                holder.iconView.setImageResource(R.drawable.ic_folder);
                holder.textView.setTextColor(getContext().getResources().getColor(R.color.folder_text));
            }
        }
    }

    private static class ItemViewHolder {
        ImageView iconView;
        TextView textView;
    }

    private static class DropDownViewHolder {
        HighlightedTextView textView;
        ImageView iconView;
    }
}
