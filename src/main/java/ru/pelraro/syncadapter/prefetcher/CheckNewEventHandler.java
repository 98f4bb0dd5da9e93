/*
 * Handles a check-new event for one account. It takes the mailbox context resolved for that
 * account, points it at the folder id carried in the event extras, and then asks the prefetcher to
 * check that folder.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

/**
 * Check-new event: the prefetcher checks the folder in the extras for new mail. Nothing happens
 * when no local profile has the account's login.
 */
public class CheckNewEventHandler extends PrefetcherEventHandler {

    public CheckNewEventHandler(final Account account,
            final Prefetcher prefetcher,
            final Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        final BaseMailboxContext context = (BaseMailboxContext) getMailboxContext();
        if (context != null) {
            // The folder is set first so that onCheckNew works on the folder from the extras, not
            // on the one the context held before.
            context.setFolder(getFolderId());
            getPrefetcher().onCheckNew(context);
        }
    }
}
