/*
 * Rejects a null or empty recipient list with the no_recipients string result and accepts any
 * other list, without checking the addresses themselves.
 */
package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.email.EmailAddress;

/**
 * Recipients validator
 */
public class RecipientsValidator extends UserDataValidator {

    /**
     * An argument that is not a List throws ClassCastException; the element type is not checked at
     * this point.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Result getValidationResult(Object dataForValidation) {
        return validateRecipients((List<EmailAddress>) dataForValidation);
    }

    public Result validateRecipients(List<EmailAddress> emails) {
        Result result;
        if (emails == null || emails.isEmpty()) {
            result = new ResStrResult(R.string.no_recipients);
        } else {
            result = new OkResult();
        }
        return result;
    }
}
