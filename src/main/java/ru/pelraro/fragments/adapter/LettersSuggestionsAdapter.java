/*
 * Shows message suggestions as one-line rows, each with the title of a LabeledValue. The list is
 * null until setMessages is called, and getCount and getItem treat null as empty, so nothing is
 * drawn before that. A holder caches each row's text view.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.fragments.mailbox.LabeledValue;

public class LettersSuggestionsAdapter extends BaseAdapter {
    private Context context;
    private List<LabeledValue> messages;

    private static class MessageViewHolder {
        TextView subjectView;
    }


    public LettersSuggestionsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, which keeps getView from being called before
        // setMessages.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reads the title before any view work; this needs a non-null list and a position below
        // getCount.
        String title = messages.get(position).getTitle();
        MessageViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.search_suggest_message, null);
            holder = new MessageViewHolder();
            holder.subjectView = (TextView) convertView.findViewById(R.id.suggestion);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        // A null title leaves whatever text a recycled view already had.
        if (title != null) {
            holder.subjectView.setText(title);
        }
        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Does not notify by itself; the caller has to call notifyDataSetChanged afterwards for the
     * rows to update.
     */
    public void setMessages(List<LabeledValue> messages) {
        this.messages = messages;
    }
}
