/*
 * Restores a saved draft into the compose screen. readInitialFields reads recipients, attachments,
 * body and subject from the NewMailParameters stored in the fragment arguments.
 * startLoadingMessage fills the fields at once rather than loading anything, and populateFields
 * then hands the restored attachments to the attachments editor. A null recipient array marks an
 * empty list: it sends focus to the To field and yields an empty initial To or Cc string.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.email.EmailAddressParser;

public class DraftRestoreFragment extends BaseNewMailFragment {

    /**
     * Set in readInitialFields and handed to the attachments editor in populateFields, so
     * readInitialFields must run first.
     */
    private ArrayList<MailAttacheEntry> attachments;

    public static DraftRestoreFragment newInstance(NewMailParameters params) {
        DraftRestoreFragment fragment = new DraftRestoreFragment();
        fragment.setArguments(createArguments(params));
        return fragment;
    }

    @Override
    protected void startLoadingMessage() {
        populateFields();
    }

    /**
     * Joins the entries with a trailing comma and parses the whole string once, so ["a@x", "b@y"]
     * becomes "a@x,b@y," before parsing. A null or zero-length array gives null, not an empty
     * array.
     */
    private EmailAddress[] parseRecipients(final String[] recipients) {
        EmailAddress[] result;
        if (recipients != null && recipients.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (String recipient : recipients) {
                sb.append(recipient).append(",");
            }
            result = EmailAddressParser.parse(sb);
        } else {
            result = null;
        }
        return result;
    }

    @Override
    protected void readInitialFields() {
        // The arguments must hold NewMailParameters under this key; if the key is missing, params
        // is null and the next line throws NullPointerException.
        NewMailParameters params = (NewMailParameters) getArguments().getSerializable("extra_new_mail_params");

        toRecipients = parseRecipients(params.getRecipients());
        ccRecipients = parseRecipients(params.getCopyRecipients());
        bccRecipients = parseRecipients(params.getBlindCopyRecipients());
        attachments = params.getAttachments();
        body = (String) params.getBody();
        subject = (String) params.getSubject();
    }

    @Override
    protected void populateFields() {
        super.populateFields();
        // Restored attachments are registered after the fields are filled.
        attachmentsEditor.rememberAddedAttachments(attachments);
    }

    @Override
    protected void requestInitialFocus() {
        // The length check also covers an empty parse result, so focus goes to the To field
        // whenever there are no addressees, and to the subject otherwise.
        if (toRecipients == null || toRecipients.length <= 0) {
            toField.requestFocus();
        } else {
            subjectField.requestFocus();
        }
    }

    @Override
    protected String getInitialTo() {
        // Arrays.toString wraps the elements in brackets and separates them with ", ", so two
        // addresses render as "[a, b]" using each element's toString.
        return toRecipients == null ? "" : Arrays.toString(toRecipients);
    }

    @Override
    protected String getInitialCc() {
        return ccRecipients == null ? "" : Arrays.toString(ccRecipients);
    }
}
