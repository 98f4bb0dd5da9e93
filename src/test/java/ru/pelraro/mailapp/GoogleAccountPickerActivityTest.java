package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.webview.OrientGoogleOauth2Activity;
import ru.pelraro.mailapp.webview.OrientOutlookOauth2Activity;
import ru.pelraro.stub.mailserver.MailServer;

/**
 * Google and Outlook sign-in: the provider's page is a stand-in that answers with a refresh token; the app
 * exchanges it at the mail server for a session and adds the account.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleAccountPickerActivityTest {

    private MailApplication app;

    @Before
    public void setUp() throws Exception {
        MailServer.start().reset();
        app = (MailApplication) RuntimeEnvironment.getApplication();
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDataManager().isInitialized();
            }
        });
    }

    @Test
    public void googleRefreshTokenIsExchangedForASession() throws Exception {
        signInWith("OAUTH", OrientGoogleOauth2Activity.class.getName(), "dave@gmail.test");
    }

    @Test
    public void outlookRefreshTokenIsExchangedForASession() throws Exception {
        signInWith("OUTLOOK_OAUTH", OrientOutlookOauth2Activity.class.getName(), "erin@outlook.test");
    }

    private void signInWith(String type, String pageClass, String email) throws Exception {
        Intent intent = new Intent("ru.pelraro.auth.LOGIN_GOOGLE").putExtra("mailru_accountType", type);
        final GoogleAccountPickerActivity picker = Robolectric.buildActivity(GoogleAccountPickerActivity.class, intent).setup().get();
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(picker).peekNextStartedActivityForResult() != null;
            }
        });
        Intent page = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(pageClass, app.getPackageManager().resolveActivity(page, 0).activityInfo.name);

        // The provider's stand-in page answers as the web view does after the provider's sign-in.
        shadowOf(picker).receiveResult(page, Activity.RESULT_OK, new Intent()
                .putExtra("login_extra_refresh_token", "stand-in-refresh:" + email).putExtra("PARAMETR_REAL_EMAIL", email));
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        Account account = new Account(email, "com.my.mail");
        assertTrue(AccountManager.get(app).peekAuthToken(account, "ru.pelraro").matches("[0-9a-f]+"));
        assertEquals(type, AccountManager.get(app).getUserData(account, "type"));
    }
}
