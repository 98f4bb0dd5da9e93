/*
 * Reuses PushSettingsCommand's POST, but builds the settings from this one account's profile and
 * the given device id, with false as the flag.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collections;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * Turns push off on the server for one account of this device.
 */
public class RemovePushSettingsCmd extends PushSettingsCommand {

    public RemovePushSettingsCmd(Context context, Params params) {
        // super must be the first statement, so the settings are built inline from params; the
        // Params object is not kept.
        super(context, new MultiAccountSettings(context, false, params.deviceId,
                Collections.singletonList(params.getMailboxContext().getProfile())));
    }

    public static class Params extends MailboxParams {
        private final String deviceId;

        public Params(MailboxContext mailboxContext, String deviceId) {
            super(mailboxContext);
            this.deviceId = deviceId;
        }
    }
}
