/*
 * Drives a sign-in that needs a second step through the real screens. It types the login and
 * password, waits for MailSecondStepActivity and reads the HTML the shadowed WebView was given. It
 * then finds the form's action in that page and posts the code to it. After that it waits for the
 * inbox and checks that the account manager holds the account's token.
 */
package ru.pelraro.auth.webview;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.my.mail.R;

import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;

import ru.pelraro.resources.AppResources;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;

/**
 * Second step: the server asks for it, the app shows the server's second-step page, the user types the code in the
 * page, the page goes on to the success address, and the sign-in completes with its token and the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = { ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class,
        ShadowAppWebView.class })
public class MailSecondStepActivityTest {

    @Test
    public void theCodeTypedInThePageFinishesTheSignIn() throws Exception {
        final UserFlow user = new UserFlow();
        user.launch();
        user.tapRow(R.id.mail_services, -1);
        EditText login = user.waitFor(new Callable<EditText>() {
            public EditText call() {
                return (EditText) user.top().findViewById(R.id.login);
            }
        });
        login.setText("carol@pelraro.test");
        ((EditText) user.top().findViewById(R.id.password)).setText("carol-pass");
        user.click(R.id.next);

        MailSecondStepActivity page = user.waitForScreen(MailSecondStepActivity.class);
        // The WebView is taken as the first child of the activity's webview container, so this
        // relies on the page view being added there first.
        final WebView webView = (WebView) ((FrameLayout) page.findViewById(AppResources.id.webview_container)).getChildAt(0);
        String form = user.waitFor(new Callable<String>() {
            public String call() {
                return ((ShadowAppWebView) Shadow.extract(webView)).getPage();
            }
        });
        // The page must echo the login typed on the previous screen, and the assertion message
        // shows the whole page when it does not.
        assertTrue(form, form.contains("carol@pelraro.test"));
        // The leading greedy (?s).* makes this capture the action of the last form on the page:
        // for `<form method="post" action="/check">` the result is /check. When no form matches,
        // replaceAll returns the whole page unchanged.
        String action = form.replaceAll("(?s).*<form[^>]*action=\"([^\"]*)\".*", "$1");
        // A relative action is resolved against the page's current address, as a browser would,
        // before the code is posted as form data.
        webView.postUrl(new URL(new URL(webView.getUrl()), action).toString(), "code=424242".getBytes("UTF-8"));

        user.inbox();
        // The token is peeked under the account type and token type the app uses, and it must be a
        // non-empty run of lowercase hex digits.
        assertTrue(AccountManager.get(RuntimeEnvironment.getApplication())
                .peekAuthToken(new Account("carol@pelraro.test", "com.my.mail"), "ru.pelraro").matches("[0-9a-f]+"));
    }
}
