/*
 * Asks the server for suggestions matching the typed text through one queued request, and keeps a
 * copy of the returned labeled values. getSuggestions returns null until that request has produced
 * an OptionalDataResult.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.LabeledValue;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.GetSuggestionsRequestCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class GetSuggestionsCommand extends CommandRequestFactory {
	private List<LabeledValue> suggestions;

	public GetSuggestionsCommand(Context context, MailboxContext mailboxContext, String text) {
		super(context, mailboxContext);
		addCommand(new GetSuggestionsRequestCommand(context,
				new GetSuggestionsRequestCommand.Params(mailboxContext, text)));
	}

	public List<LabeledValue> getSuggestions() {
		return suggestions;
	}

	@Override
	protected <T> T onExecuteCommand(AbstractCommand<?, T> command) {
		@SuppressWarnings("unchecked")
		T state = super.onExecuteCommand(command);

		// Only an OptionalDataResult from the suggestion request is unpacked; other states leave
		// the previous list in place.
		if (command instanceof GetSuggestionsRequestCommand && state instanceof CommandResult.OptionalDataResult) {
			final GetSuggestionsRequestCommand.SuggestionsResult okData = (GetSuggestionsRequestCommand.SuggestionsResult) ((GetSuggestionsRequestCommand) command).getOkData((CommandResult.OptionalDataResult) state);
			// The list is copied, so later changes to the request's result do not affect the
			// stored suggestions.
			suggestions = new ArrayList<>(okData.getSuggestions());
		}

		return state;
	}
}
