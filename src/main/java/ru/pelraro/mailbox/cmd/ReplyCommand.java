/*
 * Replies to a message in two queued steps. The constructor queues a GetMailMessageCmd for the
 * message. Once that command has run, onExecuteCommand builds reply parameters from the loaded
 * content: the recipient is the reply-to address, the subject is built from the original, and the
 * HTML body is htmlPrefix followed by the quoted text. It then queues the command those parameters
 * produce. If no content was loaded, nothing more is queued.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;

import ru.pelraro.fragments.mailbox.newmail.ReplyFragment;
import ru.pelraro.mailbox.attachments.AttachmentsEditor;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailFactory;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;

public class ReplyCommand extends CommandRequestFactory {

    private final String messageId;
    private final String htmlPrefix;

    public ReplyCommand(Context context, MailboxContext mailboxContext, String messageId, String htmlPrefix) {
        super(context, mailboxContext);
        this.messageId = messageId;
        this.htmlPrefix = htmlPrefix;
        addCommand(new GetMailMessageCmd(context, mailboxContext, messageId, true, RequestInitiator.MANUAL));
    }

    @Override
    protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
        // The base runs the command first, so getContent below reflects that run.
        T result = super.onExecuteCommand(command);
        if(command instanceof GetMailMessageCmd) {
            GetMailMessageCmd getMailMessageCmd = (GetMailMessageCmd) command;
            MailMessageContent mailMessageContent = getMailMessageCmd.getContent();
            if(mailMessageContent != null) {
                SendMailParameters.SendMailBuilder builder = new ReplySendMailFactory<>(null, messageId).createNewParameters();
                String login = getMailMessageCmd.getMailboxContext().getProfile().getLogin();
                builder
                        .setTo(mailMessageContent.getReplyTo())
                        .setMessageBody(Html.toHtml(new SpannableString(htmlPrefix + ReplyFragment.buildReplyText(mContext, mailMessageContent, login))))
                        .setSubject(ReplyFragment.buildReplySubject(mContext, mailMessageContent.getSubject()))
                        .setAttachmentsEditor(new AttachmentsEditor())
                        .setHtml(true);
                addCommand(builder.build(mContext, getMailMessageCmd.getMailboxContext()).getCommand());
            }
        }
        return result;
    }
}
