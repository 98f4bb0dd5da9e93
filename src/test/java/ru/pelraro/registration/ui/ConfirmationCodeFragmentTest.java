package ru.pelraro.registration.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.MailApplication;
import ru.pelraro.mailapp.ConfirmationMailRuActivity;
import ru.pelraro.mailapp.SplashScreenActivityTest;
import ru.pelraro.stub.mailserver.MailServer;

/**
 * Registration confirmed by a phone code against the replacement server: a wrong code shows the app's own
 * message, the right one makes the account and signs it in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfirmationCodeFragmentTest {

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
    public void codeFromTheSmsConfirmsTheRegistration() throws Exception {
        Intent intent = new Intent(app.getString(R.string.confirmation_action))
                .putExtra("confirmation_action", "confirmation_code_action")
                .putExtra("account_data", new AccountData("Eve", "Stone", null, null, "eve", "pelraro.test", "eve-secret"));
        final ConfirmationMailRuActivity activity = Robolectric.buildActivity(ConfirmationMailRuActivity.class, intent)
                .setup().get();
        ((EditText) activity.findViewById(R.id.phone)).setText("9990000005");
        activity.findViewById(R.id.request_code).performClick();
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.confirmation_code_layout).getVisibility() == View.VISIBLE;
            }
        });
        String code = MailServer.get().store().lastCode("+79990000005");
        assertNotNull(code);

        final ViewGroup errors = (ViewGroup) activity.findViewById(R.id.errors_view);
        String wrong = code.equals("000000") ? "111111" : "000000";
        ((EditText) activity.findViewById(R.id.confirmation_code)).setText(wrong);
        activity.findViewById(R.id.next_button).performClick();
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return errors.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(1, errors.getChildCount());
        assertEquals(app.getString(R.string.phone_code_invalid), ((TextView) errors.getChildAt(0)).getText().toString());
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.my.mail").length);

        ((EditText) activity.findViewById(R.id.confirmation_code)).setText(code);
        activity.findViewById(R.id.next_button).performClick();
        SplashScreenActivityTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(View.GONE, errors.getVisibility());
        Account eve = new Account("eve@pelraro.test", "com.my.mail");
        assertEquals("eve-secret", AccountManager.get(app).getPassword(eve));
        assertEquals("DEFAULT", AccountManager.get(app).getUserData(eve, "type"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(MailServer.get().store().account("eve@pelraro.test"));
    }
}
