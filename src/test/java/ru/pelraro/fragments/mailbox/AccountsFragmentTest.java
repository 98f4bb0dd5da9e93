/*
 * Drives the app through a UserFlow from a first sign-in, to a second sign-in started from the
 * accounts list, back to the first mailbox and then out of it. Each step waits on the inbox list's
 * subjects through MailboxListFragmentTest and on dialogs through MailActionsTest, so the helpers
 * are shared across this package. The final check reads AccountManager directly to see which
 * account remains.
 */
package ru.pelraro.fragments.mailbox;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.adapter.SectionedMenuAdapter;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The accounts drawer: a second account is added through the sign-in screens, the drawer switches between the two
 * mailboxes, and logging out of one leaves the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class, ShadowAppWebView.class})
public class AccountsFragmentTest {

    @Test
    public void accountIsAddedSwitchedToAndLoggedOutOf() {
        UserFlow user = new UserFlow();
        SlideStackActivity main = user.signIn("alice@pelraro.test", "alice-pass");

        ListView accounts = (ListView) main.findViewById(R.id.account_list);
        // The last child of the accounts list is tapped to start adding an account, so the test
        // relies on that row being last. settle lets the sign-in screen come up before the second
        // signIn.
        accounts.getChildAt(accounts.getChildCount() - 1).performClick();
        user.settle();
        main = user.signIn("bob@pelraro.test", "bob-pass");
        // A subject from the second account's inbox shows that the list switched to the new
        // mailbox.
        MailboxListFragmentTest.waitForRow(user, main, "Re: Project plan");

        tapAccount(user, main, "alice@pelraro.test");
        MailboxListFragmentTest.waitForRow(user, main, "Lunch on Friday?");

        // The folders drawer's sign-out row, then its confirmation.
        AdapterView<?> folders = (AdapterView<?>) main.findViewById(R.id.folder_list);
        for (int i = 0; i < folders.getCount(); i++) {
            // Every MenuItem2 row is clicked, not only the first. getChildAt(i) is read with the
            // adapter position, which picks the right view only while the drawer sits at its top.
            if (folders.getItemAtPosition(i) instanceof SectionedMenuAdapter.MenuItem2) {
                folders.performItemClick(folders.getChildAt(i), i, folders.getItemIdAtPosition(i));
            }
        }
        user.settle();
        MailActionsTest.confirm(user);
        final AccountManager manager = AccountManager.get(RuntimeEnvironment.getApplication());
        // Logging out finishes later than the tap. The callable answers null until exactly one
        // account of the app's type is left, and waitFor keeps polling until then.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return manager.getAccountsByType("com.my.mail").length == 1 ? true : null;
            }
        });
        // The account left must be the second one, matched by both name and type, and the inbox
        // shown next must be its mailbox.
        assertEquals(Arrays.asList(new Account("bob@pelraro.test", "com.my.mail")), Arrays.asList(manager.getAccountsByType("com.my.mail")));
        MailboxListFragmentTest.waitForRow(user, user.inbox(), "Re: Project plan");
    }

    // The callable looks the accounts list up again on every poll, because tapRow calls it inside
    // its wait. The row is matched by its account_name text.
    private static void tapAccount(UserFlow user, final SlideStackActivity main, String login) {
        MailActionsTest.tapRow(user, new Callable<ListView>() {
            public ListView call() {
                return (ListView) main.findViewById(R.id.account_list);
            }
        }, R.id.account_name, login);
    }
}
