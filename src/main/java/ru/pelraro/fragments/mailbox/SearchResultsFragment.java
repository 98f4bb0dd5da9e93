/*
 * Runs mailbox searches and puts their results into the host activity's pager adapter. onSearch
 * wraps the search and page index in a SearchAccessEvent and passes it to sendEvent. The event's
 * access step asks the data manager to search, and on completion the SearchCmd's messages replace
 * those in the inner adapter.
 */
package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

import ru.pelraro.fragments.adapter.EndlessSearchViewPagerAdapter;
import ru.pelraro.fragments.adapter.SearchMailMessagesAdapter;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.SearchCmd;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.ui.ReadSearchActivity;

public class SearchResultsFragment extends AbstractAccessFragment implements MailboxSearchListener {

    public void onSearch(final MailboxSearch search, final int pageIndex) {
        sendEvent(new SearchAccessEvent(this, search, pageIndex));
    }

    /**
     * Static so it holds no implicit fragment reference; the fragment comes back as the argument
     * to onComplete.
     */
    private static class SearchAccessEvent extends FragmentAccessEvent {
        private final MailboxSearch search;
        private final int pageIndex;

        @Override
        public void onComplete(Fragment f, AbstractCommand command) {
            SearchResultsFragment fragment = (SearchResultsFragment) f;
            handleSearchResult(fragment, command);
        }

        protected SearchAccessEvent(SearchResultsFragment f, MailboxSearch search, int pageIndex) {
            super(f);
            this.search = search;
            this.pageIndex = pageIndex;
        }

        @Override
        public void access(AccessCallBackHolder accesor) throws AccessibilityException {
            // This event is passed as the callback, so completion arrives in onComplete and then
            // handleSearchResult.
            getDataManager().searchMailMessages(accesor, search, 0, pageIndex, this);
        }

        public void handleSearchResult(SearchResultsFragment fragment, AbstractCommand command) {
            SearchCmd searchCmd = (SearchCmd) command;
            // More results remain when getLoadedCount exceeds the messages returned; for example,
            // 45 against 20 keeps loading enabled, while 20 against 20 turns it off.
            boolean hasMore = searchCmd.getLoadedCount() > searchCmd.getMessages().size();
            // Assumes the fragment is hosted in ReadSearchActivity, whose getAdapter returns the
            // endless pager adapter.
            ReadSearchActivity activity = (ReadSearchActivity) fragment.getActivity();
            ((EndlessSearchViewPagerAdapter) activity.getAdapter()).getAdapter().setLoadingEnabled(hasMore);
            ((SearchMailMessagesAdapter) ((EndlessSearchViewPagerAdapter) activity.getAdapter()).getAdapter().getInnerAdapter()).setMessages(searchCmd.getMessages());
        }
    }
}
