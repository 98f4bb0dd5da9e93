/*
 * Forwards each received push message by starting the service Intent the message builds, and skips
 * messages that yield no Intent.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

public class ProcessPushMessageInServiceListener implements PushMessagesTransport.MessageListener {

    private Context mContext;

    public ProcessPushMessageInServiceListener(Context context) {
        mContext = context;
    }

    @Override
    public void onPushMessageReceived(PushMessage message) {

        Intent intent = message.getIntent(mContext);
        if (intent != null) {
            mContext.startService(intent);
        }
    }
}
