/*
 * Supplies contact suggestions for an email-address autocomplete dropdown. Typed text reaches
 * SuggestionFilter.performFiltering, through setQuery or the framework. It is lowercased and
 * passed to findSuggestions, which merges content-provider rows fetched per SudggestionType
 * (queryContacts) with system-contacts matches (querySuggestions via groupByType). The filter then
 * drops excluded addresses, orders the rest by type group and priority, and caps the list at
 * LIMIT. publishResults swaps in the list that getCount and getView read. Suggestions are unique
 * by email address, because Suggestion equality and hashing use only the email.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.contact.SystemContactsProviderHelper;
import ru.pelraro.util.KeyboardLayoutConverter;
import ru.pelraro.util.TextNormalizer;
import ru.pelraro.util.bitmapfun.upgrade.MailImageLoader;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "AddressbookAutoCompleteAdapter")
public class AddressbookAutoCompleteAdapter extends BaseAdapter implements Filterable {
    private static final Log logger = Log.forClass(AddressbookAutoCompleteAdapter.class);
    /**
     * Caps the displayed list, the per-query row count and the system-contacts buckets. The
     * system-contacts lookup asks for twice this (40) per query variant.
     */
    private static final int LIMIT = 20;
    private int textViewResId = 0;
    /**
     * Replaced as a whole by publishResults and read by getCount/getView. It becomes null when the
     * filter returns empty FilterResults, which is why getCount guards against null.
     */
    private List<Suggestion> suggestions;
    private int dropDownLayoutRes;
    private LayoutInflater inflater;
    private AdapterView.OnItemClickListener itemClickListener;
    private SuggestionFilter filter;
    /**
     * Filled only in lowercase by addExcludedEmail. performFiltering compares each suggestion's
     * email string against it exactly as stored.
     */
    public Set<String> excludedEmails = new HashSet<>();
    /**
     * Shared by all instances and sorts each type group by descending priority.
     */
    private static PriorityComparator priorityComparator = new PriorityComparator();
    /**
     * Ordered buckets that decide display order. Each inner array is merged and sorted by priority
     * before the next bucket is appended.
     */
    private static ArrayList<SudggestionType[]> suggestionTypeGroups = new ArrayList<>();
    private final int avatarSize;
    private final MailImageLoader imageLoader;
    private final Context context;

    static {
        // Start-with matches on email and on name share the first bucket, mirroring their shared
        // rank 0 in SudggestionType.
        suggestionTypeGroups.add(new SudggestionType[]{SudggestionType.EMAIL_WORD_START_WITH, SudggestionType.NAME_WORD_START_WITH});
        suggestionTypeGroups.add(new SudggestionType[]{SudggestionType.EMAIL_WORD_CONTAIN});
        suggestionTypeGroups.add(new SudggestionType[]{SudggestionType.NAME_WORD_CONTAIN});
        suggestionTypeGroups.add(new SudggestionType[]{SudggestionType.EMAIL_CONTAIN});
        suggestionTypeGroups.add(new SudggestionType[]{SudggestionType.NAME_CONTAIN});
    }

    @Override
    public Object getItem(int i) {
        return getSuggestion(i);
    }

    public AddressbookAutoCompleteAdapter(Context context) {
        this.init(context, R.layout.mailbox_addressbook_autocomplete_list_item, 0);
        this.context = context;
        // Requires the application object to be MailApplication; otherwise the cast throws
        // ClassCastException.
        this.imageLoader = ((MailApplication) context.getApplicationContext()).getImageLoader();
        this.avatarSize = (int) context.getResources().getDimension(R.dimen.mail_list_item_avatar_size);
    }

    private void init(Context context, int textViewResourceId, int textViewResId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        suggestions = new ArrayList<>();
        this.textViewResId = textViewResId;
    }

    public void addExcludedEmail(String email) {
        excludedEmails.add(email.toLowerCase());
    }

    public void removeExcludedEmail(String email) {
        String lowerCase = email.toLowerCase();
        excludedEmails.remove(lowerCase);
    }

    /**
     * Looks up suggestions for the given text as if it had been typed.
     */
    public void setQuery(String query) {
        getFilter().filter(query);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // When the filter returned no results, publishResults sets the list to null, and this
        // reports 0 rows instead of throwing.
        return suggestions != null ? suggestions.size() : 0;
    }

    public Suggestion getSuggestion(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, and the layout animation is installed on the parent only
        // when a new row is inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.suggest_person, parent, false);
            applyLayoutAnimation(parent);
        }
        Suggestion suggestion = suggestions.get(position);
        TextView contactName = (TextView) convertView.findViewById(R.id.contact_name);
        contactName.setText(suggestion.name);
        TextView contactEmail = (TextView) convertView.findViewById(R.id.contact_email);
        contactEmail.setText(suggestion.email);
        ImageView avatarView = (ImageView) convertView.findViewById(R.id.contact_avatar);
        // The avatar view is optional in the row layout, so the loader runs only when the layout
        // contains it.
        if (avatarView != null) {
            imageLoader.displayAvatarForAccount(avatarView, suggestion.email, suggestion.name, avatarSize, context);
        }
        return convertView;
    }

    /**
     * Builds a drop-down row from the given layout. Because the constructor passes 0 as
     * textViewResId, the inflated root itself must be a TextView, or an IllegalStateException is
     * raised. Clicks are forwarded to itemClickListener with a null parent.
     */
    private View createViewFromResource(final int position, View convertView, ViewGroup parent,
                                        int resource) {
        View view;
        TextView text;

        if (convertView == null) {
            view = inflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        try {
            if (textViewResId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(textViewResId);
            }
        } catch (ClassCastException e) {
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        String suggestion = getSuggestion(position).toString();
        suggestion = suggestion.substring(0, suggestion.length() - 2);
        text.setText(suggestion);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Passes the position as both position and id, consistent with getItemId
                    // returning the position.
                    itemClickListener.onItemClick(null,null, position, position);
                }
            }
        });

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, dropDownLayoutRes);
    }

    @Override
    public Filter getFilter() {
        // Created lazily and then reused, so lastQuery persists between filter runs on the same
        // adapter.
        if (filter == null) {
            filter = new SuggestionFilter();
        }
        return filter;
    }

    /**
     * Walks the types in getAllTypes order. For each type it first adds provider rows
     * (queryContacts), then, while still under LIMIT, adds the system-contacts bucket for that
     * type. HashSet.add keeps the first Suggestion for an email, so an earlier type wins over
     * later duplicates. The set can end above LIMIT after an addAll; performFiltering trims the
     * final list.
     */
    protected HashSet<Suggestion> findSuggestions(String query) {
        final HashSet<Suggestion> allContacts = new HashSet<>();
        SudggestionType[] allTypes = SudggestionType.getAllTypes();
        Map<SudggestionType, List<Suggestion>> typeListMap = null;
        int index = 0;
        while (index < allTypes.length && allContacts.size() < LIMIT) {
            queryContacts(allTypes[index], query, LIMIT, allContacts);
            if (allContacts.size() >= LIMIT) {
                break;
            } else {
                // groupByType runs the system-contacts lookups, so it is computed at most once per
                // call and only if the provider queries alone fall short.
                if (typeListMap == null) {
                    typeListMap = groupByType(query, LIMIT);
                }
                List<Suggestion> list = typeListMap.get(allTypes[index]);
                if (list != null) {
                    allContacts.addAll(list);
                }
            }
            index++;
        }
        return allContacts;
    }

    final Map<SudggestionType, List<Suggestion>> groupByType(String query, int limit) {
        List<Suggestion> items = querySuggestions(query, limit);
        Map<SudggestionType, List<Suggestion>> map = new HashMap<>();
        for (Suggestion item : items) {
            if (item.type.equals(SudggestionType.EMAIL_WORD_CONTAIN) || item.type.equals(SudggestionType.EMAIL_WORD_START_WITH)) {
                if (!matchesEmail(item.email, query)) {
                    item.type = SudggestionType.EMAIL_CONTAIN;
                }
                List<Suggestion> list = map.get(item.type);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(item.type, list);
                }
                list.add(item);
            }
        }
        return map;
    }

    private boolean matchesEmail(String email, String query) {
        int index = email.indexOf("@");
        // A value of -1 (no '@') and 0 (empty local part) both mean there is no username to match.
        if (index <= 0) {
            return false;
        }
        String username = email.substring(0, index);
        if (username.contains(query)) {
            return true;
        }
        String queryAlt = getAlternateQuery(query);
        // The alternate spelling is tried only when a conversion produced non-empty text.
        return !TextUtils.isEmpty(queryAlt) && username.contains(queryAlt);
    }

    /**
     * Runs up to three stages and starts each one only while fewer than LIMIT items have been
     * gathered. The stages are email start-with patterns, wider email-word patterns, and contacts
     * looked up by both the query and its alternate. Each contact gets the first type in
     * getAllTypes order that matches it. The list may repeat an address across stages.
     */
    protected List<Suggestion> querySuggestions(String query, int limit) {
        String queryAlt = getAlternateQuery(query);
        List<Suggestion> items = new ArrayList<>();
        List<Suggestion> emailStartWithSudggestions = SystemContactsProviderHelper.
                getEmailStartWithSudggestions(context, new String[]{query + '%', "%." + queryAlt + '%'}, limit, SudggestionType.EMAIL_WORD_START_WITH);
        items.addAll(emailStartWithSudggestions);
        // Compares against LIMIT, not the limit parameter, so the later stages depend only on the
        // class cap.
        if (items.size() < LIMIT) {
            String[] selectionArgs = {"%." + query + '%', "%@" + query + '%', '%' + query + '%',
                    "%." + queryAlt + '%'};
            List<Suggestion> emailWordContainingSudggestions = SystemContactsProviderHelper.
                    getEmailStartWithSudggestions(context, selectionArgs, limit, SudggestionType.EMAIL_WORD_CONTAIN);
            items.addAll(emailWordContainingSudggestions);
            if (items.size() < LIMIT) {
                // Lookups for the query and for its alternate are concatenated, so a contact
                // matching both is checked twice.
                List<Contact> contactSudggestions = SystemContactsProviderHelper.getSudggestions(context, query, LIMIT * 2);
                List<Contact> altContactSuggestions = SystemContactsProviderHelper.getSudggestions(context, queryAlt, LIMIT * 2);
                contactSudggestions.addAll(altContactSuggestions);
                SudggestionType[] allTypes = SudggestionType.getAllTypes();
                for (Contact contact : contactSudggestions) {
                    for (SudggestionType type : allTypes) {
                        if (matchesContact(query, queryAlt, contact, type)) {
                            items.add(new Suggestion(contact, type));
                            if (items.size() >= LIMIT) {
                                return items;
                            }
                            break; //переходим к след контакту
                        }
                    }
                }

            }
        }
        return items;
    }

    /**
     * Prefers the keyboard-layout conversion of the query and falls back to the TextNormalizer
     * result when that conversion is empty.
     */
    private String getAlternateQuery(String query) {
        String rkey = KeyboardLayoutConverter.getInstance().convert(query);
        String enFromRu = TextNormalizer.getInstance().normalize(query);
        return !TextUtils.isEmpty(rkey) ? rkey : enFromRu;
    }

    /**
     * Fetches up to limit provider rows for one type, highest priority first. The LIMIT clause is
     * appended to the sort-order string. Each row becomes a Suggestion of that type and goes into
     * the shared result set, where an existing entry with the same email stays unchanged.
     */
    protected void queryContacts(SudggestionType sudggestionType, String query, int limit, Set<Suggestion> result) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(Contact.CONTENT_URI, new String[] {
                "_id",
                "email",
                "name",
                "lastname",
                "display_name",
                "priority",
                "account"
        }, sudggestionType.getSelection(), sudggestionType.getSelectionArgs(query), "priority DESC LIMIT " + String.valueOf(limit));
        List<Suggestion> itemList = new ArrayList<Suggestion>();
        try {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // The column indexes 1 to 5 follow the projection order above; reordering the
                // projection changes which values are read.
                String email = c.getString(1);
                Suggestion newSuggestion = new Suggestion(
                        email,
                        Contact.getDisplayName(email, c.getString(2), c.getString(3), c.getString(4)),
                        c.getInt(5),
                        sudggestionType);
                result.add(newSuggestion);
                itemList.add(newSuggestion);
                c.moveToNext();
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }


        for (Suggestion item : itemList) {
        }
    }

    /**
     * Start-with types look for the query (or its alternate) prefixed with '*' among the contact's
     * email or name words. This is the same '*' marker the provider patterns "%*query%" search
     * for. The contain types check the plain text. Each case accepts a match on either spelling.
     */
    protected static boolean matchesContact(String query, String queryAlt, Contact contact, SudggestionType suggestionType) {
        switch (suggestionType) {
            case EMAIL_WORD_START_WITH:
                return contact.getEmailWords().contains("*" + query) || contact.getEmailWords().contains("*" + queryAlt);
            case NAME_WORD_START_WITH:
                return contact.getNameWords().contains("*" + query) || contact.getNameWords().contains("*" + queryAlt);
            case EMAIL_WORD_CONTAIN:
                return contact.getEmailWords().contains(query) || contact.getEmailWords().contains(queryAlt);
            case NAME_WORD_CONTAIN:
                return contact.getNameWords().contains(query) || contact.getNameWords().contains(queryAlt);
            case EMAIL_CONTAIN:
                return contact.getEmail().contains(query) || contact.getEmail().contains(queryAlt);
            case NAME_CONTAIN:
                return contact.getDisplayName().contains(query) || contact.getDisplayName().contains(queryAlt);
        }
        return false;
    }

    private void applyLayoutAnimation(ViewGroup parent) {
        // Checking first keeps the same controller instead of replacing it each time a row is
        // inflated.
        if (hasNoLayoutAnimation(parent)) {
            parent.setLayoutAnimation(loadLayoutAnimation(parent.getContext()));
        }
    }

    private boolean hasNoLayoutAnimation(ViewGroup parent) {
        return parent.getLayoutAnimation() == null;
    }

    private LayoutAnimationController loadLayoutAnimation(Context context) {
        return AnimationUtils.loadLayoutAnimation(context, R.anim.vertical_slide_in_layout_anim);
    }

    /**
     * Identity is the email address alone, so two suggestions for the same address with different
     * names or types are equal. The email must be non-null for hashCode and equals to work.
     */
    public static class Suggestion {
        public String name;
        public String email;
        public SudggestionType type;
        /**
         * A boxed value, unboxed by PriorityComparator. It must be set before a list holding this
         * suggestion is sorted, which the no-arg constructor does not do.
         */
        public Integer priority;
        public Suggestion(String email, String name, int priority, SudggestionType type) {
            this.name = name;
            this.email = email;
            this.priority = priority;
            this.type = type;
        }

        @Override
        public int hashCode() {
            return email.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Suggestion that = (Suggestion) o;

            return email.equals(that.email);

        }

        public Suggestion(Contact contact, SudggestionType type) {
            this.email = contact.getEmail();
            this.name = contact.getDisplayName();
            this.priority = contact.getPriority();
            this.type = type;
        }

        public Suggestion() {
        }

        @Override
        public String toString() {
            return email + " : " + name + " : " + priority + " : " + type;
        }
    }
    /**
     * Each match kind defines its own provider selection and pattern arguments. The rank values
     * follow the bucket order in suggestionTypeGroups.
     */
    public enum SudggestionType {
        EMAIL_WORD_START_WITH(0),
        NAME_WORD_START_WITH(0),
        EMAIL_WORD_CONTAIN(1),
        NAME_WORD_CONTAIN(2),
        EMAIL_CONTAIN(3),
        NAME_CONTAIN(4);
        private final int rank;

        private SudggestionType(int rank) {
            this.rank = rank;
        }

        /**
         * Every selection has two placeholders, filled in order by the two patterns from
         * getSelectionArgs: the query and its normalized form.
         */
        public String getSelection() {
            String suggestionSelection = null;
            switch (this) {
                case EMAIL_WORD_START_WITH:
                    suggestionSelection = "email_words LIKE ? ESCAPE '/' OR email_words LIKE ? ESCAPE '/'";
                    break;
                case NAME_WORD_START_WITH:
                    suggestionSelection = "name_words LIKE ? ESCAPE '/' OR name_words LIKE ? ESCAPE '/'";
                    break;
                case EMAIL_WORD_CONTAIN:
                    suggestionSelection = "email_words LIKE ? ESCAPE '/' OR email_words LIKE ? ESCAPE '/'";
                    break;
                case NAME_WORD_CONTAIN:
                    suggestionSelection = "name_words LIKE ? ESCAPE '/' OR name_words LIKE ? ESCAPE '/'";
                    break;
                case EMAIL_CONTAIN:
                    suggestionSelection = "email LIKE ? ESCAPE '/' OR email LIKE ? ESCAPE '/'";
                    break;
                case NAME_CONTAIN:
                    suggestionSelection = "display_name LIKE  ? ESCAPE '/' OR display_name LIKE  ? ESCAPE '/'";
                    break;
            }
            return suggestionSelection;
        }

        public String[] getSelectionArgs(final String query) {
            // Escapes LIKE wildcards with '/' to match the ESCAPE clause, so "a_b%" becomes
            // "a/_b/%" and matches literally.
            String escapedQuery = query.replaceAll("%", "/%").replaceAll("_", "/_");
            // Normalization runs on the already escaped text, so the alternate pattern keeps the
            // same escapes.
            String alternateQuery = TextNormalizer.getInstance().normalize(escapedQuery);
            String[] suggestionSelectionArgs = null;
            switch (this) {
                case EMAIL_WORD_START_WITH:
                case NAME_WORD_START_WITH:
                    // Both patterns carry the '/' escapes, and each placeholder has its ESCAPE clause.
                    suggestionSelectionArgs = new String[]{"%*" + escapedQuery + "%", "%*" + alternateQuery + "%"};
                    break;
                case EMAIL_WORD_CONTAIN:
                case NAME_WORD_CONTAIN:
                case EMAIL_CONTAIN:
                case NAME_CONTAIN:
                    // Plain substring patterns, so "ann" becomes "%ann%" for both the query and
                    // its normalized form.
                    suggestionSelectionArgs = new String[]{'%' + escapedQuery + '%', '%' + alternateQuery + '%'};
                    break;
            }
            return suggestionSelectionArgs;
        }

        /**
         * Returns a new array on each call. Its order sets the type order in findSuggestions and
         * the first-match choice in querySuggestions.
         */
        public static SudggestionType[] getAllTypes() {
            return new SudggestionType[]{EMAIL_WORD_START_WITH, NAME_WORD_START_WITH, EMAIL_WORD_CONTAIN, NAME_WORD_CONTAIN, EMAIL_CONTAIN, NAME_CONTAIN};
        }
    }

    /**
     * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. The provider and contacts queries therefore stay off the UI thread, and only
     * publishResults touches the suggestions field.
     */
    protected class SuggestionFilter extends Filter {
        String lastQuery = "";

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returns empty FilterResults whose values is null. publishResults then stores null,
            // and getCount reports 0.
            if (constraint == null) {
                return new FilterResults();
            }
            // strip zero-width spaces before matching
            lastQuery = constraint.toString().toLowerCase().replace(String.valueOf('\u200b'), "").trim();
            if (lastQuery.length() == 0) {
                return new FilterResults();
            }
            // Copied into a list so excluded entries can be removed while iterating. HashSet order
            // is unspecified, so the final order comes only from the grouping and sorting below.
            final List<Suggestion> foundSuggestions = new ArrayList<>(findSuggestions(lastQuery));
            for (Iterator<Suggestion> iterator = foundSuggestions.iterator(); iterator.hasNext(); ) {
                Suggestion suggestion = iterator.next();
                if (excludedEmails.contains(suggestion.email)) {
                    iterator.remove();
                }
            }
            List<Suggestion> filteredSuggestion = new ArrayList<>();
            // Appends bucket after bucket and stops once LIMIT is reached. For example, 5
            // start-with matches followed by 18 email-word matches gives 23 items, which the
            // subList below cuts to 20.
            for (SudggestionType[] group : suggestionTypeGroups) {
                Collection<Suggestion> suggestions = selectByTypes(foundSuggestions, group, LIMIT);
                filteredSuggestion.addAll(suggestions);
                if (filteredSuggestion.size() >= LIMIT) {
                    break;
                }
            }
            // The end index is bounded by LIMIT and by the size of the found list after
            // exclusions.
            List<Suggestion> sublist = filteredSuggestion.subList(0, Math.min(foundSuggestions.size(), LIMIT));
            return toFilterResults(sublist);
        }

        private FilterResults toFilterResults(List<Suggestion> filteredSuggestion) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = filteredSuggestion;
            filterResults.count = filteredSuggestion.size();
            return filterResults;
        }

        /**
         * Collects the found suggestions whose type is in the given bucket and sorts them by
         * descending priority. Each suggestion has a single type, so it is added at most once.
         */
        private Collection<Suggestion> selectByTypes(List<Suggestion> foundSuggestions, SudggestionType[] types, int limit) {
            List<Suggestion> suggestions = new ArrayList<>();
            for (Suggestion suggestion : foundSuggestions) {
                for (SudggestionType type : types) {
                    if (suggestion.type.equals(type)) {
                        suggestions.add(suggestion);
                        if (suggestions.size() >= limit) {
                            break;
                        }
                    }
                }
            }
            Collections.sort(suggestions, priorityComparator);
            return suggestions;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the whole list. An empty result calls notifyDataSetInvalidated rather than
            // notifyDataSetChanged.
            suggestions = (List<Suggestion>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * A raw Comparator that casts both arguments to Suggestion. Comparing the second argument's
     * priority with the first's gives descending order: for priorities 3 and 7, compare returns
     * 7.compareTo(3) > 0, so the item with 7 comes first.
     */
    static class PriorityComparator implements Serializable, Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByPriority((Suggestion) lhs, (Suggestion) rhs);
        }

        public int compareByPriority(Suggestion contact1, Suggestion contact2) {
            return contact2.priority.compareTo(contact1.priority);
        }
    }
}
