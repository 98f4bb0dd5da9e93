/*
 * Asks the mail server whether it still holds this device's current push token and registers the
 * push transport again when it does not. The check runs only while the transport is registered and
 * a network is available. The static helpers schedule or cancel a repeating inexact alarm that
 * fires this service. The nested RegistrationListener links that schedule to transport events: it
 * starts checks on registration, including at once if the transport is already registered when the
 * listener is built, and stops them on unregistration.
 */
package ru.pelraro.util.push;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.f;
import com.my.mail.R;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.TokenCheckCommand;
import ru.pelraro.util.NetworkUtils;

//проверяет, сохранён ли текущий токен на почтовом сервере
public class PushTokenChecker extends IntentService{

    public PushTokenChecker() {
        super("PushTokenChecker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MailApplication application = (MailApplication) getApplicationContext();
        PushMessagesTransport pushMessagesTransport = application.getPushTransport();
        // Both conditions must hold; otherwise the intent is dropped with no server call, and the
        // next alarm tries again.
        if (pushMessagesTransport.isRegistered() && NetworkUtils.isNetworkAvailable(application)){
            if (!isSameTokenStoredOnServer()){
                f.a("Push_TokenCheckerWorks");
                pushMessagesTransport.register();
            }
        }
    }

    /**
     * Returns true only if the command status is OK, the command was not cancelled and the OK data
     * reports the same token. Any failed or cancelled check therefore counts as a mismatch, so
     * onHandleIntent calls register() again.
     */
    private boolean isSameTokenStoredOnServer() {
        TokenCheckCommand command = new TokenCheckCommand(getApplicationContext());
        CommandResult result = command.execute();
        return ServerCommandBase.statusOK(result) && !command.isCancelled()
                && command.getOkData(result).isSameToken();
    }

    private static void startChecking(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context.getString(R.string.action_push_token_check));
        PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
        long interval = BaseSettingsActivity.getCheckInterval(context);
        // The trigger time is absolute elapsed time since boot, so once uptime exceeds the
        // interval the first check is due at once. ELAPSED_REALTIME alarms do not wake a sleeping
        // device.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, interval, interval , pi);
    }

    private static void cancelChecking(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, PushTokenChecker.class), 0);
        am.cancel(pi);
    }

    public static class RegistrationListener implements PushMessagesTransport.RegistrationListener {

        private final Context mContext;

        /**
         * Calling onRegistered here starts the checks even when registration finished before this
         * listener existed.
         */
        public RegistrationListener(Context mContext, PushMessagesTransport transport) {
            this.mContext = mContext;
            if (transport.isRegistered()){
                onRegistered();
            }
        }

        @Override
        public void onRegistered() {
            startChecking(mContext);
        }

        @Override
        public void onCannotRegister(Exception e) {
        }

        @Override
        public void onUnregistered() {
            cancelChecking(mContext);
        }

        @Override
        public void onCannotUnregister(Exception e) {
        }
    }
}
