/*
 * Walks one user path through compose, the address book, the reader and a contact card, all
 * through UserFlow, checking which screen is on top and which addresses end up in To. The book is
 * opened, left by its up arrow, opened again and used to pick a contact. Compose is then closed so
 * the inbox list is on top, and a letter is opened. The sender's name in its header opens the
 * contact card, and writing from the card sends a letter whose subject is checked in the
 * recipient's inbox on the stub server. The find helper locates views by their exact text.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.writemail.FilledMailActivity;
import ru.pelraro.ui.writemail.SharingActivity;

/**
 * The address book from the compose screen's To field, and a contact's card from the reader: a contact picked from
 * the book, or written to from the card, becomes a recipient of the letter.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class AddressBookTest {

    // JUnit creates one instance of the class per test method, so each test gets a fresh UserFlow.
    private final UserFlow user = new UserFlow();

    @Test
    public void contactFromTheBookAndFromTheCardBecomesTheRecipient() {
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        shadowOf(main).clickMenuItem(R.id.toolbar_action_new);
        FilledMailActivity compose = user.waitForScreen(FilledMailActivity.class);
        CompoundLetterView to = (CompoundLetterView) compose.findViewById(R.id.to);
        to.getAutoCompleteTextView().requestFocus();
        // The toolbar's up arrow leaves the book.
        user.tap(to.findViewById(R.id.users_icon));
        Toolbar bar = (Toolbar) user.waitForScreen(AddressBookActivity.class).findViewById(R.id.toolbar);
        // The toolbar holds its navigation button as an ImageButton child; every such child is
        // clicked, which here is the up arrow.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        // Lets the book finish and compose come back on top before the check.
        user.settle();
        assertEquals(compose, user.top());
        user.tap(to.findViewById(R.id.users_icon));
        final AddressBookActivity book = user.waitForScreen(AddressBookActivity.class);
        final RecyclerView contacts = (RecyclerView) book.findViewById(R.id.list);
        // waitFor returns the contact's text view once the list has bound it, and that view is
        // tapped.
        user.tap(user.waitFor(new Callable<View>() {
            public View call() {
                return find(contacts, "carol@pelraro.test");
            }
        }));
        assertEquals(compose, user.top());
        // Exactly the picked address, and nothing else, must be in To.
        assertEquals(Arrays.asList("carol@pelraro.test"), to.getEmails());
        // Closing compose leaves the main screen on top; its inbox list is searched next.
        compose.finish();
        user.settle();

        final RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        user.tap(user.waitFor(new Callable<View>() {
            public View call() {
                return find(list, "Quarterly report");
            }
        }));
        final ReadActivity reader = user.waitForScreen(ReadActivity.class);
        // The header is null until the reader's fragment has its layout, so the poll waits instead
        // of failing.
        user.tap(user.waitFor(new Callable<View>() {
            public View call() {
                View header = reader.findViewById(R.id.from_to_layout);
                return header == null ? null : find(header, "Carol Clark");
            }
        }));
        user.waitForScreen(ContactActivity.class);
        // Clicking the card's email row opens a compose screen with the contact already in To.
        user.click(R.id.email_container);
        SharingActivity letter = user.waitForScreen(SharingActivity.class);
        assertEquals(Arrays.asList("carol@pelraro.test"), ((CompoundLetterView) letter.findViewById(R.id.to)).getEmails());
        ((EditText) letter.findViewById(R.id.subject)).setText("About the report");
        shadowOf(letter).clickMenuItem(R.id.toolbar_action_send);
        // After sending, the card is on top again.
        user.waitForScreen(ContactActivity.class);
        // The recipient's inbox on the stub server must list the sent subject first.
        assertTrue(MailServer.get().store().account("carol@pelraro.test").messages(MailStore.INBOX).get(0).subject.equals("About the report"));
    }

    /** The view that shows this text, searched from the given view down. */
    private static TextView find(View view, String text) {
        // Depth-first in view order: a matching view is returned before its children are looked
        // at, and the first match in a subtree wins. The text must equal the wanted one, not just
        // contain it.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        // The instanceof test in the loop's condition ends the loop at once for a view that is not
        // a group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        // Null when nothing under the view shows the text, which the callers' polls treat as not
        // yet.
        return null;
    }
}
