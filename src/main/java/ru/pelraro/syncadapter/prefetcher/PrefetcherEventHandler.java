/*
 * Base for the handlers that turn one sync request's extras into a call on the Prefetcher. It
 * holds the account, the prefetcher and the extras, all checked for null at construction. Each
 * subclass implements handleEvent and reads its own keys from the extras. PrefetcherSyncAdapter
 * obtains a handler through PrefetcherEvent.getEventHandler and calls handleEvent on its Handler
 * thread. Shared helpers cover the common folder-id key and a mailbox context looked up by account
 * login.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public abstract class PrefetcherEventHandler {
    private Bundle extras;
    private Prefetcher prefetcher;
    Account account;

    /**
     * The package-private constructor limits subclasses to this package. The prefetcher is checked
     * first, so when several arguments are null the message names the prefetcher.
     */
    PrefetcherEventHandler(final Account account, final Prefetcher prefetcher, final Bundle extras) {
        if (prefetcher == null) {
            throw new IllegalArgumentException("prefetcher == null");
        }
        if (extras == null) {
            throw new IllegalArgumentException("extras == null");
        }
        if (account == null) {
            throw new IllegalArgumentException("account == null");
        }
        this.prefetcher = prefetcher;
        this.extras = extras;
        this.account = account;
    }

    protected Prefetcher getPrefetcher() {
        return prefetcher;
    }

    protected Bundle getExtras() {
        return extras;
    }

    protected Account getAccount() {
        return account;
    }

    private DataManager getDataManager() {
        return getPrefetcher().getDataManager();
    }

    abstract void handleEvent();

    protected MailboxContext getMailboxContext() {
        // Gives null when no stored profile has this account's login, so callers must check for
        // null before use.
        final MailboxProfile profile = PrefetcherSyncAdapter.findAccount(getAccount().name, getDataManager());
        return profile != null ? new BaseMailboxContext(profile) : null;
    }

    protected long getFolderId() {
        // A missing key reads as 0L. PushPrefetcherEventHandler writes its folder id under this
        // same key.
        return getExtras().getLong("EXTRA_KEY_FOLDER_ID");
    }

    public static void putFolderId(Bundle bundle, long folderId) {
        bundle.putLong("EXTRA_KEY_FOLDER_ID", folderId);
    }
}
