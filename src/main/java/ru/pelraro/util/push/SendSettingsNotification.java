/*
 * Shows the progress of sending push settings in the status bar under a single notification id.
 * Each call therefore replaces or removes whatever the previous call showed.
 */
package ru.pelraro.util.push;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.my.mail.R;

/**
 * Status-bar notification while the push settings are sent: in progress, then removed when they are
 * sent, or a failure note.
 */
public class SendSettingsNotification {

    private static final int NOTIFICATION_ID = 0x20000001;
    private final Context mContext;

    public SendSettingsNotification(Context context) {
        mContext = context;
    }

    public void showSendStarted() {
        // setProgress(0, 0, true) gives an endless progress bar, and setOngoing keeps the user
        // from swiping it away while sending.
        show(new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(mContext.getString(R.string.push_settings_sending)).setProgress(0, 0, true).setOngoing(true));
    }

    public void showSendOK() {
        getManager().cancel(NOTIFICATION_ID);
    }

    public void showSendFail() {
        // setAutoCancel removes the failure note when the user taps it.
        show(new NotificationCompat.Builder(mContext).setSmallIcon(R.drawable.ic_status_bar)
                .setContentTitle(mContext.getString(R.string.push_settings_failed)).setAutoCancel(true));
    }

    private void show(NotificationCompat.Builder builder) {
        getManager().notify(NOTIFICATION_ID, builder.build());
    }

    private NotificationManager getManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
