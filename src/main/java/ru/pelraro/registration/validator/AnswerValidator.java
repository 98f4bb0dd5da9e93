/*
 * Validates a free-text answer: surrounding whitespace is ignored, and the trimmed text must be
 * non-empty and at most 64 characters, with a separate string resource for each failure.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "AnswerValidator")
public class AnswerValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(AnswerValidator.class);
    public AnswerValidator(Context context) {
        super(context);
    }

    @Override
    public UserDataValidator.Result getValidationResult(String param) {
        // param must be non-null, because trim runs before any check; all length checks use the
        // trimmed value, so "  hi  " counts as 2 characters.
        param = param.trim();
        if (TextUtils.isEmpty(param)) {
            return new UserDataValidator.ResStrResult(AppResources.string.answer_empty);
        }
        if (param.length()<1){
            return new UserDataValidator.ResStrResult(AppResources.string.answer_too_short);
        }
        if(param.length()>64){
            return new UserDataValidator.ResStrResult(AppResources.string.answer_too_long);
        }
        return new UserDataValidator.OkResult();
    }
}
