/*
 * Checks an e-mail string against a fixed sequence of rules and returns the first failure: empty,
 * shorter than a minimum read from integer resources, longer than 31 characters, no ASCII letter,
 * first or last character not an ASCII letter or digit, then any character outside the allowed
 * set. OkResult is returned only after every rule passes.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "EmailValidator")
public class EmailValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(EmailValidator.class);
    /**
     * The allowed characters are ASCII letters, digits, plus, dot, underscore and hyphen; anything
     * else is collected by getInvalidChars.
     */
    private static final String EMAIL_PATTERN = "[^a-zA-Z0-9\\+\\.\\_\\-]+";
    private static final int MAX_EMAIL_LENGTH = 31;
    private final int MIN_EMAIL_LENGTH;

    public EmailValidator(Context context) {
        super(context);
        Resources res = context.getResources();
        // Read per instance from resources, unlike the compile-time maximum.
        MIN_EMAIL_LENGTH = res.getInteger(AppResources.integer.min_email_length);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String param) {
        if (TextUtils.isEmpty(param)) {
            return new UserDataValidator.ResStrResult(AppResources.string.email_empty);
        }

        if (param.length() < MIN_EMAIL_LENGTH) {
            return new UserDataValidator.ResStrResult(AppResources.string.email_too_short);
        }

        if (param.length() > MAX_EMAIL_LENGTH) {
            return new UserDataValidator.ResStrResult(AppResources.string.email_too_long);
        }

        if (!hasLetter(param)) {
            return new UserDataValidator.ResStrResult(AppResources.string.email_no_letters);
        }

        // The non-empty check above guarantees that index 0 and the last index exist. Example:
        // ".abc" fails here, and "abc." fails at the last-character check.
        char chr = param.charAt(0);
        if (!isDigit(chr) && !isLetter(chr)) {
            return new UserDataValidator.ResStrResult(AppResources.string.email_invalid_first_char);
        }

        chr = param.charAt(param.length() - 1);
        if (!isDigit(chr) && !isLetter(chr)) {
            return new UserDataValidator.ResStrResult(AppResources.string.email_invalid_last_char);
        }

        List<String> invalidChars = getInvalidChars(EMAIL_PATTERN, param);
        if (!invalidChars.isEmpty()) {
            return new InvalidCharsResult(AppResources.string.email_invalid_chars, invalidChars);
        }

        return new UserDataValidator.OkResult();
    }

    private boolean hasLetter(String param) {
        boolean hasLetter = false;
        for (char ch : param.toCharArray()) {
            if (isLetter(ch)) {
                hasLetter = true;
                break;
            }
        }
        return hasLetter;
    }

    private boolean isDigit(char ch) {
        // Codes 0x30 to 0x39 are the ASCII digits '0' to '9', so non-ASCII digits do not count.
        return (ch >= 0x30 && ch <= 0x39);
    }

    private boolean isLetter(char ch) {
        // Only ASCII 'a' to 'z' and 'A' to 'Z' count, so accented or other-script letters fail
        // both hasLetter and the edge checks.
        return (ch >= 0x61 && ch <= 0x7a) || (ch >= 0x41 && ch <= 0x5a);
    }
}
