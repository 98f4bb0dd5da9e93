/*
 * Brings push registration in line with current availability. update clears the token after an
 * upgrade, unregisters when push is unavailable, and registers when push is available, not yet
 * registered and an account exists. It then records availability in PushHistory and notifies the
 * Listener, and that stored record decides whether the next unavailable run alerts the user.
 */
package ru.pelraro.util.push;

import android.accounts.AccountManager;
import android.content.Context;

import ru.pelraro.MailApplication;

public class DefaultPushUpdater implements PushUpdater {

    public interface PushHistory {
        boolean hasRecord();
        boolean wasAvailableLastTime();
        void storeCurrentState(boolean available);
    }

    public interface Listener {
        void onUpdated(boolean available, boolean registered);
    }

    private final Context mContext;
    private final Listener mListener;
    private final PushHistory mPushHistory;
    private final PushMessagesTransport mPushTransport;

    public DefaultPushUpdater(Context context, PushMessagesTransport pushTransport, Listener listener, PushHistory history) {
        mContext = context;
        mListener = listener;
        mPushHistory = history;
        mPushTransport = pushTransport;
    }

    @Override
    public void update() {
        // force token clear on application upgrade
        if (isAppUpgraded()) {
            mPushTransport.clearToken();
        }

        final PushMessagesTransport.AvailabilityCheckResult checkResult = mPushTransport.getAvailability();
        final boolean available = checkResult.isAvailable();
        // This is read before any register or unregister call, so the listener receives the
        // registration state as it was at the start of this run.
        final boolean registered = mPushTransport.isRegistered();

        if (!available) {
            if (registered) {
                mPushTransport.unregister();
            }
            showUserAlertIfWeShould(checkResult);
        } else if (!registered && hasActiveAccounts()) {
            mPushTransport.register();
        }

        // This must run after showUserAlertIfWeShould, which reads the previous record that this
        // call overwrites.
        mPushHistory.storeCurrentState(checkResult.isAvailable());
        mListener.onUpdated(available, registered);
    }

    private void showUserAlertIfWeShould(PushMessagesTransport.AvailabilityCheckResult checkResult) {
        // The alert fires only on the first unavailable run, when there is no record or the last
        // run was available. After false is stored, the next unavailable run sees
        // wasAvailableLastTime as false and stays silent.
        final boolean noChanges = !mPushHistory.hasRecord() || mPushHistory.wasAvailableLastTime();
        if (noChanges && checkResult.isUserRecoverable()) {
            checkResult.showUserRecoveryNotification(mContext);
        }
    }

    protected boolean hasActiveAccounts() {
        final AccountManager manager = AccountManager.get(mContext);
        return manager.getAccountsByType("com.my.mail").length > 0;
    }

    protected boolean isAppUpgraded() {
        final MailApplication app = (MailApplication) mContext.getApplicationContext();
        return app.getAppUpgraded();
    }
}
