/*
 * Compares what the main screen's message list shows after sign-in with the stub mail server's
 * store, and supplies the list and drawer helpers the other tests in this package call. The
 * helpers read only laid-out recycler view rows, found by their subject text view, and wait
 * through UserFlow.waitFor until the expected rows appear. Tests that add letters write them into
 * MailStore before the app fetches, either before sign-in or before a refresh gesture, so only the
 * fetch can bring them to the screen.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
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
 * After the real sign-in the main screen's message list loads the inbox from the mail server (the token that the
 * list's commands ask AccountManager for comes from the app's own authenticator) and shows one row per letter with
 * its snippet; pulling the list down fetches a letter that arrived since, scrolling to the end fetches the next page,
 * and the drawer's virtual folders list the unread and the flagged letters.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class MailboxListFragmentTest {

    private static final String ALICE = "alice@pelraro.test";

    @Test
    public void inboxLettersAppearInTheListAfterSignIn() throws Exception {
        SlideStackActivity activity = new UserFlow().signIn(ALICE, "alice-pass");

        // After sign-in, a token for this account and token type must be stored in AccountManager.
        assertNotNull(AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(new Account(ALICE, "com.my.mail"), "ru.pelraro.mpop.token"));
        List<String> expected = new ArrayList<String>();
        for (MailStore.Message message : MailServer.get().store().account(ALICE).messages(MailStore.INBOX)) {
            // Runs of whitespace in the body collapse to one space and the result is trimmed to
            // match the row's snippet. For example, "Hi,\n\n  see you " becomes "Hi, see you".
            expected.add(message.subject + ": " + message.text.replaceAll("\\s+", " ").trim());
        }
        List<String> rows = new ArrayList<String>();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.subject);
            TextView snippet = (TextView) list.getChildAt(i).findViewById(R.id.snippet);
            // Children without a subject view are skipped.
            if (subject != null) {
                rows.add(subject.getText() + ": " + snippet.getText());
            }
        }
        // Both lists are sorted, so the comparison ignores row order.
        Collections.sort(rows);
        Collections.sort(expected);
        // At least two letters are required, so an empty inbox cannot pass by matching an empty
        // list.
        assertTrue(expected.size() > 1);
        assertEquals(expected, rows);
    }

    /** Android's drawing ends the spinner's animation, which is when the layout calls the list's listener. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pullingTheListDownFetchesANewLetter() {
        // Real draw traversals are a static setting. They are switched on for this test only and
        // off again in finally, so they do not carry into other tests.
        ShadowView.setUseRealDrawTraversals(true);
        try {
            UserFlow user = new UserFlow();
            SlideStackActivity main = user.signIn(ALICE, "alice-pass");
            MailStore store = MailServer.get().store();
            // The new letter reaches the server after the list has loaded, so only a refresh can
            // show it.
            store.send(store.account("bob@pelraro.test"), ALICE, "", "", "Fresh news", "Just arrived.", false, null, false);

            View swipe = main.findViewById(R.id.swipe);
            long time = SystemClock.uptimeMillis();
            float x = swipe.getWidth() / 2f;
            // A down, moves every 100 px from y 300 to y 1500, and an up make a 1200 px pull down
            // the middle of the swipe view. Event times grow with y.
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 300, 0));
            for (int y = 300; y <= 1500; y += 100) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time + 1600, MotionEvent.ACTION_UP, x, 1500, 0));

            waitForRow(user, main, "Fresh news");
        } finally {
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void scrollingToTheEndFetchesTheNextPage() {
        UserFlow user = new UserFlow();
        MailStore store = MailServer.get().store();
        // 65 letters are added before sign-in so the inbox holds more than one page. The letters
        // count read below includes them and the seeded ones.
        for (int i = 1; i <= 65; i++) {
            store.send(store.account("bob@pelraro.test"), ALICE, "", "", "Note " + i, "Note number " + i, false, null, false);
        }
        SlideStackActivity main = user.signIn(ALICE, "alice-pass");
        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        final int letters = store.account(ALICE).messages(MailStore.INBOX).size();

        final SlideStackActivity screen = main;
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls 400 px further, so the list keeps reaching its end. It stops
                // once the adapter holds every inbox letter and the "Your weekly digest" row is
                // laid out.
                list.scrollBy(0, 400);
                return list.getAdapter().getItemCount() == letters && subjects(screen).contains("Your weekly digest") ? true : null;
            }
        });
    }

    @Test
    public void virtualFoldersListTheUnreadAndTheFlaggedLetters() {
        UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn(ALICE, "alice-pass");
        List<String> unread = new ArrayList<String>();
        List<String> flagged = new ArrayList<String>();
        // Every folder of alice's but the locked "Secret" (1001).
        for (long folder : new long[] {MailStore.INBOX, MailStore.SPAM, MailStore.SENT, MailStore.DRAFTS, MailStore.TRASH, 1002L, 1003L}) {
            for (MailStore.Message message : MailServer.get().store().account(ALICE).messages(folder)) {
                if (message.unread) {
                    unread.add(message.subject);
                }
                if (message.flagged) {
                    flagged.add(message.subject);
                }
            }
        }

        // Virtual folder -2 must list the unread letters and -3 the flagged ones. The wait is for
        // the exact count, and the subjects are then compared sorted.
        openFolder(user, main, -2L);
        assertEquals(sorted(unread), sorted(waitForRows(user, main, unread.size())));
        openFolder(user, main, -3L);
        assertEquals(sorted(flagged), sorted(waitForRows(user, main, flagged.size())));
    }

    /** Taps the folder's row in the folders drawer. */
    static void openFolder(UserFlow user, SlideStackActivity main, long folderId) {
        AdapterView<?> folders = (AdapterView<?>) main.findViewById(R.id.folder_list);
        // All adapter items are searched, but getChildAt(i) picks item i's view only while the
        // drawer sits at its top.
        for (int i = 0; i < folders.getCount(); i++) {
            Object item = folders.getItemAtPosition(i);
            if (item instanceof MailBoxFolder && ((MailBoxFolder) item).getId() == folderId) {
                folders.performItemClick(folders.getChildAt(i), i, folders.getItemIdAtPosition(i));
                user.settle();
                return;
            }
        }
        throw new AssertionError("the folders drawer has no folder " + folderId);
    }

    /** The subjects of the rows that the list shows once it shows this many letters. */
    static List<String> waitForRows(UserFlow user, final SlideStackActivity main, final int count) {
        // Returns the subjects only when their count equals count exactly. More or fewer rows keep
        // it waiting, and only laid-out rows are counted.
        return user.waitFor(new Callable<List<String>>() {
            public List<String> call() {
                List<String> subjects = subjects(main);
                return subjects.size() == count ? subjects : null;
            }
        });
    }

    // Waits until any laid-out row shows this subject. It clicks nothing and returns nothing.
    static void waitForRow(UserFlow user, final SlideStackActivity main, final String subject) {
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return subjects(main).contains(subject) ? true : null;
            }
        });
    }

    // Reads only the children currently laid out, not the adapter, so letters scrolled off screen
    // are missing. The subjects come in on-screen order.
    static List<String> subjects(SlideStackActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.subject);
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        return subjects;
    }

    // Sorts the given list in place and returns that same list, so the caller's list is changed
    // too.
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
