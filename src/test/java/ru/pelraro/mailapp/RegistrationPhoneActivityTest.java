/*
 * Walks a phone registration end to end with UserFlow, which acts on whatever screen is on top.
 * phoneRegistrationForm goes from the launcher through the chooser's first service and its
 * tutorial to an SMS code for a number with no mailbox, and ends on the registration form;
 * register fills that form and submits it. The first test submits a taken name, reads the server's
 * error and checks that nothing was created, then submits a free name and follows the share screen
 * to the main screen, with a letter sent in between. The second test installs a contacts provider
 * holding one email contact and checks that the invite sent from the share-by-mail screen reaches
 * that contact.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.SlideStackActivity;

/**
 * A phone sign-in for a number that has no mailbox registers one: from the service chooser through the tutorial
 * and the phone code to the registration form, whose address the server refuses while taken; then the invite
 * screens, and the new mailbox's main screen.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowAppAccountManager.class)
public class RegistrationPhoneActivityTest {

    /**
     * One flow per test instance; both tests and the helpers drive screens through it, so its
     * calls must follow the screens in the order the app shows them.
     */
    private final UserFlow user = new UserFlow();

    @Test
    public void anUnknownPhoneRegistersAMailboxThatOpensOnTheMainScreen() throws Exception {
        RegistrationPhoneActivity form = phoneRegistrationForm();
        // The phone registration sends no password, gender or birthday, and shows no rows for them.
        for (int row : new int[] {R.id.reg_password, R.id.show_password, R.id.gender_radio_group, R.id.birth_field}) {
            // isShown is false when the row or any of its ancestors is hidden, so a hidden parent
            // container also satisfies this check.
            assertFalse(form.findViewById(row).isShown());
        }
        // alice already exists on the server, so this first submission must be refused.
        register(form, "alice");
        final ViewGroup errors = (ViewGroup) form.findViewById(R.id.errors_container);
        // Yields null until the errors container is visible and has a child; every
        // UserFlow.waitFor in these tests uses this null-until-ready pattern.
        user.waitFor(() -> errors.getVisibility() == View.VISIBLE && errors.getChildCount() > 0 ? true : null);
        assertEquals(form.getString(R.string.reg_error_exists), ((TextView) errors.getChildAt(0)).getText().toString());
        // The name used next is still free after the refused attempt, so the second submission is
        // what creates it.
        assertNull(MailServer.get().store().account("fay.wood@pelraro.test"));

        // The retry reuses the same form, changing only the login.
        register(form, "fay.wood");
        RegShareActivity share = user.waitForScreen(RegShareActivity.class);
        MailStore store = MailServer.get().store();
        // The letter from alice is sent while the share screen is open, so the inbox opened next
        // must show it.
        store.send(store.account("alice@pelraro.test"), "fay.wood@pelraro.test", null, null, "Welcome, Fay", "Hello", false, null, false);
        // Done in the toolbar leaves the invite screens.
        shadowOf(share).clickMenuItem(R.id.toolbar_action_done);

        SlideStackActivity main = user.inbox();
        assertEquals("fay.wood@pelraro.test", ((TextView) main.findViewById(R.id.current_account_login)).getText().toString());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // The first row of the list must be the letter sent above.
        assertEquals("Welcome, Fay", ((TextView) list.getChildAt(0).findViewById(R.id.subject)).getText().toString());
        // The typed 9990000009 is stored on the server as +79990000009, the same form lastCode is
        // keyed by.
        assertEquals("+79990000009", MailServer.get().store().account("fay.wood@pelraro.test").phone);
    }

    @Test
    public void afterRegistrationTheNewAddressIsSharedAndAContactInvitedByMail() throws Exception {
        // The device's owner keeps Alice among the contacts.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ShadowAppApplication.SystemContactsProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // Every query gets the same three columns, but only the email data URI gets a row;
                // any other contacts query sees an empty cursor.
                MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "display_name", "data1"});
                if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                    cursor.addRow(new Object[] {1L, "Alice", "alice@pelraro.test"});
                }
                return cursor;
            }
        });
        register(phoneRegistrationForm(), "fay.wood");
        RegShareActivity share = user.waitForScreen(RegShareActivity.class);
        // The share screen's text names the new full address.
        assertTrue(((TextView) share.findViewById(R.id.speech_text)).getText().toString().contains("fay.wood@pelraro.test"));

        user.click(R.id.share_mail_btn);
        // Every contact of the device starts chosen.
        final RegShareEmailActivity invite = user.waitForScreen(RegShareEmailActivity.class);
        // The test waits until send is enabled before clicking it.
        user.waitFor(() -> invite.findViewById(R.id.send_btn).isEnabled() ? true : null);
        user.click(R.id.send_btn);
        // Sending returns to the share screen.
        user.waitForScreen(RegShareActivity.class);
        // The first letter in alice's inbox is taken as the invitation; if its sender is wrong,
        // the assertion message shows its subject.
        MailStore.Message invitation = MailServer.get().store().account("alice@pelraro.test").messages(MailStore.INBOX).get(0);
        assertTrue(invitation.subject, invitation.from.contains("fay.wood@pelraro.test"));
    }

    /** The launcher, the chooser's phone service with its tutorial, and the code sent to a number without a mailbox. */
    private RegistrationPhoneActivity phoneRegistrationForm() {
        user.launch();
        // Row 0 of the service list leads to the tutorial and then to phone sign-in.
        user.tapRow(R.id.mail_services, 0);
        TutorialMyComActivity tutorial = user.waitForScreen(TutorialMyComActivity.class);
        // Next is clicked for as long as the tutorial stays on top, however many pages it has.
        while (user.top() == tutorial) {
            user.click(R.id.next);
        }
        final SmsLoginActivity sms = user.waitForScreen(SmsLoginActivity.class);
        ((EditText) sms.findViewById(R.id.phone)).setText("9990000009");
        user.click(R.id.request_code);
        // Waits for the code field to appear before reading the code.
        user.waitFor(() -> sms.findViewById(R.id.password_layout).getVisibility() == View.VISIBLE ? true : null);
        ((EditText) sms.findViewById(R.id.password)).setText(MailServer.get().store().lastCode("+79990000009"));
        return user.waitForScreen(RegistrationPhoneActivity.class);
    }

    private void register(RegistrationPhoneActivity form, String login) {
        ((EditText) form.findViewById(R.id.first_name_edit)).setText("Fay");
        ((EditText) form.findViewById(R.id.surname_edit)).setText("Wood");
        ((EditText) form.findViewById(R.id.email_edit)).setText(login);
        ((CheckBox) form.findViewById(R.id.user_agreement_checkbox)).setChecked(true);
        // Results arrive asynchronously, so callers wait for either the error list or the next
        // screen.
        user.click(R.id.next_button);
    }
}
