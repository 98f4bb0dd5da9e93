/*
 * Tests PhoneEditor through its public calls in Robolectric: typed text in several forms, the
 * validity listener, the number read back from the context, and the static phone mask.
 */
package ru.pelraro.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.registration.ui.PhoneTextLengthChanged;

/**
 * The phone field's input rules (number form, validity reported on change, last valid number
 * kept) and the masking of phones shown on the phone settings screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneEditorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedNumberIsValidatedAndKept() {
        final List<Boolean> changes = new ArrayList<Boolean>();
        PhoneEditor editor = new PhoneEditor(context);
        editor.setValidationListener(new PhoneTextLengthChanged() {
            @Override
            public void onPhoneValidationChanged(boolean valid) {
                changes.add(valid);
            }
        });
        // No number has been kept yet, so the static read gives null.
        assertNull(PhoneEditor.getPhoneNumber(context));

        // The first two texts, with 9 and 10 digits, report nothing; the third, with 11, reports
        // true, the first entry in changes.
        editor.setText("+7 (916) 123-45");
        editor.setText("+7 (916) 123-45-6");
        editor.setText("+7 (916) 123-45-67");
        assertEquals("79161234567", editor.getNumber());
        // Ten digits without the leading 7 still give 79161234567, so this form stays valid and
        // reports no change.
        editor.setText("916 123 45 67");
        assertEquals("79161234567", editor.getPhone());
        // A leading 8 makes this text invalid: the one report of false.
        editor.setText("8 916 123 45 67");

        assertEquals("[true, false]", changes.toString());
        // The invalid last text did not replace the kept number, which is still the last valid
        // one.
        assertEquals("79161234567", PhoneEditor.getPhoneNumber(context));
        // The country code length and the number length together give 11, the digits of
        // 79161234567.
        assertEquals(11, PhoneEditor.getCountryCode(context).getPhoneCodeLength()
                + PhoneEditor.getCountryCode(context).getPhoneNumberLength());
    }

    @Test
    public void maskHidesLastDigits() {
        // Four digits from the end are masked and separators kept: 45-67 becomes **-**.
        assertEquals("+7 916 123-**-**", PhoneEditor.maskPhone("+7 916 123-45-67", 4, '*'));
        assertEquals("+7 916 123-45-67", PhoneEditor.maskPhone("+7 916 123-45-67", 0, '*'));
        // Masking all 11 digits of a bare number leaves only mask characters.
        assertEquals("***********", PhoneEditor.maskPhone("79161234567", 11, '*'));
        assertNull(PhoneEditor.maskPhone(null, 4, '*'));
    }
}
