/*
 * Rejects a feedback body that is null, blank, or equal to the given default text, ignoring case
 * and surrounding whitespace.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class FeedbackBodyValidator extends UserDataValidator {

    private final String defaultText;

    @Override
    public Result getValidationResult(Object userData) {
        return validateText((String) userData);
    }

    public FeedbackBodyValidator(String defaultText) {
        this.defaultText = defaultText;
    }

    public Result validateText(String text) {
        boolean isBodyEmpty = TextUtils.isEmpty(text) || text.trim().length() == 0 ||
                text.toLowerCase().trim().equals(defaultText.toLowerCase().trim());
        return isBodyEmpty ? new ResStrResult(R.string.feedback_no_message_text_msg) : new OkResult();
    }
}
