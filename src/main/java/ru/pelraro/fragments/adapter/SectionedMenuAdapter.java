/*
 * Builds a sectioned menu: each Section2 passed in is added in order through the base class, and
 * each section header is drawn by inflating a title row. MenuItem2 is the item model: a title, an
 * icon resource, an optional badge resource and the Runnable to run when the item is picked.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

public class SectionedMenuAdapter extends MailItemAnimator {
    public SectionedMenuAdapter(Context context, Section2... sections) {
        super(context);
        for (Section2 section : sections) {
            addSection(section);
        }
    }

    @Override
    protected View createHeaderView(String title, int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled header keeps its layout and only gets a new title.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.folder_list_section_item, parent, false);
        }
        ((TextView)convertView.findViewById(R.id.text)).setText(title);
        return convertView;
    }

    public static class MenuItem2 {
        final String title;
        final int iconRes;
        final int badgeRes;
        public final Runnable action;

        public MenuItem2(Runnable action, int iconRes, String title) {
            // Badge 0 means no badge drawable.
            this(action, iconRes, title, 0);
        }

        public MenuItem2(Runnable action, int iconRes, String title, int badgeRes) {
            this.action = action;
            this.iconRes = iconRes;
            this.title = title;
            this.badgeRes = badgeRes;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public String toString() {
            // Returns the title so that widgets calling toString show it.
            return title;
        }
    }
}
