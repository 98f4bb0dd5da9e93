/*
 * Hosts the offline sync adapter for the sync framework. onCreate lazily creates one adapter per
 * process under a static lock, and onBind hands its binder to every client.
 */
package ru.pelraro.syncadapter.offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Log;

/**
 * Сервис оффлайновой синхронизации
 *
 */
@Log.LogConfig(level = Log.Level.D, tag = "OfflineSyncService")
public class OfflineSyncService extends Service {

    private final static Log log = Log.forClass(OfflineSyncService.class);
    private final static Object lock = new Object();
    private static OfflineSyncAdapter syncAdapter = null;

    @Override
    public void onCreate() {
        // The lock and the static field keep a single adapter even if onCreate runs more than once
        // in the process.
        synchronized(lock) {
            if (syncAdapter == null) {
                syncAdapter = new OfflineSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
