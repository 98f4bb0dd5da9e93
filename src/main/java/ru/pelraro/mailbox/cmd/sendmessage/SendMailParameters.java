/*
 * Holds every field of one outgoing mail request and creates the command that will send it. A
 * SendMailBuilder collects the values, and build() passes the builder to the constructor. The
 * constructor copies the values into final fields and then calls the overridable createCommand, so
 * each subclass picks its own ComplexSendMessage type. Fields marked @Param carry the POST names
 * of the request, while the progress listener, attachments editor and unique id carry none. Only
 * the bundle message id can still change after construction.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.content.MailboxContext;

public class SendMailParameters extends MailboxParams {

    /**
     * The sending mode is given by getMSendingMode, which returns "1" here and null in
     * DraftEditSendMailParameters, whatever this field holds.
     */
    @Param(method = HttpMethod.POST,
            name = "send",
            optional = true)
    private String mSendingMode;

    /**
     * The one request field that can still change: the builder sets it and setMBundleMessageId can
     * replace it later; when it is null, getMBundleMessageId falls back to mUniqueMessageId.
     */
    @Param(method = HttpMethod.POST,
            name = "message",
            optional = true)
    private String mBundleMessageId;

    private final String mSendingModeMessageId;

    @Param(method = HttpMethod.POST,
            name = "Body")
    private final String mMessageBody;

    @Param(method = HttpMethod.POST,
            name = "Subject")
    private final String mSubject;

    @Param(method = HttpMethod.POST,
            name = "security_image_word")
    private final String mCaptcha;

    @Param(method = HttpMethod.POST,
            name = "CC")
    private final String mCc;

    @Param(method = HttpMethod.POST,
            name = "BCC")
    private final String mBcc;

    @Param(method = HttpMethod.POST,
            name = "To")
    private final String mTo;

    /**
     * Holds "1" when the builder's html flag is true and null otherwise, so a false flag leaves
     * this value absent.
     */
    @Param(method = HttpMethod.POST,
            name = "HTMLMessage")
    private final String mHtml;
    /**
     * Neither this nor command is part of equals or hashCode, so two parameter sets that differ
     * only in listener compare equal.
     */
    private final ProgressListener<AttachmentsUploader.UploadProgress> mProgressListener;
    private final AttachmentsEditor mAttachmentsEditor;
    /**
     * Comes from the clock when the builder is created, at most eight hex digits, unless
     * setUniqueMessageId replaced it.
     */
    private final String mUniqueMessageId;

    @Param(method = HttpMethod.POST,
            name = "func_name")
    private final String mFuncFiledValue;
    private final ComplexSendMessage command;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so the subclass equals methods, which call this
        // first, never match an instance of a different subclass.
        if (o == null || getClass() != o.getClass()) return false;

        SendMailParameters that = (SendMailParameters) o;

        // Compares the fields one by one with null-safe checks; mSendingMode, the listener and the
        // command are left out, the same as in hashCode.
        if (mHtml != null ? !mHtml.equals(that.mHtml) : that.mHtml != null) return false;
        if (mAttachmentsEditor != null ? !mAttachmentsEditor.equals(that.mAttachmentsEditor) : that.mAttachmentsEditor != null)
            return false;
        if (mBcc != null ? !mBcc.equals(that.mBcc) : that.mBcc != null) return false;
        if (mBundleMessageId != null ? !mBundleMessageId.equals(that.mBundleMessageId) : that.mBundleMessageId != null)
            return false;
        if (mCaptcha != null ? !mCaptcha.equals(that.mCaptcha) : that.mCaptcha != null)
            return false;
        if (mCc != null ? !mCc.equals(that.mCc) : that.mCc != null) return false;
        if (mFuncFiledValue != null ? !mFuncFiledValue.equals(that.mFuncFiledValue) : that.mFuncFiledValue != null)
            return false;
        if (mMessageBody != null ? !mMessageBody.equals(that.mMessageBody) : that.mMessageBody != null)
            return false;
        if (mSendingModeMessageId != null ? !mSendingModeMessageId.equals(that.mSendingModeMessageId) : that.mSendingModeMessageId != null)
            return false;
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null)
            return false;
        if (mTo != null ? !mTo.equals(that.mTo) : that.mTo != null) return false;
        if (mUniqueMessageId != null ? !mUniqueMessageId.equals(that.mUniqueMessageId) : that.mUniqueMessageId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same twelve fields as equals with the usual multiplier of 31, so equal
        // objects hash alike; because mBundleMessageId is included, setMBundleMessageId changes
        // the hash.
        int result = (mBundleMessageId != null ? mBundleMessageId.hashCode() : 0);
        result = 31 * result + (mSendingModeMessageId != null ? mSendingModeMessageId.hashCode() : 0);
        result = 31 * result + (mMessageBody != null ? mMessageBody.hashCode() : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCaptcha != null ? mCaptcha.hashCode() : 0);
        result = 31 * result + (mCc != null ? mCc.hashCode() : 0);
        result = 31 * result + (mBcc != null ? mBcc.hashCode() : 0);
        result = 31 * result + (mTo != null ? mTo.hashCode() : 0);
        result = 31 * result + (mHtml != null ? mHtml.hashCode() : 0);
        result = 31 * result + (mAttachmentsEditor != null ? mAttachmentsEditor.hashCode() : 0);
        result = 31 * result + (mUniqueMessageId != null ? mUniqueMessageId.hashCode() : 0);
        result = 31 * result + (mFuncFiledValue != null ? mFuncFiledValue.hashCode() : 0);
        return result;
    }

    /**
     * Takes the current time in milliseconds as lowercase hex and keeps at most the last eight
     * digits. For example, the 11-digit "18f2a3b4c5d" becomes "2a3b4c5d", and a string of eight
     * digits or fewer is returned unchanged.
     */
    private static String generateUniqueMailMessageId() {
        String s = Long.toHexString(System.currentTimeMillis());
        int length = s.length();
        if (length > 8) {
            s = s.substring(length - 8);
        }
        return s;
    }

    protected SendMailParameters(SendMailBuilder builder, Context context, MailboxContext mailboxContext) {
        super(mailboxContext);
        this.mBundleMessageId = builder.bundleMessageId;
        this.mSendingModeMessageId = builder.sendingModeMessageId;
        this.mMessageBody = builder.messageBody;
        this.mSubject = builder.subject;
        this.mCaptcha = builder.captcha;
        this.mCc = builder.cc;
        this.mBcc = builder.bcc;
        this.mTo = builder.to;
        this.mHtml = builder.html ? "1" : null;
        this.mProgressListener = builder.progressListener;
        this.mAttachmentsEditor = builder.attachmentsEditor;
        this.mUniqueMessageId = builder.uniqueMessageId;
        this.mFuncFiledValue = builder.funcName;
        // Must stay last: createCommand is virtual and the overrides pass this to their command,
        // so every base field has to be assigned first; it still runs before any subclass
        // constructor body.
        command = createCommand(context, mailboxContext);
    }

    protected ComplexSendMessage createCommand(Context context, MailboxContext mailboxContext) {
        // Plain sends get the base command; the subclasses override this method to choose their
        // own command type.
        return new ComplexSendMessage(context, mailboxContext, this);
    }

    public String getSendingModeMessageId() {
        return mSendingModeMessageId;
    }

    public ProgressListener<AttachmentsUploader.UploadProgress> getProgressListener() {
        return mProgressListener;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getCaptcha() {
        return mCaptcha;
    }

    public String getCc() {
        return mCc;
    }

    public String getBcc() {
        return mBcc;
    }

    public String getTo() {
        return mTo;
    }

    public String getHtml() {
        return mHtml;
    }

    public AttachmentsEditor getAttachmentsEditor() {
        return mAttachmentsEditor;
    }

    public String getMBundleMessageId() {
        // Falls back to the builder-generated unique id when no bundle id was set, so this returns
        // null only when both are null.
        return mBundleMessageId != null ? mBundleMessageId : mUniqueMessageId;
    }

    public void setMBundleMessageId(String mBundleMessageId) {
        this.mBundleMessageId = mBundleMessageId;
    }

    /**
     * Returns the fixed value "1" for every class except DraftEditSendMailParameters and its two
     * subclasses, which return null.
     */
    public String getMSendingMode() {
        return "1";
    }

    public ComplexSendMessage getCommand() {
        // The command is built once in the constructor, so repeated calls return the same
        // instance.
        return command;
    }

    /**
     * Mutable collector of values for the constructor. The setters return the raw builder type so
     * that calls can be chained, and each subclass builder overrides build() to create its own
     * parameters class.
     */
    public static class SendMailBuilder<T> {
        private String bundleMessageId;
        private String sendingModeMessageId;
        private String messageBody;
        private String subject;
        private String captcha;
        private String cc;
        private String bcc;
        private String to;
        private String funcName;
        private String uniqueMessageId;
        private boolean html;
        private ProgressListener<T> progressListener;
        private AttachmentsEditor attachmentsEditor;

        /**
         * Every new builder gets a clock-based unique id and the function "send"; subclass builder
         * constructors run after this and may replace the function name.
         */
        public SendMailBuilder() {
            setUniqueMessageId(generateUniqueMailMessageId());
            setFuncName("send");
        }

        public SendMailBuilder setSendingModeMessageId(String sendingModeMessageId) {
            this.sendingModeMessageId = sendingModeMessageId;
            return this;
        }

        public SendMailBuilder setProgressListener(ProgressListener<T> progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        public SendMailBuilder setMessageBody(String messageBody) {
            this.messageBody = messageBody;
            return this;
        }

        public SendMailBuilder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public SendMailBuilder setCaptcha(String captcha) {
            this.captcha = captcha;
            return this;
        }

        public SendMailBuilder setCc(String cc) {
            this.cc = cc;
            return this;
        }

        public SendMailBuilder setBcc(String bcc) {
            this.bcc = bcc;
            return this;
        }

        public SendMailBuilder setTo(String to) {
            this.to = to;
            return this;
        }

        public SendMailBuilder setHtml(boolean html) {
            this.html = html;
            return this;
        }

        public SendMailBuilder setAttachmentsEditor(AttachmentsEditor attachmentsEditor) {
            this.attachmentsEditor = attachmentsEditor;
            return this;
        }

        public SendMailBuilder setFuncName(String funcName) {
            this.funcName = funcName;
            return this;
        }

        public SendMailBuilder setUniqueMessageId(String uniqueMessageId) {
            this.uniqueMessageId = uniqueMessageId;
            return this;
        }

        /**
         * On a base builder this yields a plain SendMailParameters that uses ComplexSendMessage;
         * subclass builders override it.
         */
        public SendMailParameters build(Context context, MailboxContext mailboxContext) {
            return new SendMailParameters(this, context, mailboxContext);
        }
    }
}
