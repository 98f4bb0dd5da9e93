/*
 * Exercises the reader against the stub mail server by opening letters from the inbox list and
 * polling both the screen and the server's message objects. The first test runs one sequence on
 * one letter: header and body, read on the server, flag, back to unread, next letter, print from
 * the overflow menu, and back to the list. After that, the server and the local row must both
 * still say unread and flagged. The second test changes the server's letter before sign-in. open,
 * letter and stored are shared lookups: a row in the list, a letter on the server, and the app's
 * local row for a letter.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;

/**
 * The reader: a letter opened from the list shows its header and body and is marked read on the server; its flag and
 * read buttons change the letter on the server, a letter marked unread stays unread after the list syncs again,
 * "next" shows the next letter of the folder and print hands the letter to the print manager. A letter that comes
 * without a subject opens with the empty-subject line.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class ReadActivityTest {

    // The account every lookup in this class is scoped to.
    private static final String ALICE = "alice@pelraro.test";

    @Test
    public void openedLetterIsShownFlaggedAndMarkedUnreadOnTheServer() throws Exception {
        UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn(ALICE, "alice-pass");
        final MailStore.Message lunch = letter("Lunch on Friday?");
        // The letter object is the server's own, so its fields below show what the app has done on
        // the server.
        final ReadActivity reader = open(user, main, lunch.subject);

        // The subject line is read once, right after opening; the body arrives later and is
        // polled.
        assertEquals(lunch.subject, ((TextView) reader.getCurrentFragment().getView().findViewById(R.id.mailbox_mailmessage_content_theme)).getText().toString());
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String page = ((ShadowAppWebView) Shadow.extract(body(reader))).getPage();
                // Passes only when the body page holds the letter's text and the server has marked
                // the letter read.
                return page != null && page.contains("shall we have lunch on Friday") && !lunch.unread ? true : null;
            }
        });

        reader.getCurrentFragment().getView().findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The flag button must set the flag on the server.
                return lunch.flagged ? true : null;
            }
        });
        reader.getCurrentFragment().getView().findViewById(R.id.mailbox_mailmessage_content_readed).performClick();
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions together: the read button on a read letter turns it unread while
                // the flag stays set.
                return lunch.flagged && lunch.unread ? true : null;
            }
        });

        // Next is delivered as a menu item, as the options menu would deliver it.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_next));
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // getContent is null while the next letter loads; the comparison then fails and
                // the poll waits.
                return "Quarterly report".equals(reader.getCurrentFragment().getContent() == null ? null
                        : reader.getCurrentFragment().getContent().getSubject()) ? true : null;
            }
        });

        // Print, from the bottom bar's overflow: the letter's page is laid out and handed to the print manager, which
        // a device without a print service (this one) refuses with its warning.
        ViewGroup bar = (ViewGroup) reader.findViewById(R.id.bottom_bar);
        // The bottom bar's last child is its overflow button, and item 0 of the popup it opens is
        // print.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Success is a PrintManager log line naming the print feature, which is the
                // warning of a device without print support.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrintManager")) {
                    if (item.msg.contains("android.software.print")) {
                        return true;
                    }
                }
                return null;
            }
        });

        reader.onBackPressed();
        final SlideStackActivity list = user.inbox();
        // Back on the list, which syncs with the server again.
        for (int i = 0; i < 20; i++) {
            user.settle();
            Thread.sleep(100);
        }
        assertTrue(lunch.unread);
        // The local row must also stay new and flagged.
        assertTrue(stored(lunch.id).isNew());
        assertTrue(stored(lunch.id).isFlagged());
        assertTrue(list.findViewById(R.id.recycler_view) != null);
    }

    @Test
    public void aLetterWithoutSubjectOpensWithTheEmptySubjectLine() throws Exception {
        UserFlow user = new UserFlow();
        // The server then sends the letter without a subject.
        letter("Lunch on Friday?").subject = null;
        // The server letter was changed before sign-in, so the first sync brings it without a
        // subject; letter found it while its subject was still set.
        SlideStackActivity main = user.signIn(ALICE, "alice-pass");
        final String none = main.getString(R.string.mailbox_mailmessage_empty_subject);
        // The list row is found by the empty-subject text, which the reader must then show as
        // well.
        final ReadActivity reader = open(user, main, none);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for the content to load before comparing, since the subject view may still
                // show something else.
                return reader.getCurrentFragment().getContent() != null && none.equals(((TextView) reader.getCurrentFragment()
                        .getView().findViewById(R.id.mailbox_mailmessage_content_theme)).getText().toString()) ? true : null;
            }
        });
    }

    /** Taps the row of the letter with this subject in the list and waits for the reader. */
    static ReadActivity open(UserFlow user, SlideStackActivity main, String subject) {
        // Only rows the list has laid out are searched, so a letter scrolled out of view is not
        // found and the method throws.
        ViewGroup list = (ViewGroup) main.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // On a match, the row's first child is clicked, not the row itself.
            if (subject.equals(((TextView) row.findViewById(R.id.subject)).getText().toString())) {
                ((ViewGroup) row).getChildAt(0).performClick();
                return user.waitForScreen(ReadActivity.class);
            }
        }
        throw new AssertionError("the list shows no letter " + subject);
    }

    // Finds the signed-in account's inbox letter by exact subject on the stub server. The object
    // returned is the one the server holds, so a change made to it is what the server sends.
    static MailStore.Message letter(String subject) {
        for (MailStore.Message message : MailServer.get().store().account(ALICE).messages(MailStore.INBOX)) {
            if (message.subject.equals(subject)) {
                return message;
            }
        }
        throw new AssertionError("alice has no letter " + subject);
    }

    private static WebView body(ReadActivity reader) {
        // The current fragment's first WebView in depth-first view order, or null when there is
        // none.
        return findWebView(reader.getCurrentFragment().getView());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // The local row for the letter in the signed-in account, or null from queryForFirst when there
    // is none.
    private static MailMessage stored(String id) throws Exception {
        return MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication()).queryBuilder()
                .where().eq("_id", id).and().eq("account", ALICE).queryForFirst();
    }
}
