/*
 * An IntentService that handles each start request on its worker thread, one at a time, and maps
 * the two actions to MailContactsMerger.syncAccounts with true or false. Any other action is
 * logged and dropped.
 */
package ru.pelraro.syncadapter;

import android.app.IntentService;
import android.content.Intent;

import ru.pelraro.util.log.Log;

/**
 * Turns the copy of mail contacts into the system contacts on or off for every account, off the
 * main thread.
 */
@Log.LogConfig(level = Log.Level.D, tag = "SystemContactsManagerService")
public class SystemContactsManagerService extends IntentService {
    private static final Log LOG = Log.forClass(SystemContactsManagerService.class);

    /**
     * Senders must put exactly these literal strings as the Intent action; changing a value breaks
     * any sender that still uses the old one.
     */
    public static final String ACTION_ENABLE_MERGE = "enable_merge_local_contacts";
    public static final String ACTION_DISABLE_MERGE = "disable_merge_local_contacts";

    public SystemContactsManagerService() {
        super("SystemContactsManagerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent can get null when the service is restarted after its process has died.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing; such an action falls
        // through to the warning.
        if (ACTION_ENABLE_MERGE.equals(action)) {
            MailContactsMerger.syncAccounts(this, true);
        } else if (ACTION_DISABLE_MERGE.equals(action)) {
            MailContactsMerger.syncAccounts(this, false);
        } else {
            LOG.warn("unknown action " + action);
        }
    }
}
