/*
 * Validates a question text after trimming: it must be non-empty and at most 64 characters, and
 * one shared resource covers the length error.
 */
package ru.pelraro.registration.validator;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.resources.AppResources;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "QuestionValidator")
public class QuestionValidator extends BaseStringValidator {
    private static final Log LOG = Log.forClass(QuestionValidator.class);

    public QuestionValidator(Context context) {
        super(context);
    }

    @Override
    public Result getValidationResult(String value) {
        // value must be non-null, because trim runs first; lengths are counted on the trimmed
        // text.
        value = value.trim();
        if (TextUtils.isEmpty(value)) {
            return new ResStrResult(AppResources.string.question_empty);
        }
        if(value.length()<1){
            return new ResStrResult(AppResources.string.question_invalid_length);
        }
        if(value.length()>64){
            return new ResStrResult(AppResources.string.question_invalid_length);
        }
        return new OkResult();
    }
}
