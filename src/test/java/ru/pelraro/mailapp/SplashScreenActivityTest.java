/*
 * Checks which screen the splash starts first in four cases: no account, a valid current account,
 * a logout intent for one account, and a stored account marked unauthorized. Each test waits for
 * the data manager, builds the splash, and reads the next started intent through
 * nextStartedActivity; resolve maps implicit intents to the class that would handle them.
 * seedAccount writes an account into AccountManager and, through a RefreshAccounts request on the
 * data manager, into the accounts table, and makes it current. waitFor is the polling helper that
 * the other activity tests in the package also call.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.UpdateCredentialsDialog;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The start: MailApplication.onCreate has run (Robolectric made the application) and the splash decides what
 * comes first; AccountManager hands addAccount / updateCredentials to the app's own authenticator.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowAppAccountManager.class)
public class SplashScreenActivityTest {

    private MailApplication app;

    @Before
    public void setUp() throws Exception {
        // Robolectric has already run MailApplication.onCreate, but the data manager keeps
        // initializing asynchronously, so every test waits for it.
        app = (MailApplication) RuntimeEnvironment.getApplication();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDataManager().isInitialized();
            }
        });
    }

    @Test
    public void withoutAccountTheAuthenticatorOpensTheServiceChooser() throws Exception {
        // No account is seeded here, so the splash hands off to the authenticator's login action.
        Intent next = nextStartedActivity(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        assertEquals(Authenticator.ACTION_LOGIN, next.getAction());
        // The login action is implicit and must resolve to the service chooser.
        assertEquals(MailRuServiceChooserActivity.class.getName(), resolve(next));
        // The intent carries the AccountManager response extra that an authenticator's login
        // screen receives.
        assertNotNull(next.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void aValidCurrentAccountOpensTheMainScreen() throws Exception {
        // seedAccount makes alice current, so the splash opens the main screen by explicit
        // component.
        seedAccount(app, "alice@pelraro.test");
        Intent next = nextStartedActivity(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        assertEquals(SlideStackActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void logoutAddsTheAccountAgainOnItsOwnSignInScreen() throws Exception {
        // The login is passed with a capital letter; the chooser intent must carry it in lower
        // case.
        Intent logout = new Intent(app, SplashScreenActivity.class).setAction("ru.pelraro.mailapp.ACTION_LOGOUT")
                .putExtra("account_login", "Alice@pelraro.test").putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_OTHER_DOMAIN");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, logout).setup();
        Intent chooser = nextStartedActivity(splash);
        assertEquals("alice@pelraro.test", chooser.getStringExtra("add_account_login"));

        // The chooser is built from the very intent the splash started, so its extras arrive as
        // they would in the app.
        MailRuServiceChooserActivity chooserActivity = Robolectric.buildActivity(MailRuServiceChooserActivity.class, chooser).setup().get();
        // No wait is needed here: the chooser has already started its next screen by the end of
        // setup.
        Intent login = shadowOf(chooserActivity).getNextStartedActivity();
        assertEquals(MailRuLoginActivity.class.getName(), resolve(login));
        // The address is carried on one more step, to the password screen.
        assertEquals("alice@pelraro.test", login.getStringExtra("add_account_login"));
    }

    @Test
    public void anUnauthorizedAccountSignsInAgainOnItsSignInScreen() throws Exception {
        seedAccount(app, "alice@pelraro.test");
        // This user data pair marks the stored account as unauthorized.
        AccountManager.get(app).setUserData(new Account("alice@pelraro.test", "com.my.mail"), "key_unauthorized", "value_unauthorized");
        final ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The splash shows a dialog fragment tagged SignIn for such an account; the test
                // waits until it is attached.
                return splash.get().getSupportFragmentManager().findFragmentByTag("SignIn") != null;
            }
        });
        // Delivers the dialog's choice straight to the activity, as if the user had chosen sign
        // in.
        splash.get().onDialogResult(3231, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("extra_item_click_action", UpdateCredentialsDialog.UpdateCredentialsActions.SIGN_IN));
        Intent next = nextStartedActivity(splash);
        assertEquals(MailRuServiceChooserActivity.class.getName(), resolve(next));
        // The chooser is told which account to sign in to again and which service it uses.
        assertEquals("alice@pelraro.test", next.getStringExtra("add_account_login"));
        assertEquals("LOGIN_TO_OTHER_DOMAIN", next.getStringExtra("EMAIL_SERVICE_TYPE"));
    }

    /**
     * An account as a finished sign-in leaves it: in AccountManager and in the accounts table, made current.
     */
    static void seedAccount(MailApplication app, final String login) throws Exception {
        Account account = new Account(login, "com.my.mail");
        // The account type and a session token are stored the way a finished sign-in leaves them.
        AccountManager.get(app).addAccountExplicitly(account, "pass", null);
        AccountManager.get(app).setUserData(account, "type", Authenticator.Type.DEFAULT.toString());
        AccountManager.get(app).setAuthToken(account, "ru.pelraro", "cookie");
        final MailboxProfile profile = new MailboxProfile(login, "pass");
        profile.setType(Authenticator.Type.DEFAULT);
        final CommonDataManager dataManager = app.getDataManager();
        // A one-element array lets the anonymous listener set a flag that the waiting callable
        // reads.
        final boolean[] done = new boolean[1];
        // The profile is made current in the completion listener, only after RefreshAccounts has
        // written it into the accounts table.
        dataManager.submitRequest(new RefreshAccounts(app, Collections.singletonList(profile)), 0, new RequestArbitor.CompletionListener() {
            @Override
            public void onCommandComplete(AbstractCommand command) {
                dataManager.setAccount(profile);
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    /**
     * Polls with peek so the intent stays queued, then takes it with get, which removes it so that
     * a later call sees the next intent.
     */
    private static Intent nextStartedActivity(final ActivityController<?> controller) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(controller.get()).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /**
     * Explicit intents name their class; implicit ones go through the package manager, and if
     * nothing matches, resolveActivity gives null and the field access throws.
     */
    private String resolve(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    /**
     * Polls up to 1500 times: each round advances the main looper's clock by 50 ms, running the
     * tasks that fall due, then sleeps 20 ms of real time so background threads can work. That
     * bounds the wait at 75 s of looper time and 30 s of sleep. The condition is evaluated once
     * more at the end, and the assertion fails with "timed out" if it still does not hold.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The loop stops as soon as the condition is true; a call that returns null throws on
        // unboxing.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }
}
