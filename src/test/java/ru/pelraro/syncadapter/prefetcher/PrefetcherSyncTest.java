/*
 * Signs in, has a new letter delivered on the stub server, and blocks the app's command execution
 * with a command that waits on a latch. Only then does it ask Android for a manual sync. After
 * about a second of settling, the latch is released and the test polls the mails table for the
 * letter's header row. It then reports a Wi-Fi connection, both through the connectivity shadow
 * and through the connectivity broadcast, and polls the contents table for the body. The server
 * copy must still be unread at the end, since fetching ahead is not opening.
 */
package ru.pelraro.syncadapter.prefetcher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Callable;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.util.push.NewMailPushTest;

/**
 * The prefetch sync from its start, the sync request: a manual sync asked for while the app is busy with a request of
 * its own runs once the app is idle and brings the new letter's header; on Wi-Fi its body is fetched ahead too, and
 * the letter stays unread on the server, as no one opened it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class})
public class PrefetcherSyncTest {

    @Test
    public void manualSyncAskedWhileBusyBringsTheNewLetter() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        NewMailPushTest.bobWrites("Prefetched letter");
        // Index 0 of the inbox list is taken as the letter just written.
        final MailStore.Message letter = MailServer.get().store().account("alice@pelraro.test").messages(MailStore.INBOX).get(0);

        // A request of the app's own that is still running when the sync is asked for.
        final CountDownLatch busy = new CountDownLatch(1);
        CommonDataManager dataManager = ((MailApplication) app).getDataManager();
        // The command runs in the account's mailbox context; once it runs, it holds its thread
        // until busy is counted down.
        dataManager.submitRequest(CommandRequestFactory.createRequest(app, new BaseMailboxContext(dataManager.getAccount("alice@pelraro.test")),
                new AbstractCommand<Object, Object>(null) {
                    protected Object onExecute() {
                        try {
                            busy.await();
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag so the thread that ran the command still
                            // sees it; the command then ends normally with null.
                            Thread.currentThread().interrupt();
                        }
                        return null;
                    }
                }), 0);
        Bundle manual = new Bundle();
        // SYNC_EXTRAS_MANUAL marks the request as asked for by the user.
        manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(new Account("alice@pelraro.test", "com.my.mail"), "com.my.mailbox.content", manual);
        // Twenty rounds of settling with 50 ms pauses give the sync about a second to be asked for
        // while the blocking command still runs. The header is checked only after the latch opens.
        for (int i = 0; i < 20; i++) {
            user.settle();
            Thread.sleep(50);
        }
        // Releasing the latch lets the blocking command return, after which the sync asked for
        // earlier can run.
        busy.countDown();
        user.waitFor(stored(app, MailContentProvider.getMailsDao(app), letter.id));

        // On Wi-Fi the bodies are fetched ahead.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // Setting the active network changes what the connectivity service reports, and the
        // broadcast tells receivers it changed. Both are done so a receiver that reads the service
        // on the broadcast sees Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        user.waitFor(stored(app, MailContentProvider.getMailsContentDao(app), letter.id));
        // The server's letter object must still be unread after both fetches.
        assertTrue(letter.unread);
    }

    // Builds a poll for one letter of the signed-in account in the given table. It answers true
    // when exactly one row matches and null otherwise, so both zero rows and a duplicate keep
    // waiting.
    private static Callable<Boolean> stored(final Application app, final Dao<?, ?> dao, final String id) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return dao.queryBuilder().where().eq("account", "alice@pelraro.test").and().eq("_id", id).countOf() == 1 ? true : null;
            }
        };
    }
}
