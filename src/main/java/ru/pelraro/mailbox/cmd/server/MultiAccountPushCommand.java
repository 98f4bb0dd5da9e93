/*
 * Registers push notifications for several accounts in two chained steps. First, a push id request
 * runs. When it finishes, its onDone reads the push transport's current token and builds
 * MultiAccountSettings from the notification settings, that token and the profile list. It then
 * appends a PushSettingsCommand to this command. The settings command's result becomes the result
 * of the whole command, and a "notifications" analytics event is tracked once.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.MailboxCommandBase;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.push.MultiAccountSettings;

public class MultiAccountPushCommand extends MailboxCommandBase {

    /**
     * A non-static inner class, so onDone can append to the enclosing MultiAccountPushCommand and
     * set its result.
     */
    private class PushRegistrationCommand extends PushIdCommand {

        private final List<MailboxProfile> profiles;

        public PushRegistrationCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
            super(context, new MailboxParams(mailboxContext));
            this.profiles = profiles;
        }
        @Override
        protected void onDone() {
            // The token is read only once the push id request has completed, not when the command
            // is built.
            String token = ((MailApplication)getContext().getApplicationContext()).getPushTransport().getToken();
            MultiAccountSettings settings = new MultiAccountSettings(getContext(), BaseSettingsActivity.getNotificationSettings(getContext()), token, profiles);
            MultiAccountPushCommand.this.addCommand(new PushSettingsCommand(getContext(), settings) {
                @Override
                protected void onDone() {
                    // Only the settings step sets the outer result, so the outer result is set
                    // only if both steps reach onDone.
                    MultiAccountPushCommand.this.setResult(getResult());
                    AnalyticsManager.trackOnce(mContext, "notifications");
                }
            });
        }
    }

    public MultiAccountPushCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
        addCommand(new PushRegistrationCommand(context, mailboxContext, profiles));
    }
}
