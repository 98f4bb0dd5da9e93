/*
 * Reads messages from a search result: the adapter is built from the MailboxSearch in the intent
 * and a SearchResultsFragment that is looked up by tag and created only when absent. Results
 * cached for the same search are loaded into the inner adapter up front.
 */
package ru.pelraro.ui;

import android.support.v4.app.FragmentTransaction;

import java.util.List;

import ru.pelraro.fragments.adapter.EndlessSearchViewPagerAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.SearchResultsFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;

public class ReadSearchActivity extends ReadActivity<EndlessSearchViewPagerAdapter> {

    @Override
    protected EndlessSearchViewPagerAdapter createAdapter(MailViewFragment.HeaderInfo headerInfo) {
        return createSearchAdapter(headerInfo);
    }

    @Override
    protected void setupTitle() {
        setActionTitle("");
    }

    protected EndlessSearchViewPagerAdapter createSearchAdapter(MailViewFragment.HeaderInfo<?> headerInfo) {
        EndlessSearchViewPagerAdapter adapter = new EndlessSearchViewPagerAdapter(this, headerInfo, getSearch(), getSearcher());
        List<MailMessage> messages = getDataManager().getSearchResultFromCache(getSearch());
        // A null or empty cache leaves the adapter as built.
        if (messages != null && !messages.isEmpty()){
            ((SearchMailMessagesAdapter)adapter.getAdapter().getInnerAdapter()).setMessages2(messages);
        }
        return adapter;
    }

    private SearchResultsFragment createSearcher()
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SearchResultsFragment fragment = new SearchResultsFragment();
        transaction.add(fragment, "searcher_fragment");
        transaction.commit();
        // Runs the add at once so a later lookup by tag finds this fragment instead of creating
        // another.
        getSupportFragmentManager().executePendingTransactions();
        return fragment;
    }

    private SearchResultsFragment getSearcher()
    {
        SearchResultsFragment fragment = (SearchResultsFragment) getSupportFragmentManager().findFragmentByTag("searcher_fragment");
        return fragment == null ? createSearcher() : fragment;
    }

    public MailboxSearch getSearch(){
        // Read from the intent on each call, so both the adapter and the cache lookup see the same
        // search.
        return (MailboxSearch) getIntent().getSerializableExtra("extra_search");
    }
}
