/*
 * Hands a new-mail push to the prefetcher. putPushMessage copies the push's fields into the
 * extras, and handleEvent rebuilds a NewMailPush from them and calls onPush.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;

public class PushPrefetcherEventHandler extends PrefetcherEventHandler {

  public PushPrefetcherEventHandler(final Account account,
                                    final Prefetcher prefetcher,
                                    final Bundle extras) {
    super(account, prefetcher, extras);
  }

  @Override
  void handleEvent() {
    final NewMailPush push = getPush();
    getPrefetcher().onPush(push);
  }

  private NewMailPush getPush() {
      // The rebuilt push gets the profile id, sender, message id and folder id. The event id
      // stored by putPushMessage is not read back here.
      final NewMailPush push = new NewMailPush();
      push.setProfileId(getExtras().getString("EXTRA_KEY_PROFILE_ID"));
      push.setSender(getExtras()
              .getString("EXTRA_KEY_SENDER"));
      push.setMessageId(getExtras().getString("EXTRA_KEY_MESSAGE_ID"));
      // This key is shared with PrefetcherEventHandler.putFolderId, so getFolderId also reads the
      // push's folder. A missing value reads as 0L.
      push.setFolderId(getExtras()
              .getLong("EXTRA_KEY_FOLDER_ID"));
      return push;
  }

  public static void putPushMessage(Bundle bundle, PushMessage push) {
      // Each cast requires the push to be a NewMailPush; any other PushMessage type throws
      // ClassCastException before anything is written.
      bundle.putInt("EXTRA_KEY_EVENT_ID", ((NewMailPush) push).getEventId());
      bundle.putString("EXTRA_KEY_PROFILE_ID", ((NewMailPush) push).getProfileId());
      bundle.putString("EXTRA_KEY_SENDER", ((NewMailPush) push).getSender());
      bundle.putString("EXTRA_KEY_MESSAGE_ID", ((NewMailPush) push).getMessageId());
      bundle.putLong("EXTRA_KEY_FOLDER_ID", ((NewMailPush) push).getFolderId());
  }
}
