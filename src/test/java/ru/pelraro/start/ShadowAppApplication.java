/*
 * Completes the application's attach with what a device would already have. After the real attach,
 * it registers an empty contacts provider and calls ShadowAppContentResolver.newProcess. It then
 * subscribes that class's accounts listener to AccountManager and registers every manifest
 * receiver for each of its filters, all before the app's onCreate.
 */
package ru.pelraro.start;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * What a device holds around the app when the app starts and Robolectric leaves out: the manifest's receivers
 * receive the broadcasts their filters match, under the permission the manifest gives them (Robolectric registers
 * manifest receivers only from a text manifest, which a build with binary resources does not hand it), and the
 * system contacts provider exists, empty; the sync manager hears of accounts added and binds no adapter of an earlier
 * run. Nothing more.
 */
@Implements(Application.class)
public class ShadowAppApplication extends ShadowApplication {

    /**
     * The Application this shadow belongs to, injected by Robolectric.
     */
    @RealObject
    private Application application;

    /**
     * Android's own attach, then the device's part, before the app's onCreate runs.
     */
    @Implementation
    protected void attach(Context context) {
        // The @Direct reflector call runs Application's own attach rather than this shadow's,
        // avoiding recursion.
        reflector(ApplicationReflector.class, application).attach(context);
        if ("android".equals(context.getPackageName())) {
            // Robolectric first attaches a plain Application to the system's own context.
            return;
        }
        try {
            // The provider is attached with exported info and registered under the contacts
            // authority, so resolver calls to that authority reach it.
            ProviderInfo contacts = new ProviderInfo();
            contacts.authority = ContactsContract.AUTHORITY;
            contacts.exported = true;
            ContentProvider provider = new SystemContactsProvider();
            provider.attachInfo(application, contacts);
            ShadowContentResolver.registerProviderInternal(contacts.authority, provider);
            ShadowAppContentResolver.newProcess(application);
            // The false flag means the listener is not called at once with the current accounts,
            // only on later changes; a null handler means calls arrive on the main thread.
            AccountManager.get(application).addOnAccountsUpdatedListener(ShadowAppContentResolver.ACCOUNTS_LISTENER, null, false);
            PackageManager packageManager = application.getPackageManager();
            // receivers is null when the manifest declares none, hence the empty array below.
            ActivityInfo[] receivers = packageManager.getPackageInfo(application.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
            for (ActivityInfo receiver : receivers == null ? new ActivityInfo[0] : receivers) {
                // One instance per receiver is shared by all its filters, each registered with the
                // manifest's permission and exported flag.
                BroadcastReceiver instance = Class.forName(receiver.name).asSubclass(BroadcastReceiver.class).newInstance();
                for (IntentFilter filter : shadowOf(packageManager).getIntentFiltersForReceiver(new ComponentName(application, receiver.name))) {
                    application.registerReceiver(instance, filter, receiver.permission, null,
                            receiver.exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a receiver class that cannot be loaded or instantiated,
            // stops the app's start.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets attach call Application.attach directly, bypassing the shadow.
     */
    @ForType(Application.class)
    interface ApplicationReflector {
        @Direct
        void attach(Context context);
    }

    /**
     * The system contacts provider of a device whose owner keeps no contacts: every query answers an empty cursor.
     */
    public static class SystemContactsProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The cursor has the requested columns and no rows; a null projection gives one with no
         * columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing: insert answers null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
