/*
 * Accepts a captcha answer only when it is non-empty and consists solely of ASCII letters and
 * digits; otherwise the error names every distinct offending character.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "CaptchaValidator")
public class CaptchaValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(CaptchaValidator.class);
    /**
     * Matches runs of anything outside a-z, A-Z and 0-9, so "ab-c d" reports "-" and the space
     * label.
     */
    private static final String PATTERN = "[^a-zA-Z0-9]+";

    public CaptchaValidator(Context context) {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String param) {
        if (TextUtils.isEmpty(param)) {
            return new UserDataValidator.ResStrResult(AppResources.string.captcha_empty);
        }
        List<String> invalidChars = getInvalidChars(PATTERN, param);
        if (!invalidChars.isEmpty()) {
            return new InvalidCharsResult(AppResources.string.captcha_invalid_chars, invalidChars);
        } else {
            return new UserDataValidator.OkResult();
        }
    }
}
