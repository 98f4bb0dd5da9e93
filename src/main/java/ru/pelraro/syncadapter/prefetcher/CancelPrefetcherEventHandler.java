/*
 * Lets a sync request lock, unlock or cancel the prefetcher. putLockType stores a CancelLockType
 * ordinal in the extras, and handleEvent decodes it and calls the matching Prefetcher method.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;

public class CancelPrefetcherEventHandler extends PrefetcherEventHandler {

    public CancelPrefetcherEventHandler(final Account account,
                                        final Prefetcher prefetcher,
                                        final Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        final CancelLockType type = getLockType();
        switch (type) {
            case LOCK:
                getPrefetcher().lock();
                break;
            case UNLOCK:
                getPrefetcher().unlock();
                break;
            case CANCEL:
                getPrefetcher().cancel();
                break;
        }
    }

    private CancelLockType getLockType() {
        // A missing key reads as 0, so an absent extra means LOCK. An out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        final int id = getExtras().getInt("EXTRA_KEY_CANCEL_LOCK_TYPE");
        return CancelLockType.values()[id];
    }

    public static void putLockType(Bundle bundle, CancelLockType type) {
        bundle.putInt("EXTRA_KEY_CANCEL_LOCK_TYPE", type.ordinal());
    }

    /**
     * Ordinals are the stored values: LOCK is 0, UNLOCK is 1 and CANCEL is 2.
     */
    public enum CancelLockType {
        LOCK,
        UNLOCK,
        CANCEL
    }
}
