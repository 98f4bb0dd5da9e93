/*
 * Turns the extras of a GCM intent into a PushMessage chosen by the type extra; every value
 * arrives as a string. Missing extras or an unknown type give null.
 */
package ru.pelraro.util.push.gcm;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.util.push.CountPush;
import ru.pelraro.util.push.DeleteNotificationPush;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.PushMessage;

/**
 * Reads a GCM message: its "type" is "new_mail", "counter" or "delete"; the other extras carry the
 * account ("account") and the message's fields.
 */
class PushProcessor {

	static PushMessage makePushMessage(Intent intent) {
		final Bundle extras = intent.getExtras();
		if (extras == null) {
			return null;
		}
		final String type = extras.getString("type");
		final String account = extras.getString("account");
		if ("new_mail".equals(type)) {
			// Each flag is true only for the string "1"; a missing flag is false.
			return new NewMailPush(account, extras.getString("message_id"), parseLong(extras.getString("folder_id")),
					extras.getString("sender"), extras.getString("subject"), extras.getString("snippet"),
					parseLong(extras.getString("time")), "1".equals(extras.getString("has_attachments")),
					"1".equals(extras.getString("important")), (int) parseLong(extras.getString("counter")),
					(int) parseLong(extras.getString("counter_account")));
		} else if ("counter".equals(type)) {
			return new CountPush(account, (int) parseLong(extras.getString("counter")),
					(int) parseLong(extras.getString("counter_account")));
		} else if ("delete".equals(type)) {
			return new DeleteNotificationPush(account, extras.getString("message_id"));
		}
		return null;
	}

	/**
	 * Null or a non-number gives 0: "42" gives 42, while "abc" or a missing extra gives 0.
	 * Counters are parsed as long and then cast to int.
	 */
	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
