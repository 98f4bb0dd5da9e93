/*
 * Checks the To, Cc and Bcc recipient lists against the credentials email pattern and turns the
 * result into one message. It counts how many lists have no invalid address: three passes, exactly
 * two names the single failing field, and fewer reports errors across several fields.
 */
package ru.pelraro.fragments.mailbox.newmail;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.email.EmailAddress;

public class EmailAddressesValidator extends UserDataValidator {
    @Override
    public Result getValidationResult(Object userData) {
        return validateRecipients((Recipients) userData);
    }

    /**
     * None of the three lists may be null, since filterInvalid iterates each one.
     */
    public static class Recipients {
        private final List<EmailAddress> to;
        private final List<EmailAddress> cc;
        private final List<EmailAddress> bcc;

        public Recipients(List<EmailAddress> to, List<EmailAddress> cc, List<EmailAddress> bcc) {
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
        }
    }

    public Result validateRecipients(Recipients recipients) {
        List<EmailAddress> toWrong = filterInvalid(recipients.to);
        List<EmailAddress> ccWrong = filterInvalid(recipients.cc);
        List<EmailAddress> bccWrong = filterInvalid(recipients.bcc);
        switch (countEmptyFields(toWrong, ccWrong, bccWrong)) { // number of fields without invalid addresses
            case 0:
            case 1:
                // Example: one invalid address in To and one in Cc leave only Bcc clean, a count
                // of 1, so the many-fields message is used.
                return new ResStrResult(R.string.new_mail_field_many_error_multiple);
            // Exactly one list has invalid addresses here. Example: two invalid addresses in To
            // give the To multiple-error message.
            case 2:
                if (!toWrong.isEmpty())
                    return new ResStrResult(toWrong.size() == 1 ?
                            R.string.new_mail_field_to_error_single : R.string.new_mail_field_to_error_multiple);
                else if (!ccWrong.isEmpty())
                    return new ResStrResult(ccWrong.size() == 1 ?
                            R.string.new_mail_field_cc_error_single : R.string.new_mail_field_cc_error_multiple);
                else if (!bccWrong.isEmpty())
                    return new ResStrResult(bccWrong.size() == 1 ?
                            R.string.new_mail_field_bcc_error_single : R.string.new_mail_field_bcc_error_multiple);
            default:
                // Reached when all three lists are clean.
                return new OkResult();
        }
    }

    private int countEmptyFields(List<EmailAddress>... lists) {
        int count = 0;
        for (List<EmailAddress> list : lists) {
            if (list.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    public static List<EmailAddress> filterInvalid(List<EmailAddress> to) {
        List<EmailAddress> invalid = new ArrayList<>();
        // Each address's getEmail() must be non-null for the matcher. Order is kept, and
        // duplicates appear once per occurrence.
        for (EmailAddress address : to)
            if (!isValidEmail(address.getEmail()))
                invalid.add(address);
        return invalid;
    }

    private static boolean isValidEmail(
            String email) {
        Matcher matcher = Authenticator.CredentialsValidator.emailPattern.matcher(email);
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return matcher.matches();
    }
}
