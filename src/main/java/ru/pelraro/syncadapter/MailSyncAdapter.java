/*
 * Runs contact sync for a mail account. It builds a mailbox context from the account name and its
 * stored "type" user data, and skips accounts whose login is unauthorized. Otherwise it executes
 * an address-book fetch command. When that command completes, its results are merged into the
 * local contacts provider and, if the contact-sync setting is on, into the account's synced
 * contacts.
 */
package ru.pelraro.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.AddressBookFetchV2Cmd;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SyncAdapter")
public class MailSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final Log log = Log.forClass(MailSyncAdapter.class);
    private final Context context;

    public MailSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        this.context = context;
    }

    @Override
    public void onPerformSync(final Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
        // Extras, authority, provider and syncResult are not used, so nothing is reported back
        // through syncResult.
        performSync(account);
    }

    private void performSync(final Account account) {
        MailboxContext mailboxContext = generateMailboxContext(account);
        if (!MailboxProfile.isUnauthorized(mailboxContext.getProfile().getLogin(),
                AccountManager.get(getContext()))) {

            // All merging happens in the command's onDone callback, whenever the command
            // completes, not in performSync itself.
            CommandRequestFactory.createRequest(
                    context,
                    mailboxContext,
                    new AddressBookFetchV2Cmd(context, new MailboxParams(mailboxContext)) {
                        @Override
                        protected void onDone() {
                            // The base completion handling runs first, before status and result
                            // data are read.
                            super.onDone();
                            // An empty but non-null list still gets through. LocalContactsMerger
                            // then finds no local emails and queues a delete for every stored row
                            // of the account.
                            if (statusOK()
                                    && ((AddressBookFetchV2Cmd.ContactListResult) getOkData())
                                            .getContacts() != null) {
                                List<Contact> contacts = ((AddressBookFetchV2Cmd.ContactListResult) getOkData())
                                        .getContacts();
                                // The local provider merge runs whether or not contact sync is
                                // enabled; only the account-level sync depends on the setting.
                                new LocalContactsMerger(mContext, account.name, contacts).merge();
                                if (BaseSettingsActivity.isSyncContactsEnabled(mContext)) {
                                    new MailContactsMerger(mContext, account, contacts).sync();
                                }
                            }
                        }
                    }).execute();
        }

    }

    private MailboxContext generateMailboxContext(final Account account) {
        MailboxProfile mailboxProfile = new MailboxProfile(account.name, null);
        AccountManager am = AccountManager.get(context);
        String accountType = am.getUserData(account, "type");

        // A missing type falls back to the default, and a stored value that is not an enum
        // constant name makes valueOf throw IllegalArgumentException.
        mailboxProfile.setType(TextUtils.isEmpty(accountType) ? Authenticator.Type.getDefault()
                : Authenticator.Type.valueOf(accountType));
        return new BaseMailboxContext(mailboxProfile);
    }
}
