/*
 * Signs in through UserFlow and has the server push letters from Bob to alice. It then finds the
 * resulting notifications, fires their actions' pending intents, and polls the server's message
 * store until the letters have changed. pushed sends a letter, waits for its notification and
 * returns the matching server-side message, whose fields the tests read. action looks up a
 * notification action by title among both the phone and the wearable actions. This class's waitFor
 * runs started services before every check, because sending a pending intent only starts the mail
 * service.
 */
package ru.pelraro.mailapp.service;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.PendingIntent;
import android.support.v4.app.NotificationCompat;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.start.AppServices;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.util.push.NewMailPushTest;

/**
 * The actions of a new-mail notification (mark read, flag, spam on the watch) reach the app's mail service, which
 * changes the pushed letter on the server. With several letters, each letter's notification acts on its own letter and
 * the summary's on all.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class})
public class MailServiceImplTest {

    private final UserFlow user = new UserFlow();

    @Test
    public void notificationActionsChangeTheLetterOnTheServer() throws Exception {
        signIn();
        final MailStore.Message read = pushed("To read");
        // Mark read, flag and spam are each tapped on a different letter's own notification.
        tap(NewMailPushTest.notification(read.subject), R.string.notification_action_mark_read);
        final MailStore.Message flag = pushed("To flag");
        tap(NewMailPushTest.notification(flag.subject), R.string.notification_action_mark_flag);
        final MailStore.Message spam = pushed("To spam");
        tap(NewMailPushTest.notification(spam.subject), R.string.notification_action_mark_spam);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The checks read the message fields directly, so the service's server calls may
                // finish in any order; null keeps the wait going.
                return !read.unread && flag.flagged && spam.folder == MailStore.SPAM ? true : null;
            }
        });
    }

    @Test
    public void eachOfStackedNotificationsActsOnItsOwnLetter() throws Exception {
        signIn();
        final MailStore.Message older = pushed("Older letter");
        final MailStore.Message newer = pushed("Newer letter");
        // Two letters: a summary and a notification for each, all shown before any is tapped.
        Notification summary = waitFor(new Callable<Notification>() {
            public Notification call() {
                // Waits until both letters have their own notification, then returns the summary,
                // which is looked up by the newer letter's subject.
                return stacked(older.subject, false) != null && stacked(newer.subject, false) != null
                        ? stacked(newer.subject, true) : null;
            }
        });
        // All three pending intents are collected before any of them is sent.
        PendingIntent delete = action(stacked(older.subject, false), R.string.notification_action_delete);
        PendingIntent flag = action(stacked(newer.subject, false), R.string.notification_action_mark_flag);
        PendingIntent markAll = action(summary, R.string.notification_action_mark_all_read);
        // runStarted follows each send, as in tap, so the service started by one intent runs
        // before the next intent is sent.
        for (PendingIntent intent : new PendingIntent[] {delete, flag, markAll}) {
            intent.send();
            AppServices.runStarted();
        }

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Delete must move only the older letter to trash, and flag must mark only the
                // newer one; mark all read clears unread on both.
                return older.folder == MailStore.TRASH && !older.flagged && newer.folder == MailStore.INBOX && newer.flagged
                        && !older.unread && !newer.unread ? true : null;
            }
        });
    }

    /** The app registers for push and stores its settings on the server. */
    private void signIn() {
        user.signIn("alice@pelraro.test", "alice-pass");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String settings = MailServer.get().store().account("alice@pelraro.test").pushSettings;
                // Sign-in counts as finished once the account's push settings on the server
                // contain a can_mail object.
                return settings != null && settings.contains("\"can_mail\":{") ? true : null;
            }
        });
    }

    /** The summary of the account's notifications, or a letter's own notification, that shows this subject. */
    private static Notification stacked(String subject, boolean summary) {
        // Returns the first notification whose summary flag matches the wanted kind and whose
        // extras, in string form, contain the subject anywhere; returns null if none does.
        for (Notification notification : NewMailPushTest.notifications()) {
            // With summary false, summaries are skipped, and with true, only summaries match.
            if (((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) == summary
                    && String.valueOf(notification.extras).contains(subject)) {
                return notification;
            }
        }
        return null;
    }

    /** Bob writes; the server pushes the letter, and its notification shows. */
    private MailStore.Message pushed(final String subject) throws Exception {
        NewMailPushTest.bobWrites(subject);
        // The notification returned here only signals readiness and is dropped.
        waitFor(new Callable<Notification>() {
            public Notification call() {
                return NewMailPushTest.notification(subject);
            }
        });
        // Returns the inbox letter with exactly this subject; if no inbox letter has it, an
        // AssertionError is thrown instead.
        for (MailStore.Message message : MailServer.get().store().account("alice@pelraro.test").messages(MailStore.INBOX)) {
            if (message.subject.equals(subject)) {
                return message;
            }
        }
        throw new AssertionError("no letter " + subject);
    }

    /** Taps the notification's action (on the phone or, for the watch's actions, on the watch) with this title. */
    private void tap(Notification notification, int titleId) throws Exception {
        action(notification, titleId).send();
        AppServices.runStarted();
    }

    /** The notification's action (on the phone or, for the watch's actions, on the watch) with this title. */
    private static PendingIntent action(Notification notification, int titleId) {
        // The match is on the localized title string.
        String title = RuntimeEnvironment.getApplication().getString(titleId);
        List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
        for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
            actions.add(NotificationCompat.getAction(notification, i));
        }
        // Wearable actions come after the phone ones, so a title present on both resolves to the
        // phone's action.
        actions.addAll(new NotificationCompat.WearableExtender(notification).getActions());
        List<String> titles = new ArrayList<String>();
        for (NotificationCompat.Action action : actions) {
            titles.add(String.valueOf(action.getTitle()));
            if (title.equals(String.valueOf(action.getTitle()))) {
                return action.getActionIntent();
            }
        }
        // Reached when no title matched: the failure message then lists every title found.
        assertEquals(title, titles.toString());
        return null;
    }

    // Runs started services before each check, so work started by pending intents goes on while
    // the condition is polled.
    private <T> T waitFor(final Callable<T> condition) {
        return user.waitFor(new Callable<T>() {
            public T call() throws Exception {
                AppServices.runStarted();
                return condition.call();
            }
        });
    }
}
