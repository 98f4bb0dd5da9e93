/*
 * Syncs a range of messages in one folder by delegating to SyncMessagesCommand2, built once in the
 * constructor from Params. onExecute runs that loader and, when it reports an optional-data
 * result, replaces that result with one carrying the loader's folder list. Params names the
 * folder, the offset and the count; one constructor reads the folder id from the mailbox context.
 * The post-request hook returns the value of processFolders, which is null here.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand2;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;

@ExecutionPool (pool = ExecutionPool.Pool.SYNC)
@Log.LogConfig (tag = "SyncMessagesCommand", level = Log.Level.D)
public class SyncMessagesCommand extends ServerCommandBase {

	private static final Log log = Log.forClass(SyncMessagesCommand.class);

    // Created once in the constructor and reused by onExecute; getFolders is read only after
    // execute has run.
    private final SyncMessagesCommand2 syncLoader;

	public static class Params extends MailboxParams {

		final long folderId;
		final int offset;
		final int count;

        public Params (MailboxContext mailbox, long folderId, int offset, int count) {
            super(mailbox);
            this.folderId = folderId;
            this.offset = offset;
            this.count = count;
        }

        /**
         * The folder id is read from the mailbox context once, when the params are built, so later
         * folder changes in that context do not affect this instance.
         */
        public Params( MailboxContext mailbox, int offset, int count) {
            super(mailbox);
            this.folderId = mailbox.getFolderId();
            this.offset = offset;
            this.count = count;
        }

        @Override
		public boolean equals( Object o ) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			if (!super.equals(o)) return false;

			Params params = (Params) o;

			// All three values and the base params must match for two instances to be equal.
			if (count != params.count) return false;
			if (folderId != params.folderId) return false;
			if (offset != params.offset) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = super.hashCode();
			// Folds the 64-bit id into an int by XORing its high and low halves.
			result = 31 * result + (int) (folderId ^ (folderId >>> 32));
			result = 31 * result + offset;
			result = 31 * result + count;
			return result;
		}

        public long getFolderId() {
            return folderId;
        }

        public int getOffset() {
            return offset;
        }

        public int getCount() {
            return count;
        }
    }

    public SyncMessagesCommand(Context context, Params params ) {
        super(context, params);
        syncLoader = new SyncMessagesCommand2(context,
                params.getMailboxContext(), params.getFolderId(), params.getOffset(),
                params.getCount());
    }

    // Same as the other constructor, but also passes the request initiator to the loader.
    public SyncMessagesCommand(Context context, Params params,RequestInitiator initiator) {
        super(context, params);
        syncLoader = new SyncMessagesCommand2(context,
                params.getMailboxContext(),initiator, params.getFolderId(), params.getOffset(), params.getCount());
    }

    @Override
    protected CommandResult<?> onExecute() {
        // Any OptionalDataResult is rebuilt with the loader's folders, so its own data is
        // discarded; any other value is cast to CommandResult, so null is returned as is and a
        // non-CommandResult object throws ClassCastException.
        Object result =  syncLoader.execute();
        return result instanceof CommandResult.OptionalDataResult
                ?
                (new CommandResult.OptionalDataResult<>(syncLoader.getFolders()))
                : (CommandResult) result;
    }

	// Returns null here; because onPostExecuteRequest passes this value through, a subclass can
	// override it to supply folders parsed from the response.
	protected List<MailBoxFolder> processFolders( Response response ) throws PostExecuteException {
		return null;
	}

    @Override
    protected Object onPostExecuteRequest(Response response) throws PostExecuteException {
        return processFolders(response);
    }
}
