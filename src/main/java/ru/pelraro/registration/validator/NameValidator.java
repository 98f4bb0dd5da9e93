/*
 * Validates a name in three ordered steps: blank input, length over 40, then forbidden characters.
 * The message for each step comes from an overridable method that returns a string resource id, so
 * subclasses reuse the rules with different texts.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.util.List;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "NameValidator")
public class NameValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(NameValidator.class);
    /**
     * Forbids control characters 0x00 to 0x1F and the ASCII double quote, less-than, greater-than,
     * ampersand and colon.
     */
    protected static final String PATTERN_INVALID_CHARSET = "[\\x00-\\x1F\\x22\\x3C\\x3E\\x26\\x3A]";

    private static final int MAX_NAME_LENGTH = 40;

    public NameValidator(Context context) {
        super(context);
    }


    @Override
    public UserDataValidator.Result getValidationResult(String param) {
        if (param == null || param.trim().length() == 0) {
            return new UserDataValidator.ResStrResult(getEmptyNameRes());
        }

        // Length is measured on the untrimmed value, so surrounding spaces count toward the
        // 40-character limit.
        if (param.length() > MAX_NAME_LENGTH) {
            return new UserDataValidator.ResStrResult(getLongNameRes());
        }

        List<String> invalidChars = getInvalidChars(PATTERN_INVALID_CHARSET, param);
        if (!invalidChars.isEmpty()) {
            return new InvalidCharsResult(getWrongCharsetRes(), invalidChars);
        }
        return new UserDataValidator.OkResult();
    }

    protected int getEmptyNameRes() {
        return AppResources.string.name_empty;
    }

    protected int getLongNameRes() {
        return AppResources.string.name_too_long;
    }

    protected int getWrongCharsetRes() {
        return AppResources.string.name_invalid_chars;
    }
}
