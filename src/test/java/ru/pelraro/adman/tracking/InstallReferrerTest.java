/*
 * Sends the store's install referrer broadcast to the app and then polls the stub mail server's
 * recorded tracker events until one carries a referrer. It checks that the event's type and
 * referrer value match what the broadcast sent. On each poll the callable first calls
 * AppServices.runStarted and then scans the store's trackerEvents. It answers null until a
 * matching event appears.
 */
package ru.pelraro.adman.tracking;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.start.AppServices;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;

/**
 * The store's install referrer broadcast after the install reaches the app's install receiver, and the install
 * event with that referrer reaches the install tracker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppApplication.class)
public class InstallReferrerTest {

    @Test
    public void referrerOfTheInstallReachesTheTracker() {
        final UserFlow user = new UserFlow();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's own receivers, and the referrer extra
        // holds the exact text the tracker event must repeat.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=showcase&utm_medium=banner"));

        Map<String, String> event = user.waitFor(new Callable<Map<String, String>>() {
            public Map<String, String> call() {
                AppServices.runStarted();
                // The store is locked while trackerEvents is iterated, so the scan does not read
                // the list while other code changes it under the same lock.
                synchronized (MailServer.get().store()) {
                    for (Map<String, String> sent : MailServer.get().store().trackerEvents) {
                        // Events without a referrer are skipped, so the first event carrying one
                        // is returned, whatever came before it.
                        if (sent.get("referrer") != null) {
                            return sent;
                        }
                    }
                }
                return null;
            }
        });
        assertEquals("install_referrer", event.get("event"));
        assertEquals("utm_source=showcase&utm_medium=banner", event.get("referrer"));
    }
}
