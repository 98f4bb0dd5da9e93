/*
 * Synchronizes stored mail accounts with the profiles passed in and with AccountManager on the
 * database execution pool. onExecute runs the request as a blocking AsyncDbHandler custom request
 * against the account DAO. Inside, every stored profile is refreshed, each given profile is
 * inserted or refreshed, and every stored account missing from AccountManager is added there. The
 * outcome of that last step is kept in a flag. SQL errors are printed and the remaining steps
 * still run.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailapp.AccountBuilder;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.ExecutionPool;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class RefreshAccounts extends
        AbstractCommand<Collection<MailboxProfile>, Object> implements
        AsyncDbHandler.CustomRequest<MailboxProfile, String> {

    private final Dao<MailboxProfile, String> mDao;
    private final AsyncDbHandler mHandler = new AsyncDbHandler();
    private final Context mContext;
    /**
     * Starts true and stays true when nothing had to be added; it is only meaningful after the
     * command has executed.
     */
    private boolean mAllAccountsInAccountManager = true;

    public RefreshAccounts(Context context, Collection<MailboxProfile> profiles) {
        super(profiles);
        mDao = MailContentProvider.getAccountDao(context);
        mContext = context;
    }

    @Override
    protected Object onExecute() {
        try {
            // Blocks until request returns; an interrupt is printed, and the command result is
            // null either way.
            mHandler.customRequestBlocking(mDao, this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(
            Dao<MailboxProfile, String> dao) {
        try {
            // These are fresh instances from the query, not the given profiles, so only they are
            // marked refreshed here.
            refreshProfiles(dao, dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // This runs before the AccountManager check so newly inserted profiles are included in
        // that check.
        refreshOrInsertProfile(dao);
        mAllAccountsInAccountManager = checkAllAccountsInAccountManager(dao);
        return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(0);
    }

    private boolean checkAllAccountsInAccountManager(Dao<MailboxProfile, String> dao) {
        List<MailboxProfile> accountsToAdd = new ArrayList<MailboxProfile>();
        try {
            // Profiles read here have no password, since the password has no column, so any
            // account re-added from them gets a null password.
            List<MailboxProfile> accountsInDb = dao.queryForAll();
            for (MailboxProfile profile : accountsInDb) {
                if (!isAccountExistInAccountManager(profile.getLogin())) {
                    accountsToAdd.add(profile);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return addAccountsToAccountManager(accountsToAdd);
    }

    private boolean addAccountsToAccountManager(List<MailboxProfile> accountsToAdd) {
        boolean allAdded = true;
        for (MailboxProfile accountProfile : accountsToAdd) {
            if (!addAccountToAccountManager(accountProfile)) {
                allAdded = false;
            }
        }
        return allAdded;
    }

    /**
     * Scans every account of the mail type on each call and matches the name exactly, so the cost
     * grows with profiles times accounts.
     */
    private boolean isAccountExistInAccountManager(String accountName) {
        boolean isExist = false;
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType("com.my.mail");
        for (Account account : accounts) {
            if (account.name.equals(accountName)) {
                isExist = true;
                break;
            }
        }
        return isExist;
    }

    /**
     * Order number and type are copied into user data as strings. If the commit fails, the
     * profile's password is cleared and false is returned; sync is enabled only when the account
     * was added.
     */
    private boolean addAccountToAccountManager(MailboxProfile accountProfile) {
        boolean added = true;
        AccountManager accountManager = AccountManager.get(mContext);
        Account account = new Account(accountProfile.getLogin(), "com.my.mail");
        AccountBuilder builder = new AccountBuilder(accountManager, account, accountProfile.getPassword());
        builder.withUserData(MailboxProfile.COL_NAME_ORDER_NUMBER, String.valueOf(accountProfile.getOrderNumber()))
                .withUserData(MailboxProfile.COL_NAME_ACCOUNT_TYPE,
                        accountProfile.getType().toString());
        if (!builder.commit()) {
            accountProfile.clearPassword();
            added = false;
        } else {
            enableSync(account);
        }
        return added;
    }

    /**
     * Turns on the contacts and mail syncs of an account added to the AccountManager.
     */
    public static void enableSync(Account account) {
        // Marks both the contacts authority and the mail content authority as syncable (1) and set
        // to sync automatically.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        ContentResolver.setIsSyncable(account, "com.my.mailbox.content", 1);
        ContentResolver.setSyncAutomatically(account, "com.my.mailbox.content", true);
    }

    private void refreshOrInsertProfile(Dao<MailboxProfile, String> dao) {
        for (final MailboxProfile profile : getParams()) {
            try {
                // The login is the primary key stored in _ID, so this returns zero or one row:
                // zero means create, one means refresh.
                final List<MailboxProfile> profiles = dao.queryForEq(MailboxProfile._ID, profile.getLogin());
                if(profiles.size() == 0){
                    dao.create(profile);
                }
                else {
                    refreshProfile(dao, profile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshProfiles(Dao<MailboxProfile, String> dao,
            Collection<MailboxProfile> profiles) {
        for (MailboxProfile profile : profiles) {
            refreshProfile(dao, profile);
        }
    }

    private void refreshProfile(final Dao<MailboxProfile, String> dao,
            MailboxProfile profile) {
        try {
            // refresh overwrites the mapped fields from the stored row, so an in-memory order
            // number or type is replaced by the saved values.
            dao.refresh(profile);
            profile.setRefreshed();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean getAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }
}
