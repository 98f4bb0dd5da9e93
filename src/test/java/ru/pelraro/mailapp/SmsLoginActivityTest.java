/*
 * Drives the SMS login screen against the local mail server. enterCode starts the screen from an
 * SMS-login intent, requests a code for the typed number, waits for the code field and types the
 * code the server recorded for that number. The tests then wait for the screen to finish and read
 * AccountManager. When the phone maps to two addresses, they instead catch the picker intent, run
 * the picker, click one address and hand its result back.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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
 * Phone sign-in: the code is asked for, typed, and signs in to the address bound to the phone; with several
 * addresses on one phone the picker chooses one.
 */
@RunWith(AppTestRunner.class)
public class SmsLoginActivityTest {

    private MailApplication app;

    @Before
    public void setUp() throws Exception {
        // Resetting the shared server restores its starting accounts and clears codes sent in
        // earlier tests.
        MailServer.start().reset();
        app = (MailApplication) RuntimeEnvironment.getApplication();
        // Sign-in starts only once the asynchronously initializing data manager reports ready.
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getDataManager().isInitialized();
            }
        });
    }

    @Test
    public void theCodeSentToThePhoneSignsIn() throws Exception {
        // The typed number has no +7 prefix; the server's code store is keyed with it.
        final SmsLoginActivity activity = enterCode("9990000001", "+79990000001");
        waitForFinish(activity);
        Account alice = new Account("alice@pelraro.test", "com.my.mail");
        AccountManager am = AccountManager.get(app);
        assertTrue(am.peekAuthToken(alice, "ru.pelraro").matches("[0-9a-f]+"));
        // The type is SMS here, where password sign-in stores DEFAULT.
        assertEquals("SMS", am.getUserData(alice, "type"));
        // The stored phone user data keeps the number without the plus sign.
        assertEquals("79990000001", am.getUserData(alice, "phone_number"));
    }

    @Test
    public void withSeveralAddressesThePickerChoosesOne() throws Exception {
        // This number is bound to two addresses, so sign-in stops at a picker instead of
        // finishing.
        final SmsLoginActivity activity = enterCode("9990000002", "+79990000002");
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued; the get on the next line then takes it off the
                // queue.
                return shadowOf(activity).peekNextStartedActivityForResult() != null;
            }
        });
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The intent is implicit, so the package manager resolves the activity that would handle
        // it.
        assertEquals(MycomAccountPicker.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        // The picker is built on its own from a copy of the intent, because Robolectric links no
        // activity stack between the two screens.
        MycomAccountPicker picker = Robolectric.buildActivity(MycomAccountPicker.class, new Intent(pick)).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.google_accounts_list);
        assertEquals(2, list.getAdapter().getCount());
        // The order of the two addresses is not fixed, so dan's position is found: 0 when dan is
        // the first item, otherwise 1.
        int dan = "dan@pelraro.test".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        shadowOf(list).performItemClick(dan);
        // Results do not flow between separately built activities, so the picker's result intent
        // is handed to the login screen by hand.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitForFinish(activity);
        assertEquals("SMS", AccountManager.get(app).getUserData(new Account("dan@pelraro.test", "com.my.mail"), "type"));
    }

    /**
     * Returns once the code is typed; callers only wait after this, so typing the code must be
     * what starts the sign-in.
     */
    private SmsLoginActivity enterCode(String typed, String phone) throws Exception {
        Intent intent = new Intent("ru.pelraro.auth.LOGIN_SMS").putExtra("EMAIL_SERVICE_TYPE", "LOGIN_TO_MYCOM_DOMAIN")
                .putExtra("mailru_accountType", "SMS");
        final SmsLoginActivity activity = Robolectric.buildActivity(SmsLoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.phone)).setText(typed);
        activity.findViewById(R.id.request_code).performClick();
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // isShown also requires the ancestors to be visible, so a field inside a hidden
                // layout does not count as ready.
                return activity.findViewById(R.id.password_layout).isShown();
            }
        });
        ((EditText) activity.findViewById(R.id.password)).setText(MailServer.get().store().lastCode(phone));
        return activity;
    }

    /**
     * Finishing only means the login flow ended; callers check the outcome themselves.
     */
    private static void waitForFinish(final Activity activity) throws Exception {
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }
}
