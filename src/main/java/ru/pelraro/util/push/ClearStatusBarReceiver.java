/*
 * Receives a broadcast and hands the account id from its "account_id" extra to
 * ShowNotificationTask.clearNotification.
 */
package ru.pelraro.util.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "ClearStatusBarReceiver")
public class ClearStatusBarReceiver extends BroadcastReceiver {

    private static final Log LOG = Log.forClass(ClearStatusBarReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra yields null when the extra is missing, and that null is passed on
        // unchanged.
        final String accountId = intent.getStringExtra("account_id");
        ShowNotificationTask.clearNotification(context, accountId);
    }
}
