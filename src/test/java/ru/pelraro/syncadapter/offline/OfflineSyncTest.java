/*
 * Signs in and picks a letter that is read on the stub server, then marks it unread through the
 * app's data manager, as the reader would. It then polls the app's own mail table until the server
 * copy is unread and the local row has no pending change bits. The last assertion checks that the
 * local row itself is unread. The server object and the local row are separate states, and both
 * must agree before the test ends.
 */
package ru.pelraro.syncadapter.offline;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;

/**
 * The offline sync from its start: a letter marked unread on the device right after sign-in is marked on the device
 * first; the sync the app then asks Android for uploads the mark, and the device keeps no change pending.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class})
public class OfflineSyncTest {

    @Test
    public void markMadeOnTheDeviceReachesTheServer() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        MailStore.Message read = null;
        // Ends holding the last read letter of the inbox: for an inbox of read A, unread B and
        // read C, the loop keeps A, then A again, then C.
        for (MailStore.Message message : MailServer.get().store().account("alice@pelraro.test").messages(MailStore.INBOX)) {
            read = message.unread ? read : message;
        }
        // Copied into a final local so the anonymous callable below can read it.
        final MailStore.Message letter = read;

        // As the reader's read button does for a letter that is read.
        ((MailApplication) app).getDataManager().markMail(new AccessCallBackHolder(null, null), null, "alice@pelraro.test",
                MarkMessageCommand.MARK_OPERATION.UNREAD_SET, letter.id);

        MailMessage stored = user.waitFor(new Callable<MailMessage>() {
            public MailMessage call() throws Exception {
                MailMessage stored = MailContentProvider.getMailsDao(app).queryBuilder().where()
                        .eq("account", "alice@pelraro.test").and().eq("_id", letter.id).queryForFirst();
                // A bitmask of zero means no local change is pending for the row. Also requiring
                // the server's unread flag rules out a row that simply was never changed.
                return letter.unread && stored.getLocalChangesBitmask() == 0 ? stored : null;
            }
        });
        // waitFor hands back the callable's non-null answer, so this is the row that passed the
        // check.
        assertTrue(stored.isNew());
    }
}
