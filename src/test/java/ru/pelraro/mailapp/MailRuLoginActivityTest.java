/*
 * Drives the password login screen in Robolectric against the local mail server and checks what a
 * sign-in leaves behind. Each test resets the server and waits for the data manager to initialize.
 * signIn builds the screen from a password-login intent, fills both fields and clicks next. The
 * tests then poll with SplashScreenActivityTest.waitFor until the screen finishes or shows its
 * error, and read AccountManager, the data manager's profile and the activity's result.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.stub.mailserver.MailServer;

/**
 * Password sign-in on the login screen, through the app's own authenticator strategy, against the replacement
 * server: the account lands in AccountManager with its session and the screen returns it.
 */
@RunWith(AppTestRunner.class)
public class MailRuLoginActivityTest {

    private MailApplication app;

    @Before
    public void setUp() throws Exception {
        // Resetting the shared server first keeps accounts and sessions made by one test out of
        // the next.
        MailServer.start().reset();
        app = (MailApplication) RuntimeEnvironment.getApplication();
        // The data manager initializes asynchronously, so sign-in starts only once it reports
        // initialized.
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDataManager().isInitialized();
            }
        });
    }

    @Test
    public void rightPasswordAddsTheAccountWithItsSession() throws Exception {
        final MailRuLoginActivity login = signIn("alice@pelraro.test", "alice-pass");
        // Finishing marks the end of the login flow; AccountManager and the result intent are read
        // only after it.
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        AccountManager am = AccountManager.get(app);
        Account alice = new Account("alice@pelraro.test", "com.my.mail");
        // The session token must be a non-empty hex string; if no token was stored, peekAuthToken
        // gives null and matches throws, which also fails the test.
        assertTrue(am.peekAuthToken(alice, "ru.pelraro").matches("[0-9a-f]+"));
        assertNotNull(am.peekAuthToken(alice, "ru.pelraro.security.sent"));
        // Matches the mailru_accountType extra that signIn puts into the intent.
        assertEquals("DEFAULT", am.getUserData(alice, "type"));
        assertEquals("alice@pelraro.test", app.getDataManager().getMailboxContext().getProfile().getLogin());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The account name is not a top-level extra: it sits inside a bundle under
        // authorization_result_key.
        assertEquals("alice@pelraro.test", shadowOf(login).getResultIntent()
                .getBundleExtra("authorization_result_key").getString(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheAppsOwnErrors() throws Exception {
        final MailRuLoginActivity empty = signIn("alice@pelraro.test", "");
        // No wait comes before this check, so the empty-field error must already be set when the
        // click returns.
        assertEquals(app.getString(R.string.auth_error_empty_fields), error(empty).getText().toString());

        final MailRuLoginActivity wrong = signIn("alice@pelraro.test", "bob-pass");
        // A wrong password needs the server's answer, so the test polls until the error view
        // becomes visible.
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return error(wrong).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(app.getString(R.string.mapp_err_auth), error(wrong).getText().toString());
        // Neither failed attempt may leave an account of the app's type behind.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);
    }

    /**
     * Returns straight after the click, before any asynchronous work ends, so callers must wait
     * for the outcome themselves.
     */
    public static MailRuLoginActivity signIn(String login, String password) {
        // The action and extras select password login to another domain, with account type
        // DEFAULT.
        Intent intent = new Intent("ru.pelraro.auth.LOGIN_PASSWORD").putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OTHER_DOMAIN")
                .putExtra("mailru_accountType", "DEFAULT");
        // setup() takes the activity through create, start and resume and makes it visible, so
        // findViewById finds the form's views.
        MailRuLoginActivity activity = Robolectric.buildActivity(MailRuLoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.login)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.next).performClick();
        return activity;
    }

    /**
     * The same error view serves both the empty-field case and the wrong-password case.
     */
    private static TextView error(Activity activity) {
        return (TextView) activity.findViewById(R.id.error_login);
    }
}
