/*
 * Runs the command chain that sends one mail message, built from steps added through addCommand.
 * Building the object picks the path at once: with no added attachments only the send command is
 * queued, otherwise an upload runs first and queues the send when it succeeds. Any step whose
 * result counts as an error stops the whole chain through cancelSending. After a successful send,
 * onSendSuccess gives subclasses a hook, and onDone records analytics events once the chain ends
 * uncancelled.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.pelraro.EventPreferences;
import ru.pelraro.mailbox.attachments.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsRemover;
import ru.pelraro.mailbox.cmd.attachments.AttachmentsUploader;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MailParamsRequestCommand;
import ru.pelraro.mailbox.cmd.server.SendMessageCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ComplexSendMessage")
public class ComplexSendMessage extends CommandRequestFactory {

    protected final static Log LOG = Log.forClass(ComplexSendMessage.class);

    /**
     * Message table access, set in the constructor; DbSyncingSendMessage writes processed sent
     * messages back through it.
     */
    protected Dao<MailMessage,Integer> mailDao;

    /**
     * Holds what every step needs: the attachment edits, the message ids and the progress
     * listener. SendingParamsCommand also writes the server message id back into it.
     */
    protected SendMailParameters params;

    public ComplexSendMessage(Context context, MailboxContext mailboxContext, SendMailParameters sendMailParams) {
        super(context, mailboxContext);
        this.params = sendMailParams;
        mailDao = MailContentProvider.getMailsDao(mContext);
        // This runs inside the constructor, so params and mailDao must be assigned before it, and
        // the send path is fixed as soon as the object exists. A subclass override of startSending
        // runs before that subclass's own constructor body.
        startSending();
    }

    protected void startSending() {
        chooseSendPath();
    }

    protected void addParamsCommand() {
        addCommand(createParamsCommand());
    }

    protected void addAttachmentsCommand() {
        addCommand(createAttachmentsCommand());
    }

    /**
     * Each call builds a fresh SendMessageCommand from the current params, so ids updated by
     * earlier steps are picked up.
     */
    protected void addSendCommand() { addCommand(new SendMessageCommand(mContext, params)); }

    /**
     * Analytics are recorded only when the chain was not cancelled and ended with OK status. The
     * attachment event also needs the flag that a successful upload stores in the default
     * preferences.
     */
    @Override
    protected void onDone() {
        super.onDone();
        if (!isCancelled()) {
            if (statusOK()) {
                AnalyticsManager.trackOnce(mContext, "sent_message");
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (EventPreferences.isAttachmentSent(preferences)) {
                    AnalyticsManager.trackOnce(mContext, "sent_message_with_attach");
                }
            }

        }
    }


    /**
     * Wraps the attachment removal and upload so that, once that inner chain finishes, the send
     * command is queued on the outer chain.
     */
    private AbstractCommand createAttachmentsCommand()  {
        return new AttachmentsChangesCommand(mContext, getMailboxContext()) {

            @Override
            protected Object onExecute() {
                return super.onExecute();
            }

            @Override protected void onDone() {
                addSendCommand();
            }

        };
    }

    /**
     * Asks the server for the mail parameters of the message being sent; SendingParamsCommand
     * handles what follows from its result.
     */
    private AbstractCommand createParamsCommand()  {
        return new SendingParamsCommand(mContext,getMailboxContext());
    }

    // Without added attachments the message is sent right away, otherwise they are uploaded first
    private void chooseSendPath() {
        if (params.getAttachmentsEditor().getAddedAtachments().isEmpty()) {
            addSendCommand();
        } else
        addCommand(new UploadAttachmentsCommand(mContext,getMailboxContext(),params.getMBundleMessageId(),
                params.getAttachmentsEditor().getAddedAtachments(), params.getProgressListener()) {
            // super.onDone runs first, so a successful upload sets the attachment-sent flag, or an
            // error cancels, before this decides whether to queue the send.
            @Override protected void onDone() {
                super.onDone();
                if (isErrorResult(getResult())) {
                    cancelSending();
                } else {
                    addSendCommand();
                }
            }
        });
    }

    /**
     * Every executed command passes through here, but only SendMessageCommand results are
     * inspected. An error result cancels the chain; otherwise onSendSuccess runs only when the
     * status is OK. The result is returned unchanged.
     */
    @Override
    protected  <T> T onExecuteCommand(AbstractCommand<?, T> cmd) {
        Object result = super.onExecuteCommand(cmd);
        if (cmd instanceof SendMessageCommand) {
            if (isErrorResult(result)) {
                cancelSending();
            } else if (statusOK()) {
                onSendSuccess();
            }
        }
        return (T) result;
    }

    protected void onSendSuccess() {

    }


    /**
     * The inner commands call this to stop the whole outer chain.
     */
    final void cancelSending() {
        cancel();
    }

    /**
     * A result that is a CommandResult.OptionalResult or a DataResult counts as a failure.
     * Anything else, null included, does not, because instanceof is false for null.
     */
    static boolean isErrorResult(Object result) {
        return result instanceof CommandResult.OptionalResult || result instanceof CommandResult.DataResult;
    }

    /**
     * Removal step inside AttachmentsChangesCommand; an error result cancels the whole send.
     */
    private class RemoveAttachmentsCommand extends AttachmentsRemover {

        protected RemoveAttachmentsCommand(Context context, MailboxContext mailboxContext, String messageId, List<String> removedAttachmentIds) {
            super(context, mailboxContext, messageId, removedAttachmentIds);
        }

        @Override protected void onDone() {
            if (isErrorResult(getResult())) {
                cancelSending();
            } else if (statusOK()){

            }
        }

    }

    /**
     * Upload step used both on the direct path and inside AttachmentsChangesCommand. On success it
     * stores a preference flag that the outer onDone later reads to track the attachment event.
     */
    private class UploadAttachmentsCommand extends AttachmentsUploader {

        protected UploadAttachmentsCommand(Context context, MailboxContext mailboxContext, String messageId, List<MailAttacheEntry> addedAtachments,
                ProgressListener<UploadProgress> progressListener) {
            super(context, mailboxContext, messageId, addedAtachments, progressListener);
        }

        @Override protected void onDone() {
            if (isErrorResult(getResult())) {
                cancelSending();
            } else if (statusOK()) {
                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(mContext);
                EventPreferences.setAttachmentSent(preferences, true);
            }
        }

    }

    /**
     * Inner chain that the constructor fills: removals are added before uploads, and each step is
     * skipped when its list is empty. The constructor reads the message id from params, so this
     * must be built after that id is set.
     */
    private class AttachmentsChangesCommand extends CommandRequestFactory {

        protected AttachmentsChangesCommand(Context context, MailboxContext mailboxContext) {
            super(context, mailboxContext);
            addRemovedAttachments();
            addAddedAttachments();
        }

        private void addRemovedAttachments() {
            if (!params.getAttachmentsEditor().getRemovedAttachmentIds().isEmpty()) {
                addCommand(new RemoveAttachmentsCommand(mContext,getMailboxContext(),params.
                        getMBundleMessageId(),params.getAttachmentsEditor().getRemovedAttachmentIds()));
            }
        }

        private void addAddedAttachments() {
            if (!params.getAttachmentsEditor().getAddedAtachments().isEmpty()) {
                addCommand(new UploadAttachmentsCommand(mContext,getMailboxContext(),
                        params.getMBundleMessageId(),params.getAttachmentsEditor().getAddedAtachments(),
                        params.getProgressListener()));
            }
        }

        @Override protected void onDone() {
            if (isErrorResult(getResult())) {
                cancelSending();
            }
        }

    }

    /**
     * Requests the server parameters for the message chosen by the sending-mode message id.
     */
    protected class SendingParamsCommand extends MailParamsRequestCommand {

        public SendingParamsCommand(Context context,MailboxContext mailboxContext) {
            super(context, new Params(mailboxContext, params.getSendingModeMessageId()));
        }

        @Override
        protected void onDone() {
            if (isErrorResult(getResult())) {
                cancelSending();
            } else if (statusOK()) {
                // Order matters here. The message id is stored first, because
                // createAttachmentsCommand builds commands that read it from params. Then the
                // attachments already on the server are recorded in the attachments editor.
                params.setMBundleMessageId(getOkData().getMessageId());
                params.getAttachmentsEditor().rememberAttachmentsExistingOnServer(getOkData().getAttachments());
                // The command is queued on the outer chain, not on this command, so the attachment
                // changes and then the send follow the parameter request.
                ComplexSendMessage.this.addCommand(createAttachmentsCommand());
            }
        }
    }
}
