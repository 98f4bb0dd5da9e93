/*
 * Hosts one MailSyncAdapter for the whole process, created lazily in onCreate under a static lock
 * and handed to the sync framework through its binder in onBind.
 */
package ru.pelraro.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = " SyncService")
public class SyncService extends Service {

    private static final Log log = Log.forClass(SyncService.class);
    private static final Object lock = new Object();
    private static MailSyncAdapter adapter = null;

    @Override
    public void onCreate() {
        // The lock lets concurrent onCreate calls create the adapter only once. The application
        // context keeps the static adapter from referencing this Service instance.
        synchronized (lock) {
            if (adapter == null) {
                adapter = new MailSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }
}
