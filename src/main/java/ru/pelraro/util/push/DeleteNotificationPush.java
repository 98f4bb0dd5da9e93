/*
 * Names one message of one account whose notification is to be removed. getIntent sends the
 * message itself, as the Serializable extra "pushMessage", to the action
 * ru.pelraro.service.DeleteMessageNotificationTask within this app's package.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

/**
 * A push saying that a message was read or removed elsewhere, so its notification goes away.
 */
public class DeleteNotificationPush extends PushMessage {
    private final String mProfileId;
    private final String mMessageId;

    public DeleteNotificationPush(String profileId, String messageId) {
        mProfileId = profileId;
        mMessageId = messageId;
    }

    @Override
    public String getProfileId() {
        return mProfileId;
    }

    /**
     * Identifies which of the account's notifications is to be removed.
     */
    public String getMessageId() {
        return mMessageId;
    }

    @Override
    public Intent getIntent(Context context) {
        return new Intent("ru.pelraro.service.DeleteMessageNotificationTask").setPackage(context.getPackageName())
                .putExtra("pushMessage", this);
    }
}
