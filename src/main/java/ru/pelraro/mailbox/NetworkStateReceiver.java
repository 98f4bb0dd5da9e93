/*
 * Turns connectivity broadcasts into a three-state network signal that subclasses receive through
 * onNetworkStateChanged. An explicit no-connectivity extra or a missing NetworkInfo gives NONE;
 * otherwise the network type chooses between WIFI and MOBILE.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.pelraro.mailapp.SendAppStartTask;

public abstract class NetworkStateReceiver extends BroadcastReceiver {

    protected abstract void onNetworkStateChanged(NetworkState networkState);

    @Override
    public void onReceive(Context context, Intent intent) {

        final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (noConnectivity) {
            onNetworkStateChanged(NetworkState.NONE);
        } else {

            // Runs on every broadcast that does not report lost connectivity, before the state is
            // judged, even when NetworkInfo then turns out to be missing.
            new SendAppStartTask(context).execute();

            final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if(networkInfo == null) {
                onNetworkStateChanged(NetworkState.NONE);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                onNetworkStateChanged(NetworkState.WIFI);
            } else {
                onNetworkStateChanged(NetworkState.MOBILE);
            }

        }
    }

    public enum NetworkState {
        WIFI, MOBILE, NONE
    }
}
