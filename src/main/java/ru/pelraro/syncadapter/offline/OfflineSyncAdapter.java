/*
 * Runs a blocking background sync of mail messages when the sync framework calls this adapter. It
 * builds a mailbox context for the account, wraps it in a SyncMessagesCommand marked as a
 * background request, submits it through the RequestArbitor singleton and waits for it on the sync
 * thread. The context uses the account name and an account type read from AccountManager user
 * data, with folder 0 selected. Errors while waiting are only printed, and syncResult is never
 * written.
 */
package ru.pelraro.syncadapter.offline;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbitor.RequestArbitor;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "OfflineSyncAdapter")
public class OfflineSyncAdapter extends AbstractThreadedSyncAdapter {

    private final static Log log = Log.forClass(OfflineSyncAdapter.class);
    private final Context context;

    public OfflineSyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority,
                              final ContentProviderClient provider, final SyncResult syncResult) {

        BaseMailboxContext mailboxContext = createMailboxContext(account,extras);
        SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(mailboxContext,
                0,
                0);
        final SyncMessagesCommand command = new SyncMessagesCommand(context, params, RequestInitiator.BACKGROUND);
        final Future<?> future = RequestArbitor.getInstance().submit(command);
        try {
            // Blocking here keeps onPerformSync running until the command has finished; the
            // framework treats the return from onPerformSync as the end of the sync.
            future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (CancellationException e) {
            e.printStackTrace();
        }

    }

    private BaseMailboxContext createMailboxContext(final Account account,
                                                    final Bundle extras) {

        final MailboxProfile profile = new MailboxProfile(account.name, null);
        final AccountManager accountManager = AccountManager.get(context);
        // The account type comes from AccountManager user data under the key "type", not from
        // Account.type.
        final String type = accountManager.getUserData(account, "type");
        // A missing or empty value falls back to Authenticator.Type.getDefault(); any other value
        // is passed unchanged to Authenticator.Type.valueOf, so it must match one of that type's
        // names.
        profile.setType(TextUtils.isEmpty(type) ? Authenticator.Type.getDefault() : Authenticator.Type.valueOf(type));

        final BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);

        // Folder id 0 is selected here, the same folder the prefetcher's manual sync uses.
        long currFolderId = 0L;
        mailboxContext.setFolder(currFolderId);

        return mailboxContext;
    }

}
