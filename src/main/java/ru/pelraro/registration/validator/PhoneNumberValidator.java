/*
 * Accepts a phone number that is non-empty and uses only digits, hyphens, plus signs and spaces,
 * and lists every other distinct character in the error. Format, length and symbol positions are
 * not checked.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "PhoneNumberValidator")
public class PhoneNumberValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(PhoneNumberValidator.class);
    /**
     * The space is allowed, so the space label never appears in this validator's errors; "+7
     * (900)" reports "(" and ")".
     */
    private static final String PHONE_PATTERN = "[^0-9\\-+ ]+";

    public PhoneNumberValidator(Context context) {
        super(context);
    }

    @Override
    public Result getValidationResult(String param) {
        if (TextUtils.isEmpty(param)) {
            return new UserDataValidator.ResStrResult(AppResources.string.phone_number_empty);
        }
        List<String> invalidChars = getInvalidChars(PHONE_PATTERN, param);
        if (invalidChars.isEmpty()) {
            return new UserDataValidator.OkResult();
        }
        return new InvalidCharsResult(AppResources.string.phone_number_invalid_chars, invalidChars);
    }
}
