/*
 * Checks the folders drawer against the stub server's store. The inbox counter must equal the
 * number of unread letters the store holds, and the protected folder 1001 must refuse a wrong
 * password with a toast and accept the right one. typePassword finds the dialog by its fragment
 * tag, and folderRow maps laid-out children to adapter items. Both read live views, so they run
 * only after the signed-in main screen is up.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The folders drawer lists the account's folders with their unread counters from the server; the password folder
 * "Secret" asks for its password, stays closed on a wrong one and opens its letters with the right one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class FoldersFragmentTest {

    @Test
    public void drawerCountsUnreadLettersAndTheSecretFolderOpensWithItsPassword() {
        final UserFlow user = new UserFlow();
        final SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");
        // The expected count comes from the server, not a fixed number, so changing the seeded
        // letters keeps the test valid. For example, three unread inbox letters make the counter
        // read "3".
        int inboxUnread = 0;
        for (MailStore.Message message : MailServer.get().store().account("alice@pelraro.test").messages(MailStore.INBOX)) {
            inboxUnread += message.unread ? 1 : 0;
        }
        assertEquals(String.valueOf(inboxUnread), ((TextView) folderRow(main, MailStore.INBOX).findViewById(R.id.counter)).getText().toString());

        MailboxListFragmentTest.openFolder(user, main, 1001L);
        typePassword(user, main, "guess");
        // After a wrong password the toast shows the folder_login_error text, and the list stays
        // empty: no letter of the locked folder is shown.
        assertEquals(main.getString(R.string.folder_login_error), ShadowToast.getTextOfLatestToast());
        assertTrue(MailboxListFragmentTest.subjects(main).isEmpty());
        // The folder is tapped again because the dialog closed after the failed attempt, and a new
        // tap opens a new dialog.
        MailboxListFragmentTest.openFolder(user, main, 1001L);
        typePassword(user, main, "open-sesame");

        // The unlocked folder must show exactly one row, with this subject.
        assertEquals(Arrays.asList("Your statement"), MailboxListFragmentTest.waitForRows(user, main, 1));
    }

    /** Waits for the folder password dialog, types the password and taps OK. */
    private static void typePassword(UserFlow user, final SlideStackActivity main, String password) {
        // Polls until the FolderPassword fragment exists, has created its dialog and shows it.
        // Each null check covers one stage of that.
        AlertDialog dialog = user.waitFor(new Callable<AlertDialog>() {
            public AlertDialog call() {
                DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FolderPassword");
                return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing()
                        ? (AlertDialog) fragment.getDialog() : null;
            }
        });
        ((EditText) dialog.findViewById(R.id.text)).setText(password);
        // settle runs the work queued by the OK tap. The assertion then requires the dialog to
        // close for both a wrong and a right password.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        user.settle();
        assertFalse(dialog.isShowing());
    }

    private static View folderRow(SlideStackActivity main, long folderId) {
        AdapterView<?> folders = (AdapterView<?>) main.findViewById(R.id.folder_list);
        // Only laid-out children are searched, so the first visible position turns child index i
        // into an adapter position. With position 3 first visible, child 0 is item 3. A folder
        // scrolled out of view counts as absent.
        for (int i = 0; i < folders.getChildCount(); i++) {
            Object item = folders.getItemAtPosition(folders.getFirstVisiblePosition() + i);
            if (item instanceof MailBoxFolder && ((MailBoxFolder) item).getId() == folderId) {
                return folders.getChildAt(i);
            }
        }
        throw new AssertionError("the folders drawer shows no folder " + folderId);
    }
}
