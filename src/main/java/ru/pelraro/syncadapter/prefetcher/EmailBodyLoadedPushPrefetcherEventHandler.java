/*
 * Tells the prefetcher that an email body has been loaded. putMailId stores the mail id string in
 * the extras, and handleEvent passes it to onEmailBodyLoaded.
 */
package ru.pelraro.syncadapter.prefetcher;

import android.accounts.Account;
import android.os.Bundle;

import ru.pelraro.mailbox.content.impl.Prefetcher;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.D, tag = "EmailBodyLoadedPushPrefetcherEventHandler")
public class EmailBodyLoadedPushPrefetcherEventHandler extends PrefetcherEventHandler {
  private final static Log log = Log.forClass(EmailBodyLoadedPushPrefetcherEventHandler.class);

  public EmailBodyLoadedPushPrefetcherEventHandler(final Account account,
                                                   final Prefetcher prefetcher,
                                                   final Bundle extras) {
    super(account, prefetcher, extras);
  }

  @Override
  void handleEvent() {
    // If the key is absent, getString returns null, and that null is passed on to the prefetcher
    // unchanged.
    final String mailId = getExtras().getString("EXTRA_KEY_MAIL_ID");

    getPrefetcher().onEmailBodyLoaded(mailId);
  }

  public static void putMailId(Bundle bundle, String mailId) {
    bundle.putString("EXTRA_KEY_MAIL_ID", mailId);
  }
}
