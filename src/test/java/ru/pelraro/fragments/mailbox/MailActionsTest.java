/*
 * Exercises the letter list's bottom bar. Each action is one round of choose, then tapBar, then
 * confirm or pickFolder where the app asks. The result is read back from the stub server's
 * MailStore.Message objects, not from the screen. The other tests in this package also call these
 * static helpers, so their waiting and tapping rules are shared. Every wait uses UserFlow.waitFor
 * with a callable that answers null until its condition holds, and settle follows each tap so
 * queued UI work runs before the next lookup.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.mailapp.GoogleAccountPickerActivity;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Letters chosen in the list with a long press are marked read, flagged, moved, reported as spam, taken out of spam
 * and deleted (archived, in a Google mailbox) from the list's bottom bar, each on the server.
 */
// The Google mailbox's test runs last: its account can come back in the next test's device (work the app left queued).
@RunWith(AppTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class MailActionsTest {

    // The login that letter() searches the store under; the test signs in with it too.
    private static final String ALICE = "alice@pelraro.test";

    @Test
    public void chosenLettersChangeOnTheServer() {
        UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn(ALICE, "alice-pass");
        // The letters are fetched from the store before any action, and the wait below reads their
        // fields after the actions. letter() fails at once if the seeded data lacks a subject.
        final MailStore.Message lunch = letter(MailStore.INBOX, "Lunch on Friday?");
        final MailStore.Message photos = letter(MailStore.INBOX, "Holiday photos");
        final MailStore.Message digest = letter(MailStore.INBOX, "Your weekly digest");
        final MailStore.Message report = letter(MailStore.INBOX, "Quarterly report");
        final MailStore.Message prize = letter(MailStore.SPAM, "You have won!");

        choose(user, main, lunch.subject);
        // The read and flag buttons show the state of the chosen letters.
        tapBar(user, main, R.drawable.ic_action_unread);
        // The same letter is chosen again before flagging. choose returns at once if its row still
        // shows as selected.
        choose(user, main, lunch.subject);
        tapBar(user, main, R.drawable.ic_action_unflag);
        choose(user, main, photos.subject);
        tapBar(user, main, R.drawable.ic_action_move);
        // The move dialog offers a list of folders. Picking "Work" must put the photos letter in
        // folder 1002, as the wait below checks.
        pickFolder(user, "Work");
        choose(user, main, digest.subject);
        tapBar(user, main, R.drawable.ic_action_spam);
        // Spam and delete ask for confirmation. confirm taps the positive button and requires the
        // dialog to close.
        confirm(user);
        choose(user, main, report.subject);
        tapBar(user, main, R.drawable.ic_action_delete);
        confirm(user);
        // All five server changes are checked in one wait, so the order in which the server
        // receives them does not matter.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !lunch.unread && lunch.flagged && photos.folder == 1002L && digest.folder == MailStore.SPAM
                        && report.folder == MailStore.TRASH ? true : null;
            }
        });
        // Once the moved, spammed and deleted letters have left, the list must show exactly one
        // row: the read and flagged lunch letter.
        assertEquals("[Lunch on Friday?]", MailboxListFragmentTest.waitForRows(user, main, 1).toString());

        MailboxListFragmentTest.openFolder(user, main, MailStore.SPAM);
        MailboxListFragmentTest.waitForRow(user, main, prize.subject);
        choose(user, main, prize.subject);
        // Taking a letter out of spam also asks for confirmation, and must put the letter back in
        // the inbox.
        tapBar(user, main, R.drawable.ic_action_unspam);
        confirm(user);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prize.folder == MailStore.INBOX ? true : null;
            }
        });
    }

    /** A Google mailbox has an "All Mail" folder: its letters are archived there instead of deleted. */
    @Test
    public void googleLetterIsArchived() {
        UserFlow user = new UserFlow();
        // A Google-type account is added to the device's AccountManager before launch, so the
        // picker screen has a row to offer.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("dave@gmail.test", "com.google"));
        user.launch();
        // Row 1 of the mail services list is expected to open GoogleAccountPickerActivity, which
        // the wait confirms. Row 0 of that picker is the account added above.
        user.tapRow(R.id.mail_services, 1);
        user.waitForScreen(GoogleAccountPickerActivity.class);
        user.tapRow(R.id.google_accounts_list, 0);
        SlideStackActivity main = user.inbox();
        // The first inbox letter of the Google account on the stub server is the one archived.
        final MailStore.Message hello = MailServer.get().store().account("dave@gmail.test").messages(MailStore.INBOX).get(0);

        choose(user, main, hello.subject);
        tapBar(user, main, R.drawable.ic_action_archive);
        // A final copy of main so the anonymous callable can use it.
        final SlideStackActivity screen = main;
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Archiving must both move the letter to folder 500009 on the server and remove
                // its subject from the rows shown.
                return hello.folder == 500009L && !MailboxListFragmentTest.subjects(screen).contains(hello.subject) ? true : null;
            }
        });
    }

    // Looks up a letter by subject in one of the first account's folders on the stub server. When
    // subjects repeat the first match wins, and a missing subject fails the test.
    static MailStore.Message letter(long folder, String subject) {
        for (MailStore.Message message : MailServer.get().store().account(ALICE).messages(folder)) {
            if (message.subject.equals(subject)) {
                return message;
            }
        }
        throw new AssertionError("alice has no letter " + subject);
    }

    /** A long press on the letter's row chooses it (once the list shows the row chosen). */
    public static void choose(UserFlow user, final SlideStackActivity main, final String subject) {
        // Each poll either finds the row selected and stops, or long-presses it and answers null
        // for another round, so the long press repeats until the selection shows. A subject
        // missing from the laid-out rows throws from the callable instead of waiting.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ViewGroup list = (ViewGroup) main.findViewById(R.id.recycler_view);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    TextView text = (TextView) row.findViewById(R.id.subject);
                    if (text != null && subject.equals(text.getText().toString())) {
                        // The row's first child holds the selected state and takes the long press,
                        // not the row itself.
                        View content = ((ViewGroup) row).getChildAt(0);
                        if (content.isSelected()) {
                            return true;
                        }
                        content.performLongClick();
                        return null;
                    }
                }
                throw new AssertionError("the list shows no letter " + subject);
            }
        });
    }

    public static void tapBar(UserFlow user, SlideStackActivity main, int icon) {
        View button = main.findViewById(R.id.bottom_bar).findViewById(icon);
        // A disabled button fails here instead of the click doing nothing unnoticed.
        assertTrue(button.isEnabled());
        button.performClick();
        user.settle();
    }

    public static AlertDialog dialog(UserFlow user) {
        return user.waitFor(new Callable<AlertDialog>() {
            public AlertDialog call() {
                // Only the most recently shown dialog is checked. An older AlertDialog is not
                // found once a later dialog has been shown.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
            }
        });
    }

    public static void confirm(UserFlow user) {
        AlertDialog dialog = dialog(user);
        // settle runs the work the tap queued before the check that the dialog has closed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        user.settle();
        assertFalse(dialog.isShowing());
    }

    public static void pickFolder(UserFlow user, String name) {
        // The dialog is found once, and tapRow reads its ListView again on each poll until the
        // named row is laid out.
        final AlertDialog dialog = dialog(user);
        tapRow(user, new Callable<ListView>() {
            public ListView call() {
                return dialog.getListView();
            }
        }, R.id.text, name);
    }

    /** Waits for the list to show a row whose text view holds this text, and taps that row. */
    static void tapRow(UserFlow user, final Callable<ListView> list, final int textId, final String text) {
        // A one-element array lets the callable pass the matched child index back out, because
        // locals captured by an anonymous class must be final.
        final int[] row = new int[1];
        ListView shown = user.waitFor(new Callable<ListView>() {
            public ListView call() throws Exception {
                ListView view = list.call();
                for (row[0] = 0; row[0] < view.getChildCount(); row[0]++) {
                    TextView label = (TextView) view.getChildAt(row[0]).findViewById(textId);
                    if (label != null && text.equals(label.getText().toString())) {
                        return view;
                    }
                }
                return null;
            }
        });
        // The child index becomes an adapter position by adding the first visible position. For
        // example, child 2 with position 5 first visible is item 7.
        shown.performItemClick(shown.getChildAt(row[0]), shown.getFirstVisiblePosition() + row[0], shown.getItemIdAtPosition(row[0]));
        user.settle();
    }
}
