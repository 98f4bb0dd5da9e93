/*
 * Static helpers that start SendSettingsService with one of its three actions and the matching
 * extras. The EXTRA_ keys here are package-private and shared with the service, which reads the
 * profile and the receiver by these names.
 */
package ru.pelraro.util.push;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

@Log.LogConfig(level = Log.Level.V, tag = "SettingsUtil")
public class SettingsUtil {

    private final static Log LOG = Log.forClass(SettingsUtil.class);

    static final String EXTRA_MAIL_PROFILE = "mailProfile";
    static final String EXTRA_PUSH_ENABLED = "push_enabled_in_settings";
    static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    static final String EXTRA_SETTINGS_SOCIAL_FILTER_CHANGED = "settings_social_filter_changed";
    static final String EXTRA_SETTINGS_PUSH_CHANGED = "settings_push_changed";

    /**
     * The service's register branch does not read this profile; it sends settings for all
     * accounts.
     */
    public static void registerAccount(Context context, MailboxProfile profile) {
        Intent intent = new Intent(context, SendSettingsService.class);
        intent.setAction(SendSettingsService.ACTION_REGISTER_ACCOUNT);
        intent.putExtra(EXTRA_MAIL_PROFILE, profile);
        context.startService(intent);
    }

    /**
     * The profile must be non-null, because the service calls getLogin on it.
     */
    public static void unregisterAccount(Context context, MailboxProfile profile) {
        Intent intent = new Intent(context, SendSettingsService.class);
        intent.setAction(SendSettingsService.ACTION_UNREGISTER_ACCOUNT);
        intent.putExtra(EXTRA_MAIL_PROFILE, profile);
        context.startService(intent);
    }

    /**
     * The receiver may be null; the service checks for null before each callback.
     */
    public static void sendSettingsAllAccounts(Context context, boolean pushEnabled, ResultReceiver receiver) {
        Intent intent = new Intent(context, SendSettingsService.class);
        intent.setAction(SendSettingsService.ACTION_SEND_SETTINGS_FOR_ALL_ACCOUNTS);
        intent.putExtra(EXTRA_PUSH_ENABLED, pushEnabled);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);
        context.startService(intent);
    }
}
