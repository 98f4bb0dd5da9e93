package ru.pelraro.auth.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.MailRuLoginActivity;
import ru.pelraro.mailapp.MailRuLoginActivityTest;
import ru.pelraro.mailapp.SplashScreenActivityTest;
import ru.pelraro.resources.AppResources;
import ru.pelraro.stub.mailserver.MailServer;

/**
 * Second step: the server asks for it, the second-step page ends on the success address, and the sign-in
 * completes with its token.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSecondStepActivityTest {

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
    public void theSuccessAddressFinishesTheSignIn() throws Exception {
        final MailRuLoginActivity login = MailRuLoginActivityTest.signIn("carol@pelraro.test", "carol-pass");
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(login).peekNextStartedActivityForResult() != null;
            }
        });
        Intent secondStep = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals("ru.pelraro.auth.MAIL_SECOND_STEP", secondStep.getAction());

        MailSecondStepActivity page = Robolectric.buildActivity(MailSecondStepActivity.class, new Intent(secondStep)).setup().get();
        WebView webView = (WebView) ((FrameLayout) page.findViewById(AppResources.id.webview_container)).getChildAt(0);
        // The user types the code on the page; the page then goes to the success address.
        String success = enterCode(secondStep.getStringExtra("url"), secondStep.getStringExtra("secstep_cookie"), "424242");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, success, null);
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        shadowOf(login).receiveResult(secondStep, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertTrue(AccountManager.get(app).peekAuthToken(new Account("carol@pelraro.test", "com.my.mail"), "ru.pelraro")
                .matches("[0-9a-f]+"));
    }

    private static String enterCode(String url, String cookie, String code) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Cookie", cookie);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("code=" + code).getBytes("UTF-8"));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }
}
