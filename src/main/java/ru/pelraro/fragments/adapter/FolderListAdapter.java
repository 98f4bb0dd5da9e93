/*
 * Shows a fixed list of SectionedMenuAdapter.MenuItem2 entries, each row an icon on the left and
 * the title with an optional badge drawable on its right. The list is passed in once and read by
 * position; the adapter never changes it.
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

public class FolderListAdapter extends BaseAdapter {
    private final Context context;

    private final LayoutInflater inflater;

    private List<SectionedMenuAdapter.MenuItem2> folders;

    public FolderListAdapter(Context context, List<SectionedMenuAdapter.MenuItem2> folders) {
        this.context = context;
        this.folders = folders;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated without a parent; recycled rows are reused, but their child views are
            // looked up again on each bind.
            view = inflater.inflate(R.layout.folder_list_item, null);
        }
        ((ImageView) view.findViewById(R.id.left_icon)).setImageResource(getFolder(position).iconRes);

        int badge = getFolder(position).badgeRes;
        TextView text = (TextView) view.findViewById(R.id.text);
        text.setText(getFolder(position).title);
        // A badgeRes of 0 means no drawable, which is what the three-argument MenuItem2
        // constructor supplies.
        text.setCompoundDrawablesWithIntrinsicBounds(0, 0, badge, 0);
        return view;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int index) {
        return getFolder(index);
    }

    public SectionedMenuAdapter.MenuItem2 getFolder(int index) {
        return folders.get(index);
    }

    @Override
    public long getItemId(int index) {
        // Every row reports the same id, 0.
        return 0;
    }
}
