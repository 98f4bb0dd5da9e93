/*
 * Replays the services the app started, in order, until Robolectric's record of started services
 * is empty; services started while one runs are picked up by the same loop.
 */
package ru.pelraro.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The part of Android that runs the services an app starts, which Robolectric only records: each started intent goes
 * to the manifest's service for it, created, handed the intent (an IntentService on its worker, here the caller's
 * thread) and destroyed.
 */
public final class AppServices {

    /**
     * Only static methods; no instances.
     */
    private AppServices() {
    }

    /** Runs every service the app has started until none is left; fails for an intent no manifest service takes. */
    public static void runStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                throw new AssertionError("no service in the manifest for " + intent);
            }
            try {
                Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
                if (service instanceof IntentService) {
                    // onHandleIntent is protected, so it is reached by reflection and called
                    // directly on the caller's thread.
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service, intent);
                } else {
                    // Flags 0 and start id 1, as for a first start.
                    service.onStartCommand(intent, 0, 1);
                }
                // Each service is destroyed after its intent, so the next intent for the same
                // service gets a new instance.
                service.onDestroy();
            } catch (Exception e) {
                // Any failure, including one thrown inside the service and wrapped by the
                // reflective call, fails the test as an AssertionError.
                throw new AssertionError(e);
            }
        }
    }
}
