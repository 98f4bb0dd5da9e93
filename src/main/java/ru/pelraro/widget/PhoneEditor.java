/*
 * Phone field that reduces its text to digits and checks it again after every edit. Each change
 * runs onNumberChanged, which stores a valid number in private shared preferences and tells the
 * listener only when validity flips. The stored number outlives the field and is read back through
 * the static getPhoneNumber.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import ru.pelraro.registration.ui.CountryCode;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;

/**
 * Phone number field. The number is the digits typed, with the country code put in front when
 * only the national number was typed; it is valid when it is the country code followed by a
 * national number of the country's length. The validation listener hears each change of
 * validity, and the last valid number is kept, so it can be read later with
 * {@link #getPhoneNumber(Context)}.
 */
public class PhoneEditor extends EditText {

    private static final CountryCode DEFAULT_COUNTRY_CODE = new CountryCode("7", 10);
    private static final String PREFERENCES = "phone_editor";
    private static final String KEY_NUMBER = "number";

    /**
     * Always the default country, so every editor checks against the same code.
     */
    private final CountryCode countryCode = DEFAULT_COUNTRY_CODE;
    private PhoneTextLengthChanged validationListener;
    /**
     * Validity last reported; it starts false, so an empty field reports nothing and the first
     * valid text reports true.
     */
    private boolean valid;

    public PhoneEditor(Context context) {
        this(context, null);
    }

    public PhoneEditor(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public PhoneEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onNumberChanged();
            }
        });
    }

    public void setValidationListener(PhoneTextLengthChanged validationListener) {
        this.validationListener = validationListener;
    }

    /**
     * The number in international form without "+": country code and national number digits.
     */
    public String getNumber() {
        // Drops every non-digit, so spaces, brackets, dashes and a leading plus all vanish.
        final String digits = String.valueOf(getText()).replaceAll("[^0-9]", "");
        // Exactly a national number's worth of digits gets the code in front: "(912) 345-67-89"
        // gives 9123456789 and then 79123456789. Any other length, prefixed or not, is returned as
        // the typed digits.
        if (digits.length() == countryCode.getPhoneNumberLength()) {
            return countryCode.getPhoneCode() + digits;
        }
        return digits;
    }

    public String getPhone() {
        return getNumber();
    }

    private boolean isValid() {
        final String number = getNumber();
        // Both the total length and the leading code must match. An 11-digit entry starting with 8
        // fails the prefix test, and a 10-digit entry passes once getNumber puts the code in
        // front.
        return number.length() == countryCode.getPhoneCodeLength() + countryCode.getPhoneNumberLength()
                && number.startsWith(countryCode.getPhoneCode());
    }

    private void onNumberChanged() {
        final boolean nowValid = isValid();
        if (nowValid) {
            // Every valid edit writes the stored number again, not only a change of validity;
            // apply does the write in the background.
            preferences(getContext()).edit().putString(KEY_NUMBER, getNumber()).apply();
        }
        if (nowValid != valid) {
            valid = nowValid;
            if (validationListener != null) {
                validationListener.onPhoneValidationChanged(nowValid);
            }
        }
    }

    /**
     * The country code of the numbers this editor takes.
     */
    public static CountryCode getCountryCode(Context context) {
        // The context is not used; the answer is always the default code.
        return DEFAULT_COUNTRY_CODE;
    }

    /**
     * The last valid number typed in a phone editor, or null when there was none.
     */
    public static String getPhoneNumber(Context context) {
        // One preferences file is shared by all phone editors, so the value survives the field and
        // the process.
        return preferences(context).getString(KEY_NUMBER, null);
    }

    /**
     * Replaces the last {@code hiddenDigits} digits of the phone with the mask character and
     * leaves every other character as it is; 0 hides nothing. Null stays null.
     */
    public static String maskPhone(String phone, int hiddenDigits, char mask) {
        if (phone == null) {
            return null;
        }
        final char[] chars = phone.toCharArray();
        int left = hiddenDigits;
        // Walks from the end and counts only digits, so separators stay: "+7 912 345-67-89" with 4
        // and '*' becomes "+7 912 345-**-**". A negative count hides nothing, and a count above
        // the digit total masks every digit.
        for (int i = chars.length - 1; i >= 0 && left > 0; i--) {
            if (Character.isDigit(chars[i])) {
                chars[i] = mask;
                left--;
            }
        }
        return new String(chars);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
