/*
 * Handles a change of the user's current account or folder. It takes the mailbox context resolved
 * for the account, sets the folder id from the event extras on it, and then tells the prefetcher
 * the context has changed.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

/**
 * The user moved to another account or folder: the prefetcher follows to the folder in the
 * extras. Nothing happens when no local profile has the account's login.
 */
public class MailContextChangedEventHandler extends PrefetcherEventHandler {

    public MailContextChangedEventHandler(final Account account,
            final Prefetcher prefetcher,
            final Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        final BaseMailboxContext context = (BaseMailboxContext) getMailboxContext();
        if (context != null) {
            context.setFolder(getFolderId());
            // Called only after setFolder, so the prefetcher sees the new folder and never the one
            // the context held before.
            getPrefetcher().onContextChanged(context);
        }
    }
}
