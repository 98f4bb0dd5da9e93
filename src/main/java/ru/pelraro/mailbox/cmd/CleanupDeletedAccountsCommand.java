/*
 * Runs on the database pool and compares accounts registered on the device with stored mailbox
 * profiles. It collects the names of "com.my.mail" accounts that MailboxProfile.isAccountDeleted
 * reports as deleted. Then it issues a blocking query over the profiles whose _id is not among
 * those names.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

@ExecutionPool(pool = ExecutionPool.Pool.DATABASE)
public class CleanupDeletedAccountsCommand extends AbstractCommand {

	private final Dao<MailboxProfile, String> profilesDao;
	private AsyncDbHandler dbHandler;
	private AccountManager accountManager;

	public CleanupDeletedAccountsCommand(Context context) {
		super(null);
		profilesDao = MailContentProvider.getAccountDao(context);
		dbHandler = new AsyncDbHandler();
		accountManager = AccountManager.get(context);
	}

	protected ExecutionResult removeDeletedAccounts() {
		try {
			List<String> registeredLogins = new ArrayList<>();
			// Only accounts of this type are examined, so accounts of other types never reach the
			// profile query.
			for (Account account : accountManager.getAccountsByType("com.my.mail")) {
				if (MailboxProfile.isAccountDeleted(accountManager, account.name)) {
					registeredLogins.add(account.name);
				}
			}
			QueryBuilder<MailboxProfile, String> query = profilesDao.queryBuilder();
			query.where().notIn("_id", registeredLogins);
			dbHandler.queryBlocking(profilesDao, query);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// SQL and interrupt failures are only printed, and this method returns null in every path,
		// so callers get no result object.
		return null;
	}

	@Override
	protected Object onExecute() {
		return removeDeletedAccounts();
	}
}
