/*
 * Holds everything needed to open a new mail: message id, body, subject, attachments, the three
 * recipient lists and header info, all filled through the nested Builder. Recipient arrays are
 * copied when set in the builder and copied again on every read, so callers can't change the
 * stored arrays through their own references. The attachment list is passed through without
 * copying.
 */
package ru.pelraro.share;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;

public class NewMailParameters implements Serializable {
    private final String messageId;
    private final String body;
    private final String subject;
    private final ArrayList<MailAttacheEntry> attachments;
    private final String[] recipients;
    private final String[] copyRecipients;
    private final String[] blindCopyRecipients;
    private final MailViewFragment.HeaderInfo headerInfo;

    /**
     * Takes the builder's references as they stand. Later setter calls on the builder assign new
     * references, so they don't alter an instance already built, but the attachment list object
     * itself is shared.
     */
    private NewMailParameters(Builder builder) {
        this.messageId = builder.messageId;
        this.body = builder.body;
        this.subject = builder.subject;
        this.attachments = builder.attachments;
        this.recipients = builder.recipients;
        this.copyRecipients = builder.copyRecipients;
        this.blindCopyRecipients = builder.blindCopyRecipients;
        this.headerInfo = builder.headerInfo;
    }

    public MailViewFragment.HeaderInfo getHeaderInfo() {
        return headerInfo;
    }

    /**
     * Never null when filled through the builder, since the default is an empty string and setBody
     * ignores null; the same holds for the subject.
     */
    public CharSequence getBody() {
        return body;
    }

    public CharSequence getSubject() {
        return subject;
    }

    public ArrayList<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    /**
     * Returns a fresh copy on each call, or null when no recipients were set; e.g. a builder given
     * a two-element array yields a new two-element array every time.
     */
    public String[] getRecipients() {
        return null != recipients ? Arrays.copyOf(recipients, recipients.length) : null;
    }

    public String[] getCopyRecipients() {
        return null != copyRecipients ? Arrays.copyOf(copyRecipients, copyRecipients.length) : null;
    }

    public String[] getBlindCopyRecipients() {
        return null != blindCopyRecipients ? Arrays.copyOf(blindCopyRecipients, blindCopyRecipients.length) : null;
    }

    @Override
    public String toString() {
        // Copy and blind-copy recipients and header info are left out of this text.
        return "NewMailParameters [messageId=" + messageId + ", body=" + body + ", subject=" + subject + ", attachments="
                + attachments + ", recipients=" + Arrays.toString(recipients) + "]";
    }

    /**
     * Collects fields through chainable setters. Text setters convert to String and ignore null,
     * keeping the previous value; array setters also ignore null and store a copy.
     */
    public static class Builder {
        /**
         * Body, subject and message id start as empty strings and attachments as an empty list,
         * whereas the three recipient arrays and header info start null.
         */
        private String messageId = "";
        private String body = "";
        private String subject = "";
        private ArrayList<MailAttacheEntry> attachments = new ArrayList<>();
        private String[] recipients;
        private String[] copyRecipients;
        private String[] blindCopyRecipients;
        private MailViewFragment.HeaderInfo headerInfo;

        public Builder setHeaderInfo(MailViewFragment.HeaderInfo headerInfo) {
            this.headerInfo = headerInfo;
            return this;
        }

        /**
         * Unlike setBody, a null id is stored as given.
         */
        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setBody(CharSequence body) {
            if (body != null)
                this.body = body.toString();

            return this;
        }

        public Builder setSubject(CharSequence subject) {
            if (subject != null)
                this.subject = subject.toString();

            return this;
        }

        /**
         * Stores the given list reference without copying, null included.
         */
        public Builder setAttachments(ArrayList<MailAttacheEntry> attachments) {
            this.attachments = attachments;
            return this;
        }

        /**
         * A null argument keeps any earlier value rather than clearing it; e.g. setRecipients(x)
         * followed by setRecipients(null) still builds with x's contents.
         */
        public Builder setRecipients(String[] recipients) {
            if (recipients != null)
                this.recipients = Arrays.copyOf(recipients, recipients.length);
            return this;
        }

        public Builder setCopyRecipients(String[] copyRecipients) {
            if (copyRecipients != null)
                this.copyRecipients = Arrays.copyOf(copyRecipients, copyRecipients.length);
            return this;
        }

        public Builder setBlindCopyRecipients(String[] blindCopyRecipients) {
            if (blindCopyRecipients != null)
                this.blindCopyRecipients = Arrays.copyOf(blindCopyRecipients, blindCopyRecipients.length);
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new instance from the current values.
         */
        public NewMailParameters build() {
            return new NewMailParameters(this);
        }
    }
}
