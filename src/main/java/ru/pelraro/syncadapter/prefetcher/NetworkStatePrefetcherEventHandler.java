/*
 * Passes a network state change to the prefetcher. The NetworkState is stored as its ordinal with
 * putNetworkState, then decoded in handleEvent before onNetworkStateChanged is called.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.impl.Prefetcher;

public class NetworkStatePrefetcherEventHandler extends PrefetcherEventHandler {

    public NetworkStatePrefetcherEventHandler(final Account account,
                                              final Prefetcher prefetcher,
                                              final Bundle extras) {
        super(account, prefetcher, extras);
    }

    @Override
    void handleEvent() {
        // A missing key yields 0, the first NetworkState constant. A number outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        final int id = getExtras().getInt("EXTRA_KEY_NETWORK_STATE");
        final NetworkStateReceiver.NetworkState state = NetworkStateReceiver.NetworkState
                .values()[id];
        getPrefetcher().onNetworkStateChanged(state);
    }

    public static void putNetworkState(Bundle bundle, NetworkStateReceiver.NetworkState state) {
        bundle.putInt("EXTRA_KEY_NETWORK_STATE", state
                .ordinal());
    }
}
