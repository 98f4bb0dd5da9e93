/*
 * Each non-empty section adds its items, preceded by a header row when it has one, while an empty
 * section adds nothing, not even its header. View type 0 is used for headers, and each section's
 * child types follow in one block after the previous sections' blocks. Every lookup walks the
 * sections in order and subtracts each section's size from the position until it falls inside one.
 * Observers registered here are passed to every section's adapter too, so sections must be added
 * before the list registers. Subclasses supply the header view.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list of sections, each with an optional header.
 */
public abstract class MailItemAnimator extends BaseAdapter {
    private Context context;

    /**
     * Pairs a child adapter with a header title and a flag for whether to show the header; the
     * one-argument form has no header and an empty title.
     */
    public static class Section2 {

        private final boolean hasHeader;
        protected final Adapter adapter;
        private final String title;

        public Section2(String title, Adapter adapter) {
            this(title, adapter, true);
        }

        public Section2(String title, Adapter adapter, boolean hasHeader) {
            this.title = title;
            this.adapter = adapter;
            this.hasHeader = hasHeader;
        }

        public Section2(Adapter adapter) {
            this("", adapter, false);
        }
    }

    protected List<Section2> sections = new ArrayList<Section2>();
    /**
     * Static and shared by all instances, so headers are always type 0 and child blocks start at
     * 1.
     */
    private static int headerViewType = 0;

    protected abstract View createHeaderView(String sectionTitle, int section, View convertView, ViewGroup parent);

    public MailItemAnimator(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addSection(Section2 section) {
        sections.add(section);
    }

    public int getViewTypeCount() {
        // Starts at one for the header type, so sections with 1 and 2 child types give 4 in total.
        int total = 1;
        for (Section2 section2 : sections) {
            total += section2.adapter.getViewTypeCount();
        }
        return total;
    }

    /**
     * Example with section A (header, 2 items, 1 type) and section B (header, 3 items, 2 types):
     * position 0 is A's header, type 0; position 2 is A's child 1, type 1; position 3 becomes 0 in
     * B, B's header, type 0; position 5 is B's child 1, type 2 plus that child's own type.
     */
    public int getItemViewType(int position) {
        int type = headerViewType + 1;
        for (Section2 section2 : sections) {
            int size = section2.adapter.getCount();
            if (size == 0){
                // Empty sections still advance the type base, so each section's block of types
                // stays fixed whatever the item counts are.
                type+=section2.adapter.getViewTypeCount();
                continue;
            }
            if (position == 0 && section2.hasHeader)
                return headerViewType;

            if (section2.hasHeader)
                size++;
            if (position < size) {
                int child = section2.hasHeader ? position - 1 : position;
                return type + section2.adapter.getItemViewType(child);
            }
            position -= size;
            type+=section2.adapter.getViewTypeCount();
        }
        // Reached only for positions past the end.
        return -1;

    }

    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected, while a position past the end (type -1)
        // counts as enabled.
        return getItemViewType(position) != headerViewType;
    }


    public long getItemId(int position) {
        return position;
    }

    public int getCount() {
        int total = 0;
        for (Section2 section2 : sections) {
            int size = section2.adapter.getCount();
            // A section with 2 items and a header counts 3, and an empty section counts 0 even
            // with a header.
            total += size != 0 && section2.hasHeader ? size + 1 : size;
        }
        return total;
    }

    public Object getItem(int position) {
        for (Section2 section2 : sections) {
            int size = section2.adapter.getCount();
            if (size == 0)
                continue;
            if (position == 0 && section2.hasHeader) {
                // For a header row the Section2 itself is returned, not a child item.
                return section2;
            }

            if (section2.hasHeader)
                size++;
            if (position < size) {
                int child = section2.hasHeader ? position - 1 : position;
                return section2.adapter.getItem(child);
            }
            position -= size;
        }

        return null;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        // Also hooking the observer into each child means a child's own notifications reach the
        // list directly; sections added later are not hooked.
        super.registerDataSetObserver(observer);
        for (Section2 section2 : sections) {
            section2.adapter.registerDataSetObserver(observer);
        }
    }


    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
        for (Section2 section2 : sections) {
            section2.adapter.unregisterDataSetObserver(observer);
        }
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        // Counts empty sections too, so the number passed to createHeaderView is the section's
        // index in the sections list.
        int sectionnum = 0;
        for (Section2 section2 : sections) {
            int size = section2.adapter.getCount();
            if (size == 0) {
                sectionnum++;
                continue;
            }
            if (position == 0 && section2.hasHeader)
                return createHeaderView(section2.title, sectionnum, convertView, parent);

            if (section2.hasHeader)
                size++;

            if (position < size) {
                int child = section2.hasHeader ? position - 1 : position;
                // Passing convertView straight to the child works because the list only recycles
                // views of the same type, and each section has its own type block.
                return section2.adapter.getView(child, convertView, parent);
            }
            position -= size;
            sectionnum++;
        }
        return null;
    }

    /**
     * The argument is a section index, not a list position.
     */
    public Adapter getAdapter(int position) {
        return sections.get(position).adapter;
    }
}
