/*
 * Sends push settings to the server for all stored accounts in one command, or removes one
 * account's settings. It reports progress through an optional ResultReceiver, a notification and
 * two shared preference flags. onCreate builds the database handler, profile DAO and notification
 * helper that later intents use, and IntentService handles intents one at a time on a worker
 * thread. The register and send-all actions both send settings for every profile. The nested
 * NotificationServiceSendSettings refreshes one account's token and then queues a send-all.
 */
package ru.pelraro.util.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.deviceinfo.GoogleAuthStrategy;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MultiAccountPushCommand;
import ru.pelraro.mailbox.cmd.server.RemovePushSettingsCmd;
import ru.pelraro.mailbox.cmd.server.TokenAuthCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SendSettingsService")
public class SendSettingsService extends IntentService {

    private final static Log LOG = Log.forClass(SendSettingsService.class);

    public static final String ACTION_REGISTER_ACCOUNT = "register_account";
    public static final String ACTION_UNREGISTER_ACCOUNT = "unregister_account";
    public static final String ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS = "send_all_accounts_settings";

    public static final String EXTRA_LOGIN = "extra_login";

    private AsyncDbHandler mDbHandler;
    private Dao<MailboxProfile, String> mProfileDao;

    private SendSettingsNotification mSendSettingsNotification;

    public SendSettingsService() {
        super("SendSettingsService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mDbHandler = new AsyncDbHandler();
        mProfileDao = MailContentProvider.getAccountDao(this);
        mSendSettingsNotification = new SendSettingsNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gives a null action, which matches no branch, so nothing is done.
        final String action = intent == null ? null : intent.getAction();
        if (ACTION_REGISTER_ACCOUNT.equals(action)) {
            // Registering ignores the profile extra and sends settings for all accounts, with no
            // receiver.
            onSendSettingsForAllAccounts(null);
        } else if (ACTION_UNREGISTER_ACCOUNT.equals(action)) {
            MailboxProfile profile = (MailboxProfile) intent.getSerializableExtra(SettingsUtil.EXTRA_MAIL_PROFILE);
            onUnregisterAccount(profile);
        } else if (ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS.equals(action)) {
            ResultReceiver receiver = intent.getParcelableExtra(SettingsUtil.EXTRA_RESULT_RECEIVER);
            onSendSettingsForAllAccounts(receiver);
        }
    }

    /**
     * When the token command calls onDone, a new send-all intent is queued with push enabled and
     * no receiver.
     */
    private static void refreshTokenAndSendSettings(final Context context, MailboxProfile profile) {
        new TokenAuthCommand(context, new TokenAuthCommand.TokenAuthParams(profile.getLogin(), "ru.pelraro")){
            @Override
            protected void onDone() {
                SettingsUtil.sendSettingsAllAccounts(context, true, null);
            }
        }.execute();
    }

    private boolean onUnregisterAccount(MailboxProfile profile) {
        boolean success = false;
        RemovePushSettingsCmd.Params params = new RemovePushSettingsCmd.Params(new
                BaseMailboxContext(profile), new GoogleAuthStrategy().computeDeviceId(this));
        RemovePushSettingsCmd cmd = new RemovePushSettingsCmd(getApplicationContext(), params);
        // On failure, the login is added to PushDataStorage with a null value. On success, its
        // entry is removed and true is returned. The caller discards this result.
        if (settingsNotSent(cmd.execute())) {
            final String login = profile.getLogin();
            PushDataStorage.add(getApplicationContext(), login, null);
        } else {
            PushDataStorage.remove(getApplicationContext(), profile.getLogin());
            success = true;
        }
        return success;
    }

    /**
     * DataResult or OptionalResult counts as failure. Any other result, including null, counts as
     * sent.
     */
    private static boolean settingsNotSent(Object result) {
        return result instanceof CommandResult.DataResult
                || result instanceof CommandResult.OptionalResult;
    }

    private void onSendSettingsForAllAccounts(ResultReceiver receiver) {
        boolean success = false;
        try {
            QueryBuilder<MailboxProfile, String> queryBuilder = mProfileDao.queryBuilder();
            // Blocks the worker thread until the query finishes.
            List<MailboxProfile> profiles = mDbHandler.queryBlocking(mProfileDao, queryBuilder);
            // Runs only after the query succeeds. If the query throws, finally still reports
            // failure without a prior start callback.
            onSendStart(receiver);
            if (profiles.size() > 0) {
                // The first profile's context runs one command that covers every profile. With an
                // empty list, success stays false and failure is reported.
                MailboxProfile profile = profiles.get(0);
                BaseMailboxContext context = new BaseMailboxContext(profile);
                MultiAccountPushCommand command = new MultiAccountPushCommand(getApplicationContext(), context, profiles);
                command.execute();
                success = !settingsNotSent(command.getResult());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            // Other exceptions propagate, but finally still reports failure, because success is
            // set only after the command finishes.
            e.printStackTrace();
        } finally {
            if (success) {
                onSendSuccess(receiver);
            } else {
                onSendFail(receiver);
            }
        }
    }

    private void onSendStart(ResultReceiver receiver) {
        // Receivers tell the phases apart by this code and by the ones sent in onSendFail and
        // onSendSuccess.
        sendCallback(receiver, 111);
        mSendSettingsNotification.showSendStarted();
        saveSendSettingInProcess(true);
    }

    private void onSendFail(ResultReceiver receiver) {
        // Only failure sets "state_need_restored"; nothing in this class clears it.
        PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().
                putBoolean("state_need_restored", true).commit();
        sendCallback(receiver, 133);
        mSendSettingsNotification.showSendFail();
        saveSendSettingInProcess(false);
    }

    private void onSendSuccess(ResultReceiver receiver) {
        sendCallback(receiver, 122);
        mSendSettingsNotification.showSendOK();
        saveSendSettingInProcess(false);
    }

    private void sendCallback(ResultReceiver receiver, int code) {
        if (receiver != null) {
            receiver.send(code, null);
        }
    }

    /**
     * "send_settings_inprogress" is true from onSendStart until success or failure. commit writes
     * synchronously, which is acceptable on the worker thread.
     */
    private void saveSendSettingInProcess(boolean state) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("send_settings_inprogress", state);
        editor.commit();
    }

    public static class NotificationServiceSendSettings extends IntentService {

        public NotificationServiceSendSettings() {
            super("NotificationServiceSendSettings");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String login = intent.getStringExtra(EXTRA_LOGIN);
            // An unknown login gives a null profile, and the intent is ignored.
            MailboxProfile profile = ((MailApplication) getApplicationContext()).getDataManager().getAccount(login);
            if (profile != null) {
                refreshTokenAndSendSettings(this, profile);
            }
        }
    }

}
