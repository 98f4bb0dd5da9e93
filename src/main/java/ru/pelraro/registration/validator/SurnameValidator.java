/*
 * Applies the name rules unchanged (blank, over 40 characters, forbidden characters) and only
 * overrides the three resource hooks, so each failure shows a surname-specific message.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SurnameValidator")
public class SurnameValidator extends NameValidator {
    private static final Log LOG = Log.forClass(SurnameValidator.class);

    public SurnameValidator(Context context) {
        super(context);
    }

    @Override
    protected int getEmptyNameRes() {
        return AppResources.string.surname_empty;
    }

    @Override
    protected int getLongNameRes() {
        return AppResources.string.surname_too_long;
    }

    @Override
    protected int getWrongCharsetRes() {
        return AppResources.string.surname_invalid_chars;
    }
}
