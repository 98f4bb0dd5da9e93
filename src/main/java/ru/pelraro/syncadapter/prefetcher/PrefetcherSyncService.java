/*
 * Hosts the prefetcher sync adapter for the sync framework. onCreate lazily creates one adapter
 * per process under a static lock, and onBind returns that adapter's binder to every client.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Log;

/**
 * Сервис префечинга писем
 *
 */
@Log.LogConfig(level = Log.Level.D, tag = "PrefetcherSyncService")
public class PrefetcherSyncService extends Service {

    private final static Log log = Log.forClass(PrefetcherSyncService.class);
    private final static Object lock = new Object();
    private static PrefetcherSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // The lock and the static field ensure one adapter, and so one Prefetcher and Handler, per
        // process.
        synchronized(lock) {
            if (syncAdapter == null) {
                syncAdapter = new PrefetcherSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
