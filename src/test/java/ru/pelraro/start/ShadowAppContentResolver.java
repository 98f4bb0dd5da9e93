package ru.pelraro.start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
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

import java.util.Arrays;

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
 * is not known yet gets the initialization sync instead; a sync that is not manual runs only where the account syncs
 * that authority automatically (the device's own auto-sync is on, as it is by default). Nothing more.
 */
@Implements(ContentResolver.class)
public class ShadowAppContentResolver extends ShadowContentResolver {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Implementation
    protected static void requestSync(final Account account, final String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        final Class<? extends Service> serviceClass = syncAdapterService(account, authority);
        if (serviceClass == null || !Arrays.asList(AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType(account.type)).contains(account)) {
            return;
        }
        int syncable = ContentResolver.getIsSyncable(account, authority);
        boolean manual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL)
                || extras.getBoolean(ContentResolver.SYNC_EXTRAS_IGNORE_SETTINGS);
        if (syncable == 0 || syncable > 0 && !manual && !ContentResolver.getSyncAutomatically(account, authority)) {
            return;
        }
        final Bundle syncExtras = new Bundle(extras);
        if (syncable < 0) {
            syncExtras.clear();
            syncExtras.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
        }
        // The sync manager binds the service in the app's main thread and calls the adapter as the system.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent bind = new Intent("android.content.SyncAdapter").setClass(RuntimeEnvironment.getApplication(), serviceClass);
                IBinder binder = Robolectric.buildService(serviceClass, bind).create().get().onBind(bind);
                ShadowBinder.CallingIdentity app = ShadowBinder.setCallingIdentityForCurrentThread(
                        ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID).setPid(Process.myPid()).build());
                try {
                    ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                        @Override
                        public void sendHeartbeat() {
                        }

                        @Override
                        public void onFinished(SyncResult result) {
                        }
                    }, authority, account, syncExtras);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                } finally {
                    ShadowBinder.setCallingIdentityForCurrentThread(app);
                }
            }
        });
    }

    /**
     * The manifest's service that declares, in its sync-adapter xml, a sync adapter for this account type and
     * authority; null where there is none. An adapter declared always syncable makes the authority syncable for the
     * account where its state is not known yet, as the sync manager does.
     */
    private static Class<? extends Service> syncAdapterService(Account account, String authority) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo service : packageManager.queryIntentServices(intent, PackageManager.GET_META_DATA)) {
            try (XmlResourceParser xml = service.serviceInfo.loadXmlMetaData(packageManager, "android.content.SyncAdapter")) {
                while (xml != null && xml.next() != XmlResourceParser.END_DOCUMENT) {
                    if (xml.getEventType() == XmlResourceParser.START_TAG && "sync-adapter".equals(xml.getName())
                            && authority.equals(xml.getAttributeValue(ANDROID, "contentAuthority"))
                            && account.type.equals(xml.getAttributeValue(ANDROID, "accountType"))) {
                        if ("true".equals(xml.getAttributeValue(ANDROID, "isAlwaysSyncable")) && ContentResolver.getIsSyncable(account, authority) < 0) {
                            ContentResolver.setIsSyncable(account, authority, 1);
                        }
                        return Class.forName(service.serviceInfo.name).asSubclass(Service.class);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
