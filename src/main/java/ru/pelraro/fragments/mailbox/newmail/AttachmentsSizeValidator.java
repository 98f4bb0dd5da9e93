/*
 * Checks that the combined attachment size for a new mail stays within 25 MiB. Negative sizes
 * throw, larger sizes give an error message result, and anything else passes.
 */
package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class AttachmentsSizeValidator extends UserDataValidator {
    @Override
    public Result getValidationResult(Object userData) {
        // The cast requires a Long; any other type throws ClassCastException.
        return checkAttachmentsSize((Long) userData);
    }

    public Result checkAttachmentsSize(Long attachmentsFullSize) {
        // The comparison unboxes the argument, so it must not be null.
        if (attachmentsFullSize < 0) {
            throw new IllegalArgumentException("attachmentsFullSize must be >=0, attachmentsFullSize = " + attachmentsFullSize);
        } else if (attachmentsFullSize > 25 * 1024 * 1024) {
            return new ResStrResult(R.string.attachments_too_big);
        }
        return new OkResult();
    }
}
