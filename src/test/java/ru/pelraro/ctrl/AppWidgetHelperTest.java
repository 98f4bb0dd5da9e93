/*
 * Checks the launcher badge that the app broadcasts as BADGE_COUNT_UPDATE intents. After sign-in
 * it waits until the last broadcast count equals the number of unread letters counted directly on
 * the stub server. It then marks one letter through the letter actions and waits for both counts
 * to drop by one.
 */
package ru.pelraro.ctrl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.my.mail.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.mailbox.MailActionsTest;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The launcher's badge on the app's icon: the app broadcasts the number of unread letters on the server (Spam and
 * Trash not counted), and the new number once a letter is read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class AppWidgetHelperTest {

    @Test
    public void badgeCountsTheUnreadLetters() {
        final UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        int unread = unreadOnServer();
        waitForBadge(user, unread);

        MailActionsTest.choose(user, main, "Lunch on Friday?");
        MailActionsTest.tapBar(user, main, R.drawable.ic_action_unread);
        // Each wait re-reads both sides, so the server's change and the app's new broadcast may
        // arrive in either order.
        waitForBadge(user, unread - 1);
    }

    /** Waits until the server and the last badge the app broadcast both count this many unread letters. */
    private static void waitForBadge(UserFlow user, final int count) {
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int badge = -1;
                List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
                for (Intent intent : broadcasts) {
                    if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                        badge = intent.getIntExtra("badge_count", -1);
                    }
                }
                // The loop keeps overwriting badge, so only the last broadcast counts. If
                // broadcasts carry 5 then 4, badge is 4. With no broadcast, badge stays -1 and
                // never matches, even when the count is 0. Null means not yet, so the wait goes
                // on.
                return badge == count && unreadOnServer() == count ? true : null;
            }
        });
    }

    private static int unreadOnServer() {
        int unread = 0;
        // Only these folders are summed, and the list holds no SPAM constant, so unread letters
        // outside them never reach the expected count.
        for (long folder : new long[] {MailStore.INBOX, MailStore.SENT, MailStore.DRAFTS, 1001L, 1002L, 1003L}) {
            for (MailStore.Message message : MailServer.get().store().account("alice@pelraro.test").messages(folder)) {
                unread += message.unread ? 1 : 0;
            }
        }
        return unread;
    }
}
