/*
 * Base for mail screens: it handles denied account access, folder passwords and push-notification
 * cleanup, on top of the application's data manager. A denied account access either starts adding
 * an account (request 533) or asks AccountManager to update credentials. The result is applied at
 * once while the activity is started; otherwise it is deferred through lazy flags that onStart
 * reads. A denied folder access shows one "FolderPassword" dialog, whose callback is kept until
 * dismissProgress. Lifecycle hooks report to the application's lifecycle handler, and folder
 * logins are dropped when the app is in the background.
 */
package ru.pelraro.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.dialogs.DialogHost;
import ru.pelraro.ctrl.dialogs.UpdateCredentialsDialog;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.FolderLogoutCommand;
import ru.pelraro.mailbox.cmd.server.MailboxParams;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.BaseAccessEvent;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SetAccountEvent;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.syncadapter.AccountFutureHandler;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.ShowNotificationTask;

@Log.LogConfig(level = Log.Level.D, tag = "BaseMailActivity")
public abstract class BaseMailActivity extends AnalyticActivity implements
		DialogHost.DialogResultListener, AccessibilityErrorDelegate,
		FolderAccessListener {

	private final static Log log = Log.forClass(BaseMailActivity.class);

    /**
     * These are static, so every instance of every subclass shares them. accountUpdated is set
     * when the credential update succeeds, and credentialsUpdated when it is cancelled or fails.
     * onAuthAccessDenied clears both before each new update, and onStart reads them to pick the
     * deferred call to run.
     */
    private static boolean accountUpdated = false;
    private static boolean credentialsUpdated = false;

	private CommonDataManager dataManager;
	private SimpleAccessor accessor;

	/**
	 * Holds the caller waiting on account authentication, from onAuthAccessDenied until it is
	 * granted or cancelled; a second denial overwrites it.
	 */
	private AccessCallBack authCallback;
	/**
	 * Set while the folder password dialog is shown, exposed through getAccessCallBack and cleared
	 * by dismissProgress.
	 */
	private AccessCallBack folderAuthCallback;

	/**
	 * True between onStart and onStop; it decides whether a credential result runs now or is
	 * deferred.
	 */
	private boolean resumed;
	private boolean needLazyCallOnAccessed;
    private boolean needLazyCallOnCancel;
	/**
	 * Guards updateCredentials, so only one AccountManager update request runs at a time.
	 */
	private boolean updatingCredentials = false;
	private SetAccountEvent setAccountEvent;
	/**
	 * Stops a second folder password dialog from being stacked while one is up.
	 */
	private boolean folderPasswordShown = false;
	/**
	 * False from onStop until the next onResume, so folder password dialogs are not shown while
	 * stopped.
	 */
	private boolean dialogsAllowed = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These are set before super.onCreate, so anything reached during the superclass's
		// creation, including restored fragments, already finds the data manager and accessor.
		dataManager = ((MailApplication) getApplicationContext())
				.getDataManager();
		accessor = new SimpleAccessor(this, dataManager);

		// Restores the pending auth callback, the account event and both lazy flags. The restored
		// event is re-attached to this new instance and detached again in onDestroy.
		if (savedInstanceState != null) {
			authCallback = (AccessCallBack) savedInstanceState
					.getSerializable("auth_callback");
			setAccountEvent = (SetAccountEvent) savedInstanceState
					.getSerializable("set_account_event");
            needLazyCallOnAccessed = savedInstanceState.getBoolean("NeedLazyCallOnAccessed", false);
            needLazyCallOnCancel = savedInstanceState.getBoolean("NeedLazyCallOnCancel", false);
			if (setAccountEvent != null) {
				setAccountEvent.onAttach(this);
			}
		}

		super.onCreate(savedInstanceState);
		if (isPushIntent(this, getIntent())) {
			clearPushNotification();
		}
	}

    @Override
    protected void onStart() {
        super.onStart();
        resumed = true;
        // Both lazy flags are set together when an update starts, so the static flags choose the
        // branch. For example, if the update succeeds while stopped, accountUpdated is true, and
        // the next start grants access and resets the flags. If it is cancelled while stopped,
        // credentialsUpdated is true, and the cancel branch runs and finishes the activity.
        if (isNeedLazyCallOnAccessed() && accountUpdated) {
            grantPendingAccess();
            resetLazyCalls();
        }
        if (isNeedLazyCallOnCancel() && credentialsUpdated) {
            cancelPendingAccess();
            resetLazyCalls();
        }
        applyOrientationSetting();
    }

	public boolean areDialogsAllowed() {
		return dialogsAllowed;
	}

	public void setDialogsAllowed(boolean dialogsAllowed) {
		this.dialogsAllowed = dialogsAllowed;
	}

	public SimpleAccessor getAccessor() {
		return accessor;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The folder callback is told it was cancelled each time state is saved.
		if (folderAuthCallback != null) {
			folderAuthCallback.onCancelled();
		}

		// Only callbacks that are BaseAccessEvent instances can be serialized; any other callback
		// is not kept across recreation.
		if (authCallback instanceof BaseAccessEvent) {
			outState.putSerializable("auth_callback", (BaseAccessEvent) authCallback);
		}

		if (folderAuthCallback instanceof BaseAccessEvent) {
			outState.putSerializable("folder_auth_callback", (BaseAccessEvent) folderAuthCallback);
		}

		if (setAccountEvent != null) {
			outState.putSerializable("set_account_event", setAccountEvent);
		}

        // The lazy flags go into the bundle so a deferred result survives recreation. The static
        // updated flags live only as long as the process.
        outState.putBoolean("NeedLazyCallOnAccessed", needLazyCallOnAccessed);
        outState.putBoolean("NeedLazyCallOnCancel", needLazyCallOnCancel);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (setAccountEvent != null) {
			setAccountEvent.onDetach();
		}
	}

	protected CommonDataManager getDataManager() {
		return dataManager;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Turns dialogs back on, after onStop turned them off.
		setDialogsAllowed(true);
		MailApplication mailApplication = (MailApplication) getApplication();
		mailApplication.getLifecycleHandler().activityResumed(this);
		mailApplication.updatePushTransport();
	}

	/**
	 * For push intents, clears the notification and then selects the account and folder. An error
	 * push uses the "profile_id" and "folder_id" extras, with folder 0 if the id is absent. Other
	 * pushes use the header info's account and folder, and nothing is selected if the header info
	 * is missing.
	 */
	protected void processIntent() {
		Intent intent = getIntent();
		if (isPushIntent(this, intent)) {
			clearPushNotification();

			if (isErrorPush()) {
				// if push is about error try to select account and folder
				selectProfileAndFolder(intent.getStringExtra("profile_id"), intent.getLongExtra("folder_id", 0L));
			} else {
				MailViewFragment.HeaderInfo<?> headerInfo = getPushHeaderInfo();
				if (headerInfo != null) {
					selectProfileAndFolder(
							headerInfo.getAccountName(), headerInfo.getFolderId());
				}
			}
		}
	}

	private void selectProfileAndFolder(String profileId, long folderId) {
		MailboxProfile profile = dataManager.getAccount(profileId);
		// The account is set before the folder id, and whatever getAccount returns for that id is
		// passed on as is.
		dataManager.setAccount(profile);
		dataManager.setFolderId(folderId);
	}

	@Nullable
	private MailViewFragment.HeaderInfo<?> getPushHeaderInfo() {
		return (MailViewFragment.HeaderInfo<?>) getIntent().getSerializableExtra("extra_mail_header_info");
	}

	/**
	 * Follows the same branching as processIntent: an error push clears the error notification for
	 * "profile_id", and other pushes clear the notification for the header's account.
	 */
	private void clearPushNotification() {
		Intent intent = getIntent();
		if (isErrorPush()) {
			// notification is about error
			ShowNotificationTask.clearActionErrorNotification(this, intent.getStringExtra("profile_id"));
		} else {
			MailViewFragment.HeaderInfo<?> headerInfo = getPushHeaderInfo();
			if (headerInfo != null) {
				ShowNotificationTask.clearNotification(this, headerInfo.getAccountName());
			}
		}
	}

	private boolean isErrorPush() {
		return getIntent().getBooleanExtra("error_push", false);
	}

	protected void attachAccountEvent(SetAccountEvent setAccountEvent) {
		// The event is kept so that sign-in dialog results and onDestroy can reach it. It is then
		// passed as both arguments of the wrapped access call.
		this.setAccountEvent = setAccountEvent;
		new SimpleAccessorWrapper(getAccessor()).access(setAccountEvent, setAccountEvent);
	}

	public static boolean isPushIntent(Context context, Intent intent) {
		if (intent != null) {
			boolean fromPush = context.getString(R.string.action_show_push_message).equals(intent.getAction());
			boolean fromPushNotificationCenter = context.getString(R.string.action_show_push_message_in_folder).equals(intent.getAction());
			// Any one test is enough: the action matches either push action string, or the
			// "from_push" extra is true. An intent with no action but from_push=true counts as a
			// push intent.
			return fromPushNotificationCenter || fromPush || intent.getBooleanExtra("from_push", false);
		} else {
			return false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back from the background drops folder logins, so protected folders ask for their
		// passwords again.
		if (((MailApplication) getApplication()).getLifecycleHandler().isInBackground()) {
			clearFolderLogins();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		((MailApplication) getApplication()).getLifecycleHandler().activityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
		((MailApplication) getApplication()).getLifecycleHandler().activityStopped();
		// State may already be saved after onStop, so the dialog is dismissed allowing state loss;
		// clearing the flag lets a new dialog show later.
		if (folderPasswordShown) {
			DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("FolderPassword");
			if (dialog != null) {
				dialog.dismissAllowingStateLoss();
			}
			folderPasswordShown = false;
		}
		setDialogsAllowed(false);

		// Folder logins are also dropped when the activity finishes while the app is in the
		// background.
		if (((MailApplication) getApplication()).getLifecycleHandler().isInBackground() && isFinishing()) {
			clearFolderLogins();
		}

	}

	@Override
	public void dismissProgress() {
		// Drops the folder dialog state, so the next folder denial can show a fresh dialog.
		folderPasswordShown = false;
		folderAuthCallback = null;
	}

	private void clearFolderLogins() {
		MailboxContext mailContext = dataManager.getMailboxContext();
		// Only when a folder login happened: the local logins are cleared first, then a
		// FolderLogoutCommand request is submitted through the data manager.
		if (mailContext.wasFolderLogin()) {
			dataManager.getMailboxContext().clearFolderLogins();
            dataManager.submitRequest(CommandRequestFactory.createRequest(getApplicationContext(), mailContext,
                    new FolderLogoutCommand(getApplicationContext(), new MailboxParams(mailContext))), 1, null);
		}
	}

	@Override
	public void finish() {
		if (folderPasswordShown) {
			dismissProgress();
		}
		super.finish();
		// Passing 0 for both animations turns off the closing transition.
		overridePendingTransition(0, 0);
	}

	protected void addFragment(int viewId, Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();
		fragmentTransaction.add(viewId, fragment);
		// A plain commit throws once state is saved, so callers add fragments from onCreate,
		// guarded by a null savedInstanceState.
		fragmentTransaction.commit();
	}

	// Authentication
	// ///////////////////////////////////////////////////////////////////////////////////

	final AccountManagerCallback<Bundle> credentialsCallback = new AccountManagerCallback<Bundle>() {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			// Receives the AccountManager result of updateCredentials. On success it marks the
			// account updated and grants the pending access, or defers the grant until onStart if
			// stopped. Cancellation and error both go through finishUpdate.
			new AccountFutureHandler(result) {

				@Override
				public void onAccountReady(String accountName) {
					markAccountUpdated();
					if (resumed) {
						grantPendingAccess();
						resetLazyCalls();
					} else {
						markNeedLazyCallOnAccessed();
					}
				}

				@Override
				public void onCancelled() {
					finishUpdate();
				}

				@Override
				public void onError() {
					finishUpdate();
				}

				private void finishUpdate() {
					// Clears the in-progress guard and then cancels the pending access, which
					// finishes the activity; if stopped, this is deferred to onStart.
					markCredentialsUpdated();
					setUpdatingCredentials(false);
					if (resumed) {
						cancelPendingAccess();
						resetLazyCalls();
					} else {
						markNeedLazyCallOnCancel();
					}
				}
			};
		}
	};

	private void cancelPendingAccess() {
		if (authCallback != null) {
			authCallback.onCancelled();
			authCallback = null;
		}
		// Finishes even when no callback is pending.
		finish();
	}

	private void grantPendingAccess() {
		// Clearing the guard lets a later denial start a new credential update.
		setUpdatingCredentials(false);
		if (authCallback != null) {
			authCallback.onAccessed();
			authCallback = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 533 is the add-account screen started from onAuthAccessDenied; any result other
		// than OK cancels the access and finishes.
		case 533:
			if (resultCode != RESULT_OK) {
				cancelAccessFromAuth();
			} else {
				grantAccessFromAuth();
			}
			break;
		}
	}

	private void grantAccessFromAuth() {
		setUpdatingCredentials(false);
		if (authCallback != null) {
			authCallback.onAccessed();
			authCallback = null;
		}
	}

	private void cancelAccessFromAuth() {
		if (authCallback != null) {
			authCallback.onCancelled();
			authCallback = null;
		}
		finish();
	}

	@Override
	public void onAuthAccessDenied(String accountName,
			AccessCallBack accessCallBack) {
		// An empty account name means there is no account yet, so AccountManager's add-account
		// intent is launched. Its callback runs on the main looper, and a failure to get that
		// intent cancels the access.
		this.authCallback = accessCallBack;
		if (TextUtils.isEmpty(accountName)) {
			AccountManager am = AccountManager.get(this);
			String type = "com.my.mail";
			String authTokenType = "ru.pelraro";
			am.addAccount(type, authTokenType, null, null, null,
					new AccountManagerCallback<Bundle>() {
						@Override
						public void run(AccountManagerFuture<Bundle> future) {
							try {
								Bundle bnd = future.getResult();
								Intent intent = (Intent) bnd.get(AccountManager.KEY_INTENT);
								startActivityForResult(intent, 533);
							} catch (Exception e) {
								e.printStackTrace();
								cancelAccessFromAuth();
							}
						}
					}, new Handler(Looper.getMainLooper()));
		} else {

			// A set cancel flag means an update is already in progress, so repeated denials start
			// nothing new. Before starting, both lazy flags are set and both static flags cleared,
			// so whichever outcome arrives decides what onStart runs.
			if (!isFinishing() && !isNeedLazyCallOnCancel()) {
				ShowNotificationTask.clearNotification(this, accountName);
				markNeedLazyCallOnAccessed();
                markNeedLazyCallOnCancel();
                clearAccountUpdated();
                clearCredentialsUpdated();
				updateCredentials(accountName);
			}
		}
	}

	private void updateCredentials(String accountName) {
		// The password is cleared before updateCredentials, and the profile type string is sent as
		// an option. This activity is passed so AccountManager can launch its own screen, and with
		// a null handler the callback runs on the main thread.
		if (!isUpdatingCredentials()) {
			setUpdatingCredentials(true);
			Account account = new Account(accountName, "com.my.mail");
			AccountManager am = AccountManager.get(getApplicationContext());
			am.clearPassword(account);
			Bundle options = new Bundle();
			options.putString("mailru_accountType", getDataManager()
					.getMailboxContext().getProfile().getType().toString());
			am.updateCredentials(account, "ru.pelraro", options, this, credentialsCallback, null);
		}
	}

	// Folder access

	@Override
	public void onFolderAccessDenied(MailBoxFolder mailboxFolder,
			AccessCallBack accessCallBack) {
		// The callback always hears about the denial first. The dialog shows only for a non-null
		// folder when none is showing and dialogs are allowed; any stale "FolderPassword" dialog
		// is removed before the new one is added.
		if (!isFinishing()) {
			if (accessCallBack != null) {
				accessCallBack.onAccessDenied();
			}
			if (mailboxFolder != null && !folderPasswordShown
					&& areDialogsAllowed()) {
				folderPasswordShown = true;
				folderAuthCallback = accessCallBack;
				DialogFragment dialog = (DialogFragment) getSupportFragmentManager()
						.findFragmentByTag("FolderPassword");
				if (dialog != null) {
					dialog.dismissAllowingStateLoss();
				}
				dialog = FolderPasswordDialog.newInstance(mailboxFolder);
				getSupportFragmentManager().beginTransaction()
						.add(dialog, "FolderPassword").commitAllowingStateLoss();
			}
		}
	}

	@Override
	public AccessCallBack getAccessCallBack() {
		return folderAuthCallback;
	}

	public void openMessage(MailMessage message) {
		Intent intent;
		// Drafts open in the draft editor with NewMailParameters built from the message; other
		// messages use createOpenIntent. Both are started with request 977.
		if (message.getFolder() == MailBoxFolder.FOLDER_ID_DRAFTS) {
			intent = new Intent(getString(R.string.action_draft))
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra("extra_new_mail_params", 
					new NewMailParameters.Builder()
						.setHeaderInfo(new MailViewFragment.MailMessageHeaderInfo(message))
						.setMessageId(message.getId())
						.build());
		} else {
			intent = createOpenIntent(message);
		}
		startActivityForResult(intent, 977);
	}
	
	protected Intent createOpenIntent(MailMessage message) {
		// In a virtual folder, the message opens through a search built from the current folder
		// id, rather than the ordinal reader.
		if (isVirtualFolder()) {
			MailboxSearch mailboxSearch = MailboxSearch.forVirtualFolder(
					dataManager.getCurrentFolderId()
			);
			return createSearchIntent(message, mailboxSearch);
		} else {
			return createOrdinalIntent(message);
		}
	}

	protected Intent createSearchIntent(MailMessage message, MailboxSearch mailboxSearch) {
		Intent intent = new Intent(getString(R.string.action_read_search_message));
		intent.putExtra("extra_search", mailboxSearch);
		intent.putExtra("extra_from_virtual_folder", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("extra_mail_header_info", new MailViewFragment.MailMessageHeaderInfo(message));
		return intent;
	}
	
	protected Intent createOrdinalIntent(MailMessage message) {
		Intent intent = new Intent(getString(R.string.action_read_ordinal_message));
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("extra_mail_header_info", new MailViewFragment.MailMessageHeaderInfo(message));
		return intent;
	}

	private boolean isVirtualFolder() {
		long currentFolderId = dataManager.getCurrentFolderId();
		// Only the all-flagged and all-unread folders count as virtual.
		return currentFolderId == MailBoxFolder.FOLDER_ID_ALL_FLAGGED
				|| currentFolderId == MailBoxFolder.FOLDER_ID_ALL_UNREAD;
	}

	public void showSignInDialog(MailboxProfile profile) {

		UpdateCredentialsDialog dialog = UpdateCredentialsDialog.newInstance(this, profile);
		// Request 3231 routes the dialog's result to onDialogResult.
		dialog.setRequestCode(3231);
		getSupportFragmentManager().beginTransaction().add(dialog, "SignIn")
				.commitAllowingStateLoss();
	}

	@Override
	public void onDialogResult(int requestCode, int resultCode, Intent result) {

		switch (requestCode) {
		case 3231:
			// Acts only while an account event is attached. RESULT_OK reads the clicked action
			// from the result, and anything else counts as cancel. The event is then dropped, so a
			// repeated result is ignored.
			if (setAccountEvent != null) {
				if (resultCode == RESULT_OK) {
					handleCredentialsAction((UpdateCredentialsDialog.UpdateCredentialsActions) result
							.getSerializableExtra("extra_item_click_action"));
				} else {
					setAccountEvent.onCancelButtonClick();
				}
				setAccountEvent = null;
			}
		}
	}

	private void handleCredentialsAction(UpdateCredentialsDialog.UpdateCredentialsActions action) {
		// SIGN_IN and DISCONNECT map to their buttons, and every other action falls back to
		// cancel.
		switch (action) {
		case SIGN_IN:
			setAccountEvent.onSignInButtonClick();
			break;
		case DISCONNECT:
			setAccountEvent.onDisconnectButtonClick();
			break;
		default:
			setAccountEvent.onCancelButtonClick();
			break;
		}
	}

	// Flags
	// //////////////////////////////////////////////////////////////

	private void setUpdatingCredentials(boolean updatingPassword) {
		updatingCredentials = updatingPassword;
	}

	private boolean isUpdatingCredentials() {
		return updatingCredentials;
	}

	private void resetLazyCalls() {
        // Both flags are cleared together, because a new update sets both together and only one
        // outcome runs.
        needLazyCallOnAccessed = false;
        needLazyCallOnCancel = false;
	}

	private void markNeedLazyCallOnAccessed() {
        needLazyCallOnAccessed = true;
    }

    private void markNeedLazyCallOnCancel() {
        needLazyCallOnCancel = true;
    }

    private boolean isNeedLazyCallOnCancel() {
        return needLazyCallOnCancel;
    }

    /**
	 * Show that pending event on resume.
	 */
	private boolean isNeedLazyCallOnAccessed() {
		return needLazyCallOnAccessed;
	}

    private void clearCredentialsUpdated() {
        credentialsUpdated = false;
    }

    private void clearAccountUpdated() {
        accountUpdated = false;
	}

    private void markCredentialsUpdated() {
        credentialsUpdated = true;
    }

    private void markAccountUpdated() {
        accountUpdated = true;
    }

}
