/*
 * Serves prefetcher sync requests from the sync framework. Each onPerformSync call reads an event
 * type from the extras and posts the work to a Handler. A plain sync (no type, or 9991) finds the
 * account's profile and starts a manual sync of folder 0. Any other type is mapped through
 * PrefetcherEvent to an event handler, which forwards the extras to the shared Prefetcher. That
 * Prefetcher is created once per adapter from battery and network state sampled at construction;
 * later changes arrive as events.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.BatteryStateReceiver;
import ru.pelraro.mailbox.NetworkStateReceiver;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.mailbox.content.impl.PrefetcherStateListener;
import ru.pelraro.util.log.Log;

/**
 * Класс для синхронизации писем с сервером
 * 
 */
@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherSyncAdapter")
public class PrefetcherSyncAdapter extends AbstractThreadedSyncAdapter {

    private final static Log log = Log.forClass(PrefetcherSyncAdapter.class);
    private static final Object PLAIN_SYNC_TOKEN = new Object();
    private final Context context;
    private final Handler handler;
    DataManager dataManager;
    Prefetcher prefetcher;

    public PrefetcherSyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
        dataManager = ((MailApplication) this.context.getApplicationContext())
                .getDataManager();
        prefetcher = new Prefetcher((CommonDataManager) dataManager, getBatteryState(this.context), getNetworkState(
                this.context));
        // A Handler built with no arguments binds to the calling thread's Looper. The adapter is
        // built in PrefetcherSyncService.onCreate, which runs on the main thread, so every posted
        // event and sync runs there, one at a time, after onPerformSync has already returned.
        handler = new Handler();
    }

    /**
     * With no ConnectivityManager or no active network the state is NONE. Mobile and Bluetooth
     * connections count as MOBILE, and every other connection type counts as WIFI.
     */
    private static NetworkStateReceiver.NetworkState getNetworkState(Context context) {
        NetworkStateReceiver.NetworkState networkState = NetworkStateReceiver.NetworkState.NONE;

        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (manager == null) {
            return networkState;
        }

        final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        if (activeNetwork == null) {
            return networkState;
        }

        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE
                || activeNetwork.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
            return NetworkStateReceiver.NetworkState.MOBILE;
        } else {
            return NetworkStateReceiver.NetworkState.WIFI;
        }
    }

    private static BatteryStateReceiver.BatteryState getBatteryState(Context context) {
        final int LOW_BATTERY_PERCENT = 20;
        // Registering a null receiver for the sticky battery broadcast only returns the last
        // ACTION_BATTERY_CHANGED intent; no receiver stays registered.
        final Intent batteryIntent = context.registerReceiver(null, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // For example, level 15 with scale 100 gives 0.15, below 0.20, so LOW; level 20 gives
            // 0.20, not below, so HIGH. If both extras are missing, -1/-1 is 1.0, so HIGH.
            return ((float) level / scale) < LOW_BATTERY_PERCENT / 100f ? BatteryStateReceiver.BatteryState.LOW
                    : BatteryStateReceiver.BatteryState.HIGH;
        }
        // With no sticky battery intent, the battery is taken to be HIGH.
        return BatteryStateReceiver.BatteryState.HIGH;
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
            final ContentProviderClient provider, final SyncResult syncResult) {
        // 9991 is both the default and the plain-sync marker, so a request without an event type
        // is a plain sync.
        final int eventType = extras.getInt("EXTRA_EVENT_TYPE_KEY", 9991);
        final boolean plainSync = eventType == 9991;
        // Pending plain sync requests are dropped, so only the newest one is run; events are all kept.
        if (plainSync) {
            handler.removeCallbacksAndMessages(PLAIN_SYNC_TOKEN);
        }

        // Posting at the current uptime makes the task due at once while keeping it queued in
        // order. Only plain syncs carry PLAIN_SYNC_TOKEN, so removeCallbacksAndMessages above
        // drops them and never touches event tasks posted with a null token.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {

                if (!plainSync) {
                    // The event handler is built on the Handler thread from the extras Bundle
                    // captured when the request arrived.
                    PrefetcherStateListener.PrefetcherEvent
                            .fromInt(eventType)
                            .getEventHandler(prefetcher, account, extras)
                            .handleEvent();
                } else {
                    syncAccount(account);
                }
            }
        }, plainSync ? PLAIN_SYNC_TOKEN : null, SystemClock.uptimeMillis());
    }

    /**
     * Ручная синхронизация аккаунта
     *
     * @param account аккаунт
     */
    private void syncAccount(Account account) {
        // If no stored profile matches the account name, the plain sync does nothing.
        final MailboxProfile profile = findAccount(account.name, dataManager);
        if (profile != null) {
            BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
            mailboxContext.setFolder(0L);
            prefetcher.onManuallySync(mailboxContext);
        }
    }

    /**
     * Scans the DataManager's accounts in order and returns the first profile whose login equals
     * the given login exactly, including case. It returns null when none matches.
     */
    public static MailboxProfile findAccount(final String login, final DataManager dataManager) {
        MailboxProfile accountUsed = null;
        for (MailboxProfile profile : dataManager.getAccounts()) {
            if (profile.getLogin().equals(login)) {
                accountUsed = profile;
                break;
            }
        }
        return accountUsed;
    }
}
