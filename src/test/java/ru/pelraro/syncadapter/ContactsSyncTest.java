/*
 * Drives the compose screen of a signed-in account and checks two results of the contacts sync it
 * starts. First, the app's contact rows come to hold both expected addresses. Second, typing the
 * first letters of one of them in To yields a suggestion containing it. Both checks poll through
 * UserFlow.waitFor with callables that answer null while the state is not there yet. The order
 * matters: the To field is typed in only after the rows exist.
 */
package ru.pelraro.syncadapter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.AutoCompleteTextView;

import com.my.mail.R;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.FilledMailActivity;

/**
 * The compose screen asks Android for a contacts sync; the app's contacts sync adapter fills the app's address book
 * from the server, and typing in To then offers the address book's people (the device's own contacts are read too,
 * and there are none).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = { ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class,
        ShadowAppWebView.class })
public class ContactsSyncTest {

    @Test
    public void composeScreenSyncFillsTheAddressBook() throws Exception {
        final UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");

        shadowOf(main).clickMenuItem(R.id.toolbar_action_new);
        FilledMailActivity compose = user.waitForScreen(FilledMailActivity.class);

        // alice's address book on the server holds Bob and Carol.
        user.waitFor(new Callable<Boolean>() {
            // Reads only the email column of every contact row into a TreeSet, so a duplicate row
            // changes nothing. The try-with-resources closes each poll's cursor before the next
            // poll opens one.
            public Boolean call() {
                Set<String> emails = new TreeSet<String>();
                try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                        .query(Contact.CONTENT_URI, new String[] { "email" }, null, null, null)) {
                    while (cursor.moveToNext()) {
                        emails.add(cursor.getString(0));
                    }
                }
                // Null, not false, means not yet: with only one of the two addresses present, the
                // poll goes on.
                return emails.contains("bob@pelraro.test") && emails.contains("carol@pelraro.test") ? true : null;
            }
        });

        final AutoCompleteTextView to = ((CompoundLetterView) compose.findViewById(R.id.to)).getAutoCompleteTextView();
        // Focus is taken before typing, as a user's tap into the field would give it.
        to.requestFocus();
        to.setText("bo");
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is filled by filtering after the text change, so both a missing
                // adapter and an empty one count as not yet.
                return to.getAdapter() != null && to.getAdapter().getCount() > 0 ? true : null;
            }
        });
        // Only the first suggestion is checked; the assertion message shows that suggestion's text
        // when it lacks the address.
        assertTrue(String.valueOf(to.getAdapter().getItem(0)), String.valueOf(to.getAdapter().getItem(0)).contains("bob@pelraro.test"));
    }
}
