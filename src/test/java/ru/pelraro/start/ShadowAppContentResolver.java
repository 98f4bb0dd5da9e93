/*
 * Runs the app's own sync adapters under Robolectric, both when ContentResolver.requestSync is
 * called and when accounts are added. requestSync first records the request through the base
 * shadow. It then uses syncAdapters, which reads the sync-adapter xml of the package's SyncAdapter
 * services, to find the service for the authority and account type. It checks the account's
 * presence, the syncable state and auto-sync before handing off to startSync. startSync posts a
 * task to the main looper that builds the service, binds it and calls its ISyncAdapter as the
 * system uid. newProcess belongs at the start of each run so that no static adapter from an
 * earlier application survives into a sync.
 */
package ru.pelraro.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The part of Android's sync manager that Robolectric lacks: ContentResolver.requestSync runs the app's sync adapter
 * for the authority (the manifest's service whose sync-adapter xml names that authority and the account's type), as
 * Android does: it binds the service, takes its ISyncAdapter and calls startSync with the extras. Its rules stay: no
 * sync for an account that is not on the device or an authority set not syncable; an authority whose syncable state
 * is not known yet gets the initialization sync instead (as each of an account's adapters does when the account is
 * added, through {@link #ACCOUNTS_LISTENER}); a sync that is not manual runs only where the account syncs
 * that authority automatically (the device's own auto-sync is on, as it is by default). Nothing more.
 */
@Implements(ContentResolver.class)
public class ShadowAppContentResolver extends ShadowContentResolver {

    /**
     * Namespace that getAttributeValue needs in order to find the android: attributes of the
     * sync-adapter tag; accountType and contentAuthority are read only under it.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Android's sync manager hears of each account added and starts the initialization sync of each sync adapter for
     * the account's type whose syncable state is not known yet.
     */
    static final OnAccountsUpdateListener ACCOUNTS_LISTENER = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            for (Account account : accounts) {
                // syncAdapters is rebuilt from the package manager for every account in the
                // update, so each account costs a fresh scan of the services and their xml.
                for (Map.Entry<String, Class<? extends Service>> adapter : syncAdapters(account.type).entrySet()) {
                    // A negative value means the state is not known yet; 0 and positive states
                    // start nothing here, so an adapter already set up is not run again when the
                    // account list changes.
                    if (ContentResolver.getIsSyncable(account, adapter.getKey()) < 0) {
                        // startSync only posts, so the initialization runs when the main looper is
                        // next idled, not during this callback.
                        startSync(adapter.getValue(), account, adapter.getKey(), initialization());
                    }
                }
            }
        }
    };

    /**
     * A device starts each run of the app in a new process; Robolectric keeps the app's classes, and their static
     * fields, from one test to the next. The sync services keep their adapter, made with the application of the run
     * that made it, in a static field: at a new run's start that adapter is dropped, so the service makes its own.
     */
    static void newProcess(Context application) throws ReflectiveOperationException {
        // The same service query that syncAdapters makes, without meta data, since only the class
        // names are needed here.
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(application.getPackageName());
        for (ResolveInfo service : application.getPackageManager().queryIntentServices(intent, 0)) {
            // Class.forName loads the class and runs its static initializer; only fields declared
            // by that class itself are looked at, not inherited ones.
            for (Field field : Class.forName(service.serviceInfo.name).getDeclaredFields()) {
                // Any static field whose declared type is AbstractThreadedSyncAdapter or a
                // subclass is cleared, whatever its name; instance fields are left alone.
                if (Modifier.isStatic(field.getModifiers()) && AbstractThreadedSyncAdapter.class.isAssignableFrom(field.getType())) {
                    // Lets a private field be written.
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        // The base shadow records the request before anything else, so the request is kept even
        // when the checks below run no adapter.
        ShadowContentResolver.requestSync(account, authority, extras);
        // One service per authority: if two services declare the same authority for this account
        // type, the map holds the one scanned last.
        Class<? extends Service> service = syncAdapters(account.type).get(authority);
        // Account equality compares name and type, so an account of the right type whose name the
        // AccountManager does not hold gets no sync.
        if (service == null || !Arrays.asList(AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(account.type)).contains(account)) {
            return;
        }
        // Negative: not known yet; 0: not syncable; positive: syncable.
        int syncable = ContentResolver.getIsSyncable(account, authority);
        // Either extra makes the request manual, which skips the auto-sync check below but not the
        // syncable check.
        boolean manual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)
                || extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS);
        // Syncable 0 always stops. Syncable 1 with no manual extra stops unless auto-sync is on
        // for this account and authority. Syncable -1 always passes, because && binds tighter than
        // || and the right-hand term needs syncable > 0.
        if (syncable == 0 || syncable > 0 && !manual && !ContentResolver.getSyncAutomatically(account, authority)) {
            return;
        }
        // An unknown state swaps the caller's extras for the initialization bundle; otherwise the
        // adapter gets a new Bundle built from the caller's extras.
        startSync(service, account, authority, syncable < 0 ? initialization() : new Bundle(extras));
    }

    /**
     * Only SYNC_EXTRAS_INITIALIZE is set, so the request's own extras, manual flags included, do
     * not reach an initialization run.
     */
    private static Bundle initialization() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
        return extras;
    }

    /** The sync manager binds the service in the app's main thread and calls its adapter as the system. */
    private static void startSync(final Class<? extends Service> serviceClass, final Account account, final String authority,
            final Bundle extras) {
        // Posting defers the bind and the call until the paused main looper is idled, so
        // requestSync and the accounts listener return before the adapter is touched.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent bind = new Intent("android.content.SyncAdapter").setClass(RuntimeEnvironment.getApplication(), serviceClass);
                // A new service instance is built and created for every sync; an adapter kept in a
                // static field outlives these instances, which is why newProcess clears it between
                // runs.
                IBinder binder = Robolectric.buildService(serviceClass, bind).create().get().onBind(bind);
                // app holds the thread's previous calling identity so that the finally block can
                // put it back, even when startSync throws.
                ShadowBinder.CallingIdentity app = ShadowBinder.setCallingIdentityForCurrentThread(
                        ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).setPid(Process.myPid()).build());
                try {
                    // The sync context ignores heartbeats and the finished result, so nothing here
                    // waits for the sync or looks at its outcome.
                    ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                        @Override
                        public void sendHeartbeat() {
                        }

                        @Override
                        public void onFinished(SyncResult result) {
                        }
                    }, authority, account, extras);
                } catch (Exception e) {
                    // Any failure, RemoteException included, is rethrown unchecked from the posted
                    // task and surfaces where the main looper is idled.
                    throw new IllegalStateException(e);
                } finally {
                    ShadowBinder.setCallingIdentityForCurrentThread(app);
                }
            }
        });
    }

    /**
     * The manifest's services that declare, in their sync-adapter xml, a sync adapter for this account type, by the
     * authority they sync.
     */
    private static Map<String, Class<? extends Service>> syncAdapters(String accountType) {
        // Keyed by contentAuthority, so a service whose xml declares several matching sync-adapter
        // tags maps every one of their authorities to itself.
        Map<String, Class<? extends Service>> adapters = new HashMap<String, Class<? extends Service>>();
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // GET_META_DATA is needed so that loadXmlMetaData finds the service's
        // android.content.SyncAdapter meta-data.
        for (ResolveInfo service : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter")) {
                // A service without that meta-data gives a null parser and adds nothing; otherwise
                // every tag up to the document's end is checked, not only the root.
                while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlResourceParser.START_TAG && "sync-adapter".equals(xml.getName())
                            && accountType.equals(xml.getAttributeValue(ANDROID, "accountType"))) {
                        // A matching tag without contentAuthority puts a null key.
                        adapters.put(xml.getAttributeValue(ANDROID, "contentAuthority"),
                                Class.forName(service.serviceInfo.name).asSubclass(Service.class));
                    }
                }
            } catch (Exception e) {
                // Parser, I/O and class-loading failures all become one unchecked exception, so a
                // bad xml or a missing service class stops every lookup, not only the lookup for
                // that service.
                throw new IllegalStateException(e);
            }
        }
        return adapters;
    }
}
