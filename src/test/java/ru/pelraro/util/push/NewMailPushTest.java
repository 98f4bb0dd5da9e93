/*
 * Drives the push path end to end in Robolectric: alice signs in, the test waits until her push
 * settings reach the stub mail server, then bob sends her a letter over the server's HTTP
 * interface and the test polls until the app has posted a notification for it. The second half
 * puts folder "0" into alice's push filter in the default preferences, sends the settings again
 * and waits until the server holds the filter. It then checks over a fixed number of rounds that
 * the next letter brings no notification. The static helpers read posted notifications through
 * Robolectric's shadow and are public, so other tests can use them.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.start.AppServices;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.ShadowAppApplication;
import ru.pelraro.start.ShadowAppContentResolver;
import ru.pelraro.start.UserFlow;
import ru.pelraro.stub.mailserver.MailServer;

/**
 * New-mail push from its start: alice signs in (the app registers for push and stores its settings on the mail
 * server); a letter bob sends her lands in her mailbox and the server pushes it to her device, which shows it. Once
 * she filters the Inbox out of her pushes, the next letter comes without a push.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp", shadows = {ShadowAppAccountManager.class, ShadowAppApplication.class, ShadowAppContentResolver.class})
public class NewMailPushTest {

    // JUnit makes a new test object for each test method, so every test gets its own UserFlow.
    private final UserFlow user = new UserFlow();

    @Test
    public void letterIsPushedUnlessItsFolderIsFilteredOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        user.signIn("alice@pelraro.test", "alice-pass");
        // Bob writes only after this returns, so the server already holds alice's push settings
        // when the letter lands.
        waitForPushSettings("\"can_mail\":{");

        bobWrites("Pushed letter");
        // The callable answers true once the notification is there, and null, not false, until
        // then.
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AppServices.runStarted();
                return notified("Pushed letter") ? true : null;
            }
        });
        // The notification is dated when the letter came (not in 1970).
        assertTrue(Math.abs(notification("Pushed letter").when - System.currentTimeMillis()) < 120000);

        // commit() writes the preferences before it returns, so the settings sent next already
        // carry folder "0" in alice's filter set.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_filtration_folder_screen", true)
                .putStringSet("push_filtration_folder_set_alice@pelraro.test", Collections.singleton("0")).commit();
        SettingsUtil.sendSettingsAllAccounts(app, true, null);
        waitForPushSettings("\"filterList\":[0]");
        bobWrites("Filtered letter");
        // An absence can't be waited for, so the test runs 20 rounds of settling, calling
        // AppServices.runStarted and sleeping 50 ms, at least one second in all, to give a push
        // the chance to arrive before checking that none did.
        for (int i = 0; i < 20; i++) {
            user.settle();
            AppServices.runStarted();
            Thread.sleep(50);
        }
        assertFalse(notified("Filtered letter"));
        // The first notification is still shown, so the missing one is not explained by all
        // notifications having been cleared.
        assertTrue(notified("Pushed letter"));
    }

    // Polls until the push settings the server stores for alice contain the given text; while they
    // are null or lack it, the callable answers null.
    private void waitForPushSettings(final String part) {
        user.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AppServices.runStarted();
                String settings = MailServer.get().store().account("alice@pelraro.test").pushSettings;
                return settings != null && settings.contains(part) ? true : null;
            }
        });
    }

    private static boolean notified(String subject) {
        return notification(subject) != null;
    }

    /** The app's notifications that are shown. */
    public static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    /** The app's notification that shows this subject, or null. */
    public static Notification notification(String subject) {
        for (Notification notification : notifications()) {
            // Matches the subject anywhere in the string form of the extras Bundle; the first
            // notification whose extras contain it is returned.
            if (String.valueOf(notification.extras).contains(subject)) {
                return notification;
            }
        }
        return null;
    }

    /** Bob, signed in on his own device, sends alice a letter. */
    public static void bobWrites(String subject) throws Exception {
        // Bob's side goes straight to the stub server's cgi-bin over HTTP, not through the app:
        // log in, then post the letter with the session cookie.
        String base = "http://localhost:" + MailServer.get().getPort() + "/cgi-bin/";
        HttpURLConnection auth = (HttpURLConnection) new URL(base + "auth?Login=bob%40pelraro.test&Password=bob-pass&mob_json=1").openConnection();
        // Keeps only the name=value part before the first ';'; a login answer with no Set-Cookie
        // header gives null here and the test fails with a NullPointerException.
        String cookie = auth.getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection send = (HttpURLConnection) new URL(base + "sentmsg").openConnection();
        send.setRequestProperty("Cookie", cookie);
        send.setDoOutput(true);
        try (OutputStream out = send.getOutputStream()) {
            // The subject is form-encoded in UTF-8, so "Pushed letter" goes as Pushed+letter.
            out.write(("func_name=send&To=alice%40pelraro.test&Subject=" + URLEncoder.encode(subject, "UTF-8") + "&Body=Hello").getBytes("UTF-8"));
        }
        // Reading the response code makes the connection finish the request, so the server has
        // answered the send when this returns.
        send.getResponseCode();
    }
}
