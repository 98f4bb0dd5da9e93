/*
 * Fetches a mail message's content, trying the local database first and falling back to the
 * server. Each queued step is inspected as it finishes and may queue the next: a local load, then
 * a server request, then either a database insert or a save-and-mark-read pair. The content field
 * is filled from whichever source succeeds, and the overall result is set by the step that ends
 * the chain.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import ru.pelraro.mailbox.cmd.messages.AccountValue;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MailMessageRequestCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "GetMailMessageCmd")
public class GetMailMessageCmd extends CommandRequestFactory {

	private final static Log log = Log.forClass(GetMailMessageCmd.class);

	private final boolean needContent;
	private final String messageId;
	private final RequestInitiator initiator;
	private MailMessageContent content;

	private final Dao<MailMessageContent, Integer> contentDao;

	/**
	 * Counts server retries after a NullGenericResult. Because it is checked against 1, a failing
	 * request is repeated at most once.
	 */
	private int retryCount = 0;

	public GetMailMessageCmd(Context context, MailboxContext mailboxContext, String messageId, boolean needContent,
	                         RequestInitiator initiator) {
		super(context, mailboxContext);
		this.messageId = messageId;
		this.needContent = needContent;
		this.initiator = initiator;
		contentDao = MailContentProvider.getMailsContentDao(context);
		String login = mailboxContext.getProfile().getLogin();
		// The local lookup runs first and is keyed by message id and account login.
		addCommand(new MessageContentLoadCommand(contentDao, new AccountValue<>(messageId, login)));
	}

	public MailMessageContent getContent() {
		return content;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
		final T state = super.onExecuteCommand(command);
		if (command instanceof MessageContentLoadCommand && state != null) {
			// A successful local load ends the chain: content comes from the stored row, and that
			// step's status becomes this command's status.
			if (ServerCommandBase.statusOK(state)) {
				content = ((CommandResult.OptionalDataResult<MailMessageContent>) state).getValue();
				onSetStatusFromExecutedCommand((CommandResult.OptionalDataResult) state);
			} else if (state instanceof CommandResult.EmptyVoidResult) {
				addCommand(new MailMessageRequestCommand(mContext, new MailMessageRequestCommand.Params(getMailboxContext(), messageId, needContent), initiator));
			}
		} else if (command instanceof MailMessageRequestCommand && state != null) {
			if (ServerCommandBase.statusOK(state)) {
				MailMessageRequestCommand.MailMessageResult mailMessageResult = (MailMessageRequestCommand.MailMessageResult) ((MailMessageRequestCommand)command).getOkData((CommandResult.OptionalDataResult)state);
				// The content is saved only if this command's current result is an
				// OptionalDataResult and the server returned content. Otherwise the result is
				// replaced with an empty DataResult and nothing is saved.
				if (getResult() instanceof CommandResult.OptionalDataResult && mailMessageResult.getContent() != null) {
					content = mailMessageResult.getContent();
					addCommand(new InsertMailContentCommand(mContext, new InsertMailContentCommand.Params(content)));
				} else {
					setResult(new CommandResult.DataResult<>());
				}
			} else if (((MailMessageRequestCommand) command).getResult() instanceof CommandResult.NullGenericResult && retryCount < 1) {
				retryCount++;
                MailMessageRequestCommand.Params params = (MailMessageRequestCommand.Params) ((MailMessageRequestCommand) command).getParams();
                addCommand(new MailMessageRequestCommand(mContext, params, initiator));
			} else if (((MailMessageRequestCommand) command).getResult() instanceof CommandResult.StringRefResult) {
				AccountValue<String> accountMessage = (AccountValue<String>) ((CommandResult.StringRefResult) command.getResult()).getValue();
				SaveMailContentCommand.Params paramsData = new SaveMailContentCommand.Params(accountMessage.getValue(),
                        accountMessage.getLogin());
				addCommand(new SaveMailContentCommand(mContext, paramsData));
				addCommand(new MarkMessageReadCommand(mContext, new MarkMessageReadCommand.Params(accountMessage.getValue(),
                        accountMessage.getLogin())));
			}
		} else if (command instanceof InsertMailContentCommand && state != null) {
			// The insert's outcome becomes this command's result: OptionalDataResult on success or
			// DataResult on failure.
			setResult(state);
		}
		return state;
	}
}
