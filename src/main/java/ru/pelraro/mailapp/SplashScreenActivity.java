/*
 * Startup screen that waits for the data manager to finish loading and then chooses where to go.
 * It offers a full data reset if some accounts are missing from AccountManager, re-adds an account
 * after a logout, reselects a valid profile, shows a sign-in prompt, or starts the add-account
 * flow. The AccountManager callbacks lead back into openAccountForLogin or checkAddedAccount. The
 * login field is shared by onDataReady, the callbacks and updateCredentials. Successful paths end
 * in openMainScreen, which starts SlideStackActivity and finishes this activity; errors and
 * cancellations in the account flows just finish it.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.my.mail.R;

import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.b_2;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.syncadapter.AccountFutureHandler;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.uikit.dialog.ErrorDialog;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "SplashScreenActivity")
public class SplashScreenActivity extends BaseMailActivity {

	private static final Log log = Log.forClass(SplashScreenActivity.class);

	private CommonDataManager dataManager;
	private AccountManager accountManager;

	/**
	 * Login that should be opened. It comes from the "account_login" extra (lowercased) or from
	 * the update-credentials result; null means no particular login was requested.
	 */
	private String login;
	private final boolean isReady = true;
	/**
	 * One runnable serves both the delayed post and the initialized listener, so onDataReady is
	 * the single entry point in either case.
	 */
	private final Runnable initRunnable = new Runnable() {
		@Override
		public void run() {
			onDataReady();
		}
	};

	/**
	 * After credentials are updated, the returned login replaces this.login and
	 * openAccountForLogin runs again with it.
	 */
	final AccountManagerCallback<Bundle> updateCallback = new AccountManagerCallback<Bundle>() {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			new AccountFutureHandler(future) {
				@Override
				public void onAccountReady(String login) {
					SplashScreenActivity.this.login = login;
					openAccountForLogin();
				}

				@Override
				public void onError() {
					finish();
				}

				@Override
				public void onCancelled() {
					finish();
				}
			};
		}
	};

	/**
	 * The login returned here is ignored; checkAddedAccount reads the login of the current profile
	 * instead.
	 */
	final AccountManagerCallback<Bundle> addAccountCallback = new AccountManagerCallback<Bundle>() {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			new AccountFutureHandler(future) {
				@Override
				public void onAccountReady(String login) {
					checkAddedAccount();
				}

				@Override
				public void onError() {
					finish();
				}

				@Override
				public void onCancelled() {
					finish();
				}
			};
		}
	};

	@SuppressLint({"NewApi"})
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		// The cast requires the application object to be a MailApplication.
		dataManager = ((MailApplication) getApplicationContext()).getDataManager();
		accountManager = AccountManager.get(this);

		// If data is already loaded, the progress views are hidden and onDataReady runs after a 100 ms
		// post. Otherwise onDataReady runs only once the data manager reports it is initialized.
		if (dataManager.isInitialized()) {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			findViewById(R.id.textView1).setVisibility(View.GONE);
			new Handler().postDelayed(initRunnable, 100);
		} else {
			dataManager.setInitializedListener(initRunnable);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		new SendAppStartTask(SplashScreenActivity.this).execute();
	}

	/**
	 * The login and service type travel to the authenticator as add-account options. Because the
	 * activity is passed, AccountManager starts the authenticator's screen itself; the zero
	 * transition removes the animation for that launch.
	 */
	private void addAccountWithLogin(String login, String type) {
		Bundle keyParams = new Bundle();
		keyParams.putString("add_account_login", login);
		keyParams.putString("EMAIL_SERVICE_TYPE", type);
		accountManager.addAccount("com.my.mail", "ru.pelraro", null, keyParams, this, addAccountCallback, null);
		overridePendingTransition(0, 0);
	}

	private void addAccount() {
		// Same as addAccountWithLogin but with no options, so the authenticator starts with an
		// empty form.
		accountManager.addAccount("com.my.mail", "ru.pelraro", null, null, this, addAccountCallback, null);
		overridePendingTransition(0, 0);
	}

	private void updateCredentials(String login) {
		Account account = new Account(TextUtils.isEmpty(login) ? this.login : login, "com.my.mail");
		accountManager.updateCredentials(account, "ru.pelraro", null, this, updateCallback, null);
		overridePendingTransition(0, 0);
	}

	private void onDataReady() {
		b_2.a(this, ((MailApplication) getApplicationContext()).getCrashListener());
		String login = getIntent().getStringExtra("account_login");
		if (login != null) {
			// The login is lowercased so it matches stored profile logins in selectProfileByLogin,
			// which compares with case-sensitive equals.
			this.login = login.toLowerCase();
		}
		logPartnerBuildOnce();
		// If not every account is in AccountManager, a dialog offers a full reset. It is committed
		// allowing state loss because onDataReady can run from a delayed callback after state is
		// saved.
		if (!dataManager.isAllAccountsInAccountManager()) {
			getSupportFragmentManager().beginTransaction().add(new NoAccountsDialog(), "tag_no_accounts_dialog").commitAllowingStateLoss();
		} else {
			// May be null; it is only dereferenced inside the hasCurrentProfile branch.
			MailboxProfile profile = dataManager.getMailboxContext().getProfile();
			// A logout request takes precedence over every profile check and re-adds the account
			// for the login from the intent, which may be null if the extra was absent.
			if ("ru.pelraro.mailapp.ACTION_LOGOUT".equals(getIntent().getAction())) {
				String type = getIntent().getStringExtra("EMAIL_SERVICE_TYPE");
				addAccountWithLogin(this.login, type);
			} else {
				// An unauthorized current profile is replaced by another valid account if one
				// exists; otherwise a sign-in event is attached for it. An authorized profile goes
				// through openAccountForLogin.
				if (hasCurrentProfile()) {
					if (isUnauthorized(profile.getLogin())) {
						if (hasValidAccount()) {
							selectFirstValidAccount();
						} else {
							attachAccountEvent(new SignInEvent(this, profile));
						}
					} else {
						openAccountForLogin();
					}
				} else {
					if (hasValidAccount()) {
						selectFirstValidAccount();
					} else {
						addAccount();
					}
				}
			}
		}
	}

	/**
	 * With no requested login the current account is opened. A login that matches a stored profile
	 * selects that profile and opens it. An unmatched login leads to a credentials update for it.
	 */
	private void openAccountForLogin() {
		if (this.login != null && !selectProfileByLogin()) {
			updateCredentials(this.login);
		} else {
			openMainScreen();
		}
	}

	private boolean selectProfileByLogin() {
		// The first profile whose login equals this.login exactly becomes current; an empty list
		// returns false.
		for (MailboxProfile account : dataManager.getAccounts()) {
			if (account.getLogin().equals(this.login)) {
				dataManager.setAccount(account);
				return true;
			}
		}
		return false;
	}

	private boolean hasCurrentProfile() {
		return dataManager.getMailboxContext().getProfile() != null;
	}

	@Override
	public void onFolderAccessCancelled(MailBoxFolder folder) {

	}

	private void checkAddedAccount() {
		// Precondition: the mailbox context has a current profile, since its login is read without
		// a null check.
		String login = dataManager.getMailboxContext().getProfile().getLogin();
		if (isUnauthorized(login)) {
			updateCredentials(login);
		} else {
			openMainScreen();
		}
	}

	private boolean isUnauthorized(String login) {
		Account curAccount = new Account(login, "com.my.mail");
		// Reads the "key_unauthorized" user data of the account with this login from
		// AccountManager.
		String key = AccountManager.get(SplashScreenActivity.this).getUserData(curAccount, "key_unauthorized");

		// Only the exact value "value_unauthorized" counts; missing data gives null, so the result
		// is false.
		return "value_unauthorized".equals(key);
	}

	private void openMainScreen() {
		Intent intent = new Intent(this, SlideStackActivity.class);
		// CLEAR_TOP removes activities above an existing SlideStackActivity, and finish keeps the
		// splash out of the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		finish();
	}

	private void logPartnerBuildOnce() {
		SharedPreferences shP = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag is written once, so the partner-build event is logged only on the first launch
		// that reaches onDataReady.
		if (!shP.contains("distributor_key")) {
			shP.edit().putString("distributor_key", "yes").commit();
			Flurry.logPartnerBuild(this);
		}
	}

	/**
	 * Wipes local and system account state, then relaunches the splash so the flow starts over
	 * with no accounts. After that it hides the widget unread count and unregisters push and the
	 * data manager's registrations.
	 */
	private void resetAllData() {
		clearCustomTables();
		dataManager.clearCache();
		dataManager.setAccount(null);
		clearSavedLogin();
		removeAllAccounts();
		restartSplash();
		finish();
		AppWidgetHelper.hideUnreadCount(SplashScreenActivity.this);
		((MailApplication) getApplicationContext()).getPushTransport().unregister();
		dataManager.unregisterAll();
	}

	private void removeAllAccounts() {
		Account[] accounts = accountManager.getAccountsByType("com.my.mail");
		for (Account account : accounts) {
			// Each account is tagged "mark_to_remove" before removal. No callback is given, so the
			// removal is not awaited.
			accountManager.setUserData(account, "mark_to_remove", "remove_it");
			accountManager.removeAccount(account, null, null);
		}
	}

	private void clearSavedLogin() {
		SharedPreferences shP = PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this);
		SharedPreferences.Editor editor = shP.edit();
		editor.remove("cur_account_login");
		// commit writes synchronously, so the saved login is gone before the splash restarts.
		editor.commit();
	}

	private void restartSplash() {
		Intent intent = new Intent(this, SplashScreenActivity.class);
		// CLEAR_TOP reuses or recreates the splash above the cleared stack, which runs onCreate
		// and onDataReady again.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void clearCustomTables() {
		AsyncDbHandler asyncDbHandler = new AsyncDbHandler();
		// The request calls clearTables on the helper for "com.my.mailbox.content" rather than
		// using the account DAO it receives, and returns a response built with 1.
		asyncDbHandler.startCustomRequest(MailContentProvider.getAccountDao(this), new AsyncDbHandler.CustomRequest<MailboxProfile, String>() {
			@Override
			public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> switchOffDao) {

				SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(SplashScreenActivity.this, "com.my.mailbox.content");
				helper.clearTables();
				return new AsyncDbHandler.CommonResponse<MailboxProfile, String>(1);
			}
		}, 0, null);

	}

	private boolean hasValidAccount() {
		final List<MailboxProfile> accounts = dataManager.getAccounts();
		// Collections.sort reorders the list that getAccounts returned, in place, by
		// MailboxProfile's natural order.
		Collections.sort(accounts);

		for (MailboxProfile account : accounts) {
			// Validity is decided by MailboxProfile.isValid against AccountManager; an empty list
			// gives false.
			if (account.isValid(AccountManager.get(getApplicationContext()))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Uses the same sort and validity test as hasValidAccount. If no account is valid,
	 * nothing happens and the splash stays open.
	 */
	private void selectFirstValidAccount() {
		final List<MailboxProfile> accounts = dataManager.getAccounts();
		// Sorting the same way as hasValidAccount makes both methods agree on which account comes
		// first.
		Collections.sort(accounts);

		for (MailboxProfile account : accounts) {
			if (account.isValid(AccountManager.get(getApplicationContext()))) {
				dataManager.setAccount(account);
				openMainScreen();
				break;
			}
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Sign-in prompt for the current profile. Sign-in asks for new credentials for its login,
	 * while logout and cancel both start adding a new account.
	 */
	private static class SignInEvent extends SetAccountEvent<SplashScreenActivity> {

		public SignInEvent(SplashScreenActivity activity, MailboxProfile account) {
			super(activity, account);
		}

		@Override
		public void onSignInButtonClick() {
			getActivity().updateCredentials(getLogin());
		}

		@Override
		public void onLogout(MailboxProfile profile) {
			getActivity().addAccount();
		}

		@Override
		public void onCancelButtonClick() {
			getActivity().addAccount();
		}
	}

	/**
	 * Restarts the splash with the logout action and the profile's login, which onDataReady uses to
	 * add the account again.
	 */
	public static void startLogout(Context context, MailboxProfile profile) {
		Intent intent = new Intent(context, SplashScreenActivity.class);
		// onDataReady lowercases this login before using it.
		intent.putExtra("account_login", profile.getLogin());
		intent.setAction("ru.pelraro.mailapp.ACTION_LOGOUT");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@SuppressLint("ValidFragment")
	public static class NoAccountsDialog extends DialogFragment {
		public NoAccountsDialog() {
			setCancelable(false);
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ErrorDialog.AlertDialogBuilder dialog = new ErrorDialog.AlertDialogBuilder(getActivity());
			dialog.setTitle(getString(R.string.error));
			dialog.setMessage(getString(R.string.error_no_profiles_message));

			dialog.setPositiveButton(getString(R.string.dialog_continue), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cast requires the host activity to be SplashScreenActivity, which
					// resetAllData belongs to.
					Flurry.logNoAccountsContinue();
					((SplashScreenActivity) getActivity()).resetAllData();
				}
			});

			dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the activity is finished; accounts and data are left as they were.
					Flurry.logNoAccountsCancel();
					getActivity().finish();
				}
			});

			return dialog.create().getDialog();
		}
	}
}
