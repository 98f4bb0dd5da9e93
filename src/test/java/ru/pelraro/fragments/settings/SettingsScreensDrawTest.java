/*
 * Opens three settings screens directly by intent after a password sign-in, checks a view that
 * each one finds by id, then draws the whole window into a bitmap. Native graphics at a fixed
 * 360x640 dp size mean a drawing error in these layouts fails the test. The phone test reads the
 * confirmation code through SettingsJobsTest.codeSentTo.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.widget.RegView;

/**
 * The settings screens built on the app's own layouts hold and draw what their code looks up: the signatures, a
 * switch screen and the phone change's last step.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowAppAccountManager.class)
public class SettingsScreensDrawTest {

    @Test
    public void signaturesShowEachAccountsSignature() {
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        // The screen is opened by intent rather than through Settings, so only the signed-in
        // account is needed.
        Activity signatures = user.open(new Intent(RuntimeEnvironment.getApplication(), SubscriptPreferenceActivity.class));

        ListView list = (ListView) signatures.findViewById(android.R.id.list);
        // The first row's summary must be the text that getAccountSubscript returns for the
        // account.
        TextView summary = (TextView) list.getChildAt(0).findViewById(android.R.id.summary);
        assertEquals(SubscriptPreference.getAccountSubscript(signatures, "alice@pelraro.test"), summary.getText().toString());
        draw(signatures);
    }

    @Test
    public void aSwitchScreenLabelsItsSwitchAndTheRowTurnsIt() {
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        // The extras name the preference key the switch drives and its default value.
        Activity push = user.open(new Intent(RuntimeEnvironment.getApplication(), PushSettingsActivity.class)
                .putExtra("extra_key", "push").putExtra("extra_default_value", true));

        TextView label = (TextView) push.findViewById(R.id.switch_label);
        String on = label.getText().toString();
        // The label text is read before the click, and clicking the whole switch_layout row must
        // change it.
        user.click(R.id.switch_layout);
        assertNotEquals(on, label.getText().toString());
        draw(push);
    }

    @Test
    public void thePhoneChangesLastStepNamesTheNewNumber() {
        UserFlow user = new UserFlow();
        user.signIn("alice@pelraro.test", "alice-pass");
        // The account_login extra picks the account whose phone is changed: a code goes to the
        // current number first, then the new number is entered.
        final Activity phone = user.open(new Intent(RuntimeEnvironment.getApplication(), AccountPhoneSettingsActivity.class)
                .putExtra("account_login", "alice@pelraro.test"));
        user.click(R.id.change_phone_button);
        type(user, phone, R.id.code_text, SettingsJobsTest.codeSentTo(user, "+79990000001"));
        type(user, phone, R.id.phone, "9990000077");
        user.click(R.id.change_phone_button);

        // Polls until phone_layout exists. The cast is unchecked, so the view found must be a
        // RegView.
        RegView newPhone = user.waitFor(new Callable<RegView>() {
            public RegView call() {
                return (RegView) phone.findViewById(R.id.phone_layout);
            }
        });
        // The last step's field must be named with the account_settings_new_phone string and be
        // visible.
        assertEquals(phone.getString(R.string.account_settings_new_phone), newPhone.getFieldName());
        assertTrue(newPhone.isShown());
        draw(phone);
    }

    /**
     * Waits until the view with this id is a shown EditText, because fields appear as the steps go
     * on; then sets the text and settles.
     */
    private static void type(UserFlow user, final Activity activity, final int id, String text) {
        EditText field = user.waitFor(new Callable<EditText>() {
            public EditText call() {
                View field = activity.findViewById(id);
                return field instanceof EditText && field.isShown() ? (EditText) field : null;
            }
        });
        field.setText(text);
        user.settle();
    }

    /**
     * Draws the decor view into a bitmap of its laid-out size. createBitmap throws on a zero width
     * or height, so the window must already be laid out.
     */
    private static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
