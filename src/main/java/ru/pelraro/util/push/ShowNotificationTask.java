/*
 * Turns mail push messages delivered as intents into status-bar notifications per mail account,
 * and removes them again. onHandleIntent dispatches by action: new-mail pushes are stored in the
 * notification and message tables, counter pushes update unread counts or clear an account, and
 * delete requests remove stored push rows by account, folder or message. After each change,
 * updateNotificationsBar rereads the account's remaining pushes on the worker thread, builds a
 * summary plus per-message stacked notifications, and posts a runnable that cancels and reposts
 * them on the main thread. A static flag and timer allow sound and vibration at most once per five
 * seconds.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.Html;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.email.EmailAddress;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.bitmapfun.upgrade.AvatarParams;
import ru.pelraro.util.bitmapfun.upgrade.AvatarUrlCreator;
import ru.pelraro.util.bitmapfun.upgrade.ImageWorker;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.log.Log;

/**
 * An IntentService, so onHandleIntent runs on one background thread and handles queued intents one
 * after another. Database reads, folder syncs and avatar loading happen there; only
 * NotificationManager calls for the account notifications are posted to mHandler on the main
 * looper.
 */
@Log.LogConfig(level = Log.Level.V, tag = "ShowNotificationTask")
public class ShowNotificationTask extends IntentService {

	/**
	 * Extra key for the serializable push object: a NewMailPush for the show action, a CountPush
	 * for the update action and a DeleteNotificationPush for the message-delete action.
	 */
	public static final String EXTRA_PUSH_MESSAGE = "pushMessage";
    public static final String ACTION_DELETE_NOTIFICATIONS = "ru.pelraro.service.DeleteNotificationsTask";
    public static final String ACTION_SHOW_NOTIFICATIONS = "ru.pelraro.service.ShowNotificationTask";
    public static final String ACTION_UPDATE_NOTIFICATIONS = "ru.pelraro.service.UpdateNotificationTask";
    public static final String ACTION_DELETE_MESSAGE_NOTIFICATION = "ru.pelraro.service.DeleteMessageNotificationTask";
    public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_FOLDER_ID = "folder_id";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_FROM_PUSH = "from_push";
    private static final Log LOG = Log.forClass(ShowNotificationTask.class);
    /**
     * OR-ed with an account name's hash in getErrorNotificationId, so every error notification id
     * has this bit set.
     */
    public static final int NOTIFICATION_MAIL_ACTION_ERROR_MASK = 0x20000000;
	/**
	 * Bound to the main looper in onCreate; used to post notification updates and the delayed
	 * retries of notifyWithLog.
	 */
	private Handler mHandler;
    /**
     * Shared handler for the blocking queries; several folder lookups below create their own
     * AsyncDbHandler instead.
     */
    private AsyncDbHandler mDbHandler;
    private Dao<MailboxProfile, String> mProfileDao;
    private Dao<MailBoxFolder, Integer> mFolderDao;
    /**
     * Table of pushes still shown; its rows are the source from which every notification rebuild
     * is made.
     */
    private Dao<NewMailPush, String> mNotificationDao;
    private Dao<MailMessage, Integer> mMessageDao;
    /**
     * Caps the number of inbox lines in the multi-message summary; pushes past it are counted in
     * one "and more" line.
     */
    public static final int MAX_MESSAGES_IN_NOTIFICATION = 5;
    /**
     * True while a sound and vibration may be added. Static, so the throttle spans every push and
     * every service instance in the process; setSummaryNotificationInfo clears it and WaitingTask
     * sets it back.
     */
    private static final AtomicBoolean realNotify = new AtomicBoolean(true);
    /**
     * One static timer thread that runs the WaitingTask resets.
     */
    private static final Timer myTimer = new Timer();

    /**
     * Posted with the account name as tag, so each account has its own summary under this same id.
     */
    public final static int SUMMARY_NOTIFICATION_ID = 0x40000000;

    public ShowNotificationTask() {
        super("ShowNotificationTask");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The runnables posted here touch the NotificationManager and retry with delays, which
        // need a looper that outlives each handled intent.
        mHandler = new Handler(Looper.getMainLooper());
        mDbHandler = new AsyncDbHandler();
        // All four DAOs are fetched once per service instance and reused by every query and delete
        // below.
        mProfileDao = MailContentProvider.getAccountDao(this);
        mFolderDao = MailContentProvider.getFoldersDao(this);
        mNotificationDao = MailContentProvider.getNotificationsDao(this);
        mMessageDao = MailContentProvider.getMailsDao(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A restarted service may receive a null intent; action is then null and no branch
    	// matches, so nothing happens.
    	String action = intent == null ? null : intent.getAction();
        if (ACTION_DELETE_NOTIFICATIONS.equals(action)) {
            String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
            String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
            // A message id takes precedence over a folder id, and a folder id over clearing the
            // whole account, matching the three clearNotification helpers that each set only one
            // of these extras.
            if (messageId != null) {
                handleDeleteNotification(accountId, messageId);
            } else {
                if (intent.hasExtra(EXTRA_FOLDER_ID)) {
                    // The default 0 is never used because hasExtra was checked first.
                    long folderId = intent.getLongExtra(EXTRA_FOLDER_ID, 0);
                    handleDeleteNotification(accountId, folderId);
                } else {
                    handleDeleteNotification(accountId);
                }
            }
        }  else if (ACTION_SHOW_NOTIFICATIONS.equals(action)) {
            handleNewMessagePush(intent);
        } else if (ACTION_UPDATE_NOTIFICATIONS.equals(action)){
        	handleCounter(intent);
        } else if (ACTION_DELETE_MESSAGE_NOTIFICATION.equals(action)){
            // The push arrives as a serialized extra; its profile and message id pick the single
            // row to delete and the single stacked notification to cancel.
            final DeleteNotificationPush deleteNotificationPush = (DeleteNotificationPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
            handleDeleteNotification(deleteNotificationPush.getProfileId(), deleteNotificationPush.getMessageId());
        }
    }

    /**
     * A total counter of 0 clears notifications for every account of the type; an account counter
     * of 0 clears only that account; any other value stores the account's unread count and, when
     * push is enabled, rebuilds that account's notifications silently. The widget is updated with
     * the total counter in all three cases.
     */
    private void handleCounter(Intent intent) {
    	CountPush counterPush = (CountPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
    	AccountManager am = AccountManager.get(this);
    	if (counterPush.getCounter() == 0){
    		Account[] accounts = am.getAccountsByType("com.my.mail");
    		for (Account account : accounts){
    			handleDeleteNotification(account.name);
    		}
    	} else if (counterPush.getCounterAccount() == 0){
    		handleDeleteNotification(counterPush.getProfileId());
    	} else {
    		Account[] accounts = am.getAccountsByType("com.my.mail");
    		for (Account account : accounts){
                // Only the account whose name equals the push's profile id gets its unread count
                // written; other accounts keep theirs.
                if (account.name.equals(counterPush.getProfileId())) {
                    CommonDataManager.setUnreadCount(this, account.name, counterPush.getCounterAccount());
                }
            }
    		if (BaseSettingsActivity.isPushEnabled(this)){
    			// Silent, so a counter change redraws the notifications without sound or
    			// vibration.
    			updateOnPush(counterPush, true);
    		}
    	}
        AppWidgetHelper.showUnreadCount(this, counterPush.getCounter());
	}

	private void handleNewMessagePush(Intent intent) {
        final NewMailPush newMailPush = (NewMailPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
        if (newMailPush != null) {
            updateOnPush(newMailPush);
        }
    }

	private void updateOnPush(final PushMessage push) {
		updateOnPush(push, false);
	}

    /**
     * A push for an account with no stored profile unregisters that account from push. Otherwise
     * the notifications are rebuilt only inside the allowed time window, for an authorised,
     * undeleted account with push enabled; only a NewMailPush adds rows first. An empty deleted
     * list is passed because nothing is being removed.
     */
    private void updateOnPush(final PushMessage push, final boolean silent) {
    	final String accountName = push.getProfileId();
        final MailboxProfile profile = getPushProfile(accountName);
        if (profile == null) {
            tryUnregisterFromPush(accountName);
        } else {
            AccountManager am = AccountManager.get(getApplicationContext());
            if (checkPushShowTime() && !MailboxProfile.isUnauthorized(profile.getLogin(), am)
                    && !MailboxProfile.isAccountDeleted(am, profile.getLogin())) {
                if (BaseSettingsActivity.isPushEnabled(this)) {
                	if (push instanceof NewMailPush) {
                		NewMailPush newMailPush = (NewMailPush) push;
                		// The push row must be stored before updateNotificationsBar, which reads
                		// the account's pushes from the table to build the notifications.
                		insertPushIdDB(newMailPush);
                        insertMailInDB(newMailPush);
                	}
                    updateNotificationsBar(accountName, silent, new ArrayList<NewMailPush>());
                }
            }

            // Push settings are sent again for all accounts when an earlier send was flagged as
            // failed or when push is now disabled, so the server side learns the current state.
            if (haveNotSendedSettings() || !BaseSettingsActivity.isPushEnabled(this)) {
                SettingsUtil.sendSettingsAllAccounts(this, BaseSettingsActivity.isPushEnabled(this), null);
            }
        }
    }

    /**
     * Moves both bounds onto the current date, keeping their time of day, then compares. If the
     * end falls before the start the range wraps past midnight: with 22:00 to 07:00, 23:00 and
     * 03:00 are inside and 12:00 is outside. Otherwise the current time must lie strictly between
     * them: with 09:00 to 18:00, 12:00 is inside and 18:00 is not.
     */
    public static boolean isCurrentTimeInRange(long startTime, long endTime, long currentTime) {
        Calendar time0 = new GregorianCalendar();
        time0.setTimeInMillis(startTime);
        Calendar time1 = new GregorianCalendar();
        time1.setTimeInMillis(endTime);
        Calendar current = new GregorianCalendar();
        current.setTimeInMillis(currentTime);

        // set(year, month, date) changes only the date fields, so hour, minute, second and
        // millisecond of each bound are kept.
        time0.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE));
        time1.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DATE));

        boolean state = false;

        if (time1.before(time0)) {
            state = !current.after(time1) || !current.before(time0);
        } else {
            state = current.after(time0) && current.before(time1);
        }
        return state;
    }

    /**
     * When the all-day setting is on the stored start and end times are not read at all.
     */
    private boolean checkPushShowTime() {
        boolean mayShow = BaseSettingsActivity.isPushAllDay(this);
        if (!mayShow) {
            long startTime = BaseSettingsActivity.getPushStartTime(this);
            long endTime = BaseSettingsActivity.getPushEndTime(this);
            long currentTime = System.currentTimeMillis();
            mayShow = isCurrentTimeInRange(startTime, endTime, currentTime);
        }
        return mayShow;
    }

    private boolean haveNotSendedSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ShowNotificationTask.this);
        // A stored flag read with a default of false, so a missing key means no pending settings
        // send.
        return settings.getBoolean("send_push_settings_fail", false);
    }

    private void tryUnregisterFromPush(String accountName) {
        // Unregistering needs only the account name, so a profile is built with an empty second
        // argument instead of being loaded.
        MailboxProfile mailboxProfile = new MailboxProfile(accountName, "");
        SettingsUtil.unregisterAccount(getApplicationContext(), mailboxProfile);
    }

    /**
     * Looks the profile up by its _id column; returns null when no row matches or when the query
     * throws, and the caller then unregisters the account.
     */
    private MailboxProfile getPushProfile(String accountName) {
        MailboxProfile result = null;
        try {
            QueryBuilder<MailboxProfile, String> builder = mProfileDao.queryBuilder();
            builder.where().eq("_id", accountName);
            List<MailboxProfile> mailboxProfiles = mDbHandler.queryBlocking(mProfileDao, builder);
            if (mailboxProfiles.size() > 0) {
                result = mailboxProfiles.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the id of the first folder of the account with ordinary access, or 0 when there is
     * none or the query fails.
     */
    private long getAnyOpenFolderId(final String accountName) {
        long result = 0;
        try {
            QueryBuilder<MailBoxFolder, Integer> builder = mFolderDao.queryBuilder();
            builder.where().eq("access_type", MailBoxFolder.ACCESS_TYPE_ORDINARY).and().eq("account", accountName);
            AsyncDbHandler asyncDbHandler = new AsyncDbHandler();
            List<MailBoxFolder> folders = asyncDbHandler.queryBlocking(mFolderDao, builder);
            if (folders.size() > 0) {
                result = folders.get(0).getId();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Matches both the folder id and the account, so a folder id from another account is not
     * returned; null when nothing matches or the query fails.
     */
    private MailBoxFolder getPushFolder(String accountName, long folderId) {
        MailBoxFolder result = null;
        try {
            QueryBuilder<MailBoxFolder, Integer> builder = mFolderDao.queryBuilder();
            builder.where().eq("_id", folderId).and().eq("account", accountName);
            AsyncDbHandler asyncDbHandler = new AsyncDbHandler();
            List<MailBoxFolder> folders = asyncDbHandler.queryBlocking(mFolderDao, builder);
            if (folders.size() > 0) {
                result = folders.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Picks the title in order: a locked folder gives the lock title, a hidden sender the private
     * text, a blank sender the empty-sender text; otherwise the display name of the first parsed
     * address, or the raw sender string when no name is parsed. Example: a sender with a display
     * name and address yields just the name.
     */
    private String getTitle(NewMailPush mailPush) {
        if (!isOrdinalFolder(mailPush))
            return getString(R.string.push_lockf_title);
        else if (BaseSettingsActivity.isSenderHidden(this)) {
            return getString(R.string.push_private_sender);
        } else if (mailPush.getSender() == null || mailPush.getSender().trim().length() == 0) {
            return getString(R.string.from_is_empty);
        } else {
            String sender = mailPush.getSender();
            EmailAddress[] adrs = EmailAddressParser.parse(sender);
            if (adrs.length > 0 && !TextUtils.isEmpty(adrs[0].getName()))
                sender = adrs[0].getName();
            return sender;
        }
    }

    /**
     * Checks the local folder table first and syncs via doCheckNew only when the folder is not
     * found. A folder still unknown after the sync counts as ordinary, so its push is shown like
     * normal mail.
     */
    private boolean isOrdinalFolder(NewMailPush mailPush) {
        MailBoxFolder folder = getPushFolder(mailPush.getProfileId(), mailPush.getFolderId());
        if (folder == null)
            folder = doCheckNew(mailPush);
        return folder == null || folder.getAccessType() == MailBoxFolder.ACCESS_TYPE_ORDINARY;
    }
    
    private String getSubjectText(NewMailPush mailPush) {
        if (!isOrdinalFolder(mailPush)) {
            // This branch runs only when isOrdinalFolder found a non-ordinary folder, which
            // requires a non-null folder, so this second lookup finds it again.
            return getString(R.string.push_lockf_mess, getPushFolder(mailPush.getProfileId(), mailPush.getFolderId()).getName(this));
        } else if (BaseSettingsActivity.isSubjectHidden(this)) {
            return getString(R.string.push_private_text);
        } else {
            String subject = mailPush.getSubject();
            // A null or whitespace-only subject is replaced by the empty-subject string.
            return subject == null || subject.trim().length() == 0 ? getString(R.string.mailbox_mailmessage_empty_subject) : subject;
        }
    }

    public static int getErrorNotificationId(String accountName) {
        // Example: the name "a" hashes to 97, so the id is 0x20000000 | 0x61 = 0x20000061.
        // clearActionErrorNotification and showErrorNotification use the same formula, so they
        // address the same notification.
        return NOTIFICATION_MAIL_ACTION_ERROR_MASK | accountName.hashCode();
    }

    /**
     * Checked again on the main thread and before every retry, since the account can be signed out
     * or removed after the notification was built.
     */
    private boolean needShowNotification(final String profile) {
        AccountManager am = AccountManager.get(this);
        return !MailboxProfile.isUnauthorized(profile, am) && !MailboxProfile.isAccountDeleted(am, profile);
    }

    /**
     * Runs a background sync of the push's folder so that the folder row can appear locally, then
     * reads it back. The call blocks the worker thread until the command finishes, and the result
     * is null when the folder is still unknown.
     */
    private MailBoxFolder doCheckNew(NewMailPush mailPush) {
        CommonDataManager dataManager = getDataManager();
        SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(dataManager.getMailboxContext(),
                mailPush.getFolderId(), 0, 60);
        CommandResult result = (CommandResult) CommandRequestFactory.createRequest(getApplicationContext(),
                dataManager.getMailboxContext(),
                new SyncMessagesCommand(getApplicationContext(), params, RequestInitiator.BACKGROUND)).execute();
        // Only a FolderAccessDenied result triggers the second sync; any other result goes
        // straight to the lookup.
        if (result instanceof CommandResult.FolderAccessDenied) {
            // the push folder could not be synced, sync an open folder of the account instead
            SyncMessagesCommand.Params openFolderParams = new SyncMessagesCommand.Params(dataManager.getMailboxContext(),
                    getAnyOpenFolderId(mailPush.getProfileId()), 0, 0);
            CommandRequestFactory.createRequest(getApplicationContext(), dataManager.getMailboxContext(),
                    new SyncMessagesCommand(getApplicationContext(), openFolderParams, RequestInitiator.BACKGROUND)).execute();
        }
        return getPushFolder(mailPush.getProfileId(), mailPush.getFolderId());
    }

    private CommonDataManager getDataManager() {
        return ((MailApplication) getApplicationContext()).getDataManager();
    }

    /**
     * Carries everything built on the worker thread to the main thread, so run only cancels and
     * posts notifications. stackingPushes and summary are null when the push list is empty; run
     * reads them only when the list is non-empty.
     */
    private final class UpdateNotificationBarMsg implements Runnable {

    	private final List<NewMailPush> mPushes;
    	private final List<NewMailPush> mDeletedPushes;
    	private final Map<String, Notification> mStackingPushes;
    	private final String mProfile;
    	private final boolean mHasOrdinalFolder;
    	private final Notification mSummary;

        private UpdateNotificationBarMsg(final List<NewMailPush> pushList, final List<NewMailPush> deletedPushes, final Map<String, Notification> stackingPushes, final String profile, final boolean hasOrdinalFolder, final Notification summary) {
            this.mPushes = pushList;
            this.mDeletedPushes = deletedPushes;
            this.mStackingPushes = stackingPushes;
            this.mProfile = profile;
            this.mHasOrdinalFolder = hasOrdinalFolder;
            this.mSummary = summary;
        }

        @Override
        public void run() {
        	final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // With no pushes left the account's summary is removed; with pushes left the summary
            // is reposted below instead.
            if (mPushes.isEmpty()) {
                nm.cancel(getProfile(), SUMMARY_NOTIFICATION_ID);
            }
            
            for (NewMailPush deletedPush : mDeletedPushes) {
            	final NotificationManagerCompat nmdi = NotificationManagerCompat.from(getApplicationContext());
            	// Cancels by the message id's hash under the account tag, the same tag and id that
            	// stacked notifications are posted with, since their map keys are message ids.
            	nmdi.cancel(getProfile(), deletedPush.getMessageId().hashCode());
            }

            if (needShowNotification(getProfile())) {
            	// Nothing is posted when every push is in a non-ordinary folder, or when there are
            	// none.
            	if (hasOrdinalFolder() && !mPushes.isEmpty()) {
	                // Goes through notifyWithLog so a failure of the summary is retried; the
	                // stacked ones below are posted once.
	                notifyWithLog(getProfile(), SUMMARY_NOTIFICATION_ID, getSummary(), 0);
	                final NotificationManagerCompat nmdi = NotificationManagerCompat.from(getApplicationContext());
	                // Holds one entry per ordinary-folder message when there are at least two
	                // pushes, and is empty for a single push, which the summary alone shows.
	                for (String key : mStackingPushes.keySet()) {
	                	nmdi.notify(getProfile(), key.hashCode(), mStackingPushes.get(key));
	                }
                }
            }
        }
        
        private boolean hasOrdinalFolder() {
        	return mHasOrdinalFolder;
        }
        
        private String getProfile() {
        	return mProfile;
        }
        
        private Notification getSummary() {
        	return mSummary;
        }
    }

    /**
     * On failure reports the account, notification, message and retry count, then retries every
     * 2000 ms on the main handler while the account still passes needShowNotification. The first
     * call passes 0 and a retry is scheduled while retryCount is at most 5, so attempts run with
     * counts 0 to 6: seven in all.
     */
    private void notifyWithLog(final String accountName, final int notificationId,
                               final Notification notification, final int retryCount) {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            nm.notify(accountName, notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
            Flurry.logPushNotifyFailed(accountName, notification, e.getMessage(), retryCount);
            if (retryCount <= 5){
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (needShowNotification(accountName)) {
                            notifyWithLog(accountName, notificationId, notification, retryCount + 1);
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * One push gives a message-style notification with the sender avatar that opens that message;
     * two or more give a counted summary that opens the folder; an empty list throws, and
     * updateNotificationsBar calls this only for a non-empty list. The rich version with actions
     * is built only when sender and subject are both visible and some push is in an ordinary
     * folder.
     */
    private Notification getSummaryNotification(final List<NewMailPush> pushList, final boolean silent) {
    	NotificationCompat.Builder builder;
        if (pushList.size() == 1) {
            NewMailPush latestPush = getLatestPush(pushList);
            builder = createOneMessageBuilder(latestPush);
            Bitmap avatar = getAvatar(latestPush);
            if (avatar != null)
                builder.setLargeIcon(avatar);
            // true selects the single-message click action rather than the folder view.
            builder.setContentIntent(getMailNotificationClickIntent(latestPush, true));
        } else if (pushList.size() > 1) {
        	builder = createSummaryNotificationBuilder(pushList);
        } else {
        	throw new IllegalArgumentException("pushList is empty");
        }

        setSummaryNotificationInfo(builder, getLatestPush(pushList), silent);

        Notification result;
        if(needExtendNotification(pushList) && hasOrdinalFolder(pushList)) {
            if (pushList.size() == 1) {
                result = createOneMessageNotification(getLatestPush(pushList), builder);
            } else {
                result = createSummaryNotification(pushList, builder);
            }
        } else {
            result = builder.build();
        }

        return result;
    }
    
    /**
     * Builds one notification per ordinary-folder push, keyed by message id, only when there are
     * at least two pushes. Each is grouped by account id, the same group createSummaryNotification
     * marks as summary, so the system can stack them under it.
     */
    private Map<String, Notification> getStackingNotifications(final List<NewMailPush> pushList) {
    	Map<String, Notification> result = new HashMap<String, Notification>();
    	if(pushList.size() > 1) {
	    	for (NewMailPush push : pushList) {
	    	    if (isOrdinalFolder(push)) {
			    	NotificationCompat.Builder builder = createOneMessageBuilder(push);
			    	builder.setGroup(push.getProfileId());
			    	result.put(push.getMessageId(), createOneMessageNotification(push, builder));
	    	    }
	    	}
    	}
    	return result;
    }

    /**
     * The list argument is not read; the answer depends only on the two privacy settings.
     */
    private boolean needExtendNotification(List<NewMailPush> list) {
        return !BaseSettingsActivity.isSubjectHidden(this) && !BaseSettingsActivity.isSenderHidden(this);
    }

    /**
     * True as soon as one push is in an ordinary folder; false for an empty list.
     */
    private boolean hasOrdinalFolder(List<NewMailPush> list) {
        boolean hasOrdinal = false;
        for (NewMailPush push : list) {
            if (isOrdinalFolder(push)) {
                hasOrdinal = true;
                break;
            }
        }
        return hasOrdinal;
    }

    private NotificationCompat.Builder setSummaryNotificationInfo(final NotificationCompat.Builder builder,
                                                                  final NewMailPush newMailPush, final boolean silent) {
        // The badge number is the account's unread count, and 0 leaves the number unset.
        final int newMailsCount = getLastCounter(newMailPush.getProfileId());
        if (newMailsCount != 0) {
            builder.setNumber(newMailsCount);
        }
        // The delete intent fires the clear-notification broadcast for this account when the user
        // dismisses the notification.
        builder.setSubText(newMailPush.getProfileId())
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(newMailPush.getTimestamp())
                .setDeleteIntent(
                        getMailNotificationDeleteIntent(newMailPush.getProfileId()))
                .setAutoCancel(true)
                .setLights(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT);

        // Silent rebuilds never consume the throttle. Example: two non-silent pushes 2 seconds
        // apart; the first adds sound and vibration and clears the flag, the second finds it false
        // and stays quiet; the WaitingTask scheduled 5000 ms after the first sets it back.
        if (!silent) {
            if (realNotify.get()) {
                // compareAndSet after get lets two racing callers both see true; both may then
                // schedule a reset and add sound.
                realNotify.compareAndSet(true, false);
                myTimer.schedule(new WaitingTask(), 5000);
                addSoundAndVibrate(builder);

            }
        }
        return builder;
    }

    /**
     * Reads the account's unread_count user data; missing or empty data gives 0.
     */
    private int getLastCounter(String profile) {
        int newMailCount = 0;
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.my.mail");
        for (Account acc : accounts){
            if (acc.name.equals(profile)){
                String userDataCount = am.getUserData(acc, "unread_count");
                newMailCount = TextUtils.isEmpty(userDataCount) ? 0 : Integer.parseInt(userDataCount);
            }
        }
        return newMailCount;
    }

    /**
     * Returns the push with the largest timestamp; on a tie the earliest in the list is kept
     * because the comparison is strict. Example: timestamps 5, 9, 9 give the push at index 1.
     */
    private static NewMailPush getLatestPush(List<NewMailPush> pushList) {
        if (pushList.isEmpty()) {
            throw new IllegalArgumentException("pushList is empty");
        }
        if (pushList.size() == 1) {
            return pushList.get(0);
        }

        NewMailPush latestMessage = pushList.get(0);
        for (int i = 0; i < pushList.size(); ++i) {
            if (pushList.get(i).getTimestamp() > latestMessage.getTimestamp()) {
                latestMessage = pushList.get(i);
            }
        }
        return latestMessage;
    }

    /**
     * Content visibility follows the user's setting, and the public version with only the private
     * text is what shows on a locked screen.
     */
    private NotificationCompat.Builder createOneMessageBuilder(NewMailPush mailPush) {
        return new NotificationCompat.Builder(this)
                .setContentTitle(getTitle(mailPush))
                .setContentText(getSubjectText(mailPush))
                .setColor(getResources().getColor(R.color.contrast_primary))
                .setVisibility(getPushVisibility(getApplicationContext()))
                .setPublicVersion(getNotificationPublicVersion(getApplicationContext()));
    }

    /**
     * Wearables get reply with voice input, archive or delete, mark read, flag and spam; the phone
     * gets reply and archive or delete. All of them share one request code built from account and
     * message id and differ in their action strings, so each stays a distinct pending intent.
     */
    private Notification createOneMessageNotification(final NewMailPush newMailPush,
                                                      NotificationCompat.Builder builder) {
        String[] messageIds = new String[] {newMailPush.getMessageId()};

        List<NotificationCompat.Action> wearActions = new ArrayList<NotificationCompat.Action>();
        wearActions.add(getReplyActionForWearable(newMailPush));
        // Whether archive replaces delete is decided per account and folder, taking into account
        // whether the account has the folder checked by hasArchiveFolder.
        if (SettingsActivity.isArchiveInsteadOfDelete(this, newMailPush.getProfileId(), newMailPush.getFolderId(), hasArchiveFolder(newMailPush.getProfileId()), false)) {
            wearActions.add(getArchiveAction(newMailPush, R.drawable.wear_ic_action_archive));
        } else  {
            wearActions.add(getDeleteAction(newMailPush, R.drawable.wear_ic_action_delete));
        }
        wearActions.add(getMarkAction(newMailPush.getProfileId(),
                "ru.pelraro.mailapp.service.MARK_READ_MAIL",
                R.string.notification_action_mark_read,
                R.drawable.wear_ic_action_read,
                messageIds));
        wearActions.add(getMarkAction(newMailPush.getProfileId(),
                "ru.pelraro.mailapp.service.MARK_FLAG_MAIL",
                R.string.notification_action_mark_flag,
                R.drawable.wear_ic_action_flag,
                messageIds));
        wearActions.add(getMarkAction(newMailPush.getProfileId(),
                "ru.pelraro.mailapp.service.MARK_SPAM_MAIL",
                R.string.notification_action_mark_spam,
                R.drawable.wear_ic_action_spam,
                messageIds));
        NotificationCompat.WearableExtender wearableExtender = getExtender().addActions(wearActions);
        builder.extend(wearableExtender);

        builder.addAction(getReplyAction(newMailPush));
        if (SettingsActivity.isArchiveInsteadOfDelete(this, newMailPush.getProfileId(), newMailPush.getFolderId(), hasArchiveFolder(newMailPush.getProfileId()), false)) {
            builder.addAction(getArchiveAction(newMailPush, R.drawable.ic_notification_archive));
        } else  {
            builder.addAction(getDeleteAction(newMailPush, R.drawable.ic_notification_delete));
        }

        // The expanded view shows subject and snippet as body text, with the sender title as its
        // heading and the account as summary text.
        return new NotificationCompat.BigTextStyle(builder)
                .bigText(getNotificationSingleText(getSubjectText(newMailPush), newMailPush.getSnippet()))
                .setSummaryText(newMailPush.getProfileId())
                .setBigContentTitle(getTitle(newMailPush)).build();
    }

    private NotificationCompat.Action getDeleteAction(final NewMailPush newMailPush, int iconId) {
        return getDeleteOrArchiveAction(newMailPush, iconId, R.string.notification_action_delete, "ru.pelraro.mailapp.service.REMOVE_MAIL");
    }

    private NotificationCompat.Action getArchiveAction(final NewMailPush newMailPush, int iconId) {
        return getDeleteOrArchiveAction(newMailPush, iconId, R.string.notification_action_archive, "ru.pelraro.mailapp.service.ARCHIVE_MAIL");
    }

    /**
     * FLAG_UPDATE_CURRENT makes a matching pending intent take the new extras instead of keeping
     * stale ones. The account and message ids travel as "account" and a one-element "mails" array.
     */
    private NotificationCompat.Action getDeleteOrArchiveAction(final NewMailPush newMailPush, int iconId, int labelId, String action) {
        // FLAG_ONE_SHOT makes each intent usable once.
        PendingIntent actionIntent = PendingIntent.getService(this, getRequestCode(newMailPush.getProfileId(), newMailPush.getMessageId()),
                new Intent(action)
                        .putExtra("account", newMailPush.getProfileId())
                        .putExtra("mails", new String[]{newMailPush.getMessageId()})
                        .setPackage(getPackageName()),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(iconId,
                getString(labelId), actionIntent)
                .build();

    }

    /**
     * The request code of an action's pending intent: the hash of the account and the messages it
     * acts on. Intents that differ only in their extras are one pending intent, so each message's
     * actions, and the summary's for all of them, need codes of their own.
     */
    private static int getRequestCode(String profile, String... messageIds) {
        // Example: profile "a" with ids "1" and "2" hashes the string "a[1, 2]", while a single id
        // "1" hashes "a[1]", so the summary's mark-all action and a message's mark action get
        // different codes.
        return (profile + Arrays.toString(messageIds)).hashCode();
    }

    /**
     * identifiers holds one message id for a single message's actions and all listed ids for the
     * summary's mark-all action.
     */
    private NotificationCompat.Action getMarkAction(final String profile, String actionAsString, int titleId, int drawableId, String[] identifiers) {
        PendingIntent markIntent = PendingIntent.getService(this, getRequestCode(profile, identifiers),
                new Intent(actionAsString)
                        .putExtra("account", profile)
                        .putExtra("mails", identifiers)
                        .setPackage(getPackageName()),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(drawableId,
                getString(titleId), markIntent)
                .build();
    }

    private NotificationCompat.Action getReplyAction(final NewMailPush newMailPush) {
        // An activity intent resolved by the action string from resources; reply_all and the
        // header info built from the push let the compose screen start without loading the message
        // first.
        Intent replyIntent = new Intent(getString(R.string.action_reply))
                .addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.setPackage(getPackageName());
        replyIntent.putExtra("flurry_on_create", "Push_Reply");
        replyIntent.putExtra(EXTRA_FROM_PUSH, true);
        replyIntent.putExtra("reply_all", true);
        replyIntent.putExtra("extra_mail_header_info", new MailViewFragment.PushMessageHeaderInfo(newMailPush));
        replyIntent.putExtra("extra_new_mail_params", new NewMailParameters.Builder()
                .setMessageId(newMailPush.getMessageId())
                .setHeaderInfo(new MailViewFragment.PushMessageHeaderInfo(newMailPush))
                .build());

        PendingIntent replyPendingIntent =
                PendingIntent.getActivity(this, getRequestCode(newMailPush.getProfileId(), newMailPush.getMessageId()), replyIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Action.Builder(R.drawable.ic_notification_reply,
                getString(R.string.notification_action_reply), replyPendingIntent).build();
    }

    /**
     * The spoken or chosen reply comes back in the result under EXTRA_VOICE_REPLY, with the
     * template choices from the resource array offered as quick answers.
     */
    private NotificationCompat.Action getReplyActionForWearable(final NewMailPush newMailPush) {
        String replyLabel = getString(R.string.notification_action_reply);
        String[] replyChoices = getResources().getStringArray(R.array.wearable_reply_templates);

        RemoteInput remoteInput = new RemoteInput.Builder(EXTRA_VOICE_REPLY)
                .setLabel(replyLabel)
                .setChoices(replyChoices)
                .build();

        Intent intent = new Intent("ru.pelraro.mailapp.service.REPLY_MAIL")
                .setPackage(getPackageName())
                .putExtra("account", newMailPush.getProfileId())
                .putExtra("mails", new String[]{newMailPush.getMessageId()});

        PendingIntent replyPendingIntent = PendingIntent.getService(this, getRequestCode(newMailPush.getProfileId(), newMailPush.getMessageId()),
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action.Builder(R.drawable.wear_ic_action_reply,
                replyLabel, replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();
    }

    /**
     * The title is the plural message count; a click opens the folder view positioned from the
     * latest push.
     */
    private NotificationCompat.Builder createSummaryNotificationBuilder(final List<NewMailPush> pushList) {
        return new NotificationCompat.Builder(this)
                .setContentTitle(getMultipleMessagesTitle(pushList.size()))
                .setColor(getResources().getColor(R.color.contrast_primary))
                .setContentIntent(getMailNotificationClickIntent(getLatestPush(pushList), false) )
                .setVisibility(getPushVisibility(getApplicationContext()))
                .setPublicVersion(getNotificationPublicVersion(getApplicationContext()));
    }

    /**
     * Decodes the wearable background from the raw resource on every call; inScaled false keeps
     * its pixel size unscaled by screen density.
     */
    private NotificationCompat.WearableExtender getExtender() {
        Resources res = getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        Bitmap background = BitmapFactory.decodeStream(res.openRawResource(R.drawable.wear_bg_notification), null, options);
        return new NotificationCompat.WearableExtender().setBackground(background);
    }

    /**
     * Adds a mark-all-read action over every push's id, then an inbox list of at most five
     * ordinary-folder pushes. The "and more" line counts all pushes not listed, locked-folder ones
     * included. Example: 8 ordinary pushes give 5 lines plus "and 3 more"; 3 pushes with one
     * locked give 2 lines plus "and 1 more".
     */
    private Notification createSummaryNotification(final List<NewMailPush> pushList, NotificationCompat.Builder builder) {
        String profileId = getLatestPush(pushList).getProfileId();
        String[] messageIds = getMailIds(pushList);
        int markMenuId = R.string.notification_action_mark_all_read;
        builder.addAction(getMarkAction(profileId,
                "ru.pelraro.mailapp.service.MARK_READ_MAIL",
                markMenuId,
                0,
                messageIds));
        NotificationCompat.WearableExtender markAllExtender = getExtender().addAction(getMarkAction(profileId,
                "ru.pelraro.mailapp.service.MARK_READ_MAIL",
                markMenuId,
                R.drawable.wear_ic_action_read,
                messageIds));
        builder.extend(markAllExtender);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(builder);
        int show = 0;
        for (int i = 0; i < pushList.size() && show < MAX_MESSAGES_IN_NOTIFICATION; ++i) {
            NewMailPush push = pushList.get(i);
            if(isOrdinalFolder(push)){
                inbox.addLine(getNotificationMultipleLine(getTitle(push),
                		getSubjectText(push)));
                show++;
            }
        }

        if (show < pushList.size()) {
            CharSequence line = getNotificationMultipleLine(getString(R.string.and_more, pushList.size() - show), "");
            inbox.addLine(line);
        }
        // The first push's profile id is used here and the latest push's for the group; all pushes
        // come from one account's query, so both are the same.
        inbox.setSummaryText(pushList.get(0).getProfileId())
                .setBigContentTitle(getMultipleMessagesTitle(pushList.size()));
        // Group and summary flag tie this notification to the stacked per-message ones from
        // getStackingNotifications.
        builder.setGroup(profileId);
        builder.setGroupSummary(true);
        builder.setVisibility(getPushVisibility(getApplicationContext()));
        builder.setPublicVersion(getNotificationPublicVersion(getApplicationContext()));
        return inbox.build();
    }

    private String getMultipleMessagesTitle(int size) {
        // The count is passed both as the quantity that picks the plural form and as the format
        // argument.
        return getResources().getQuantityString(R.plurals.stat_messages_title, size, size);
    }

    /**
     * Queries every folder of the account and checks it for MailBoxFolder.FOLDER_ID_ALL_MAIL with
     * NetworkUtils.containsFolder; folders stays null when the query throws.
     */
    private boolean hasArchiveFolder(String profile) {
        List<MailBoxFolder> folders = null;
        try {
            QueryBuilder<MailBoxFolder, Integer> builder = mFolderDao.queryBuilder();
            builder.where().eq("account", profile);
            AsyncDbHandler asyncDbHandler = new AsyncDbHandler();
            folders = asyncDbHandler.queryBlocking(mFolderDao, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
        return NetworkUtils.containsFolder(folders, MailBoxFolder.FOLDER_ID_ALL_MAIL);
    }

    /**
     * Keeps the list order, so ids line up index by index with the pushes.
     */
    private static String[] getMailIds(List<NewMailPush> pushList) {
        String[] idsArray = new String[pushList.size()];
        for (int i = 0; i < pushList.size(); i++) {
            idsArray[i] = pushList.get(i).getMessageId();
        }
        return idsArray;

    }

	/**
	 * createOrUpdate inserts the push or overwrites the row with the same DAO id, so a repeated
	 * push replaces its earlier copy. The result is true only when the request reports a count of
	 * 1.
	 */
	private boolean insertPushIdDB(final NewMailPush push) {
        boolean result = false;
        try {
            AsyncDbHandler.CommonResponse response = mDbHandler.customRequestBlocking(mNotificationDao, new AsyncDbHandler.CustomRequest<NewMailPush, String>() {
                @Override
                public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao) {
                    try {
                        mNotificationDao.createOrUpdate(push);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return new AsyncDbHandler.CommonResponse<NewMailPush, String>(0);
                    }
                    return new AsyncDbHandler.CommonResponse<NewMailPush, String>(1);
                }
            });
            result = response.getCount() == 1;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Saves a minimal message built from the push (no recipients, normal priority, marked new) so
     * it can be shown before a full sync; createIfNotExists leaves an existing row with the same
     * id untouched.
     */
    private boolean insertMailInDB(final NewMailPush push) {
        boolean result = false;
        try {
            AsyncDbHandler.CommonResponse response = mDbHandler.customRequestBlocking(mMessageDao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
                @Override
                public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
                    try {
                        MailMessage message = new MailMessage();
                        message.setId(push.getMessageId());
                        message.setmFolder(push.getFolderId());
                        message.setAccountName(push.getProfileId());
                        message.setmDate(new Date(push.getTimestamp()));
                        message.setMFromFull(push.getSender());
                        message.setMToFull("");
                        message.setSubject(push.getSubject());
                        message.setSnippet(push.getSnippet());
                        message.setPriority(MailPriority.NORMAL);
                        message.setIsNew(true);
                        mMessageDao.createIfNotExists(message);
                    } catch (SQLException e) {
                        e.printStackTrace();
                        return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(0);
                    }
                    return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(1);
                }
            });
            result = response.getCount() == 1;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the account's stored pushes newest first, or an empty list when the query fails.
     */
    private List<NewMailPush> getPushList(String profile) {
        List<NewMailPush> pushes = new ArrayList<NewMailPush>();
        try {
            QueryBuilder<NewMailPush, String> builder = mNotificationDao.queryBuilder();
            builder.where().eq("profile_id", profile);
            builder.orderBy("time", false);
            // Only runs the query builder's prepare step; the blocking query below fetches the
            // rows.
            builder.prepare();
            pushes = mDbHandler.queryBlocking(mNotificationDao, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pushes;
    }

    /**
     * Same as the account query, limited to one folder; used to find which notifications a folder
     * clear removes.
     */
    private List<NewMailPush> getPushList(String profile, long folderId) {
        List<NewMailPush> pushes = new ArrayList<NewMailPush>();
        try {
            QueryBuilder<NewMailPush, String> builder = mNotificationDao.queryBuilder();
            builder.where().eq("profile_id", profile).and().eq("folder_id", folderId);
            builder.orderBy("time", false);
            builder.prepare();
            pushes = mDbHandler.queryBlocking(mNotificationDao, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pushes;
    }
    
    /**
     * Same query limited to one message; normally yields zero or one row.
     */
    private List<NewMailPush> getPushList(String profile, String messageId) {
        List<NewMailPush> pushes = new ArrayList<NewMailPush>();
        try {
            QueryBuilder<NewMailPush, String> builder = mNotificationDao.queryBuilder();
            builder.where().eq("profile_id", profile).and().eq("message_id", messageId);
            builder.orderBy("time", false);
            builder.prepare();
            pushes = mDbHandler.queryBlocking(mNotificationDao, builder);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return pushes;
    }

    /**
     * The rows are read before they are deleted so their notifications can still be cancelled;
     * reading afterwards would find nothing. The rebuild is silent, so removing notifications
     * never plays a sound.
     */
    private void handleDeleteNotification(final String profileId) {
        List<NewMailPush> pushList = getPushList(profileId);

        try {
            DeleteBuilder<NewMailPush, String> deleteBuilder = mNotificationDao.deleteBuilder();
            deleteBuilder.where().eq("profile_id", profileId);
            mDbHandler.deleteBlocking(mNotificationDao, deleteBuilder);
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InterruptedException e){
        	e.printStackTrace();
        }
        updateNotificationsBar(profileId, true, pushList);
    }

    /**
     * Clears only the pushes of one folder; the account's remaining pushes are redrawn by
     * updateNotificationsBar.
     */
    private void handleDeleteNotification(final String profileId, long folderId) {
        List<NewMailPush> pushList = getPushList(profileId, folderId);
        try {
            DeleteBuilder<NewMailPush, String> deleteBuilder = mNotificationDao.deleteBuilder();
            deleteBuilder.where().eq("profile_id", profileId).and().eq("folder_id", folderId);
            mDbHandler.deleteBlocking(mNotificationDao, deleteBuilder);
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
        updateNotificationsBar(profileId, true, pushList);
    }
    
    /**
     * Clears a single message's push and its stacked notification, then redraws the summary from
     * what is left.
     */
    private void handleDeleteNotification(final String profileId, String messageId) {
        List<NewMailPush> pushList = getPushList(profileId, messageId);
        try {
            DeleteBuilder<NewMailPush, String> deleteBuilder = mNotificationDao.deleteBuilder();
            deleteBuilder.where().eq("profile_id", profileId).and().eq("message_id", messageId);
            mDbHandler.deleteBlocking(mNotificationDao, deleteBuilder);
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
        	e.printStackTrace();
        }
        updateNotificationsBar(profileId, true, pushList);
    }
    
    /**
     * Rereads the account's pushes after any insert or delete and builds all notifications on this
     * worker thread, since building can query the database, sync folders and load avatars. For an
     * empty list both the stacking map and the summary stay null, and the posted runnable only
     * cancels.
     */
    private void updateNotificationsBar(final String profileId, final boolean silent,
    		final List<NewMailPush> deletedPushes) {
    	final List<NewMailPush> pushList = getPushList(profileId);
    	final Map<String, Notification> stackingPushes = pushList.isEmpty() ? null : getStackingNotifications(pushList);
    	final Notification summary = pushList.isEmpty() ? null : getSummaryNotification(pushList, silent);
    	final boolean hasOrdinalFolder = hasOrdinalFolder(pushList);
    	
    	UpdateNotificationBarMsg updateMsg = new UpdateNotificationBarMsg(pushList, deletedPushes, stackingPushes, profileId, hasOrdinalFolder, summary);
    	mHandler.post(updateMsg);
    }

    private PendingIntent getMailNotificationDeleteIntent(String profileId) {
        Intent cancelIntent = new Intent(getString(R.string.action_clear_notification));
        cancelIntent.putExtra(EXTRA_ACCOUNT_ID, profileId);
        // Request code is the account's hash, so each account has one dismiss intent, refreshed
        // with each rebuild.
        return PendingIntent.getBroadcast(this, profileId.hashCode(), cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Single messages open the message view and summaries open the folder view; both use the
     * account's hash as request code, and their different actions keep the two pending intents
     * apart.
     */
    private PendingIntent getMailNotificationClickIntent(NewMailPush push, boolean isSingleMessage) {
        String action = isSingleMessage
                ? getString(R.string.action_show_push_message)
                : getString(R.string.action_show_push_message_in_folder);

        Intent intentNotification = new Intent(action);
        // The label for the multiple case ends with a space; whatever reads flurry_on_create
        // receives it as written.
        intentNotification.putExtra("flurry_on_create", isSingleMessage ? "Push_Single" : "Push_Multiple ");
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentNotification.putExtra(
                "extra_mail_header_info",
                new MailViewFragment.PushMessageHeaderInfo(push));

        return PendingIntent.getActivity(this, push.getProfileId().hashCode(), intentNotification, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getErrorNotificationClickIntent(Context context, String profileId, long folderId) {
        Intent intentNotification = new Intent(context.getString(R.string.action_show_push_message_in_folder));
        intentNotification.setPackage(context.getPackageName());
        intentNotification.putExtra("flurry_on_create", "Push_TapOnError");
        intentNotification.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentNotification.putExtra("error_push", true);
        intentNotification.putExtra("profile_id", profileId);
        intentNotification.putExtra("folder_id", folderId);
        // The error_push, profile_id and folder_id extras tell the opened screen which account and
        // folder the error belongs to.
        return PendingIntent.getActivity(context, profileId.hashCode(), intentNotification, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private CharSequence getNotificationMultipleLine(String sender, String subject) {
        // Escaping first makes characters such as < and & in sender or subject show as text
        // instead of being read as markup by fromHtml. Example: "A<B>" becomes "A&lt;B&gt;" and
        // displays as "A<B>".
        sender = TextUtils.htmlEncode(sender);
        subject = TextUtils.htmlEncode(subject);
        return Html.fromHtml(getString(R.string.notification_multiple_line, sender, subject));
    }

    private CharSequence getNotificationSingleText(String subject, String snippet) {
        subject = TextUtils.htmlEncode(subject);
        snippet = TextUtils.htmlEncode(snippet);
        return Html.fromHtml(getString(R.string.notification_single_text, subject, snippet));
    }

    /**
     * The icon size is the smaller of the platform's large-icon height and width. A hidden sender
     * shows the app icon; otherwise the avatar for the first parsed address is loaded, falling
     * back to the default avatar when there is no address, no URL or no loaded image. The result
     * is scaled to size by size and cropped.
     */
    private Bitmap getAvatar(NewMailPush push) {
		int largeIconHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		int largeIconWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		int size = Math.min(largeIconHeight, largeIconWidth);
		Bitmap emailImageBig;
		if (BaseSettingsActivity.isSenderHidden(getApplicationContext())) {
			emailImageBig = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_app);
		} else {
			EmailAddress[] emailAddresses = EmailAddressParser.parse(push.getSender());
			if (emailAddresses != null && emailAddresses.length > 0) {
                ImageWorker imageLoader = ((MailApplication) getApplicationContext()).getImageLoader();
                String avatarUrl = AvatarUrlCreator.getUrl(this, emailAddresses[0].getEmail(), emailAddresses[0].getName(), size);
				if (!TextUtils.isEmpty(avatarUrl)) {
					emailImageBig = imageLoader.loadBitmap(new AvatarParams(avatarUrl), size, size,getApplicationContext());
					if (emailImageBig == null)
						emailImageBig = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
				} else {
					emailImageBig = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
				}
			} else {
				emailImageBig = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
			}
		}

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(emailImageBig, size, size, true);
		return getCroppedBitmap(resizedBitmap);
	}

    /**
     * On Lollipop and later a filled circle is drawn first and SRC_IN then keeps bitmap pixels
     * only inside it, giving a round avatar; older versions get the square image copied as is. The
     * radius uses the width, which equals the height for the square bitmaps getAvatar passes.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff000000;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        paint.setColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, bitmap.getWidth() / 2f, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    private static int getPushVisibility(Context context) {
        return BaseSettingsActivity.getNotificationVisibility(context).getVisibility();
    }

    /**
     * Shown in place of the notification where visibility hides content: just the private-text
     * title and the status-bar icon.
     */
    private static Notification getNotificationPublicVersion(Context context) {
        return new NotificationCompat.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.push_private_text))
                .setSmallIcon(R.drawable.ic_status_bar)
                .build();
    }

    /**
     * Runs 5000 ms after a notification with sound; compareAndSet from false to true only reopens
     * the throttle, so a reset that finds it already open changes nothing.
     */
    private static class WaitingTask extends TimerTask {
        @Override
        public void run() {
            realNotify.compareAndSet(false, true);
        }
    }

    private void addSoundAndVibrate(NotificationCompat.Builder b) {
        b.setDefaults(Notification.DEFAULT_LIGHTS);

		// The sound is a raw resource of this package, named by the stored notification-sound
		// setting.
		Uri defSoundPath = Uri.parse("android.resource://" + getPackageName() + "/raw/" + 
				BaseSettingsActivity.getNotificationSound(this));
        b.setSound(defSoundPath);
        if (BaseSettingsActivity.isVibrateEnabled(this)) {
            // Vibration pattern alternates off and on durations in milliseconds: start at once,
            // vibrate 200, pause 50, vibrate 500. An empty array gives no vibration.
            b.setVibrate(new long[] {0, 200, 50, 500});
        } else {
            b.setVibrate(new long[] {});
        }
    }

    /**
     * Starts this service with the delete action and a folder id, which onHandleIntent routes to
     * the per-folder clear.
     */
    public static void clearNotification(Context context, final String profileId, final long folderId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETE_NOTIFICATIONS);
        intent.putExtra(EXTRA_ACCOUNT_ID, profileId);
        intent.putExtra(EXTRA_FOLDER_ID, folderId);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Sends a message id, which onHandleIntent checks first and routes to the single-message
     * clear.
     */
    public static void clearNotification(Context context, final String profileId, final String messageId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETE_NOTIFICATIONS);
        intent.putExtra(EXTRA_ACCOUNT_ID, profileId);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Sends only the account, so onHandleIntent clears every stored push of that account.
     */
    public static void clearNotification(Context context, final String profile) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETE_NOTIFICATIONS);
        intent.putExtra(EXTRA_ACCOUNT_ID, profile);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void clearActionErrorNotification(Context context, String account) {
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Cancelled without a tag, matching the untagged notify in showErrorNotification.
        nm.cancel(getErrorNotificationId(account));
    }

    /**
     * Cancels the account's previous error notification before posting, so each account has at
     * most one; tapping it opens the folder view with the error extras.
     */
    public static void showErrorNotification(Context context, String header, String message, String profile, long folderId) {
        clearActionErrorNotification(context, profile);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Bitmap avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_app);

        builder.setContentTitle(header)
                .setContentText(message)
                .setContentIntent(getErrorNotificationClickIntent(context, profile, folderId))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setLights(Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT)
                .setVisibility(getPushVisibility(context))
                .setPublicVersion(getNotificationPublicVersion(context));
        if (avatar != null)
            builder.setLargeIcon(avatar);
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        nm.notify(getErrorNotificationId(profile), builder.build());
    }

}
