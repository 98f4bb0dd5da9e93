/*
 * Drives the service chooser's Google and Outlook rows with UserFlow, then checks the session
 * token and account type that AccountManager ends up holding. Device Google accounts are added
 * through the Robolectric AccountManager shadow before launch. On the web path, the form fields
 * are posted to the page URL through the WebView, whose shadow records the loaded HTML.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.auth.AuthErrorMessages;
import ru.pelraro.mailapp.webview.OrientGoogleOauth2Activity;
import ru.pelraro.mailapp.webview.OrientOutlookOauth2Activity;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppWebView;
import ru.pelraro.start.UserFlow;

/**
 * Google and Outlook sign-in from the service chooser. A device's Google account gets a code from Play services
 * (stand-in), which the app exchanges at Google's token server for a refresh token; without one, and for Outlook, the
 * provider's own page (stand-ins in the replacement server) gives the code. The mail server takes the refresh token
 * for a session, and the main screen then loads the mailbox.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {ShadowAppAccountManager.class, ShadowAppWebView.class})
public class GoogleAccountPickerActivityTest {

    // Positions of the Google and Outlook rows in the mail_services list; the phone sign-in in
    // SettingsJobsTest taps row 0.
    private static final int GOOGLE_ROW = 1;
    private static final int OUTLOOK_ROW = 2;

    @Test
    public void deviceGoogleAccountSignsInAndItsMailLoads() {
        UserFlow user = googleAccountsOnTheDevice("dave@gmail.test");
        // The single device account is row 0 of the picker list.
        user.tapRow(R.id.google_accounts_list, 0);
        user.inbox();

        Account dave = new Account("dave@gmail.test", "com.my.mail");
        // The stored session token must be lowercase hex, and OAUTH is the type recorded for a
        // Google sign-in.
        assertTrue(AccountManager.get(RuntimeEnvironment.getApplication()).peekAuthToken(dave, "ru.pelraro").matches("[0-9a-f]+"));
        assertEquals("OAUTH", AccountManager.get(RuntimeEnvironment.getApplication()).getUserData(dave, "type"));
    }

    @Test
    public void accountUnknownToGoogleIsRefusedWithTheAppsError() {
        UserFlow user = googleAccountsOnTheDevice("stranger@gmail.test");
        user.tapRow(R.id.google_accounts_list, 0);
        // The expected text comes from AuthErrorMessages with code 0 for this login, so the check
        // follows the app's own wording.
        String expected = AuthErrorMessages.getErrorMessage(RuntimeEnvironment.getApplication(), "stranger@gmail.test", 0);
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast()) ? true : null;
            }
        });
        // A refused account must leave no account of the app's type behind.
        assertEquals(0, AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.my.mail").length);
    }

    @Test
    public void anotherGoogleAccountSignsInOnGooglesPage() {
        // With no device accounts, add_new_google_account is what leads to the web page.
        UserFlow user = googleAccountsOnTheDevice();
        user.click(R.id.add_new_google_account);
        signInOnPage(user, user.waitForScreen(OrientGoogleOauth2Activity.class), "dave@gmail.test", "dave-google-pass");
        user.inbox();
        assertEquals("OAUTH", AccountManager.get(RuntimeEnvironment.getApplication())
                .getUserData(new Account("dave@gmail.test", "com.my.mail"), "type"));
    }

    @Test
    public void outlookSignsInOnItsPageAndItsMailLoads() {
        UserFlow user = new UserFlow();
        user.launch();
        // Outlook opens its page straight from the chooser with no picker, and the account type
        // recorded is OUTLOOK_OAUTH.
        user.tapRow(R.id.mail_services, OUTLOOK_ROW);
        signInOnPage(user, user.waitForScreen(OrientOutlookOauth2Activity.class), "erin@outlook.test", "erin-outlook-pass");
        user.inbox();
        assertEquals("OUTLOOK_OAUTH", AccountManager.get(RuntimeEnvironment.getApplication())
                .getUserData(new Account("erin@outlook.test", "com.my.mail"), "type"));
    }

    /** The user types the address and password into the provider's page and taps its button. */
    private static void signInOnPage(UserFlow user, Activity page, String email, String password) {
        // The page's WebView is the first child of webview_container.
        final WebView webView = (WebView) ((ViewGroup) page.findViewById(R.id.webview_container)).getChildAt(0);
        // Waits until the shadow has recorded a page whose HTML contains password, so the form has
        // loaded before the post.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String html = ((ShadowAppWebView) Shadow.extract(webView)).getPage();
                return html != null && html.contains("password") ? true : null;
            }
        });
        // Posts the URL-encoded email and password fields to the page's current URL, as submitting
        // its form would; settling lets the app handle the response.
        webView.postUrl(webView.getUrl(), ("email=" + Uri.encode(email) + "&password=" + Uri.encode(password)).getBytes());
        user.settle();
    }

    // Each name becomes a device account of type com.google before launch. The flow then taps the
    // Google row and waits for the picker.
    private static UserFlow googleAccountsOnTheDevice(String... names) {
        UserFlow user = new UserFlow();
        for (String name : names) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
        }
        user.launch();
        user.tapRow(R.id.mail_services, GOOGLE_ROW);
        user.waitForScreen(GoogleAccountPickerActivity.class);
        return user;
    }
}
