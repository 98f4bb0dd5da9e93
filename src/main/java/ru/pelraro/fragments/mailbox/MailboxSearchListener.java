/*
 * Callback for running a search and the page index to fetch.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.MailboxSearch;

public interface MailboxSearchListener {
    void onSearch(MailboxSearch search, int pageIndex);
}
