/*
 * Covers account jobs reached from Settings after a real sign-in, checked against the stub mail
 * server's store. The first test checks folder indentation and cleaning Spam from the drawer. The
 * second creates a filter and then edits it, checking the stored folder and the list row. The
 * third checks that a wrong code is refused before the right one deletes the account and sign-in
 * is then refused. The shared helpers find list rows by text and wait for them, and field finds a
 * view on the top screen once it is shown.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.SettingsJobsTest;
import ru.pelraro.mailapp.DeleteAccountActivity;
import ru.pelraro.mailapp.FiltersSettingsActivity;
import ru.pelraro.mailapp.FoldersSettingsActivity;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;
import ru.pelraro.stub.mailserver.MailStore;
import ru.pelraro.ui.NewFilterActivity;
import ru.pelraro.ui.SlideStackActivity;

/**
 * Folders, filters and deleting the account, reached from Settings after the real sign-in; the replacement mail
 * server shows what each did.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowAppAccountManager.class)
public class AccountSettingsJobsTest {

    private static final String ALICE = "alice@pelraro.test";

    /**
     * JUnit makes a new instance for each test, so every test starts with its own UserFlow.
     */
    private final UserFlow user = new UserFlow();

    @Test
    public void subfoldersAreIndentedAndTheDrawerCleansSpam() {
        SlideStackActivity main = user.signIn(ALICE, "alice-pass");
        SettingsActivity settings = SettingsJobsTest.openSettings(user);
        SettingsJobsTest.tapPreference(user, settings, "folders_settings_screen");
        FoldersSettingsActivity folders = user.waitForScreen(FoldersSettingsActivity.class);
        ListView list = (ListView) folders.findViewById(R.id.listView);
        // Reports is expected to carry left padding on its icon and Work none, so the padding is
        // what marks a folder as nested.
        assertTrue(waitForRow(user, list, "Reports").findViewById(R.id.left_icon).getPaddingLeft() > 0);
        assertEquals(0, row(list, "Work").findViewById(R.id.left_icon).getPaddingLeft());
        folders.onBackPressed();
        settings.onBackPressed();
        user.waitForScreen(SlideStackActivity.class);

        // Spam must hold letters before cleaning, or the emptiness check below would pass without
        // any work done.
        assertTrue(MailServer.get().store().account(ALICE).messages(MailStore.SPAM).size() > 0);
        waitForRow(user, (ListView) main.findViewById(R.id.folder_list), "Spam").findViewById(R.id.button_clean).performClick();
        // settle lets the confirmation dialog appear before it is taken as the latest dialog and
        // confirmed.
        user.settle();
        SettingsJobsTest.confirm(ShadowDialog.getLatestDialog());
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return MailServer.get().store().account(ALICE).messages(MailStore.SPAM).isEmpty() ? true : null;
            }
        });
    }

    @Test
    public void aNewFilterIsKeptOnTheServer() {
        user.signIn(ALICE, "alice-pass");
        SettingsJobsTest.tapPreference(user, SettingsJobsTest.openSettings(user), "filters_screen");
        FiltersSettingsActivity filters = user.waitForScreen(FiltersSettingsActivity.class);
        ((Toolbar) filters.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_new_filter, 0);
        NewFilterActivity filter = user.waitForScreen(NewFilterActivity.class);
        ((CompoundLetterView) filter.findViewById(R.id.from)).getAutoCompleteTextView().setText("winner@lottery.example");
        user.click(R.id.moveTo);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View work = waitForRow(user, choices, "Work");
        // The row is clicked by its position among the list's current children, taken from
        // indexOfChild.
        choices.performItemClick(work, choices.indexOfChild(work), 0);
        ((Toolbar) filter.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_save_filter, 0);
        user.waitForScreen(FiltersSettingsActivity.class);

        // The loop keeps the last stored filter whose senders are exactly this one address, and
        // null if none matches.
        MailStore.Filter kept = null;
        for (MailStore.Filter f : MailServer.get().store().account(ALICE).filters) {
            kept = f.from.equals(Arrays.asList("winner@lottery.example")) ? f : kept;
        }
        assertNotNull(kept);
        // Choosing Work is expected to store folder 1002 in the filter.
        assertEquals(1002, kept.folder);

        // Edited, with a second sender and another folder, the filter shows as it now is.
        final ListView list = (ListView) filters.findViewById(R.id.listView);
        waitForFilter(user, list, "winner@lottery.example").findViewById(R.id.edit).performClick();
        user.settle();
        filter = user.waitForScreen(NewFilterActivity.class);
        ((CompoundLetterView) filter.findViewById(R.id.from)).getAutoCompleteTextView().setText("prize@lottery.example");
        user.click(R.id.moveTo);
        choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        View reports = waitForRow(user, choices, "Reports");
        choices.performItemClick(reports, choices.indexOfChild(reports), 0);
        ((Toolbar) filter.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_save_filter, 0);
        user.waitForScreen(FiltersSettingsActivity.class);
        // The row's action text is the move_to string followed by a space and the folder name.
        final String edited = filters.getString(R.string.move_to) + " Reports";
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View row = waitForFilter(user, list, "winner@lottery.example, +1");
                return edited.contentEquals(((TextView) row.findViewById(R.id.action)).getText()) ? true : null;
            }
        });
        // kept still points to the stored filter, so the edit is expected to change that same
        // filter in place, now with folder 1003, rather than add another.
        assertEquals(1003, kept.folder);
    }

    /** Waits for the row of the filter list whose senders read so. */
    private static View waitForFilter(UserFlow user, final ListView list, final String from) {
        // Rows are matched by prefix, so a row that lists more senders after this text also
        // matches.
        return user.waitFor(new Callable<View>() {
            public View call() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView text = (TextView) list.getChildAt(i).findViewById(R.id.filter);
                    if (text != null && text.getText().toString().startsWith(from)) {
                        return list.getChildAt(i);
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void aWrongCodeIsRefusedAndTheRightOneDeletesTheAccount() {
        user.signIn(ALICE, "alice-pass");
        SettingsJobsTest.tapPreference(user, SettingsJobsTest.openSettings(user), "delete_account_screen");
        user.waitForScreen(DeleteAccountActivity.class);
        user.click(R.id.delete_account_btn);
        SettingsJobsTest.confirm(ShadowDialog.getLatestDialog());
        final EditText field = user.waitFor(new Callable<EditText>() {
            public EditText call() {
                return field(user, R.id.code_text);
            }
        });
        // The code is read from the store under the account's phone number, so the test knows the
        // right value without reading the screen.
        String code = MailServer.get().store().lastCode("+79990000001");
        // Whichever of 000000 and 111111 differs from the real code is typed, so this first code
        // is always wrong.
        field.setText(code.equals("000000") ? "111111" : "000000");
        final String refused = RuntimeEnvironment.getApplication().getString(R.string.unable_to_complete_request);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(refused) ? true : null;
            }
        });
        // After the refusal the account and its phone are still on the server.
        assertEquals("+79990000001", MailServer.get().store().account(ALICE).phone);

        field.setText(code);
        final String deleted = RuntimeEnvironment.getApplication().getString(R.string.account_deleted);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(deleted) ? true : null;
            }
        });
        // The right code removes the mailbox from the server and removes every account of the
        // app's type from the device.
        assertNull(MailServer.get().store().account(ALICE));
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.my.mail").length);

        // The mailbox is gone: signing in to it again is refused.
        user.tapRow(R.id.mail_services, -1);
        final MailRuLoginActivity login = user.waitForScreen(MailRuLoginActivity.class);
        ((EditText) login.findViewById(R.id.login)).setText(ALICE);
        ((EditText) login.findViewById(R.id.password)).setText("alice-pass");
        // The refusal must show in the screen's error view with the auth error text, not as a
        // toast.
        user.click(R.id.next);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.findViewById(R.id.error_login).isShown() ? true : null;
            }
        });
        assertEquals(login.getString(R.string.mapp_err_auth), ((TextView) login.findViewById(R.id.error_login)).getText().toString());
    }

    /** The view with this id on the screen on top, once it is shown. */
    static <T extends View> T field(UserFlow user, int id) {
        // A view that exists but is hidden counts as absent, so a wait on it goes on until it is
        // shown. The cast is unchecked and fails only at the caller's use.
        View view = user.top().findViewById(id);
        return view != null && view.isShown() ? (T) view : null;
    }

    /** Waits for the row of a list whose text view shows this text. */
    static View waitForRow(UserFlow user, final ListView list, final String text) {
        return user.waitFor(new Callable<View>() {
            public View call() {
                return row(list, text);
            }
        });
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.text);
            // contentEquals compares the CharSequence from getText with the text without
            // converting it, and rows without R.id.text are skipped.
            if (name != null && text.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
