package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;

/**
 * Choosing the account for a settings action: a single usable account goes straight to the action; an account
 * that the visibility controller hides leaves the choice to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseAccountActivityTest {

    @Test
    public void theOnlyUsableAccountGoesStraightToTheAction() throws Exception {
        // The SMS controller shows only phone accounts, so a password account is not taken.
        Intent next = choose(null);
        assertEquals(FoldersSettingsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice@pelraro.test", next.getStringExtra("account_login"));
        assertNull(choose("SMS"));
    }

    private Intent choose(String visibility) throws Exception {
        final MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDataManager().isInitialized();
            }
        });
        if (AccountManager.get(app).getAccountsByType("com.my.mail").length == 0) {
            SplashScreenActivityTest.seedAccount(app, "alice@pelraro.test");
        }
        Intent intent = new Intent(app.getString(R.string.action_folders_settings))
                .putExtra(app.getString(R.string.extra_visibility_controller), visibility);
        ChooseAccountActivity activity = Robolectric.buildActivity(ChooseAccountActivity.class, intent).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            assertTrue(activity.isFinishing());
        } else {
            assertFalse(activity.isFinishing());
        }
        return next;
    }
}
