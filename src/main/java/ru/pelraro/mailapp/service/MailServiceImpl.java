/*
 * Carries out mail actions sent by intent (mark read, flag, spam, move to trash or all-mail, and a
 * one-message text reply) through the app's DataManager, as a started service that refuses
 * binding. onStartCommand passes each intent to handleIntent, which checks the extras, clears the
 * account's notification and builds an event. runAccessEvent records the event in the watcher,
 * attaches this service to it and hands it to the accessor. When an event's command completes it
 * reports to onEventFinished, and the service stops once no events remain; auth and folder denials
 * become error notifications.
 */
package ru.pelraro.mailapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.AbstractCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessEvent;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DetachableWatcher;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SimpleAccessorWrapper;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.ShowNotificationTask;

@Log.LogConfig(tag = "MailServiceImpl", level = Log.Level.D)
public class MailServiceImpl extends Service implements AccessibilityErrorDelegate {

    private static final Log LOG = Log.forClass(MailServiceImpl.class);
    /**
     * Events still running; its size decides when the service stops, and onDestroy detaches it.
     */
    private final DetachableWatcher<MailServiceImpl> watcher = new DetachableWatcher<>();

    /**
     * False before onCreate and after onDestroy; while false, runAccessEvent drops every new event
     * silently.
     */
    private boolean active;
    /**
     * Overwritten on every start, so onEventFinished always passes the most recent id to
     * stopSelf(int).
     */
    private int lastStartId;
    private DataManager dataManager;
    private SimpleAccessor accessor;

    @Override
    public void onCreate() {
        super.onCreate();
        dataManager = ((MailApplication) getApplication()).getDataManager();
        accessor = new SimpleAccessorWrapper(new SimpleAccessor(this, dataManager));
        active = true;
    }

    private void runAccessEvent(AccessEvent<MailServiceImpl> accessEvent) {
        // The order matters: the event is recorded before it runs so that onEventFinished can
        // remove it, and it is attached before access so that its access method finds getService()
        // non-null.
        if (active) {
            watcher.add(accessEvent);
            accessEvent.onAttach(this);
            accessor.access(accessEvent, accessEvent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        // A null intent carries no action or extras, so nothing runs and only this start id is
        // stopped.
        if (intent == null) {
            stopSelf(startId);
        } else {
            handleIntent(intent);
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start intents are still pending.
        return START_NOT_STICKY;
    }

    private void handleIntent(Intent intent) {
        // The account is checked first, so an empty one throws before the notification is touched,
        // while an unknown action or missing mails throws only after it has been cleared.
        String account = getAccount(intent);
        ShowNotificationTask.clearNotification(this, account);

        final String action = intent.getAction();

        if ("ru.pelraro.mailapp.service.MARK_READ_MAIL".equals(action)) {
            markAsRead(account, getMails(intent));
        } else if ("ru.pelraro.mailapp.service.REMOVE_MAIL".equals(action)) {
            removeMail(account, getMails(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_FLAG_MAIL".equals(action)) {
            markAsFlagged(account, getMails(intent));
        } else if ("ru.pelraro.mailapp.service.MARK_SPAM_MAIL".equals(action)) {
            markAsSpam(account, getMails(intent));
        } else if ("ru.pelraro.mailapp.service.ARCHIVE_MAIL".equals(action)) {
            archiveMail(account, getMails(intent));
        } else if ("ru.pelraro.mailapp.service.REPLY_MAIL".equals(action)) {
            replyMail(intent, account);
        } else {
            throw new IllegalArgumentException("unknown action in intent " + action);
        }
    }

    private void replyMail(Intent intent, String account) {
        String[] mails = getMails(intent);
        // getMails has already rejected zero ids, so this check turns away only requests with two
        // or more.
        if (mails.length != 1) {
            throw new IllegalArgumentException("Can reply only 1 message, mails.length=" + mails.length);
        }
        String replyText = getReplyText(intent);
        // Empty text, including the "" returned when no remote input is attached, runs no event.
        if (!TextUtils.isEmpty(replyText)) {
            replyMailText(account, mails[0], replyText);
        }
    }

    private String getAccount(Intent intent) {
        String account = intent.getStringExtra("account");
        // TextUtils.isEmpty rejects both a missing extra (null) and an empty string.
        if (TextUtils.isEmpty(account)) {
            throw new IllegalArgumentException("Empty account in intent " + intent);
        }
        return account;
    }

    private String[] getMails(Intent intent) {
        String[] mails = intent.getStringArrayExtra("mails");
        if (mails == null || mails.length == 0) {
            throw new IllegalArgumentException("Empty mails array in intent " + intent);
        }
        return mails;
    }

    private static String getReplyText(Intent intent) {
        String replyString = "";
        // Reads the text entered through the notification's remote input; without results the
        // empty default is returned.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            CharSequence reply = remoteInput.getCharSequence("extra_voice_reply");
            replyString = reply.toString();
        }
        return replyString;
    }

    void onEventFinished(AccessEvent<MailServiceImpl> event) {
        watcher.remove(event);
        // The service stops only when the last outstanding event finishes: with two events
        // running, the first completion leaves size 1 and the service keeps going.
        if (watcher.size() == 0) {
            stopSelf(lastStartId);
        }
    }

    DataManager getDataManager() {
        return dataManager;
    }

    public void removeMail(String account, String... mails) {
        Flurry.logPushDelete();
        // Deleting is a move to the trash folder, not a direct removal.
        runAccessEvent(new MoveMailEvent(account, MailBoxFolder.FOLDER_ID_TRASH, mails));
    }

    public void markAsRead(final String account, String... mails) {
        // Only reads of more than one message are logged, as mark-all-read.
        if (mails.length > 1) {
            Flurry.logPushMarkAllRead();
        }
        // Marking read is expressed as clearing the unread mark.
        runAccessEvent(new MarkFlagEvent(account, MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, mails));
    }

    public void markAsFlagged(String account, String... mails) {
        runAccessEvent(new MarkFlagEvent(account, MarkMessageCommand.MARK_OPERATION.FLAG_SET, mails));
    }

    public void markAsSpam(String account, String... mails) {
        runAccessEvent(new MarkSpamEvent(account, mails));
    }

    public void archiveMail(String account, String... mails) {
        // Archiving is a move to the all-mail folder.
        runAccessEvent(new MoveMailEvent(account, MailBoxFolder.FOLDER_ID_ALL_MAIL, mails));
    }

    public void replyMailText(String account, String mailId, String text) {
        Flurry.logPushReplyWear();
        runAccessEvent(new ReplyMailEvent(account, mailId, text));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAuthAccessDenied(String login, AccessCallBack accessCallBack) {
        String message = getString(R.string.notification_error_title);
        String description = getString(R.string.notification_error_need_login);
        Flurry.logPushLoginRequired();
        // No folder applies to a login denial, so 0L fills the argument that the folder path fills
        // with folder.getId().
        ShowNotificationTask.showErrorNotification(this, message, description, login, 0L);
    }

    @Override
    public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack accessCallBack) {
        String message = getString(R.string.notification_error_title);
        String description = getString(R.string.notification_error_need_open_folder);
        Flurry.logPushFolderPassRequired();
        ShowNotificationTask.showErrorNotification(this, message, description, folder.getAccountName(), folder.getId());
    }

    @Override
    public void onDestroy() {
        // Cleared first so that no new event starts during teardown; a detached event's
        // getService() returns null, which is why BaseMailEvent checks it.
        active = false;
        watcher.detach();
        super.onDestroy();
    }

    /**
     * Forwards denials and completion to the attached service, and skips each callback once the
     * event has been detached.
     */
    abstract static class BaseMailEvent extends ServiceAccessEvent<MailServiceImpl> {

        @Override
        public void onAuthAccessDenied(String login, AccessCallBack accessCallBack) {
            if (getService() != null) {
                getService().onAuthAccessDenied(login, accessCallBack);
            }
        }

        @Override
        public void onFolderAccessDenied(MailBoxFolder folder, AccessCallBack accessCallBack) {
            if (getService() != null) {
                getService().onFolderAccessDenied(folder, accessCallBack);
            }
        }

        @Override
        public void onCommandComplete(AbstractCommand command) {
            if (getService() != null) {
                // Completion is what lets the service remove the event from its watcher and
                // eventually stop.
                getService().onEventFinished(this);
            }
        }
    }

    static class ReplyMailEvent extends BaseMailEvent {

        private final String account;
        private final String mailId;
        private final String replyText;

        ReplyMailEvent(String account, String mailId, String replyText) {
            this.account = account;
            this.mailId = mailId;
            this.replyText = replyText;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // No null check on getService() here, because runAccessEvent attaches the service
            // before it calls access.
            getService().getDataManager().replyMailMessage(accessCallBackHolder, account, mailId, replyText, this);
        }
    }


    static class MarkSpamEvent extends BaseMailEvent {
        private final String account;
        private final String[] mailIds;

        MarkSpamEvent(String account, String... mailIds) {
            this.account = account;
            this.mailIds = mailIds;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            getService().getDataManager().markAsSpam(accessCallBackHolder, this, account, mailIds);
        }
    }


    static class MoveMailEvent extends BaseMailEvent {

        private final String account;
        private final long folderId;
        private final String[] mailIds;

        MoveMailEvent(String account, long folderId, String... mailIds) {
            this.account = account;
            this.folderId = folderId;
            this.mailIds = mailIds;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // folderId is the destination: trash for removeMail, all-mail for archiveMail.
            getService().getDataManager().moveMail(accessCallBackHolder, account, folderId, this, mailIds);
        }

    }

    static class MarkFlagEvent extends BaseMailEvent {

        private final String account;
        private final MarkMessageCommand.MARK_OPERATION operation;
        private final String[] mailIds;

        MarkFlagEvent(String account, MarkMessageCommand.MARK_OPERATION operation, String... mailIds) {
            this.account = account;
            this.mailIds = mailIds;
            this.operation = operation;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // operation selects the change: UNREAD_UNSET for markAsRead, FLAG_SET for
            // markAsFlagged.
            getService().getDataManager().markMail(accessCallBackHolder, this, account, operation, mailIds);
        }
    }
}
