/*
 * Turns an incoming new-mail push into a sync request for the account the push names. Pushes of
 * any other type are ignored, as are pushes for a profile missing from either the Android
 * AccountManager or the application's data manager. The push and an event type of PUSH are packed
 * into a Bundle, which goes to the data manager's requestSync, so the sync side can tell a push
 * event from other sync events.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.MailApplication;
import ru.pelraro.syncadapter.prefetcher.PushPrefetcherEventHandler;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;
import ru.pelraro.util.push.PushMessagesTransport;

public class PrefetcherPushListener implements PushMessagesTransport.MessageListener {

    private Context mContext;

    public PrefetcherPushListener(Context context) {
        mContext = context;
    }

    private static boolean isAccountExistInDataManager(String profileId, Context context) {
        return ((MailApplication) context.getApplicationContext()).getDataManager().getAccount(profileId) != null;
    }

    @Override
    public void onPushMessageReceived(PushMessage message) {
        if(message instanceof NewMailPush) {
            if (PrefetcherStateListener.isAccountExistInAccountManager(mContext, message.getProfileId()) && isAccountExistInDataManager(message.getProfileId(), mContext)) {
                // Rebuilds the Android Account from the profile id, using the account type string
                // given here; this account is the target of the sync request.
                Account account = new Account(message.getProfileId(), "com.my.mail");
                Bundle pushBundle = new Bundle();
                PrefetcherStateListener.setEventType(PrefetcherStateListener.PrefetcherEvent.PUSH, pushBundle);
                PushPrefetcherEventHandler.putPushMessage(pushBundle, message);
                ((MailApplication) mContext.getApplicationContext()).getDataManager()
                        .requestSync(account, "com.my.mailbox.content", pushBundle);
            }
        }
    }

}
