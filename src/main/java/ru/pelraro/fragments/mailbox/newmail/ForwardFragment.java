/*
 * Sets up the compose screen for forwarding an already loaded message. The subject gets a "Fwd: "
 * prefix and To and Cc start empty. The body is rebuilt from the message: the default signature, a
 * forwarded-message header, the plain body, and then listings of link attachments and cloud
 * attachments. When the initial fields are read, the carried-over attachment set decides whether
 * the account navigation is selected or cleared. Sending goes through ForwardSendMailFactory with
 * the header's message id.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Collection;

import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersFactory;
import ru.pelraro.mailbox.cmd.server.CloudAttachCommand;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.DateFormatHelper;

public class ForwardFragment extends BaseNewMailFragment {

    public static ForwardFragment newInstance(NewMailParameters params) {
        ForwardFragment fragment = new ForwardFragment();
        fragment.setArguments(createArguments(params));
        return fragment;
    }

    /**
     * Only delegates to the base class, so the forward screen uses the same layout as the other
     * compose screens.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void setSubjectText(String text) {
        super.setSubjectText(formatSubject(text));
    }

    @Override
    protected void requestInitialFocus() {
        toField.requestFocus();
    }

    @Override
    protected String formatSubject(String text) {
        // A null or empty subject is replaced by the localized empty-subject text, so "Hi" becomes
        // "Fwd: Hi" and "" becomes "Fwd: " followed by that text.
        text = !TextUtils.isEmpty(text) ? "Fwd: " + text : "Fwd: " + getString(R.string.mailbox_mailmessage_empty_subject);
        return text;
    }

    @Override
    protected void setBodyText(String body) {
        // The body argument is passed on but formatBody ignores it; the body is rebuilt from the
        // message fields.
        bodyField.setText(formatBody(body), TextView.BufferType.SPANNABLE);
    }

    @Override
    protected String formatBody(String str) {
        // Layout: signature, three newlines, header, three newlines, plain body, two newlines,
        // link listing, then a blank-line separator only when both listings are non-empty, then
        // the cloud listing.
        String attachLinksText = buildAttachLinksText(message);
        String cloudAttachText = buildCloudAttachmentsText(message);
        return new StringBuilder()
                .append(buildDefaultSignature())
                .append("\n\n\n")
                .append(buildForwardHeader())
                .append("\n\n\n")
                .append(message.getBodyPlain())
                .append("\n\n")
                .append(attachLinksText)
                .append(!TextUtils.isEmpty(attachLinksText) && !TextUtils.isEmpty(cloudAttachText) ? "\n\n" : "")
                .append(cloudAttachText)
                .toString();
    }

    /**
     * With no link attachments this returns "\n", not "". TextUtils.isEmpty treats "\n" as
     * non-empty, so in formatBody the separator then depends only on whether cloud text exists.
     */
    private String buildAttachLinksText(MailMessageContent message) {
        Collection<AttachLink> attachments = message.getAttachLinksList();
        if (attachments.isEmpty()) {
            return "\n";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("--").append("\n").append(getString(R.string.files_mail_ru_header));
        // Numbering starts at 1 and counts up in the collection's iteration order.
        int attachNum = 1;
        for (AttachLink attach : attachments) {
            appendAttachmentLine(sb, attachNum++, attach);
        }
        sb.append("\n").append(getString(R.string.files_mail_ru_download_link)).append(buildAttachLinksUrl());
        // Keeps only the text before the first comma, so a value "X,Y" gives "X". A value with no
        // comma is kept whole.
        String dueDate = message.getAttachLinkDueDate().split(",")[0];
        sb.append("\n").append(getString(R.string.files_mail_ru_expires)).append(" ").append(dueDate);
        return sb.toString();
    }

    private String buildCloudAttachmentsText(MailMessageContent message) {
        Collection<AttachCloud> attachments = message.getAttachmentsCloud();
        if (attachments.isEmpty()) {
            // An empty string here adds nothing to the body and suppresses the separator in
            // formatBody.
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("--").append("\n").append(getString(R.string.files_cloud_header));
        int attachNum = 1;
        for (AttachCloud attach : attachments) {
            appendAttachmentLine(sb, attachNum++, attach);
            // Each cloud attachment gets its numbered line, followed by its URL on a line of its
            // own.
            sb.append("\n").append(CloudAttachCommand.buildCloudUrl(getActivity(), attach));
        }
        return sb.toString();
    }

    private void appendAttachmentLine(StringBuilder sb, int attachNum, AttachInformation attach) {
        // Produces "\n<n>. <name>(<size>)" with no space before the parenthesis, for example "\n1.
        // report.pdf(2 MB)".
        sb.append("\n").append(attachNum).append(". ").append(attach.getFullName())
                .append("(").append(Attach.getFormattedSize(
                attach.getFileSizeInBytes(), getActivity().getApplicationContext()))
                .append(")");
    }

    private String buildForwardHeader() {
        StringBuilder headerBuilder = new StringBuilder();
        headerBuilder.append("-------- Forwarded message --------").append("\n");
        // The From, To and Cc lines appear only when the value is non-null and not "". The date
        // and subject lines are always written, even if the subject is empty.
        if (message.getFromFull() != null && !message.getFromFull().equals("")) {
            headerBuilder.append(getString(R.string.mailbox_from)).append(" ").append(message.getFromFull()).append("\n");
        }
        if (message.getTo() != null && !message.getTo().equals("")) {
            headerBuilder.append(getString(R.string.mailbox_to)).append(" ").append(message.getTo()).append("\n");
        }
        if (message.getCC() != null && !message.getCC().equals("")) {
            headerBuilder.append(getString(R.string.mailbox_cc_hint)).append(" ").append(message.getCC()).append("\n");
        }
        headerBuilder
                .append(getString(R.string.forward_header_date_symbol))
                .append(" ")
                .append(DateFormatHelper.formatDate(message.getFullDate()))
                .append("\n")
                .append(getString(R.string.forward_header_subject_symbol))
                .append(" ")
                .append(message.getSubject());
        return headerBuilder.toString();
    }

    @Override
    protected void readInitialFields() {
        super.readInitialFields();
        fillInitialAttachments();
        // Checks the attachments the editor collected in fillInitialAttachments. No attachments
        // clears the navigation selection, and one or more selects the account navigation.
        if (attachmentsEditor.getInitialAttachmentsSet().size() == 0) {
            clearNavigationSelection();
        }
        else {
            selectAccountNavigation();
        }
    }

    @Override
    protected String getInitialTo() {
        return "";
    }

    @Override
    protected String getInitialCc() {
        return "";
    }

    @Override
    protected SendMailParametersFactory createSendCommand(ProgressDetachable command) {
        // Ties the send to the forwarded message through the message id from headerInfo.
        return new ForwardSendMailFactory<>(command, headerInfo.getMessageId());
    }

    @Override
    protected String replaceSuffixValue(String text, String from, String to) {
        // Forward and reply substitute only in the first line of the text, unlike the base
        // behaviour.
        return replaceFirstLine(text, from, to);
    }
}
