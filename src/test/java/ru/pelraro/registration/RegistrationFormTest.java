/*
 * Opens each registration screen through UserFlow and checks its fields: the first name field's
 * label, that the name inputs got a width, that the gender buttons have text, and that the phone
 * form's domain spinner starts on the main domain.
 */
package ru.pelraro.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.start.AppTestRunner;
import ru.pelraro.start.ShadowAppAccountManager;
import ru.pelraro.start.UserFlow;
import ru.pelraro.widget.RegView;

/**
 * The registration forms show their fields: the name inputs beside their labels, the gender choices by name and,
 * on the form after a phone sign-in, the mailbox's domain.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowAppAccountManager.class)
public class RegistrationFormTest {

    @Test
    public void theFormShowsItsNameFieldsAndGenders() {
        Activity form = new UserFlow().open(new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));

        RegView firstName = (RegView) form.findViewById(R.id.first_name_field);
        assertEquals(form.getString(R.string.first_name_title), firstName.getFieldName());
        // A width above zero shows the input was laid out on the 360 by 640 dp screen set in
        // @Config, not collapsed.
        assertTrue(form.findViewById(R.id.first_name_edit).getWidth() > 0);
        assertTrue(form.findViewById(R.id.surname_edit).getWidth() > 0);
        assertTrue(((RadioButton) form.findViewById(R.id.gender_male)).getText().length() > 0);
        assertTrue(((RadioButton) form.findViewById(R.id.gender_female)).getText().length() > 0);
    }

    @Test
    public void thePhoneFormShowsTheDomain() {
        Activity form = new UserFlow().open(new Intent(RuntimeEnvironment.getApplication(), RegistrationPhoneActivity.class));

        Spinner domains = (Spinner) form.findViewById(R.id.domains);
        // The selected item's text must equal the registration_main_domain string.
        assertEquals(form.getString(R.string.registration_main_domain), domains.getSelectedItem().toString());
    }
}
