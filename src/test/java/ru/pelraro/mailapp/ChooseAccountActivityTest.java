/*
 * Starts ChooseAccountActivity with an action string and an optional visibility controller name
 * once the data manager is ready and one account exists, then reads which activity it started.
 * choose asserts that the chooser finishes exactly when it forwards. It keeps the last chooser in
 * a field so a test can look at its list.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.start.AppTestRunner;

/**
 * Choosing the account for a settings action: a single usable account goes straight to the action; an account
 * that the visibility controller hides leaves the choice to the user.
 */
@RunWith(AppTestRunner.class)
public class ChooseAccountActivityTest {

    @Test
    public void theOnlyUsableAccountGoesStraightToTheAction() throws Exception {
        // The SMS controller shows only phone accounts, so a password account is not taken.
        Intent next = choose(null);
        // With no controller, the seeded password account is taken, and the next intent opens
        // FoldersSettingsActivity for it.
        assertEquals(FoldersSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice@pelraro.test", next.getStringExtra("account_login"));
        // Under the SMS controller nothing is started, and the chooser stays open.
        assertNull(choose("SMS"));
    }

    /**
     * A password sign-in leaves no first or last name: the account's rows show no name line rather than "null".
     */
    @Test
    public void anAccountWithoutNamesShowsNoNameRow() throws Exception {
        // The delete action forwards to DeleteAccountActivity with the chosen account. A screen
        // built from that intent must hide account_name.
        Intent delete = choose(null, R.string.action_delete_account);
        Activity deleteScreen = Robolectric.buildActivity(DeleteAccountActivity.class, delete).setup().get();
        // Idling the main looper runs the work the screen posted during setup before the view's
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, deleteScreen.findViewById(R.id.account_name).getVisibility());

        assertNull(choose("SMS", R.string.action_folders_settings));
        // The chooser kept by choose is still open. populateItems makes the ListView create its
        // rows, so the first row's name line can be checked.
        ListView list = (ListView) chooser.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.account_name).getVisibility());
    }

    /**
     * Set by every choose call, and read after a call that returned null, while that chooser is
     * still open.
     */
    private ChooseAccountActivity chooser;

    private Intent choose(String visibility) throws Exception {
        return choose(visibility, R.string.action_folders_settings);
    }

    private Intent choose(String visibility, int action) throws Exception {
        final MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // Waits until the application's data manager reports that it is initialized.
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDataManager().isInitialized();
            }
        });
        // Seeds only when no account of this type exists, so a second choose in the same test does
        // not add another account.
        if (AccountManager.get(app).getAccountsByType("com.my.mail").length == 0) {
            SplashScreenActivityTest.seedAccount(app, "alice@pelraro.test");
        }
        // The intent action is the string resource of the requested action, and the controller
        // extra is null when no controller is wanted.
        Intent intent = new Intent(app.getString(action))
                .putExtra(app.getString(R.string.extra_visibility_controller), visibility);
        ChooseAccountActivity activity = Robolectric.buildActivity(ChooseAccountActivity.class, intent).setup().get();
        chooser = activity;
        // null when the chooser started nothing, which is also what choose returns.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            assertTrue(activity.isFinishing());
        } else {
            assertFalse(activity.isFinishing());
        }
        return next;
    }
}
