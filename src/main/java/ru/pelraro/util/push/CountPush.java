/*
 * Carries two unread counts for one account from a push. getIntent wraps the message itself as the
 * Serializable extra "pushMessage" for the action ru.pelraro.service.UpdateNotificationTask.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;

/**
 * A push with the unread counts: of all accounts and of the push's account.
 */
public class CountPush extends PushMessage {
    private final String mProfileId;
    private final int mCounter;
    private final int mCounterAccount;

    public CountPush(String profileId, int counter, int counterAccount) {
        mProfileId = profileId;
        mCounter = counter;
        mCounterAccount = counterAccount;
    }

    @Override
    public String getProfileId() {
        return mProfileId;
    }

    public int getCounter() {
        return mCounter;
    }

    public int getCounterAccount() {
        return mCounterAccount;
    }

    @Override
    public Intent getIntent(Context context) {
        // setPackage limits the intent to this app's own package, so only a component of this app
        // can receive it.
        return new Intent("ru.pelraro.service.UpdateNotificationTask").setPackage(context.getPackageName())
                .putExtra("pushMessage", this);
    }
}
