/*
 * Asks Android to schedule a sync for the account and authority in SyncParams, passing its extras.
 * It then returns an empty OptionalDataResult at once. ContentResolver.requestSync only queues the
 * sync and does not wait for it to run.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.AbstractCommand;

public class SyncRequestCmd extends AbstractCommand {

    @Override
    protected Object onExecute() {
        return doSync();
    }

    public SyncRequestCmd(SyncParams params) {
        super(params);
    }

    protected CommandResult<?> doSync() {
        // The command parameter must be a SyncParams. Any other type fails here with
        // ClassCastException.
        ContentResolver.requestSync(((SyncParams) getParams()).account, ((SyncParams) getParams()).authority, ((SyncParams) getParams()).extras);
        return new CommandResult.OptionalDataResult<Object>();
    }

    /**
     * The fields are read only by doSync through the casts above.
     */
    public static class SyncParams {
        private final Account account;
        private final String authority;
        private final Bundle extras;

        public SyncParams(Account account, String authority, Bundle extras) {
            this.account = account;
            this.authority = authority;
            this.extras = extras;
        }
    }
}
