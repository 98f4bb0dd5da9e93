/*
 * Accepts a phone code only when it is non-empty and made of ASCII digits alone; any other
 * character produces one generic error without listing the characters, and no length limit
 * applies.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import java.util.regex.Pattern;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "PhoneCodeValidator")
public class PhoneCodeValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(PhoneCodeValidator.class);
    private static final String PATTERN="[0-9]+";

    public PhoneCodeValidator(Context context) {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String param){
        if(TextUtils.isEmpty(param)){
            return new UserDataValidator.ResStrResult(AppResources.string.phone_code_empty);
        }
        // matches() must cover the whole string, so "12a" fails even though it starts with digits.
        if(Pattern.compile(PATTERN).matcher(param).matches())
           return new UserDataValidator.OkResult();
        else
           return new UserDataValidator.ResStrResult(AppResources.string.phone_code_invalid);
    }
}
