/*
 * Feeds search suggestions as two sections, contacts in section 0 through SuggestPersonAdapter and
 * messages in section 1 through LettersSuggestionsAdapter; the casts need those sections added in
 * that order. The filter runs on a worker thread. It lowercases and trims the query, runs
 * GetSuggestionsCommand for messages and sorts them by index with the largest first, and keeps up
 * to five stored contact entries whose search key contains the query. Both lists go into one
 * FilterResults, and publishResults hands them to the two section adapters and refreshes
 * everything.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterData;
import ru.pelraro.fragments.mailbox.LabeledValue;
import ru.pelraro.mailbox.cmd.GetSuggestionsCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class SuggestionsAdapter extends MailItemAnimator implements Filterable {
    private final Context context;
    private final MailboxContext mailboxContext;
    private List<FilterData> suggestions;
    private final Filter filter;

    static final Comparator<LabeledValue> dateComparator = new Comparator<LabeledValue>() {
        @Override
        public int compare(LabeledValue ad, LabeledValue ad2) {
            // Sorts by descending index and treats equal indexes as equal, so indexes 3, 7, 5 come
            // out as 7, 5, 3.
            return ad.getIndex() < ad2.getIndex() ? 1 : ad.getIndex() > ad2.getIndex() ? -1 : 0;
        }
    };

    public SuggestionsAdapter(Context context, List<FilterData> suggestions, MailboxContext mailboxContext) {
        super(context);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.suggestions = suggestions;
        filter = new SearchFilter();
    }

    /**
     * Keeps stored order and stops after five matches; contains() is case-sensitive against the
     * already lowercased query, and a null pool or an empty query gives an empty list.
     */
    private List<FilterData> findSuggestions(String query) {
        List<FilterData> result = new ArrayList<FilterData>();
        if (suggestions == null || TextUtils.isEmpty(query)) {
            return result;
        }

        for (FilterData data : suggestions) {
            if (data.getSearchKey().contains(query) && result.size() < 5) {
                result.add(data);
            } else if (result.size() >= 5) {
                return result;
            }
        }

        return result;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setSuggestions(List<FilterData> suggestions) {
        // Only a null pool is replaced, so once set, the pool that findSuggestions searches stays
        // the same list, while the contact section always gets the new list.
        if (this.suggestions == null) {
            this.suggestions = suggestions;
        }
        getContactAdapter().setContacts(suggestions);
    }

    @Override
    protected View createHeaderView(String sectionTitle, int section, View convertView, ViewGroup parent) {
        View view = convertView;
        // Header rows share type 0 only with other headers, so any recycled view here is a header
        // view.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.search_suggest_header, parent, false);

        }
        TextView title = (TextView) view.findViewById(R.id.text);
        title.setText(sectionTitle);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // The children are notified before this adapter, and because observers are also registered
        // on each child, a listener can get several callbacks for one refresh.
        getMessageAdapter().notifyDataSetChanged();
        getContactAdapter().notifyDataSetChanged();
        super.notifyDataSetChanged();
    }

    // second section holds the messages
    private LettersSuggestionsAdapter getMessageAdapter() {
        return (LettersSuggestionsAdapter) sections.get(1).adapter;
    }

    // first section holds the contacts
    private SuggestPersonAdapter getContactAdapter() {
        return (SuggestPersonAdapter) sections.get(0).adapter;
    }

    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence query) {
            FilterResults filterResults;
            if (query != null) {
                // toLowerCase() without arguments uses the default locale.
                String filterValue = query.toString().toLowerCase().trim();
                if (TextUtils.isEmpty(filterValue.toString())) {
                    filterResults = emptyResults();
                } else {
                    final GetSuggestionsCommand command = new GetSuggestionsCommand(context.getApplicationContext(), mailboxContext, filterValue.toString());
                    // performFiltering runs on the Filter's worker thread, so this command does
                    // not hold up the UI thread.
                    command.execute();
                    final List<LabeledValue> suggestions = command.getSuggestions();
                    // Sorts the command's list in place.
                    Collections.sort(suggestions, dateComparator);
                    List<FilterData> filterData = findSuggestions(filterValue.toString());
                    filterResults = buildResults(filterData, suggestions);
                }
            } else {
                filterResults = emptyResults();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Expects the two-entry list built by buildResults, with contacts at index 0 and
            // messages at index 1.
            List<List> values = (List<List>) filterResults.values;
            if (values != null && values.size() > 1) {
                setSuggestions((List<FilterData>) values.get(0));
                getMessageAdapter().setMessages((List<LabeledValue>) values.get(1));
            }
            notifyDataSetChanged();
        }

        private FilterResults buildResults(List<FilterData> suggests, List<LabeledValue> messages) {
            List<List>value = new ArrayList<List>();
            value.add(suggests);
            value.add(messages);

            FilterResults res = new FilterResults();

            res.values = value;
            // The count is the total of both lists, for example 2 contacts and 3 messages give 5.
            res.count = suggests.size() + messages.size();

            return res;
        }

        private FilterResults emptyResults() {
            // Fresh empty lists, so publishing them clears both sections.
            return buildResults(new ArrayList<FilterData>(), new ArrayList<LabeledValue>());
        }
    }
}
